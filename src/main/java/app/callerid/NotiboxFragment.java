/*
 * Shows the inbox in an ExpandableListView, one group per message, backed by a NotiboxAdapter
 * whose messages list is replaced wholesale by showMessages. Expanding a group marks its message
 * read, and a long press on a group row asks before deleting it; store writes happen between
 * myLock and myUnlock on the shared CLock. onResume paints the cached messages and requests a
 * reload, and the registered broadcasts either redraw from the cache or request another reload.
 * The views and adapter are built in onCreateView, which must run before the other methods touch
 * them.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import app.adapters.NotiboxAdapter;
import app.log.TraceLog;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.ArrayList;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Inbox of the push messages stored on the phone, newest first. Opening a message marks it read;
 * a long press offers to delete it. The list is reloaded whenever the store reports a change.
 */
public class NotiboxFragment extends BaseFragment {
    /**
     * Set in onCreateView; every listener and receiver here dereferences these three fields.
     */
    private ExpandableListView messageList;
    private View emptyView;
    private NotiboxAdapter adapter;

    private void showMessages() {
        // A fresh ArrayList each time, so the adapter owns its list and group positions from the
        // listeners index straight into it; the message objects are shared with the cache, which
        // is why markRead and confirmDelete edit their fields in place.
        adapter.messages = new ArrayList<>(getApp().contactsHandler.getAllCachedPushMessages());
        adapter.notifyDataSetChanged();
    }

    /**
     * Only New and Unread messages change; the badge count is refreshed after.
     */
    private void markRead(NotiboxMessage message) {
        IUserAccount.OutboxStatus status = IUserAccount.OutboxStatus.parse(message.m_OutboxStatus);
        if (status == IUserAccount.OutboxStatus.New || status == IUserAccount.OutboxStatus.Unread) {
            // The finally block releases the lock even if the update throws, so a failed write
            // cannot leave CLock held.
            CLock.getInstance().myLock();
            try {
                getApp().contactsHandler.updatePushMessage(message, IUserAccount.OutboxStatus.Read);
            } finally {
                CLock.getInstance().myUnlock();
            }
            // Also mark the in-memory object, so the adapter row reads as Read without waiting for
            // a reload.
            message.m_OutboxStatus = IUserAccount.OutboxStatus.Read.getId();
            getApp().contactsHandler.getNrOfUnreadPushMessages(false);
        }
    }

    /**
     * The message stays highlighted while the question is shown.
     */
    private void confirmDelete(final NotiboxMessage message) {
        message.m_bSelected = true;
        adapter.notifyDataSetChanged();

        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity(), R.style.AlertDialogCustom);
        builder.setMessage(R.string.Notibox_DeleteQuestion).setCancelable(true);
        // The list is not edited here; the row disappears only when showMessages runs again on a
        // later reload.
        builder.setPositiveButton(R.string.Notibox_Delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                CLock.getInstance().myLock();
                try {
                    getApp().contactsHandler.deletePushMessage(message);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
        builder.setNegativeButton(R.string.Global_ButtonTextCancel, null);
        // Runs however the dialog closes, by either button or by cancelling, so the highlight is
        // cleared in every case.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                message.m_bSelected = false;
                adapter.notifyDataSetChanged();
            }
        });
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TraceLog.verbose("VIEW", "Creating Notibox Fragment");

        View rootView = inflater.inflate(getLayoutIds(), container, false);
        messageList = rootView.findViewById(R.id.notibox_list);
        emptyView = rootView.findViewById(R.id.empty_notification_list);
        messageList.setEmptyView(emptyView);

        adapter = new NotiboxAdapter(getApp(), 0, new ArrayList<NotiboxMessage>());
        adapter.setInflater(inflater);
        messageList.setAdapter(adapter);

        messageList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                markRead(adapter.messages.get(groupPosition));
            }
        });
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts every visible row, children included; with group 0 expanded
                // and showing one child row, position 1 is that child and position 2 is group 1.
                long packed = messageList.getExpandableListPosition(position);
                if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    // Returning false leaves long presses on child rows unconsumed, so no dialog
                    // opens for them.
                    return false;
                }
                confirmDelete(adapter.messages.get(ExpandableListView.getPackedPositionGroup(packed)));
                return true;
            }
        });

        return rootView;
    }

    /**
     * Shows what is cached, then reloads from the store; the reload is asked for only now, when
     * the receiver for its result is registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        showMessages();
        getApp().contactsHandler.requestPushMessages();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        subscription.register("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                showMessages();
            }
        });

        subscription.register("solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                getApp().contactsHandler.requestPushMessages();
                getApp().contactsHandler.getNrOfUnreadPushMessages(false);
            }
        });

        // A push arrived while the inbox is shown: it is stored instead of shown in a dialog.
        subscription.register("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // The empty view is hidden only when the extra is true; a missing extra reads as
                // false and leaves it as it is.
                if (intent.getBooleanExtra("Hide", false)) {
                    emptyView.setVisibility(View.GONE);
                }
                getApp().contactsHandler.requestPushMessages();
            }
        });

        // Called after this fragment's own receivers are added, so the base class subscriptions
        // are registered as well.
        super.registerBroadcastReceivers(subscription);
    }

    public static int getLayoutIds() {
        return R.layout.fragment_notibox;
    }
}
