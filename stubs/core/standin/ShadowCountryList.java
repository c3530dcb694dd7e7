package standin;

import GarleLin.Localization.CountryList;

import android.icu.util.Region;

import com.android.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native country tables behind GarleLin.Localization.CountryList (libGarleLin,
 * which can't be had): every territory with a numeric ISO 3166 code (ICU) and a calling code
 * (libphonenumber, as shipped in Android), prefixes as digits without "+".
 */
@Implements(value = CountryList.class, isInAndroidSdk = false)
public class ShadowCountryList {
    static List<Region> regions;

    static synchronized List<Region> regions() {
        if (regions == null) {
            regions = new ArrayList<>();
            for (Region r : Region.getAvailable(Region.RegionType.TERRITORY))
                if (r.getNumericCode() > 0 && PhoneNumberUtil.getInstance().getCountryCodeForRegion(r.toString()) > 0) regions.add(r);
        }
        return regions;
    }

    @Implementation
    protected int GetCountryCount() {
        return regions().size();
    }

    @Implementation
    protected int[] GetCountryCodes() {
        int[] codes = new int[regions().size()];
        for (int i = 0; i < codes.length; i++) codes[i] = regions().get(i).getNumericCode();
        return codes;
    }

    @Implementation
    protected String[] GetCountryNames() {
        String[] names = new String[regions().size()];
        for (int i = 0; i < names.length; i++) names[i] = new Locale("", regions().get(i).toString()).getDisplayCountry(Locale.ENGLISH);
        return names;
    }

    @Implementation
    protected String[] GetCountryPrefixes() {
        String[] prefixes = new String[regions().size()];
        for (int i = 0; i < prefixes.length; i++) prefixes[i] = "" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(regions().get(i).toString());
        return prefixes;
    }
}
