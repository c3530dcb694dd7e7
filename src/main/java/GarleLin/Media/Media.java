/*
 * Lazily created singleton over the media engine's native calls. During a call the recorder passes
 * microphone buffers to MicrophoneData, and the player fills its buffers through
 * GetSamplesForPlayer. JavaAudioStopped reports the end of Java audio, with an error flag and a
 * message. The mute, gain and volume setters adjust the running stream, and the echo-canceller
 * trace calls read back recorded frames one at a time.
 */
package GarleLin.Media;

/**
 * Singleton over the core's media engine: the Java audio threads feed it microphone samples and
 * take speaker samples from it.
 */
public class Media
{
    /**
     * Codec ids as in CallControl's Codec_* values.
     */
    public enum TCodec
    {
        G726( 4 ), iLBC( 7 ), Silk_8khz( 9 ), Silk_12khz( 10 ), Silk_16khz( 11 ),
        AMR_OA_12K2( 12 ), AMR_OA_10K2( 13 ), AMR_OA_7K95( 14 ), AMR_OA_7K4( 15 ), AMR_OA_6K7( 16 ),
        AMR_OA_5K9( 17 ), AMR_OA_5K15( 18 ), AMR_OA_4K75( 19 ), OPUS( 30 ), AMR_NB_OA( 31 ),
        AMR_WB_OA( 33 ), SILK( 35 );

        /**
         * The codec id. Ids are not contiguous, so use getId and not ordinal(): OPUS is the
         * fourteenth constant but has id 30.
         */
        private final int value;

        TCodec( int id )
        {
            value = id;
        }

        public int getId()
        {
            return value;
        }
    }

    private static Media instance = null;

    public static Media getInstance()
    {
        if ( instance == null )
        {
            instance = new Media();
        }
        return instance;
    }

    private Media()
    {
    }

    /**
     * Hands iSamples recorded samples to the core; returns 0, or an error code (1002 wrong call
     * state, 1999 unknown error) that stops the recorder.
     */
    public native int MicrophoneData( short[] sSamples, int iSamples );

    /**
     * Fills sSamples with the next iSamples samples to play.
     */
    public native void GetSamplesForPlayer( int iSamples, short[] sSamples );

    public native void SpeakerBufferPlayedEmptyDetected();

    public native void JavaAudioStopped( boolean bErrorOccurred, String sErrorMessage );

    public native void MuteMicrophone( boolean bMute );

    public native void SetMicrophoneGainPercentage( int iPercentage );

    public native void SetSpeakerVolumePercentage( int iPercentage );

    /**
     * Number of samples in one echo-canceller frame, the unit that GetEchoCancellerTraceFrame
     * returns.
     */
    public native int GetEchoCancellerSamplesPerFrame();

    /**
     * Fills the next traced frame (reference and output samples); false when none is left.
     */
    public native boolean GetEchoCancellerTraceFrame( short[] sReference, short[] sOutput );

    /**
     * Limits the trace buffer; the size is counted in frames.
     */
    public native void SetEchoCancellerTraceMaxBufferSize( int iFrames );
}
