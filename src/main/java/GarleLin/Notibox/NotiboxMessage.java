/*
 * Mutable data holder for one push message. The constructor sets every field except m_bSelected,
 * which starts false as Java's default. The same type is used whether the message came from the
 * core, from a push or from the local database.
 */
package GarleLin.Notibox;

/**
 * One push (notibox) message: as fetched by the core, received by push or read from the local
 * notibox database.
 */
public class NotiboxMessage
{
    public long m_MessageStatusCreatedTimestamp;
    public int m_MessageSatusID;
    public String m_MessageContent;
    public long m_MessageReceivedTimestamp;
    /** IUserAccount.OutboxStatus id. */
    public int m_OutboxStatus;
    public String m_Username;
    /** Selection state in the notibox list. */
    public boolean m_bSelected;

    /**
     * Arguments map one to one, in order, onto the first six fields.
     */
    public NotiboxMessage( long lCreatedTimestamp, int iMessageStatusId, String sContent, long lReceivedTimestamp, int iOutboxStatus, String sUsername )
    {
        m_MessageStatusCreatedTimestamp = lCreatedTimestamp;
        m_MessageSatusID = iMessageStatusId;
        m_MessageContent = sContent;
        m_MessageReceivedTimestamp = lReceivedTimestamp;
        m_OutboxStatus = iOutboxStatus;
        m_Username = sUsername;
    }
}
