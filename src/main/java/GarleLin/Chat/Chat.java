/*
 * A lazily created single instance implementing NativeChat whose operations are all native. The
 * queries for conversations, messages and the unread count, and the two deletes, return an int
 * from native code, while sending, marking a message read and cancelling return nothing.
 */
package GarleLin.Chat;

public class Chat implements NativeChat
{
    /** The single instance. */
    private static Chat instance;

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static Chat getInstance()
    {
        if ( instance == null )
        {
            instance = new Chat();
        }
        return instance;
    }

    private Chat()
    {

    }

    /************ NATIVE METHODS **********/

    public native int GetConversations();

    public native int GetMessages( String phoneNumber );

    public native int GetUnreadMessageCount();

    public native int DeleteConversation( String phoneNumber );

    public native int DeleteMessage( long messageId );

    public native void SendTextMessage( long messageId, String phoneNumber, String text );

    public native void MessageRead( long messageId, String phoneNumber );

    public native void Cancel( int messageId );
}
