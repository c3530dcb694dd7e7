package standin;

import GarleLin.Crypto.Crypto;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.Crypto (libGarleLin, which can't be had): the core
 * stand-in keeps no cipher state of its own (it talks plain JSON to its local server).
 */
@Implements(value = Crypto.class, isInAndroidSdk = false)
public class ShadowCrypto {

    @Implementation
    protected int Init() {
        return 0;
    }
}
