/*
 * Backs the configuration-storage interface with five named settings groups opened in the
 * constructor (account, proxies, general config, phone-specific, user overrides), plus per-pool
 * well-known address groups opened on demand, and builds an in-memory country table for findEntry
 * and getEntry. Plain get and put calls go to the general config group. Account, proxy and address
 * calls choose plain or encrypted reads and writes by whether the master key array is empty.
 * Device identity comes from the telephony service, the Android ID or a UUID saved in the account
 * group, and is cached in a field after the first lookup. getAllSettings merges every group and
 * two preference files into one prefixed, sorted map.
 */
package app.comms;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Localization.CountryList;
import GarleLin.Localization.Localization;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.calllog.BaseSettings;
import app.calllog.SettingsFactory;
import app.log.TraceGuard;
import app.log.TraceLog;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;

import shared.MobileVoip.MobileApplication;

public class  PhoneConfigStorage implements ConfigStore {
    private final int defaultKind = 0;

    private final int firstKind = 1;
    private final int secondKind = 2;

    private Context context;

    private IConfigurationStorage.ApplicationType applicationType;
    private IConfigurationStorage.Platform platform;
    private String applicationName;
    /**
     * Each group is opened once in the constructor; the simple accessors check their group for
     * null and fall back to the default or do nothing, while the IConfigurationStorage methods use
     * accountStore, proxyStore, configStore and phoneSpecificStore directly.
     */
    private BaseSettings accountStore;
    private BaseSettings proxyStore;
    private BaseSettings configStore;
    private BaseSettings phoneSpecificStore;
    private BaseSettings userOverrideStore;

    /**
     * Filled only by the constructor: countries holds every entry in sorted order, and
     * countriesByCode maps each ISO code, boxed as Integer, to its entry.
     */
    private List<StoredEntry> countries = null;
    private HashMap<Object, StoredEntry> countriesByCode = null;

    private String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Each pool name opens its own group inside the MobileVoipWellKnowns collection, so each
     * pool's address list is kept apart from the others.
     */
    private BaseSettings openWellKnownStore(String wellKnownName) {
        return SettingsFactory.openGroup("MobileVoipWellKnowns", wellKnownName, context);
    }

    public PhoneConfigStorage(Context context,
                              IConfigurationStorage.ApplicationType applicationType,
                              IConfigurationStorage.Platform platform,
                              String applicationName) {
        this.context = context;

        this.applicationType = applicationType;
        this.platform = platform;
        this.applicationName = applicationName;

        accountStore = SettingsFactory.open("MobileVoipAccount", context);
        proxyStore = SettingsFactory.open("MobileVoipProxies", context);
        configStore = SettingsFactory.open("MobileVoipVCCB", context);
        phoneSpecificStore = SettingsFactory.open("PhoneSpecificSettings", context);
        userOverrideStore = SettingsFactory.open("PhoneUserOverrideSettings", context);

        countries = new ArrayList<>();
        countriesByCode = new HashMap<>();

        // The lock is held only while the count and the three parallel arrays are read from the
        // shared country list, so they come from one consistent state; the entries are built after
        // unlocking.
        CLock.getInstance().myLock();

        int nCountries = CountryList.getInstance().GetCountryCount();
        int[] iCodes = CountryList.getInstance().GetCountryCodes();
        String[] sCountries = CountryList.getInstance().GetCountryPrefixes();
        String[] sNames = CountryList.getInstance().GetCountryNames();

        CLock.getInstance().myUnlock();

        // The arrays are indexed in parallel: entry i takes name sNames[i], code iCodes[i] and
        // prefix sCountries[i], so each array must hold at least nCountries items.
        for (int i = 0; i < nCountries; i++) {
            StoredEntry country = new StoredEntry(sNames[i], iCodes[i], sCountries[i]);
            countries.add(country);

            // If two countries share an ISO code, both stay in the list but the map keeps only the
            // later one.
            countriesByCode.put(iCodes[i], country);
        }
        // Sorting uses the natural ordering of StoredEntry and affects only the list; the map
        // needs no order.
        Collections.sort(countries);
    }

    @Override
    public void putString(String key, String value) {
        TraceGuard.enter();
        try {

            // The guard tests phoneSpecificStore but the value is written to configStore, so it is
            // readable through getString and not through getPhoneSpecificInt.
            if (phoneSpecificStore != null) {
                TraceGuard.logMessage("Saving NEW PhoneSpecific Setting -> Key: " + key + " value: " + value);
                configStore.putString(key, value);
            }
        } finally {
            TraceGuard.exit();
        }
    }

    /**
     * Writes into the phone-specific group, which getPhoneSpecificInt reads back and
     * IConfigurationStorageSettingGet falls back to when the config group lacks the key.
     */
    public void savePhoneSpecificInt(String key, int value) {
        TraceGuard.enter();
        try {

            if (phoneSpecificStore != null) {
                TraceGuard.logMessage("Saving NEW PhoneSpecific Setting -> Key: " + key + " value: " + value);
                phoneSpecificStore.putInt(key, value);
            }
        } finally {
            TraceGuard.exit();
        }
    }

    /**
     * Returns defaultValue when the group is missing; otherwise the group itself applies
     * defaultValue for an absent key.
     */
    public int getPhoneSpecificInt(String key, int defaultValue) {
        if (phoneSpecificStore != null) {
            return phoneSpecificStore.getInt(key, defaultValue);
        }

        return defaultValue;
    }

    @Override
    public String getString(String key, String defaultValue) {
        if (configStore != null) {
            // A null from the group is taken as an absent key and replaced by defaultValue.
            String result = configStore.getString(key);
            if (result == null) {
                return defaultValue;
            } else {
                return result;
            }
        }

        return defaultValue;
    }

    @Override
    public void setString(String key, String value) {
        TraceGuard.enter();
        try {

            if (configStore != null) {
                configStore.putString(key, value);
            }
        } finally {
            TraceGuard.exit();
        }
    }

    /**
     * Booleans are kept as ints, 1 for true and 0 for false, in the same group as getConfigInt, so
     * getConfigInt on that key sees 1 or 0.
     */
    @Override
    public void putBoolean(String key, boolean value) {
        if (configStore != null) {
            configStore.putInt(key, value ? 1 : 0);
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if (configStore != null) {
            // -1 marks an absent key; any other stored value counts as true only when it equals 1,
            // so a 2 written through setConfigInt reads as false, and a stored -1 reads as
            // defaultValue.
            int result = configStore.getInt(key, -1);
            if (result == -1) {
                return defaultValue;
            } else {
                return (result == 1);
            }
        }

        return defaultValue;
    }

    public int getConfigInt(String key, int defaultValue) {
        if (configStore != null) {
            return configStore.getInt(key, defaultValue);
        }

        return defaultValue;
    }

    public void setConfigInt(String key, int value) {
        if (configStore != null) {
            configStore.putInt(key, value);
        }
    }


    public int twoCharCodeToIso(String CC) {
        return Localization.getInstance().TwoCharCodeToIso(CC);
    }

    public String isoToTwoCharCode(int ISO_CODE) {
        return Localization.getInstance().IsoToTwoCharCode(ISO_CODE);
    }

    public Map<String, ?> getAllSettings() {
        // A TreeMap orders the merged result by key, and the prefix added for each source keeps
        // equal keys from different groups apart; for example usr in the account group becomes
        // UserAccount_usr.
        TreeMap<String, Object> allSettings = new TreeMap<>();

        if (phoneSpecificStore != null) {
            Map<String, ?> tmp = phoneSpecificStore.getAll();
            for (Map.Entry<String, ?> entry : tmp.entrySet()) {
                allSettings.put("PhoneSpecific_" + entry.getKey(), entry.getValue());
            }
        }

        if (userOverrideStore != null) {
            Map<String, ?> tmp = userOverrideStore.getAll();
            for (Map.Entry<String, ?> entry : tmp.entrySet()) {
                allSettings.put("PhoneUserOverride_" + entry.getKey(), entry.getValue());
            }
        }

        if (configStore != null) {
            Map<String, ?> tmp = configStore.getAll();
            for (Map.Entry<String, ?> entry : tmp.entrySet()) {
                allSettings.put("ConfigGeneral_" + entry.getKey(), entry.getValue());
            }
        }

        if (accountStore != null) {
            Map<String, ?> tmp = accountStore.getAll();
            for (Map.Entry<String, ?> entry : tmp.entrySet()) {
                allSettings.put("UserAccount_" + entry.getKey(), entry.getValue());
            }
        }

        if (proxyStore != null) {
            Map<String, ?> tmp = proxyStore.getAll();
            for (Map.Entry<String, ?> entry : tmp.entrySet()) {
                allSettings.put("ProxyAddresses_" + entry.getKey(), entry.getValue());
            }
        }

        {
            // Preferences come from the current activity, or from the top activity when none is
            // current; if both are null, no SharedPref_ entries are added.
            Activity activity = BaseActivity.currentActivity;
            if (activity == null) {
                activity = BaseActivity.topActivity;
            }

            if (activity != null) {
                Map<String, ?> tmp = activity.getPreferences(Context.MODE_PRIVATE).getAll();
                for (Map.Entry<String, ?> entry : tmp.entrySet()) {
                    allSettings.put("SharedPref_" + entry.getKey(), entry.getValue());
                }
            }
        }

        if (context != null) {
            // Read by file name through the stored context; skipped only when context is null.
            Map<String, ?> tmp = context.getSharedPreferences("dycolo", Context.MODE_PRIVATE).getAll();
            for (Map.Entry<String, ?> entry : tmp.entrySet()) {
                allSettings.put("DycoloPreferences_" + entry.getKey(), entry.getValue());
            }
        }


        // Only the keys are logged; the values include account credentials
        TraceLog.verbose("STOREDSET", "allSettings: [" + allSettings.size() + "] " + allSettings.keySet().toString());
        return allSettings;
    }

    /**
     * Called once the diagnose screen has handed its report to the mail client.
     */
    public void onReportSent() {
        TraceLog.verbose("STOREDSET", "diagnose report sent");
    }

    /**
     * Returns null, not an empty map, when the group is missing, so callers must check before
     * iterating; getPhoneSpecificSettings behaves the same way.
     */
    public Map<String, ?> getUserOverrideSettings() {
        if (userOverrideStore != null) {
            return userOverrideStore.getAll();
        }

        return null;
    }

    public Map<String, ?> getPhoneSpecificSettings() {
        if (phoneSpecificStore != null) {
            return phoneSpecificStore.getAll();
        }

        return null;
    }

    public void setUserOverrideInt(String key, int value) {
        TraceGuard.enter();
        try {
            if (userOverrideStore != null) {
                userOverrideStore.putInt(key, value);
            }
        } finally {
            TraceGuard.exit();
        }
    }

    /**
     * The user-override group is separate from the config and phone-specific groups, so these ints
     * never shadow values read by getString or IConfigurationStorageSettingGet.
     */
    public int getUserOverrideInt(String key, int defaultValue) {
        TraceGuard.enter();
        try {
            if (userOverrideStore != null) {
                return userOverrideStore.getInt(key, defaultValue);
            }
        } finally {
            TraceGuard.exit();
        }

        return defaultValue;
    }

    @Override
    public synchronized List<StoredEntry> getAllEntries() {
        // Returns the internal list itself, so a change made by a caller shows up in every later
        // call.
        return countries;
    }

    @Override
    public StoredEntry findEntry(String CC) {
        // The two-character code is first turned into an ISO number by Localization and then
        // looked up; a number not present in the table yields null.
        int ISO_CODE = twoCharCodeToIso(CC);

        return countriesByCode.get(ISO_CODE);
    }

    @Override
    public StoredEntry getEntry(int ISO_CODE) {
        return countriesByCode.get(ISO_CODE);
    }


    @Override
    public void IConfigurationStorageGetApplicationInfo(IConfigurationStorage.CApplicationInfo cApplicationInfo) {
        cApplicationInfo.eApplicationType = this.applicationType;
        cApplicationInfo.ePlatform = this.platform;
        cApplicationInfo.sApplicationName = this.applicationName;

        // Defaults of 1.0 with build 0 stay in place if the package lookup fails before anything
        // is parsed.
        cApplicationInfo.iMajor = 1;
        cApplicationInfo.iMinor = 0;
        cApplicationInfo.iBuild = 0;

        try {
            // The build number is first taken from versionCode and is overwritten only if the
            // version name has a numeric third part.
            cApplicationInfo.iBuild = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            // The version name is split on dots and dashes, and the first three parts fill major,
            // minor and build; for example 2.5.13 gives 2, 5 and 13. A non-numeric part ends
            // parsing through the catch and keeps what was already set: 2.x gives major 2, minor 0
            // and the versionCode build.
            StringTokenizer st = new StringTokenizer(version, ".-");
            int i = 0;
            while (st.hasMoreTokens()) {
                switch (i) {
                    case 0:
                        // Major version
                        cApplicationInfo.iMajor = Integer.parseInt(st.nextToken());
                        break;

                    case 1:
                        // Minor version
                        cApplicationInfo.iMinor = Integer.parseInt(st.nextToken());
                        break;

                    case 2:
                        // Build version
                        cApplicationInfo.iBuild = Integer.parseInt(st.nextToken());
                        break;
                    default:
                        break;
                }

                i++;
            }
        } catch (NumberFormatException | PackageManager.NameNotFoundException e) {
        }
    }

    public void onEvent(ProductEvent productEvent) {

    }

    @Override
    public String IConfigurationStorageGetAppLanguage() {
        // The code comes from a string resource, so it follows whichever resource set Android
        // picks for the device locale.
        return context.getResources().getString(R.string.ISOLanguageCode);
    }

    /**
     * Kept between calls by IConfigurationStorageGetUniqueNr; IConfigurationStorageGetImeiNumber
     * declares its own local of the same name and does not fill this field.
     */
    private TelephonyManager telephonyManager = null;

    @Override
    public String IConfigurationStorageGetImeiNumber() {
        TraceGuard.enter();
        try {
            String deviceId = "";

            if (context != null) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // On Android 6.0 and later, a missing READ_PHONE_STATE grant returns the string 0
                // at once, before the telephony service is queried.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                    TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + "] IConfigurationStorageGetImeiNumber() -> We've not been granted the READ_PHONE_STATE permission");
                    return "0";
                }

                // Before Android 8.0 the telephony device id is used; from 8.0 on, the Android ID
                // is read instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    deviceId = telephonyManager.getDeviceId();
                } else {
                    deviceId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }

            }

            TraceLog.verbose("APPCONFIGCTRL", "[IConfigurationStorageGetImeiNumber], deviceId: " + deviceId);
            return deviceId;
        } finally {
            TraceGuard.exit();
        }
    }

    @Override
    public boolean IConfigurationStorageGetUniqueNr(IConfigurationStorage.CUniqueNr cUniqueNr) {

        // Permission only matters on Android 6.0 and later; below that, or with a null context,
        // the telephony lookup is attempted.
        boolean hasReadPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                    TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + "] IConfigurationStorageGetUniqueNr() -> We've not been granted the READ_PHONE_STATE permission");
                    hasReadPermission = false;
                }
            }
        }

        // The lookup runs only while the cached deviceId is null; once it is set, every later call
        // reports the same value.
        if (deviceId == null) {
            String deviceIdTmp = null;

            if (hasReadPermission) {
                try {
                    // The telephony manager is fetched once and kept in the field for later calls.
                    if (telephonyManager == null && context != null) {
                        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    }

                    // The telephony device id is only requested below Android 8.0; any error it
                    // throws is logged and treated as no result.
                    if (telephonyManager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        deviceIdTmp = telephonyManager.getDeviceId();
                    }
                } catch (Throwable e) {
                    TraceLog.debugWithCause("MobileVoip", "", e);
                }
            }

            if (deviceIdTmp != null) {
                deviceId = deviceIdTmp;
            } else {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            // If neither source gave an id, the UUID saved in the account group is reused, or a
            // new random one is generated and saved there so it can be reused later.
            if (deviceId == null) {
                if (accountStore.contains("UUID")) {
                    deviceId = accountStore.getString("UUID");
                } else {
                    try {
                        deviceId = generateUuid();
                        accountStore.putString("UUID", deviceId);
                    } catch (Throwable e) {
                        TraceLog.debugWithCause("MobileVoip", "", e);
                        // Failing to generate or save the UUID is the only path that returns
                        // false, and it leaves cUniqueNr untouched.
                        return false;
                    }
                }
            }
        }

        cUniqueNr.sNumber = deviceId;

        TraceGuard.logFormatted(this, "IConfigurationStorageGetUniqueNr - cUniqueNr.sNumber=%s", cUniqueNr.sNumber);

        return true;
    }

    /**
     * Cache of the identifier chosen by IConfigurationStorageGetUniqueNr; it is kept for the
     * lifetime of this instance.
     */
    private String deviceId = null;

    @Override
    public boolean IConfigurationStorageGetUserAccount(
            byte[] master,
            IConfigurationStorage.CAccount cAccount) {
        TraceGuard.enter();
        try {


            // Without a stored user name there is no account and cAccount is left as passed in; a
            // missing password is allowed and gives an empty one.
            if (!accountStore.contains("usr")) {
                return false;
            }

            cAccount.sPassword = "";

            // A null or empty master reads both values as plain strings; any other master reads
            // them through getEncryptedString with that key.
            if (master == null || master.length == 0) {
                cAccount.sUserName = accountStore.getString("usr");

                if (accountStore.contains("pwd")) {
                    cAccount.sPassword = accountStore.getString("pwd");
                }
            } else {
                cAccount.sUserName = accountStore.getEncryptedString(master, "usr");

                if (accountStore.contains("pwd")) {
                    cAccount.sPassword = accountStore.getEncryptedString(master, "pwd");
                }
            }

            return true;
        } finally {
            TraceGuard.exit();
        }
    }

    @Override
    public boolean IConfigurationStorageStoreUserAccount(
            byte[] master,
            IConfigurationStorage.CAccount cAccount) {
        TraceGuard.enter();
        try {

            // The password is replaced by *** in the log line, while the user name is logged as
            // is.
            TraceGuard.logFormatted(this, "cAccount.sUserName=%s, cAccount.sPassword=%s", cAccount.sUserName, "***");

            // An empty master writes both fields in plain form and a non-empty one writes both
            // encrypted; both keys are written on every call.
            if (master.length == 0) {
                accountStore.putString("usr", cAccount.sUserName);
                accountStore.putString("pwd", cAccount.sPassword);
            } else {
                accountStore.putEncryptedString(master, "usr", cAccount.sUserName);
                accountStore.putEncryptedString(master, "pwd", cAccount.sPassword);
            }

            return true;
        } finally {
            TraceGuard.exit();
        }
    }

    @Override
    public boolean IConfigurationStorageLoadProxyIpAddressArray(
            byte[] master,
            List<IConfigurationStorage.CProxyAddress> cProxyAddresses) {
        TraceGuard.logFormatted(this, "IConfigurationStorageLoadProxyIpAddressArray");

        // The section acts as a cursor over successive entries: each pass reads one proxy, and
        // increment moves to the next.
        BaseSettings.Section section = proxyStore.getSection();

        // Reading stops at the first entry that lacks any of prt, ip or ssl, so a gap ends the
        // list; the method returns true even when nothing was read.
        while (section.contains("prt") && section.contains("ip") && section.contains("ssl")) {
            IConfigurationStorage.CProxyAddress cProxyAddress = new IConfigurationStorage.CProxyAddress();

            if (master.length == 0) {
                cProxyAddress.iPortNr = section.getInt("prt");
                cProxyAddress.sIpAddress = section.getString("ip");
                cProxyAddress.sSslServiceName = section.getString("ssl");

            } else {
                cProxyAddress.iPortNr = section.getEncryptedInt(master, "prt");
                cProxyAddress.sIpAddress = section.getEncryptedString(master, "ip");
                cProxyAddress.sSslServiceName = section.getEncryptedString(master, "ssl");
            }

            cProxyAddresses.add(cProxyAddress);

            section.increment();
        }

        return true;
    }

    @Override
    public void IConfigurationStorageStoreProxyIpAddressArray(
            byte[] master,
            IConfigurationStorage.CProxyAddress[] cProxyAddresses) {
        TraceGuard.logFormatted(this, "IConfigurationStorageStoreProxyIpAddressArray");

        BaseSettings.Section section = proxyStore.getSection();

        // The section is cleared before writing, then each proxy is written at the cursor and the
        // cursor is advanced, in the order the load walks them.
        section.clearSection();

        for (IConfigurationStorage.CProxyAddress cProxyAddress : cProxyAddresses) {
            if (master.length == 0) {
                section.putInt("prt", cProxyAddress.iPortNr);
                section.putString("ip", cProxyAddress.sIpAddress);
                section.putString("ssl", cProxyAddress.sSslServiceName);

            } else {
                section.putEncryptedInt(master, "prt", cProxyAddress.iPortNr);
                section.putEncryptedString(master, "ip", cProxyAddress.sIpAddress);
                section.putEncryptedString(master, "ssl", cProxyAddress.sSslServiceName);
            }

            section.increment();
        }
    }

    @Override
    public boolean IConfigurationStorageLoadWellKnownIpAddressArray(
            byte[] master,
            String sPoolName,
            List<IConfigurationStorage.CWellKnownAddress> cWellKnownAddresses) {

        TraceGuard.logFormatted(this, "IConfigurationStorageLoadWellKnownIpAddressArray");

        // Same cursor walk as the proxy list, but in the pool's own group and with only prt and ip
        // per entry.
        BaseSettings.Section section = openWellKnownStore(sPoolName).getSection();

        while (section.contains("prt") && section.contains("ip")) {
            IConfigurationStorage.CWellKnownAddress cWellKnownAddress = new IConfigurationStorage.CWellKnownAddress();

            if (master.length == 0) {
                cWellKnownAddress.iPortNr = section.getInt("prt");
                cWellKnownAddress.sIpAddress = section.getString("ip");

            } else {
                cWellKnownAddress.iPortNr = section.getEncryptedInt(master, "prt");
                cWellKnownAddress.sIpAddress = section.getEncryptedString(master, "ip");
            }

            cWellKnownAddresses.add(cWellKnownAddress);

            section.increment();
        }

        return true;
    }

    @Override
    public void IConfigurationStorageStoreWellKnownIpAddressArray(
            byte[] master,
            String sPoolName,
            IConfigurationStorage.CWellKnownAddress[] cWellKnownAddresses) {
        TraceGuard.logFormatted(this, "IConfigurationStorageStoreWellKnownIpAddressArray");

        BaseSettings.Section section = openWellKnownStore(sPoolName).getSection();

        // Clearing first and then writing one entry per increment matches the walk the load method
        // makes for this pool.
        section.clearSection();

        for (IConfigurationStorage.CWellKnownAddress cWellKnownAddress : cWellKnownAddresses) {
            if (master.length == 0) {
                section.putInt("prt", cWellKnownAddress.iPortNr);
                section.putString("ip", cWellKnownAddress.sIpAddress);

            } else {
                section.putEncryptedInt(master, "prt", cWellKnownAddress.iPortNr);
                section.putEncryptedString(master, "ip", cWellKnownAddress.sIpAddress);
            }

            section.increment();
        }
    }

    @Override
    public boolean IConfigurationStorageSettingGet(
            byte[] master,
            IConfigurationStorage.CSetting cSetting) {

        TraceGuard.logFormatted(this, "IConfigurationStorageSettingGet - cSetting.sKey=%s", cSetting.sKey);

        boolean gotSetting = true;

        // The config group is checked before the phone-specific group, so a key present in both
        // returns the config value; false is returned only when neither group has the key.
        if (configStore.contains(cSetting.sKey)) {
            if (master.length == 0) {
                cSetting.sValue = configStore.getString(cSetting.sKey);
            } else {
                cSetting.sValue = configStore.getEncryptedString(master, cSetting.sKey);
            }

        } else if (phoneSpecificStore.contains(cSetting.sKey)) {
            if (master.length == 0) {
                cSetting.sValue = phoneSpecificStore.getString(cSetting.sKey);
            } else {
                cSetting.sValue = phoneSpecificStore.getEncryptedString(master, cSetting.sKey);
            }
        } else {
            gotSetting = false;
        }

        // A null value, whether read from a group or left over from the caller, is replaced by an
        // empty string, so sValue is never null on return.
        if (cSetting.sValue == null) {
            cSetting.sValue = "";
        }

        return gotSetting;

    }

    @Override
    public void IConfigurationStorageSettingSet(byte[] master,
                                                IConfigurationStorage.CSetting cSetting) {

        TraceGuard.logFormatted(this, "IConfigurationStorageSettingSet - cSetting.sKey='%s', cSetting.sValue='%s'", cSetting.sKey, cSetting.sValue);

        // Values are written only to the config group, so they take precedence over any
        // phone-specific value with the same key in IConfigurationStorageSettingGet.
        if (master.length == 0) {
            configStore.putString(cSetting.sKey, cSetting.sValue);
        } else {
            configStore.putEncryptedString(master, cSetting.sKey, cSetting.sValue);
        }
    }

    @Override
    public void IConfigurationStorageStoreClientSettings(String[] globalSettingsString, int[] settingsType, String[] globalSettingsValue) {
        TraceGuard.enter();
        try {
            if (phoneSpecificStore != null) {
                // The three arrays are parallel and indexed by position in globalSettingsString;
                // each entry is handled on its own.
                for (int i = 0; i < globalSettingsString.length; ++i) {
                    // A failed conversion, such as abc for an integer, or an index missing from
                    // settingsType or globalSettingsValue, is logged and skipped so the remaining
                    // entries are still stored.
                    try {

                        // Type 0: boolean, 1: integer, 2: string
                        switch (settingsType[i]) {
                            case 0:
                                // parseBoolean gives true only for the word true in any letter
                                // case, so yes or 1 are stored as 0.
                                phoneSpecificStore.putInt(globalSettingsString[i], Boolean.parseBoolean(globalSettingsValue[i]) ? 1 : 0);
                                break;
                            case 1:
                                phoneSpecificStore.putInt(globalSettingsString[i], Integer.parseInt(globalSettingsValue[i]));
                                break;
                            case 2:
                                phoneSpecificStore.putString(globalSettingsString[i], globalSettingsValue[i]);
                                break;
                            default:
                                TraceGuard.logFormatted(this, "Could not determine type for setting: %s (Value %s)", globalSettingsString[i], globalSettingsValue[i]);
                                break;
                        }
                    } catch (Exception e) {
                        TraceGuard.logFormatted(this, "Could not convert type for setting: %s (Value %s)", globalSettingsString[i], globalSettingsValue[i]);
                    }
                }
            }
        } finally {
            TraceGuard.exit();
        }
    }

    @Override
    public int IConfigurationStorageGetMsTimestamp() {
        Date now = new Date();
        // The cast keeps the low 32 bits of the millisecond clock, so the result wraps and can be
        // negative.
        return (int) now.getTime();
    }

    @Override
    public String IConfigurationStorageGetOsLanguage() {
        // Any exception during the lookup returns eng instead.
        try {
            Resources resources = context.getApplicationContext().getResources();
            String language = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7.0, the first configured locale that the app's assets support is
                // used; earlier versions use the single configuration locale. Both give the
                // three-letter ISO 639 code, for example deu for German.
                language = resources.getConfiguration().getLocales().getFirstMatch(resources.getAssets().getLocales()).getISO3Language();
            } else {
                language = resources.getConfiguration().locale.getISO3Language();
            }
            return language;

        } catch (Exception e) {
            return "eng";
        }

    }

    @Override
    public String IConfigurationStorageGetDeviceInfoProximitySensorName() {
        // The sensor service is taken from the application singleton, not the stored context; when
        // the device reports no proximity sensor, an empty string is returned.
        SensorManager proximitySensorManager = (SensorManager) MobileApplication.instance.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

        Sensor proximitySensor = proximitySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor != null) {
            return proximitySensor.getName();
        }

        return "";

    }

    @Override
    public String IConfigurationStorageGetProjectId() {
        String pid = "";
        pid = context.getResources().getString(R.string.project_id);
        TraceLog.verbose("APPCONFIGCTRL", "[IConfigurationStorageGetProjectId], project_id: " + pid);
        return pid;
    }
}
