/*
 * Holds one message's text; the capitalised ToString is not Object.toString and must be called by
 * name.
 */
package GarleLin.Chat;

/**
 * Content of one chat message.
 */
public class MessageData
{
    public String sText;

    public MessageData( String sText )
    {
        this.sText = sText;
    }

    public String ToString()
    {
        return "text=" + sText;
    }
}
