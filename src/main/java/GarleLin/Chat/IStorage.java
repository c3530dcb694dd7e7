/*
 * Storage interface the core calls to keep and query chat history for one user name. Every request
 * carries a system reference that the matching answer must echo, and IStorageCancel names a
 * reference whose pending request is no longer wanted.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Message store the core keeps its chat history in; each request is answered through the
 * matching Storage.*Result call with the same system reference.
 */
public interface IStorage
{
    void IStorageGetMessages( int iSystemReference, String sUserName, String sOtherParty );

    void IStorageGetMessage( int iSystemReference, String sUserName, long i64UniqueReference );

    void IStorageGetAllConversations( int iSystemReference, String sUserName );

    /**
     * Updates several messages in one call, all to the same status code and timestamp; eStatus
     * uses the same int codes as MessageInfo.eStatus.
     */
    void IStorageUpdateMessageStatus( int iSystemReference, String sUserName, long[] i64UniqueReference, int eStatus, UtcDate timestamp, int iError, String sError );

    void IStorageInsertMessage( int iSystemReference, String sUserName, MessageInfo messageInfo, MessageData messageData );

    void IStorageGetUnreadMessageCount( int iSystemReference, String sUserName );

    void IStorageDeleteMessage( int iSystemReference, String sUserName, long i64UniqueReference );

    void IStorageDeleteConversation( int iSystemReference, String sUserName, String sOtherParty );

    void IStorageCancel( int iSystemReference );
}
