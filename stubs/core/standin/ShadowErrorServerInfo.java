package standin;

import GarleLin.ErrorServerInfo.ErrorServerInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.ErrorServerInfo (libGarleLin, which can't be had): the
 * provider stand-in sends no error header or medium text of its own (its error texts come with
 * each callback), so the app's default texts stand.
 */
@Implements(value = ErrorServerInfo.class, isInAndroidSdk = false)
public class ShadowErrorServerInfo {

    @Implementation
    protected String GetHeader(String sDefaultHeader) {
        return sDefaultHeader;
    }

    @Implementation
    protected String GetMediumText(String sDefaultText) {
        return sDefaultText;
    }
}
