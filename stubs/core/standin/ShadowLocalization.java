package standin;

import GarleLin.Localization.Localization;

import android.icu.util.Region;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native tables behind GarleLin.Localization (libGarleLin, which can't be had):
 * numeric ISO 3166 codes to two-letter codes and back, from ICU.
 */
@Implements(value = Localization.class, isInAndroidSdk = false)
public class ShadowLocalization {

    @Implementation
    protected int Init() {
        return 0;
    }

    @Implementation
    protected String IsoToTwoCharCode(int iIsoCode) {
        try {
            return Region.getInstance(iIsoCode).toString();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Case-insensitive; -1 for an unknown code. */
    @Implementation
    protected int TwoCharCodeToIso(String sTwoCharCode) {
        try {
            return Region.getInstance(sTwoCharCode.toUpperCase(java.util.Locale.ROOT)).getNumericCode();
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
