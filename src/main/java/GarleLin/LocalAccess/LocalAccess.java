/*
 * Lazily created singleton over the native local access calls: setters and getters for the own
 * number, the SIM operator code and wizard completion, a check whether local access is allowed,
 * and the country codes in use. RequestLocalAccessNumber starts an asynchronous lookup whose
 * answer arrives through ILocalAccess under the reference written into a one-element array;
 * CancelRequest takes that same reference.
 */
package GarleLin.LocalAccess;

/**
 * Singleton over the native local access calls: a local number to dial instead of the
 * destination, answered through ILocalAccess.
 */
public class LocalAccess
{
    private static LocalAccess instance = null;

    public static LocalAccess getInstance()
    {
        if ( instance == null )
        {
            instance = new LocalAccess();
        }
        return instance;
    }

    private LocalAccess()
    {
    }

    public native boolean IsLocalAccessAllowed();

    public native void SetSIMImsiOperatorCode( int iIsoCountryCode );

    /**
     * Takes no argument, so completion can only be set here; GetWizardCompleted reads it back.
     */
    public native void SetWizardCompleted();

    public native boolean GetWizardCompleted();

    public native void SetOwnNumber( String sOwnNumber );

    public native String GetOwnNumber();

    public native int GetSIMIsoCountryCode();

    public native int GetCallIsoCountryCode();

    /**
     * Writes the request reference into iSystemReference[0]; returns 0 when the request was
     * started, else an error code (9000, 9001).
     */
    public native int RequestLocalAccessNumber( int[] iSystemReference, String sDestinationNumber, int iCountryCodeIndex, int iIsoCountryCode );

    /**
     * Pass the reference that RequestLocalAccessNumber wrote into iSystemReference[0].
     */
    public native void CancelRequest( int iSystemReference );
}
