/*
 * One callback that delivers the fetched push messages together with their count.
 */
package GarleLin.Notibox;

/**
 * Push messages fetched by UserAccount.GetNewPushMessages.
 */
public interface INotiboxMessage
{
    void INotiboxMessagesResult( int iNotiboxMessagesCount, NotiboxMessage[] arrNotiboxMessages );
}
