/*
 * Lists the SMS conversations returned by the app's contacts handler and opens a compose-message
 * detail pane for them. The conversations field is reloaded in onCreateView, onResume, refreshPage
 * and on the SMS_LOADED broadcast, and each load is followed by fillView, which builds a new
 * ConversationAdapter over that same list and toggles the empty-list view. Row clicks and
 * long-presses index into that field, so their positions match the adapter's rows. Tapping a row,
 * the new-message button or, in landscape, creating the view asks the attached activity to show a
 * ComposeMessageFragment with a "new" flag. In portrait, onBackPressed pops this fragment's child
 * back stack, and refreshPage skips reloading while that stack has entries.
 */
package app.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.comms.ConversationManager;
import app.comms.SmsStorage;
import app.contactdetails.ComposeMessageFragment;
import app.log.TraceLog;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public class MessagesFragment extends BaseFragment {

    private ListView listView;
    /**
     * Last loaded list, null before the first load or when the handler returns null; list view
     * positions refer to it.
     */
    private ArrayList<ConversationManager.Conversation> conversations;

    /**
     * Placeholder shown when there are no conversations; each use checks it for null.
     */
    private View emptyView;

    private FloatingActionButton newMessageButton;

    public MessagesFragment() {
        // Marks this fragment as the message tab and message body for BaseFragment.
        m_eTabFragmentType = TabFragmentType.Message;
        m_eBodyFragmentType = BodyFragmentType.Message;
        conversations = null;
        mTitle = "Message";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TraceLog.verbose("VIEW", "Creating Messages Fragment");
        View thisView = inflater.inflate(R.layout.fragment_messages, container, false);

        // Setup list view item selected event.
        emptyView = thisView.findViewById(R.id.empty_conversation_list);
        listView = thisView.findViewById(R.id.ListViewHistory);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // Ignores the click when the list is null or the position lies past its end.
                if (conversations == null || conversations.size() <= position)
                    return;

                ConversationManager.Conversation conv = conversations.get(position);

                Bundle bundle = new Bundle();
                bundle.putBoolean("new", true);
                // The compose fragment gets the raw number from the last message's address and the
                // name from the conversation's address, along with "new" set to true.
                bundle.putString("number", conv.getLastMessage().address.getOriginal());
                bundle.putString("name", conv.getAddress());

                // request showing the next fragment in detail pane
                m_onItemSelectedListener.onDisplayDetailFragment(bundle, MessagesFragment.this, new ComposeMessageFragment(), null, true);
            }
        });

        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The list can be replaced between drawing and the long-press, so a position past
                // its end is ignored.
                if (conversations == null || conversations.size() <= info.position)
                    return;
                // Final so that the menu click listener below can capture it.
                final ConversationManager.Conversation conversation = conversations.get(info.position);
                // Group 0, item id 1, order 1, titled from the remove-conversation string.
                MenuItem item = menu.add(0, 1, 1, R.string.context_menu_remove_conversation);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (MobileApplication.instance != null) {
                            // Deletes the messages for the last message's address through the
                            // application's contacts handler; with no application instance nothing
                            // is deleted, yet the click is still consumed by returning true.
                            MobileApplication.instance.contactsHandler.deleteSms(conversation.getLastMessage().address);
                        }
                        return true;
                    }
                });
                // Fetches the first menu item again and replaces its title with a span covering
                // the whole string, colored with the fixed ARGB value.
                item = menu.getItem(0);
                SpannableString s = new SpannableString(item.getTitle().toString());
                s.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, s.length(), 0);
                item.setTitle(s);
            }
        });

        newMessageButton = thisView.findViewById(R.id.new_message_button);
        newMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button hides itself while the compose pane is requested; showMainPane and
                // refreshPage make it visible again.
                Bundle bundle = new Bundle();
                bundle.putBoolean("new", true);
                // hide button
                view.setVisibility(View.INVISIBLE);

                // request showing next fragment in detail pane
                m_onItemSelectedListener.onDisplayDetailFragment(bundle, MessagesFragment.this, new ComposeMessageFragment(), null, true);
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewMessage),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
            }
        });

        // In landscape the list and detail panes are shown together, so an empty compose fragment
        // fills the detail pane. Inside a parent fragment it is requested only when the parent's
        // detail_pane is still empty, so an existing detail is kept; without a parent it is always
        // requested.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // display first empty New Message fragment
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null) {
                if (parentFragment.getChildFragmentManager().findFragmentById(R.id.detail_pane) == null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("new", true);
                    m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, new ComposeMessageFragment(), null, true);
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("new", true);
                m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, new ComposeMessageFragment(), null, true);
            }
        }

        // Loads the conversations at once when the application is available.
        refreshConversations();
        return thisView;
    }

    /**
     * Keeps its own reference to the list for getItem and getCount, which treat a null list as
     * empty.
     */
    public class ConversationAdapter extends ArrayAdapter<ConversationManager.Conversation> {

        /**
         * Row views looked up in the latest getView call; they are reassigned for each row and
         * hold nothing between calls.
         */
        private TextView contactView;
        private TextView previewView;
        private TextView dateView;
        private int layoutId;
        private List<ConversationManager.Conversation> items;

        public ConversationAdapter(Context context, int layoutResourceId, List<ConversationManager.Conversation> items) {
            super(context, layoutResourceId, items);
            layoutId = layoutResourceId;
            this.items = items;
        }

        public ConversationManager.Conversation getItem(int position) {
            if (items == null) {
                return null;
            }
            // No range check is done here; positions come from the list view, which is bounded by
            // getCount.
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reuses convertView when given and inflates the row layout only for a new row.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutId, parent, false);
            }
            ConversationManager.Conversation smsConversation = getItem(position);
            if (smsConversation != null) {
                contactView = row.findViewById(R.id.history_sms_row_textview_contact);
                previewView = row.findViewById(R.id.history_sms_row_textview_preview);
                dateView = row.findViewById(R.id.history_sms_row_textview_date);
                SmsStorage.SmsMessage smsMessage = smsConversation.getLastMessage();

                contactView.setText(smsConversation.getAddress());

                // The last message's date is formatted as a medium date with the US locale,
                // whatever the device locale is.
                dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(smsMessage.date));

                previewView.setText(smsMessage.body);
            }
            return row;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
        TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "] onResume() -> getSmsConversations()");
        // If the handler returns null, the previous adapter stays in place and the empty view is
        // shown over it.
        fetchConversations(false);
        if (conversations != null) {
            fillView(conversations);
        } else {
            if (emptyView != null)
                emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshPage(boolean bVisible) {
        TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "] refreshPage() -> Check Messages Permission -> visible: " + bVisible);
        // The action bar title follows the fragment in this fragment's own detail_pane, if there
        // is one, even when the page is not visible.
        BaseFragment detailFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.detail_pane);
        if (detailFragment != null) {
            getBaseActivity().getSupportActionBar().setTitle(detailFragment.mTitle);
        }

        // Nothing is reloaded while hidden or while the child back stack has entries, and in those
        // cases the new-message button keeps its current visibility.
        if (!bVisible || (getChildFragmentManager().getBackStackEntryCount() > 0))
            return;

        fetchConversations(true);
        if (conversations != null)
            fillView(conversations);
        // Restores the button that the new-message click and hideMainPane make invisible.
        newMessageButton.setVisibility(View.VISIBLE);
        super.refreshPage(bVisible);
    }

    /**
     * Replaces conversations with the handler's current list when the application is available;
     * otherwise the field keeps its previous value.
     */
    private void fetchConversations(boolean force) {
        if (getApp() != null) {
            TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "] refreshPage() -> call getSmsConversations()");
            conversations = getApp().contactsHandler.getSmsConversations();
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription id) {
        id.register("solredor.MobileVoip.BroadCastId.SMS_LOADED",
                new BroadcastEvents.IntentReceiver() {
                    @Override
                    public void receive(Intent i) {
                        getBaseActivity();
                        // On SMS_LOADED the list is reloaded and redrawn; a null result leaves the
                        // old adapter in place.
                        conversations = getApp().contactsHandler.getSmsConversations();
                        if (conversations != null) {
                            fillView(conversations);
                        }
                    }
                });
    }

    public void refreshConversations() {
        if (getApp() != null) {
            conversations = getApp().contactsHandler.getSmsConversations();
            if (conversations != null) {
                fillView(conversations);
            }
        }
    }

    /**
     * A new adapter replaces the old one on every call. Example: 3 conversations hide the empty
     * view, while 0 or a null list show it.
     */
    private void fillView(ArrayList<ConversationManager.Conversation> smsElementList) {
        TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "] fillView() -> Refresh List -> smsElementList: " + ((smsElementList == null) ? 0 : smsElementList.size()));
        ConversationAdapter adapter = new ConversationAdapter(getActivity(), R.layout.listview_row_history_messages, smsElementList);
        listView.setAdapter(adapter);
        if (((smsElementList == null) ? 0 : smsElementList.size()) > 0) {
            if (emptyView != null)
                emptyView.setVisibility(View.GONE);
        } else {
            if (emptyView != null)
                emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, since every detail request goes through
        // it; any other context makes attaching fail with ClassCastException.
        if (context instanceof OnDisplayDetailFragmentListener) {
            m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment is detached from it.
        m_onItemSelectedListener = null;
    }

    @Override
    public boolean onBackPressed() {
        Boolean bFragmentPopped = false;
        // Only portrait pops the child back stack; in landscape this returns false. It returns
        // true only when an entry was popped, and an exception is logged and treated as not
        // handled.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// Handle the back button click
            try {
                if (this.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    this.getChildFragmentManager().popBackStack();
                    bFragmentPopped = true;
                }
            } catch (Exception e) {
                TraceLog.debug("MESSAGE", "onBackPressed() Failed -> error: " + e.getMessage());
            }
        }

        return bFragmentPopped;
    }

    @Override
    public void showMainPane() {
        // The button is always shown again, and the main pane too when the view and pane exist.
        newMessageButton.setVisibility(View.VISIBLE);

        if (getView() != null) {
            View mainPane = getView().findViewById(R.id.main_pane);
            if (mainPane != null)
                mainPane.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideMainPane() {
        // The main pane is hidden only in portrait, while the button becomes invisible in either
        // orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (getView() != null) {
                View mainPane = getView().findViewById(R.id.main_pane);
                if (mainPane != null)
                    mainPane.setVisibility(View.GONE);
            }
        }
        newMessageButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a new compose message fragment in the detail pane with the
     * arguments of the given fragment.
     *
     * @param caller fragment whose arguments are passed on.
     */
    public void showDetailFromFragment(Fragment caller) {
        // The caller's arguments are passed on unchanged, even when they are null.
        Bundle arg = caller.getArguments();
        m_onItemSelectedListener.onDisplayDetailFragment(arg, this, new ComposeMessageFragment(), null, true);
    }

    /**
     * Same layout resource that onCreateView inflates.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_messages;
    }
}
