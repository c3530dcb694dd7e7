package GarleLin.Charge;

/**
 * Class for Charge Request
 */
public class Charge
{
    /**
     * Created eagerly when the class loads, unlike the lazy singletons of CallControl and Chat.
     */
    private static Charge instance = new Charge();

    public static Charge getInstance()
    {
        return instance;
    }

    private Charge()
    {
    }

    /** native charge request
     * @param iNumbers array to be charged for
     * @param sRequestId id of the request
     */
    public native int ChargeRequest( int[] iNumbers, String sRequestId );

    /** native charge cancel request
     * @param iRequestId id of the request to cancel
     */
    public native int CancelRequest( int iRequestId );
}
