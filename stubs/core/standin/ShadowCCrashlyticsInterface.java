package standin;

import GarleLin.Crashlytics.CCrashlyticsInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.Crashlytics.CCrashlyticsInterface (libGarleLin, which
 * can't be had): the core stand-in has no native crash handler to set up.
 */
@Implements(value = CCrashlyticsInterface.class, isInAndroidSdk = false)
public class ShadowCCrashlyticsInterface {

    @Implementation
    protected int Init() {
        return 0;
    }
}
