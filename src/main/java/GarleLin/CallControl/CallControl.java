package GarleLin.CallControl;

import GarleLin.Media.Media;

/** Class CallControl.<br />
 * Interface class for the call control functions between Voip User Interface and the Voip Call Control Backbone for Android.<br />
 */
public class CallControl
{

    /**
     * Created lazily without synchronization, so two threads calling getInstance at the same time
     * could each create an instance.
     */
    private static CallControl instance;

    /**
     * Get access to the only instance of the CallControl class
     * @return Pointer to CallControl instance.
     */
    public static CallControl getInstance()
    {
        if ( instance == null )
        {
            instance = new CallControl();
        }
        return instance;
    }

    private CallControl()
    {

    }

    /********
     * DEFINES
     ********
     */
    /** G.726. */
    public final int Codec_G726 = 4;
    /** iLBC (8kHz). */
    public final int Codec_iLBC = 7;
    /** Skype Silk 1 (8kHz). */
    public final int Codec_Silk_8khz = 9;
    /** Skype Silk 1 (12kHz). */
    public final int Codec_Silk_12khz = 10;
    /** Skype Silk 1 (16kHz). */
    public final int Codec_Silk_16khz = 11;
    /** AMR 12.2 kBit. */
    public final int Codec_AMR_OA_12K2 = 12;
    /** AMR 10.2 kBit. */
    public final int Codec_AMR_OA_10K2 = 13;
    /** AMR 7.95 kBit. */
    public final int Codec_AMR_OA_7K95 = 14;
    /** AMR 7.4 kBit. */
    public final int Codec_AMR_OA_7K4 = 15;
    /** AMR 6.7 kBit. */
    public final int Codec_AMR_OA_6K7 = 16;
    /** AMR 5.9 kBit. */
    public final int Codec_AMR_OA_5K9 = 17;
    /** AMR 5.15 kBit. */
    public final int Codec_AMR_OA_5K15 = 18;
    /** AMR 4.75 kBit. */
    public final int Codec_AMR_OA_4K75 = 19;
    /** OPUS. */
    public final int Codec_OPUS = 30;
    /** AMR-NB Open Source. */
    public final int Codec_AMR_NB_OA = 31;
    /** AMR-WB Open Source. */
    public final int Codec_AMR_WB_OA = 33;
    /** SILK (Open Source). Skype codecs */
    public final int Codec_SILK = 35;
    /** No codec available. */
    private final int noCodec = -1;

    /** This function starts an Outbound Call.<br />
     * @param codecs Every int of the codecs array represents one supported Codec. The value of the int represents the CodecId
     * @param number The to be called phone number
     * @return Result of the native call start.
     */
    public int StartCall( int[] codecs, String number )
    {
        // Passes -1 for the callback, compose message and access number ids.
        return StartCall( codecs, number, -1, -1, -1, -1 );
    }

    /**
     * Native implementation; the four trailing ids take -1 when the short overload is used.
     */
    public native int StartCall( int[] codecs, String number, int callbackCallId, int composeMessageId, int accessNumberId, int accessNumberEntry );

    /** Call this function to end the active call, if any.
     * @param callId Id of the call to end.
     * @return Result of the native call end.
     */
    public native int EndCall( int callId );

    /** This function sends digits through the active connection which has been identified by CallId.
     * @param callId Id of the call.
     * @param digits Digits to send.
     */
    public native int SendDtmf( int callId, String digits );

    /** Enforces a special codec.
     * This codec will be picked if offered from user device.
     * @param codec to be enforced
     */
    public native void SetEnforcedCodec( Media.TCodec codec );

    /** Stop enforcing any codec.
     */
    public native void ResetEnforcedCodec();

    /** Returns enforced codec.
     * @return Enforced codec.
     */
    public native Media.TCodec GetEnforcedCodec();

    /** Gives information if VoIP calls are allowed to be performed 
     * @return true if VoIP call can be started.
     */
    public native boolean IsVoipCallAllowed();

    /***************************************************************************
     * NATIVE (Android -> Vccb)
     ***************************************************************************
     */
    public native void AudioDeviceStopped(int config, String audioStreamType);
}
