package app.contacts2;

import GarleLin.Notibox.NotiboxMessage;

import java.util.ArrayList;

/**
 * Listener for notifications related to the notibox
 */
public interface NotiboxListener {

    /**
     * Notibox messages loaded.
     *
     * @param messages the loaded messages
     */
    void onMessagesLoaded(ArrayList<NotiboxMessage> messages);

    /**
     * Unread count changed.
     *
     * @param unreadCount the unread count
     */
    void onUnreadChanged(int unreadCount);

    /**
     * Message count changed.
     *
     * @param messageCount the message count
     */
    void onMessageCountChanged(int messageCount);

    /**
     * A notibox message changed.
     *
     * @param message the message
     * @param consumed the consumed flag
     */
    void onMessageChanged(NotiboxMessage message, boolean consumed);

    /**
     * Sync state changed.
     *
     * @param isSyncing currently syncing
     */
    void onSyncStateChanged(boolean isSyncing);
}
