/*
 * Plain data holder for one conversation summary, with all four fields set by the constructor and
 * printed by ToString.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Summary of the chat with one other party.
 */
public class Conversation
{
    public String sOtherParty;
    public int iMessageCount;
    public int iUnreadCount;
    public UtcDate lastMessageTime;

    public Conversation( String sOtherParty, int iMessageCount, int iUnreadCount, UtcDate lastMessageTime )
    {
        this.sOtherParty = sOtherParty;
        this.iMessageCount = iMessageCount;
        this.iUnreadCount = iUnreadCount;
        this.lastMessageTime = lastMessageTime;
    }

    /**
     * The capitalised ToString does not override Object.toString, so string concatenation and
     * logging still print the default form unless ToString is called by name.
     */
    public String ToString()
    {
        return String.format( "otherParty=%s messages=%d unread=%d last=%s", sOtherParty, iMessageCount, iUnreadCount, lastMessageTime );
    }
}
