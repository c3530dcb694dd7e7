/*
 * Callback interface for chat. Unsolicited events (new message, read, delivering, delivered,
 * delivery failed) name messages by their unique reference, while the *Result methods answer a
 * request under the caller's user reference; message headers and texts arrive as separate
 * MessageInfo and MessageData objects.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Chat events and the results of the Chat requests.
 */
public interface IChat
{
    void IChatMessage( MessageInfo messageInfo, MessageData messageData, boolean bQueued, boolean bQueuedFirst );

    /**
     * One read notice can cover several messages at once, so it carries an array of references
     * that share one timestamp.
     */
    void IChatMessageRead( long[] i64UniqueReference, UtcDate timestamp );

    void IChatMessageDelivered( long i64UniqueReference, UtcDate timestamp );

    void IChatMessageDelivering( long i64UniqueReference, UtcDate timestamp );

    void IChatMessageDeliveryFailed( long i64UniqueReference, int iError, String sError );

    void IChatAllConversations( int iUserReference, Conversation[] conversations );

    /**
     * messageInfos and messageData are parallel arrays: the entries at the same index describe the
     * same message.
     */
    void IChatMessagesResult( int iUserReference, MessageInfo[] messageInfos, MessageData[] messageData );

    void IChatDeleteMessageResult( int iUserReference, boolean bSucceeded );

    void IChatDeleteConverationResult( int iUserReference, boolean bSucceeded );

    void IChatGetUnreadMessageCountResult( int iUserReference, boolean bSuccess, int iUnreadCount );
}
