/*
 * Plain data holder for a message header, paired with a MessageData that holds the text.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Header of one chat message; its text is in the matching MessageData.
 */
public class MessageInfo
{
    /**
     * The key that read, delivered, delete and storage calls use to name this message.
     */
    public long i64UniqueReference;
    public String sOtherParty;
    public boolean bIncoming;
    public int eStatus;
    public UtcDate timestamp;

    public MessageInfo( long i64UniqueReference, String sOtherParty, boolean bIncoming, int eStatus, UtcDate timestamp )
    {
        this.i64UniqueReference = i64UniqueReference;
        this.sOtherParty = sOtherParty;
        this.bIncoming = bIncoming;
        this.eStatus = eStatus;
        this.timestamp = timestamp;
    }

    /**
     * As in Conversation, ToString does not override toString; the %d format takes the long
     * reference directly.
     */
    public String ToString()
    {
        return String.format( "ref=%d otherParty=%s incoming=%s status=%d time=%s", i64UniqueReference, sOtherParty, bIncoming, eStatus, timestamp );
    }
}
