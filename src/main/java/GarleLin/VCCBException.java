package GarleLin;

import java.util.Locale;

/** VCCBException.java<br /> Exception class to communicate Vccb specific errors.
 */
public class VCCBException extends Exception
{
    private int resultCode;

    /** Constructor for VCCBException.
     * @param resultCode Error code.
     * @param message The textual explanation of the exception.
     */
    public VCCBException( int resultCode, String message )
    {
        super( message );
        this.resultCode = resultCode;
    }

    /** GetResultCode.
     * @return The actual result code.
     */
    public int GetResultCode()
    {
        return resultCode;
    }

    /** Constructor for VCCBException.
     * @param resultCode Error code.
     */
    public VCCBException( int resultCode )
    {
        // The code is formatted with %s, so it appears in plain decimal, for example "Error 5
        // occurred".
        super( String.format( Locale.US, "Error %s occurred", resultCode ) );
        this.resultCode = resultCode;
    }
}
