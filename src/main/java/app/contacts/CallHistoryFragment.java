/*
 * Shows the call history as a list inside a tab fragment. Tapping a row opens a contact-detail
 * child fragment, and a context-menu action removes the calls for that row's number. callRecords
 * is fetched from the application's contactsHandler on resume, on a visible refreshPage and on
 * each CALL_LOG_CHANGED broadcast, and each fetch rebuilds the adapter through populateList. The
 * click and context-menu handlers index that same list by row position. The host activity must
 * implement OnDisplayDetailFragmentListener, and missing call-log permissions are requested with
 * request code 9 while the activity's pendingFragment points here.
 */
package app.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.HistoryCallsAdapter;
import app.comms.AppPhoneDataControl;
import app.comms.NetworkMonitor;
import app.contactdetails.ContactDetailsFragment;
import app.log.TraceLog;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public class CallHistoryFragment extends BaseFragment {
    private ListView listView;
    private View emptyDetailText;
    private View emptyListView;
    private FloatingActionButton floatingButton;
    /**
     * Null until a fetch returns a list. It is replaced wholesale on each fetch and is never
     * edited in place.
     */
    private ArrayList<NetworkMonitor.HistoryItem> callRecords = null;


    /**
     * The title set here is what onResume puts on the action bar.
     */
    public CallHistoryFragment() {
        this.m_eTabFragmentType = TabFragmentType.History;
        this.m_eBodyFragmentType = BodyFragmentType.History;
        this.mTitle = "Recent";
    }

    /**
     * Does nothing when the page is not visible. If either call-log permission is denied, it
     * requests both, but only on Android M or later.
     */
    private void checkHistoryPermission(boolean visible) {
        BaseActivity baseActivity = getBaseActivity();
        TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] Check History Permission -> visible: " + visible);
        if (!visible) {
            return;
        }
        if (baseActivity != null && (ContextCompat.checkSelfPermission(baseActivity, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(baseActivity, "android.permission.WRITE_CALL_LOG") == PackageManager.PERMISSION_DENIED)) {
            TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] checkPermission() -> We've not been granted the READ_CALL_LOG permission -> requestPermissions()");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Set before the request so that, while the request is outstanding, the activity's
                // pendingFragment names this fragment.
                baseActivity.pendingFragment = this;
                ActivityCompat.requestPermissions(baseActivity, new String[]{"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG"}, 9);
            }
        }
        // History is read even while the request is pending, and the list is repopulated so the
        // rows match callRecords.
        if (getApp() != null) {
            this.callRecords = getApp().contactsHandler.getHistorySequenceCalls();
            if (this.callRecords != null) {
                populateList(this.callRecords);
            }
        }
    }

    /**
     * A null list clears the adapter and shows the empty message, but every caller here checks for
     * null first.
     */
    private void populateList(ArrayList<NetworkMonitor.HistoryItem> arrayList) {
        TraceLog.verbose("HISTORY", "[fillView()]");
        if (arrayList != null) {
            TraceLog.verbose("HISTORY", "[fillView()] -> historySequenceCallElementList: " + arrayList.size() + "(" + this.callRecords.size() + ")");
            if (this.emptyListView != null) {
                TraceLog.verbose("HISTORY", "[fillView] HIDE EMPTY LIST MESSAGE!!");
                this.emptyListView.setVisibility(View.GONE);
            }
            // The adapter is built from the callRecords field rather than the argument; every
            // caller passes that field, so the two are the same list.
            BaseAdapter adapter = new HistoryCallsAdapter(getApp(), R.layout.listview_row_history_calls, this.callRecords, this);
            this.listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            return;
        }
        this.listView.setAdapter(null);
        if (this.emptyListView != null) {
            TraceLog.verbose("HISTORY", "[fillView] SHOW EMPTY LIST MESSAGE!!");
            this.emptyListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For each ContactDetailsFragment child whose ContactNumber argument exactly matches number,
     * pops the child back stack once. A missing argument compares as "". A null number or any
     * other failure only logs through the outer catch.
     */
    private void removeCallsForNumber(String number) {
        FragmentManager supportFragmentManager;
        try {
            if ((supportFragmentManager = getChildFragmentManager()) != null && supportFragmentManager.getFragments() != null) {
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                for (Fragment fragment : supportFragmentManager.getFragments()) {
                    if (fragment instanceof ContactDetailsFragment) {
                        Bundle arguments = ((ContactDetailsFragment) fragment).getArguments();
                        if (arguments != null && number.compareTo(arguments.getString("ContactNumber", "")) == 0) {
                            try {
                                supportFragmentManager.popBackStack();
                            } catch (Exception e) {
                                TraceLog.debug("VERIFY", "Error: " + e.getMessage());
                            }
                        }
                    }
                }
                transaction.commit();
            }
        } catch (Throwable throwable) {
            TraceLog.debug("HISTORY", throwable.toString());
        }
    }

    @Override
    public void hideMainPane() {
        // The list is hidden only in portrait; in landscape the list stays visible.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getView() != null) {
            View historyList = getView().findViewById(R.id.ListViewHistory);
            if (historyList != null) {
                historyList.setVisibility(View.GONE);
            }
        }
        // The dial-pad button is hidden in every orientation, and INVISIBLE keeps its layout
        // space. floatingButton is set in onCreateView, so this needs the view to exist.
        this.floatingButton.setVisibility(View.INVISIBLE);
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        // getApp() is dereferenced directly here, so the application must be available by this
        // point.
        getApp().contactsHandler.setActive(false);
        super.onActivityCreated(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that lacks the listener fails fast with a ClassCastException instead of failing
        // later on a row tap.
        if (context instanceof BaseFragment.OnDisplayDetailFragmentListener) {
            this.m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
            return;
        }
        throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
    }

    /**
     * Returns TRUE only when a child back-stack entry was popped; it returns FALSE when there are
     * none or when the pop throws.
     */
    @Override
    public boolean onBackPressed() {
        Boolean bool = Boolean.FALSE;
        int backStackEntryCount = getChildFragmentManager().getBackStackEntryCount();
        View view = this.emptyDetailText;
        // With exactly one entry, the pop empties the detail pane, so the placeholder text is
        // shown first.
        if (view != null && backStackEntryCount == 1) {
            view.setVisibility(View.VISIBLE);
        }
        if (backStackEntryCount <= 0) {
            return bool;
        }
        try {
            getChildFragmentManager().popBackStack();
            return Boolean.TRUE;
        } catch (Exception e) {
            TraceLog.debug("HISTORY", "onBackPressed() Failed -> error: " + e.getMessage());
            return bool;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        TraceLog.verbose("VIEW", "Creating Calls Fragment");
        View rootView = layoutInflater.inflate(getLayoutIds(), viewGroup, false);
        this.emptyListView = rootView.findViewById(R.id.empty_history_list);
        this.listView = (ListView) rootView.findViewById(R.id.ListViewHistory);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override // android.widget.AdapterView.OnItemClickListener
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position check stops a click from indexing past a list that was shorter when
                // fetched.
                if (CallHistoryFragment.this.callRecords != null && CallHistoryFragment.this.callRecords.size() > position) {
                    NetworkMonitor.HistoryItem historyCallRecord = (NetworkMonitor.HistoryItem) CallHistoryFragment.this.callRecords.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("ContactName", historyCallRecord.name);
                    bundle.putString("ContactNumber", historyCallRecord.number);
                    ContactDetailType contactDetailType = ContactDetailType.History;
                    bundle.putInt("ContactDetailType", contactDetailType.getValue());
                    // The same ContactDetailType value is stored under two keys, ContactDetailType
                    // and Contact.
                    bundle.putInt("Contact", contactDetailType.getValue());
                    if (CallHistoryFragment.this.emptyDetailText != null) {
                        CallHistoryFragment.this.emptyDetailText.setVisibility(View.GONE);
                    }
                    CallHistoryFragment.this.m_onItemSelectedListener.onDisplayDetailFragment(bundle, CallHistoryFragment.this, new ContactDetailsFragment(), null, Boolean.TRUE);
                }
            }
        });
        this.listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override // android.view.View.OnCreateContextMenuListener
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
                if (CallHistoryFragment.this.callRecords != null && CallHistoryFragment.this.callRecords.size() > adapterContextMenuInfo.position) {
                    ArrayList callRecordsList = CallHistoryFragment.this.callRecords;
                    final NetworkMonitor.HistoryItem historyCallRecord = (NetworkMonitor.HistoryItem) callRecordsList.get(adapterContextMenuInfo.position);

                    // Menu item id 1 is titled with the remove string, followed by ": number" when
                    // a record exists.
                    contextMenu.add(0, 1, 1, String.format(Locale.US, CallHistoryFragment.this.getResources().getString(R.string.context_menu_remove_call_history) + (historyCallRecord != null ? ": " + historyCallRecord.number : "")))
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    NetworkMonitor.HistoryItem record = historyCallRecord;
                                    if (record != null) {
                                        // Closes any open detail for that number before asking
                                        // contactsHandler to search the call log with the record's
                                        // date and lastUsed times.
                                        CallHistoryFragment.this.removeCallsForNumber(record.number);
                                        AppPhoneDataControl phoneDataControl = MobileApplication.instance.contactsHandler;
                                        if (phoneDataControl != null) {
                                            phoneDataControl.searchCallLog(record.number, record.date.getTime(), historyCallRecord.lastUsed.getTime());
                                        }
                                    }
                                    return true;
                                }
                            });
                    MenuItem item = contextMenu.getItem(0);
                    SpannableString spannableString = new SpannableString(item.getTitle());
                    // The colour span covers the whole title, from 0 to its length.
                    spannableString.setSpan(new ForegroundColorSpan(-65536), 0, spannableString.length(), 0);
                    item.setTitle(spannableString);
                }
            }
        });
        this.emptyDetailText = rootView.findViewById(R.id.empty_detail_pane_text);
        View view = this.emptyDetailText;
        // The placeholder appears only when no child fragment occupies detail_pane. Before showing
        // it, the watermark icon drawable is tinted with the Watermark colour.
        if (view != null && getChildFragmentManager().findFragmentById(R.id.detail_pane) == null) {
            ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp).setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
            view.setVisibility(View.VISIBLE);
        }
        this.floatingButton = (FloatingActionButton) rootView.findViewById(R.id.fab_dialpad);
        this.floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Uses the parent manager, so the dialer replaces this whole fragment in
                // main_pane. Its class name serves as both tag and back-stack name, so Back
                // returns here.
                FragmentTransaction transaction = CallHistoryFragment.this.getParentFragmentManager().beginTransaction();
                BaseFragment fragment = BaseFragment.getFragmentById(DialerFragment.getLayoutIds());
                transaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
                transaction.addToBackStack(fragment.getClass().getName());
                transaction.commit();
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no detail request reaches a detached host.
        this.m_onItemSelectedListener = null;
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        if (this.callRecords == null) {
            TraceLog.verbose("HISTORY", " mHistorySequenceCallElementList is EMPTY!!");
        }
        // loadHistory only logs a missing permission; the permission request comes from
        // checkHistoryPermission or the broadcast.
        loadHistory();
        // If the fetch still gave nothing, the empty message is shown, because populateList is
        // never reached with null.
        if (this.callRecords == null && this.emptyListView != null) {
            TraceLog.verbose("HISTORY", "[onResume] SHOW EMPTY LIST MESSAGE!!");
            this.emptyListView.setVisibility(View.VISIBLE);
        }
        // Requires an attached activity with a support action bar.
        getBaseActivity().getSupportActionBar().setTitle(this.mTitle);
    }

    public void loadHistory() {
        // Only logs a denied READ_CALL_LOG permission; the fetch below still runs either way.
        if (getBaseActivity() != null && ContextCompat.checkSelfPermission(getBaseActivity(), "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_DENIED) {
            TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] getHistory() -> We've not been granted the READ_CALL_LOG permission");
        }
        if (getApp() != null) {
            this.callRecords = getApp().contactsHandler.getHistorySequenceCalls();
            ArrayList<NetworkMonitor.HistoryItem> arrayList = this.callRecords;
            if (arrayList != null) {
                populateList(arrayList);
            }
        }
    }

    @Override
    public void refreshPage(boolean visible) {
        // Permission check and reload run before super.refreshPage.
        checkHistoryPermission(visible);
        super.refreshPage(visible);
        BaseFragment detailFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.detail_pane);
        // When a child occupies detail_pane, its mTitle replaces the action bar title.
        if (detailFragment != null) {
            getBaseActivity().getSupportActionBar().setTitle(detailFragment.mTitle);
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        super.registerBroadcastReceivers(broadcastSubscription);
        TraceLog.verbose("CALLHISTORY", "CallHistoryFragment - registerBroadcastReceivers");
        // Repeats checkHistoryPermission's request and reload without the visibility check, and
        // getApp() is not checked for null here.
        broadcastSubscription.register("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new BroadcastEvents.IntentReceiver() {

            @Override
            public void receive(Intent intent) {
                TraceLog.verbose("CALLLOG", "[receive] Call Log Changed < BROADCASTID_CALL_LOG_CHANGED >");
                BaseActivity baseActivity = CallHistoryFragment.this.getBaseActivity();
                if (baseActivity != null && (ContextCompat.checkSelfPermission(baseActivity, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(baseActivity, "android.permission.WRITE_CALL_LOG") == PackageManager.PERMISSION_DENIED)) {
                    TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] receive() < BROADCASTID_CALL_LOG_CHANGED > -> We've not been granted the READ_CALL_LOG permission  -> requestPermissions()");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        baseActivity.pendingFragment = CallHistoryFragment.this;
                        ActivityCompat.requestPermissions(baseActivity, new String[]{"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG"}, 9);
                    }
                }
                TraceLog.verbose("CALLHISTORY", "[" + getClass().getName() + "] receive() < BROADCASTID_CALL_LOG_CHANGED > Call GetHistorySequenceCalls()");
                callRecords = getApp().contactsHandler.getHistorySequenceCalls();
                if (CallHistoryFragment.this.callRecords != null) {
                    populateList(callRecords);
                }
            }
        });
    }

    @Override
    public void showMainPane() {
        // Unlike hideMainPane, this restores the list in every orientation.
        this.floatingButton.setVisibility(View.VISIBLE);
        if (getView() != null) {
            View historyList = getView().findViewById(R.id.ListViewHistory);
            if (historyList != null) {
                historyList.setVisibility(View.VISIBLE);
            }
        }
    }

    public static int getLayoutIds() {
        // onCreateView inflates this layout.
        return R.layout.fragment_call_history;
    }
}
