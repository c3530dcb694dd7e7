package standin;

import GarleLin.NumberPlan.ApplyNumberPlan;
import GarleLin.NumberPlan.NumberPlan;

import android.icu.util.Region;

import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native numbering plan behind GarleLin.NumberPlan (libGarleLin, which can't be
 * had): a number as dialled from the account's country (numeric ISO code), in international
 * form, by libphonenumber as shipped in Android.
 */
@Implements(value = NumberPlan.class, isInAndroidSdk = false)
public class ShadowNumberPlan {

    @Implementation
    protected static ApplyNumberPlan ApplyNumberPlan(String number, int iCountryCode, boolean bInternational, int iAccessCode, int[] iaCountryCodes, boolean bNumberOnly) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            String e164 = util.format(util.parse(number, Region.getInstance(iCountryCode).toString()), PhoneNumberUtil.PhoneNumberFormat.E164);
            return new ApplyNumberPlan(bNumberOnly ? e164.substring(1) : e164);
        } catch (NumberParseException | IllegalArgumentException e) {
            return null;
        }
    }
}
