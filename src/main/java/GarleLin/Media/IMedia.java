/*
 * Callbacks from the engine to the Java audio side: start or stop capture and playback, plus
 * notices of audio method switches and playout quality.
 */
package GarleLin.Media;

/**
 * Requests from the core's media engine to the Java audio side.
 */
public interface IMedia
{
    void IMediaAudioMethodSwitched( int iAudioMethod );

    void IMediaStartMicrophoneAndSpeaker( int iSampleRate, int iMode, boolean bEchoCanceller );

    void IMediaStopMicrophoneAndSpeaker();

    void IMediaStreamPlayoutQuality( int iQuality );
}
