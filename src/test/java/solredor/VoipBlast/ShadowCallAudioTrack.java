/*
 * Replaces Robolectric's AudioTrack shadow and turns each 16-bit sample write into a byte write
 * twice as long.
 */
package solredor.VoipBlast;

import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack takes bytes but not 16-bit samples (write(short[]) returns 0, which the
 * app's speaker thread reads as a failed write and stops). This plays samples as their
 * little-endian bytes, as the device does, so what the speaker is given reaches
 * ShadowAudioTrack's audio data listeners.
 */
@Implements(AudioTrack.class)
public class ShadowCallAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        // Two bytes per sample: 160 samples become a 320-byte little-endian buffer.
        ByteBuffer bytes = ByteBuffer.allocate(2 * sizeInShorts).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int written = native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking);
        // Negative error codes pass through unchanged; a byte count is halved back to samples, so
        // 320 bytes report 160.
        return written < 0 ? written : written / 2;
    }
}
