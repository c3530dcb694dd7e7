/*
 * Wraps one SHA-256 MessageDigest, fed in slices through update and folded to a long by digest.
 */
package app.calls;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Running certificate hash for TrustManagers: bytes are fed with update, digest gives the first
 * eight bytes of their SHA-256 as a long.
 */
public class HashAccumulator {
    private final MessageDigest digest;

    public HashAccumulator() throws NoSuchAlgorithmException {
        digest = MessageDigest.getInstance("SHA-256");
    }

    public void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    public long digest() {
        long value = 0;
        // digest() also resets the MessageDigest, so later updates start a new hash.
        byte[] hash = digest.digest();
        for (int i = 0; i < 8; i++) {
            // Big-endian: hash[0] ends in the top byte, and & 0xff stops a negative byte from
            // sign-extending over earlier ones.
            value = (value << 8) | (hash[i] & 0xff);
        }
        return value;
    }
}
