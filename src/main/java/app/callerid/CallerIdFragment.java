/*
 * Shows the account's phone numbers as a caller ID list and lets the user choose which verified
 * number is sent as caller ID, verify unverified numbers, add new ones and remove them.
 * refreshList rebuilds phoneVerifyInfos from userAccountHandler in a fixed order: the optional
 * VOIPIn number, then the account's verify list, then the No CallerId row and, except for Callmi
 * builds, the Add CallerId row. CallerIdAdapter draws that list. Row taps either select a caller
 * ID or ask the host activity to show a VerificationWizardDetailFragment. Broadcasts from the
 * verification flow come back through registerBroadcastReceivers to drop failed numbers, persist
 * through savePhoneNumbers and close the wizard. The shared list and selectedInfo are changed
 * under the CLock singleton, taken with myLock and released in finally blocks.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.comms.AppUserControlApi;
import app.contactdetails.VerificationWizardDetailFragment;
import app.log.TraceLog;

import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public class CallerIdFragment extends BaseFragment {
    /**
     * Two placeholder rows that are always compared by reference (==), never by number; they are
     * not account numbers, so savePhoneNumbers and the context menu skip them.
     */
    private static final UserAccount.PhoneVerifyInfo noCallerIdInfo;
    private static final UserAccount.PhoneVerifyInfo addCallerIdInfo;

    static {
        // Both placeholders use the Unspecified type and verified false; their label text is never
        // displayed, because the adapter shows resource strings for these rows instead.
        UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.Unspecified;
        noCallerIdInfo = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(phoneNumberType, "No CallerId"), false);
        addCallerIdInfo = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(phoneNumberType, "Add CallerId"), false);
    }

    /**
     * Assigned in onCreateView; updateAdapter and the Verification_Done receiver both dereference
     * it, so they rely on the view already being created.
     */
    private ListView listView;
    /**
     * Number whose verification just succeeded or was already verified; onVerificationUpdate
     * selects it as caller ID once the account reports it verified, then resets it to an empty
     * string.
     */
    private String pendingPhoneNr;
    /**
     * Backing list handed to each new ArrayAdapter; refreshList rebuilds it and the remove paths
     * mutate it in place, so row positions follow this list.
     */
    private final ArrayList<UserAccount.PhoneVerifyInfo> phoneVerifyInfos = new ArrayList<>(6);
    /**
     * Entry whose number equals the account's own number; null means the No CallerId row is shown
     * as checked.
     */
    private UserAccount.PhoneVerifyInfo selectedInfo;

    public CallerIdFragment() {
        // Applied to the action bar on every onResume.
        mTitle = "Caller ID";
    }

    /**
     * Builds a fresh adapter over the same list on each refresh, with hideNotVerified false, and
     * binds it to listView.
     */
    private void updateAdapter(ArrayList<UserAccount.PhoneVerifyInfo> list) {
        BaseAdapter adapter = new CallerIdAdapter(getActivity(), R.layout.listview_row_callerid_item, list, false);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first entry whose number matches case-insensitively, or null;
     * with compareType the type must also match. Example: for an entry ("123", Mobile), looking up
     * "123" with type Home returns null when compareType is true and returns the Mobile entry when
     * it is false.
     */
    private UserAccount.PhoneVerifyInfo findPhoneVerifyInfo(String phoneNumber, UserAccount.PhoneNumberType phoneNrType, boolean compareType) {
        UserAccount.PhoneVerifyInfo result = null;
        // Held across the iteration so that paths taking the same lock cannot change
        // phoneVerifyInfos during the scan.
        CLock.getInstance().myLock();
        try {
            Iterator<UserAccount.PhoneVerifyInfo> it = phoneVerifyInfos.iterator();
            while (it.hasNext()) {
                UserAccount.PhoneVerifyInfo phoneVerifyInfo = it.next();
                UserAccount.PhoneInfo phoneInfo = phoneVerifyInfo.phoneInfo;
                if (phoneInfo != null && phoneInfo.phoneNr.equalsIgnoreCase(phoneNumber) && (phoneVerifyInfo.phoneInfo.phoneNrType == phoneNrType || !compareType)) {
                    result = phoneVerifyInfo;
                    break;
                }
            }
            return result;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns true for every SIM state except absent, including locked or unknown states; the add
     * flow uses it to choose auto-verify or manual entry.
     */
    public static boolean hasSim(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * Reads the account's number info under the lock. If the pending number is now verified, it
     * becomes the caller ID and the pending value is cleared. If it is found but still unverified,
     * it stays pending for a later update. The list is rebuilt in either case.
     */
    private void onVerificationUpdate() {
        CLock.getInstance().myLock();
        UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().userAccountHandler.getPhoneNumberInfo();
        CLock.getInstance().myUnlock();

        for (UserAccount.PhoneVerifyInfo phoneVerifyInfo : phoneNumberInfo.phoneVerifyInfoList) {
            if (phoneVerifyInfo.phoneInfo.phoneNr.equals(pendingPhoneNr)) {
                if(phoneVerifyInfo.verified){
                    selectPhoneNumber(phoneVerifyInfo);
                    pendingPhoneNr = "";
                }
                // Stops at the first entry with the pending number, whether or not it is verified.
                break;
            }
        }
        refreshList();
    }

    /**
     * Flag 1 is POP_BACK_STACK_INCLUSIVE, so popping to the first entry's name empties the whole
     * child back stack, which closes the wizard. Any exception is only logged.
     */
    private void popChildFragment() {
        try {
            FragmentManager childFragmentManager = getChildFragmentManager();
            if (childFragmentManager.getBackStackEntryCount() > 0) {
                childFragmentManager.popBackStackImmediate(childFragmentManager.getBackStackEntryAt(0).getName(), 1);
            }
        } catch (Exception e) {
            TraceLog.debug("VERIFY", "Error: " + e.getMessage());
        }
    }

    /**
     * Writes the listed numbers back to the account, leaving out the placeholders and the VOIPIn
     * entry, which is rebuilt from VoipInNr on every refresh. If the own number is non-empty and
     * no longer among the saved numbers, the caller ID is cleared. Example: with own number "555",
     * removing the 555 row saves a list without it and then calls setCli("", false).
     */
    private void savePhoneNumbers() {
        CLock.getInstance().myLock();
        try {

            TraceLog.verbose("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.GetCallerId()");
            String callerId = getApp().userAccountHandler.getOwnNumber();
            TraceLog.verbose("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> use callerid: " + callerId);
            boolean containsCallerId = false;
            ArrayList<UserAccount.PhoneInfo> arrayList = new ArrayList<>();

            for (UserAccount.PhoneVerifyInfo next : phoneVerifyInfos) {
                UserAccount.PhoneInfo phoneInfo = next.phoneInfo;
                if (next != noCallerIdInfo && next != addCallerIdInfo && phoneInfo != null && phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn) {
                    arrayList.add(phoneInfo);
                    // compareToIgnoreCase returning 0 means an equal number ignoring case, so the
                    // current caller ID survives the save.
                    if (callerId != null && callerId.compareToIgnoreCase(next.phoneInfo.phoneNr) == 0) {
                        containsCallerId = true;
                    }
                }
            }

            // The array is passed even when it is empty, so removing the last number saves an
            // empty list.
            UserAccount.PhoneInfo[] phoneInfoArr = new UserAccount.PhoneInfo[arrayList.size()];
            arrayList.toArray(phoneInfoArr);
            if (phoneInfoArr.length > 0) {
                TraceLog.verbose("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.SetPhoneNumbers(), number[0]: " + phoneInfoArr[0].phoneNr);
            }
            getApp().userAccountHandler.setPhoneNrInfo(phoneInfoArr, false);

            // compareTo("") != 0 is a non-empty test; with no caller ID set there is nothing to
            // clear.
            if (callerId != null && callerId.compareTo("") != 0 && !containsCallerId) {
                getApp().userAccountHandler.setCli("", false);
            }

        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The No CallerId row clears the caller ID (the second setCli argument is true here); a
     * verified entry sets it to that number; an unverified entry changes nothing except the
     * refresh. refreshList then overwrites selectedInfo from getOwnNumber, so the shown selection
     * follows what setCli stored.
     */
    private void selectPhoneNumber(UserAccount.PhoneVerifyInfo phoneVerifyInfo) {
        CLock.getInstance().myLock();
        try {
            if (phoneVerifyInfo == noCallerIdInfo) {
                selectedInfo = null;
                getApp().userAccountHandler.setCli("", true);
            } else if (phoneVerifyInfo.verified) {
                selectedInfo = phoneVerifyInfo;
                getApp().userAccountHandler.setCli(phoneVerifyInfo.phoneInfo.phoneNr, false);
            }
            refreshList();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Opens the wizard at the verificationSelectMethod step for an existing number. The bundle
     * keys match those the Verification_Done receiver reads back, and the wizard is shown through
     * the host's detail-fragment listener.
     */
    private void startVerification(UserAccount.PhoneVerifyInfo phoneVerifyInfo) {
        Bundle bundle = new Bundle();
        bundle.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationSelectMethod.getValue());
        bundle.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneVerifyInfo.phoneInfo.phoneNr);
        bundle.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneVerifyInfo.phoneInfo.phoneNrType.getId());
        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdVerify),
                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                1L);
        m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, new VerificationWizardDetailFragment(), null, true);
    }

    /**
     * Rebuilds the list from account state. Example: VoipInNr "100", verify list [A "200"
     * verified, B "300" unverified], own number "200" and a non-Callmi build give [VOIPIn 100, A,
     * B, No CallerId, Add CallerId] with selectedInfo = A.
     */
    private void refreshList() {
        CLock.getInstance().myLock();
        try {
            // Cleared first, so if no entry matches the own number, No CallerId ends up checked.
            selectedInfo = null;
            phoneVerifyInfos.clear();
            String callerId = getApp().userAccountHandler.getOwnNumber();
            UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().userAccountHandler.getPhoneNumberInfo();
            String voipInNr = phoneNumberInfo.VoipInNr;
            if (voipInNr != null && voipInNr.length() > 0) {
                // A new VOIPIn entry is made on each refresh and marked verified, so it can be
                // chosen as caller ID but is never saved or removed.
                UserAccount.PhoneVerifyInfo phoneVerifyInfo = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.VOIPIn, phoneNumberInfo.VoipInNr), true);
                if (phoneVerifyInfo.phoneInfo.phoneNr.equals(callerId)) {
                    selectedInfo = phoneVerifyInfo;
                }
                phoneVerifyInfos.add(phoneVerifyInfo);
            }
            // The loop does not break, so the last entry with the own number wins, and any match
            // here replaces a VOIPIn match.
            for (UserAccount.PhoneVerifyInfo phoneVerifyInfo2 : phoneNumberInfo.phoneVerifyInfoList) {
                if (phoneVerifyInfo2.phoneInfo.phoneNr.equals(callerId)) {
                    selectedInfo = phoneVerifyInfo2;
                }
            }
            phoneVerifyInfos.addAll(phoneNumberInfo.phoneVerifyInfoList);
            // Placeholders go last, so the number rows keep the positions they have in the account
            // list.
            phoneVerifyInfos.add(noCallerIdInfo);
            if(getBaseActivity().getMobileApplication().userAccountHandler.getApplicationType() != IConfigurationStorage.ApplicationType.Callmi) {
                phoneVerifyInfos.add(addCallerIdInfo);
            }
            updateAdapter(phoneVerifyInfos);
            // Passes the fresh number info to the host; this needs the listener set in onAttach,
            // so it assumes the fragment is attached.
            m_onUpdatVerifiedNumberListener.onUpdateVerifiedNumber(this, phoneNumberInfo);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void hideMainPane() {
        // The main pane is hidden only in portrait; in landscape it stays next to the detail pane.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getView() != null) {
            View mainPane = getView().findViewById(R.id.main_pane);
            if (mainPane != null) {
                mainPane.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The host context must implement both listener interfaces, checked in this order; a missing
     * one throws ClassCastException naming it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnDisplayDetailFragmentListener) {
            m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
            if (context instanceof OnUpdateVerifiedNumberListener) {
                m_onUpdatVerifiedNumberListener = (OnUpdateVerifiedNumberListener) context;
                return;
            }
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnUpdateVerifiedNumberListener");
        }
        throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
    }

    @Override
    public boolean onBackPressed() {
        Boolean preformBackpressed = false;
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() > 0) {
            Fragment baseFragment = null;
            List<Fragment> fragments = childFragmentManager.getFragments();
            if(fragments != null) {
                // The last non-null fragment in getFragments order is treated as the visible child
                // and cast to BaseFragment.
                for (Fragment item : fragments) {
                    if (item != null) {
                        baseFragment = item;
                    }
                }
            }
            if (baseFragment != null) {
                preformBackpressed = ((BaseFragment) baseFragment).onBackPressed();
            }
            if (!preformBackpressed) {
                try {
                    childFragmentManager.popBackStack();
                    preformBackpressed = true;
                } catch (Exception e) {
                    TraceLog.debug("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
                }
            }
        }
        return preformBackpressed;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(getLayoutIds(), viewGroup, false);
        // An empty click listener makes the root clickable, so taps on empty areas are consumed
        // here instead of reaching views underneath.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        if (bundle == null) {
            getArguments();
        }
        listView = rootView.findViewById(R.id.pnListViewPhoneList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Verified entries and placeholders are handled in place. Any other entry is
                // marked pending in the account handler and then sent to verification.
                UserAccount.PhoneVerifyInfo phoneVerifyInfo = phoneVerifyInfos.get(position);
                if (phoneVerifyInfo.verified || phoneVerifyInfo == addCallerIdInfo || phoneVerifyInfo == noCallerIdInfo) {
                    if (phoneVerifyInfo == addCallerIdInfo) {
                        // The count includes the placeholder rows. Example: with no VOIPIn number,
                        // five account numbers give 5 + 2 = 7 rows, so a sixth add is refused with
                        // a status message.
                        if (parent.getCount() >= 7) {
                            getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.PhoneNumbersActivity_MaxCalleridReached), 1, 0);
                            return;
                        }
                        Bundle bundle = new Bundle();
                        // With a SIM present the wizard starts in auto-verify; without one it
                        // starts at manual add.
                        if(hasSim(getContext())) {
                            bundle.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationAutoVerify.getValue());
                        } else {
                            bundle.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.addCallerId.getValue());
                        }
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdAdd),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);
                        m_onItemSelectedListener.onDisplayDetailFragment(bundle, CallerIdFragment.this, new VerificationWizardDetailFragment(), null, true);
                        return;
                    }
                    selectPhoneNumber(phoneVerifyInfo);
                    return;
                }
                getApp().userAccountHandler.setPendingPhoneNumber(phoneVerifyInfo.phoneInfo.phoneNr);
                startVerification(phoneVerifyInfo);
            }
        });
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Reads the entry from the row tag that getView sets, not from the position.
                final UserAccount.PhoneVerifyInfo phoneVerifyInfo = (UserAccount.PhoneVerifyInfo) ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).targetView.getTag();
                // Only account numbers get a remove item; placeholders and the VOIPIn entry get no
                // menu.
                if (phoneVerifyInfo != noCallerIdInfo && phoneVerifyInfo != addCallerIdInfo && phoneVerifyInfo != null && phoneVerifyInfo.phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn) {
                    contextMenu.add(0, 1, 1, R.string.context_menu_remove_call_history).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            CLock.getInstance().myLock();
                            try {
                                // If the removed entry was selected, the selection is cleared;
                                // savePhoneNumbers then also clears the caller ID if it was that
                                // number.
                                if (phoneVerifyInfo == selectedInfo) {
                                    selectedInfo = null;
                                }
                                phoneVerifyInfos.remove(phoneVerifyInfo);
                                mTracker.trackEvent(getResources().getString(R.string.AnalyticsCategories_CallerID),
                                        getResources().getString(R.string.AnalyticsEventAction_CallerIdRemove),
                                        getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                        1L);
                                TraceLog.verbose("PHONENUMBER", "[CallerIDFragment::setOnMenuItemClickListener] call -> savePhoneNumbers");
                                // The order matters: remove locally, persist to the account, then
                                // rebuild from the account. Refreshing before saving would reload
                                // the old list and bring the removed row back.
                                savePhoneNumbers();
                                refreshList();
                                return true;
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    });
                    MenuItem item = contextMenu.getItem(0);
                    // The span covers the whole title, so the remove item is drawn in red.
                    SpannableString spanString = new SpannableString(item.getTitle().toString());
                    spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), 0);
                    item.setTitle(spanString);
                }
            }
        });
        ((FloatingActionButton) rootView.findViewById(R.id.close_subview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button triggers the activity's back handling.
                getActivity().onBackPressed();
            }
        });
        refreshList();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both listeners are cleared on detach; refreshList and the click handlers call them, so
        // they assume the fragment is attached.
        m_onItemSelectedListener = null;
        m_onUpdatVerifiedNumberListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        // Account verification changes rerun onVerificationUpdate, which may select the pending
        // number.
        subscription.register("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                onVerificationUpdate();
            }
        });
        // Handles the result of the verification wizard. Missing extras fall back to type -1,
        // success false, clean backstack false, remove number true and result code rcUnknown.
        subscription.register("MobibleVoipApplication_Broadcast_Verification_Done", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                CallerIdAdapter callerIdAdapter = (CallerIdAdapter) listView.getAdapter();
                String phoneNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.parse(intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1));
                boolean success = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
                boolean cleanBackstack = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", false);
                boolean removed = true;
                boolean removeNumber = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", true);
                AppUserControlApi.VerificationInfo.VerificationResultCode resultCode = AppUserControlApi.VerificationInfo.VerificationResultCode.fromCode(intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", AppUserControlApi.VerificationInfo.VerificationResultCode.rcUnknown.getCode()));
                String alert = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert");
                String title = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title");
                // Counts the listed entries that carry a number, stopping at five; the count is not used further
                int i = 0;
                for (int index = 0; index < callerIdAdapter.getCount() && (callerIdAdapter.getItem(index).phoneInfo == null || (i = i + 1) < 5); index++) {
                }
                // On failure with a number, the matching entry (same number and type) is
                // optionally removed. When removeNumber is false, removed stays true, so the list
                // is still saved and refreshed without deleting anything.
                if (!success && phoneNumber != null) {
                    if (removeNumber) {
                        UserAccount.PhoneVerifyInfo foundInfo = findPhoneVerifyInfo(phoneNumber, phoneNumberType, true);
                        removed = foundInfo != null && phoneVerifyInfos.remove(foundInfo);
                    }
                    if (removed) {
                        TraceLog.verbose("PHONENUMBER", "[CallerIDFragment::receive] Event: BROADCAST_VERIFICATION_DONE , call -> savePhoneNumbers");
                        savePhoneNumbers();
                        refreshList();
                    } else {
                        TraceLog.warn("FRAGMENT", "[" + getClass().getName() + "] number: " + phoneNumber + " not removed!");
                    }
                }
                // The wizard is closed on success or when the sender asks for it.
                if (success || cleanBackstack) {
                    popChildFragment();
                }
                // Only success or rcAlreadyVerified go on to set the pending number, which
                // onVerificationUpdate later makes the caller ID once it is verified.
                if (!success && resultCode != AppUserControlApi.VerificationInfo.VerificationResultCode.rcAlreadyVerified) {
                    return;
                }
                pendingPhoneNr = phoneNumber;
                // The dialog is shown only when both title and alert are non-empty.
                if (alert != null && !alert.isEmpty() && title != null && !title.isEmpty()) {
                    getApp().userAccountHandler.showDialog(title, alert, new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                }
            }
        });
    }

    @Override
    public void showMainPane() {
        if (getView() != null) {
            View mainPane = getView().findViewById(R.id.main_pane);
            if (mainPane != null) {
                mainPane.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Draws three kinds of row: Add CallerId with a plus icon, No CallerId with a radio that is
     * checked when nothing is selected, and number rows. A number row shows a radio and verified
     * label when verified, a disabled radio and not-verified label when unverified, and for VOIPIn
     * hides both labels.
     */
    private class CallerIdAdapter extends ArrayAdapter<UserAccount.PhoneVerifyInfo> {
        private boolean hideNotVerified;

        public CallerIdAdapter(Context context, int resource, ArrayList<UserAccount.PhoneVerifyInfo> arrayList, boolean hideNotVerified) {
            super(context, resource, arrayList);
            this.hideNotVerified = hideNotVerified;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View row;
            // Reuses the recycled row when one is given and inflates the layout otherwise.
            if (view == null) {
                row = getLayoutInflater(null).inflate(R.layout.listview_row_callerid_item, viewGroup, false);
            } else {
                row = view;
            }
            // Reads from phoneVerifyInfos, the same list this adapter wraps, so the position lines
            // up with the adapter's items.
            UserAccount.PhoneVerifyInfo phoneVerifyInfo = phoneVerifyInfos.get(i);
            // The tag is what the context menu uses to find the entry for a long-pressed row.
            row.setTag(phoneVerifyInfo);
            TextView phoneTypeView = (TextView) row.findViewById(R.id.phone_type);
            TextView phoneNumberView = (TextView) row.findViewById(R.id.phone_number);
            TextView verifiedView = (TextView) row.findViewById(R.id.phone_verified);
            TextView notVerifiedView = (TextView) row.findViewById(R.id.phone_notverified);
            ImageView imageView = (ImageView) row.findViewById(R.id.notification_icon);
            RelativeLayout relativeLayout = (RelativeLayout) row.findViewById(R.id.phonerowlayout);
            // Placeholder rows hide the number and both verification labels and use the disabled
            // row color.
            if (phoneVerifyInfo == CallerIdFragment.addCallerIdInfo) {
                phoneNumberView.setVisibility(View.GONE);
                verifiedView.setVisibility(View.GONE);
                notVerifiedView.setVisibility(View.GONE);
                phoneTypeView.setText(getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
                imageView.setImageResource(R.drawable.ic_add_white_48dp);
                relativeLayout.setBackgroundColor(ContextCompat.getColor(getBaseActivity(), R.color.ListRowDisabled));
            } else if (phoneVerifyInfo == CallerIdFragment.noCallerIdInfo) {
                phoneNumberView.setVisibility(View.GONE);
                verifiedView.setVisibility(View.GONE);
                notVerifiedView.setVisibility(View.GONE);
                phoneTypeView.setText(getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewNoCallerId));
                relativeLayout.setBackgroundColor(ContextCompat.getColor(getBaseActivity(), R.color.ListRowDisabled));
                if (CallerIdFragment.this.selectedInfo == null) {
                    imageView.setImageResource(R.drawable.btn_radio_checked_24dp);
                } else {
                    imageView.setImageResource(R.drawable.btn_radio_unchecked_24dp);
                }
            } else {
                // This branch sets the number view VISIBLE again, because a recycled placeholder
                // row may have hidden it.
                phoneNumberView.setVisibility(View.VISIBLE);
                phoneTypeView.setText(phoneVerifyInfo.phoneInfo.phoneNrType.toString());
                phoneNumberView.setText(phoneVerifyInfo.phoneInfo.phoneNr);
                if (phoneVerifyInfo.verified) {
                    notVerifiedView.setVisibility(View.GONE);
                    verifiedView.setVisibility(View.VISIBLE);
                    if (phoneVerifyInfo == CallerIdFragment.this.selectedInfo) {
                        imageView.setImageResource(R.drawable.btn_radio_checked_24dp);
                    } else {
                        imageView.setImageResource(R.drawable.btn_radio_unchecked_24dp);
                    }
                } else {
                    notVerifiedView.setVisibility(View.VISIBLE);
                    verifiedView.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.btn_radio_unchecked_disabled_24dp);
                }
                // Runs after the verified branch so that VOIPIn rows show neither label, even
                // though they are marked verified.
                if (phoneVerifyInfo.phoneInfo.phoneNrType == UserAccount.PhoneNumberType.VOIPIn) {
                    verifiedView.setVisibility(View.GONE);
                    notVerifiedView.setVisibility(View.GONE);
                }
            }
            // Applied last so that it overrides every branch above.
            if (hideNotVerified) {
                notVerifiedView.setVisibility(View.GONE);
            }
            return row;
        }
    }

    /**
     * Layout inflated as the root view in onCreateView.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_callerid;
    }
}
