/*
 * Holds the native methods through which storage operations report their results. Each method
 * takes a request id and an int result code, and the query methods also pass their payload: a
 * message count, conversations, or message info and data. The nested Result enum converts between
 * those int codes and named constants: parse maps 0, 1 and 2 to Ok, NotFound and Error, and getId
 * returns the code. As in the other classes here, getInstance creates one instance lazily and
 * returns it on every later call.
 */
package GarleLin.Chat;

import java.security.InvalidParameterException;

/** Storage interface with callbacks and storage operations
 */
public class Storage
{
    private static Storage instance;

    public static Storage getInstance()
    {
        if ( instance == null )
        {
            instance = new Storage();
        }
        return instance;
    }

    private Storage()
    {

    }

    /**
     * Result
     */
    public enum Result
    {
        /**
         * Each constant keeps the int code it is built with, so Result.parse(NotFound.getId())
         * returns NotFound.
         */
        Ok( 0 ), NotFound( 1 ), Error( 2 );

        private final int value;

        Result(int id)
        {
            this.value = id;
        }

        /**
         * Maps a raw result code to its constant. Any other code, such as 3 or -1, throws
         * InvalidParameterException, so the null default is never returned.
         */
        public static Result parse( int id )
        {
            Result result = null; // Default
            switch ( id )
            {
                case 0:
                    result = Ok;
                    break;
                case 1:
                    result = NotFound;
                    break;
                case 2:
                    result = Error;
                    break;
                default:
                    throw new InvalidParameterException();
            }
            return result;
        }

        /**
         * Returns the code given at construction, the inverse of parse.
         */
        public int getId()
        {
            return value;
        }
    }

    /************ NATIVE METHODS **********/

    /**
     * Result of getting the unread message count
     */
    public native void GetUnreadMessageCountResult( int requestId, int result, int messageCount );

    /**
     * Get all conversations
     */
    public native void GetAllConversationsResult( int requestId, int result, Conversation[] conversations );

    /**
     * Insert a message
     */
    public native void InsertMessageResult( int requestId, int result );

    /**
     * Delete a message
     */
    public native void DeleteMessageResult( int requestId, int result );

    /**
     * Delete a conversation
     */
    public native void DeleteConversationResult( int requestId, int result );

    /**
     * Update the status of a message
     */
    public native void UpdateMessageStatusResult( int requestId, int result );

    /**
     * Update message
     */

    public native void UpdateMessageResult( int requestId, int result );

    /**
     * Get messages
     */
    public native void GetMessagesResult( int requestId, int result, MessageInfo[] messageInfos,
                                          MessageData[] messageData );

    /**
     * GetMessage method
     */
    public native void GetMessageResult( int requestId, int result, MessageInfo messageInfo, MessageData messageData );
}
