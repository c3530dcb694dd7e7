/*
 * Holds one lazily created instance through which Java reaches native SMS routines: checking
 * whether SMS is allowed, sending a message and querying delivery counts by SMS reference. The
 * array parameters are handed straight to native code.
 */
package GarleLin.Sms;

public class Sms {

    private static Sms instance = null;

    public static Sms getInstance() {
        if (instance  == null)
        {
            instance = new Sms();
        }

        return instance;
    }

    private Sms() {
        super();
    }

    public native boolean IsSmsAllowed();
    public native int SendSms(int[] iSystemReference, String aNumber, String text);
    public native void SmsInfo(String smsReference, int[] status, int[] received, int[] failures, int[] lost);


}
