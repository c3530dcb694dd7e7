/*
 * Lazily created singleton whose two native getters return the error texts from the server. When
 * the server sent none, each getter falls back to the text the caller passes in.
 */
package GarleLin.ErrorServerInfo;

/**
 * Error texts the servers sent with the last error; each getter returns the given default when
 * the server sent none.
 */
public class ErrorServerInfo
{
    private static ErrorServerInfo instance = null;

    public static ErrorServerInfo getInstance()
    {
        if ( instance == null )
        {
            instance = new ErrorServerInfo();
        }
        return instance;
    }

    private ErrorServerInfo()
    {
    }

    /**
     * Pass the header to show when the server sent none.
     */
    public native String GetHeader( String sDefaultHeader );

    public native String GetMediumText( String sDefaultText );
}
