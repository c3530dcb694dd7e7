package standin;

import GarleLin.CGarleLin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * STAND-IN for the native part of GarleLin.CGarleLin (libGarleLin, which can't be had): starts and
 * stops the core stand-in ({@link Core}) and takes the answers the app's ConfigurationStorage
 * hands back while the core asks for them.
 */
@Implements(value = CGarleLin.class, isInAndroidSdk = false)
public class ShadowCGarleLin {

    /** The real class loads libGarleLin here; there is none. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int Init() {
        Core.start();
        return 0;
    }

    @Implementation
    protected int Exit() {
        Core.exit();
        return 0;
    }

    @Implementation
    protected void TestFunction() {
    }

    @Implementation
    protected void setConfigurationStorageGetUniqueNrResult(String sNumber) {
        Core.deviceId = sNumber;
    }

    @Implementation
    protected void setConfigurationStorageGetApplicationInfoResult(int eApplicationType, int ePlatform, int iMajor, int iMinor, int iBuild, String sApplicationName) {
        Core.appName = sApplicationName + " " + iMajor + "." + iMinor + "." + iBuild + " (" + eApplicationType + "/" + ePlatform + ")";
    }

    @Implementation
    protected void setConfigurationStorageSettingGetResult(String sValue) {
        Core.settingResult = sValue;
    }

    @Implementation
    protected void setConfigurationStorageGetUserAccountResult(String sUserName, String sPassword) {
        Core.storedAccount = new String[]{sUserName == null ? "" : sUserName, sPassword == null ? "" : sPassword};
    }

    /** The provider list the app stored; the stand-in only ever uses its test server. */
    @Implementation
    protected void setConfigurationStorageLoadProxyIpAddressArrayResult(String[] arrSslServiceName, String[] arrIpAddress, int[] arrPortNr, int iSize) {
    }

    @Implementation
    protected void setConfigurationStorageLoadWellKnownIpAddressArrayResult(String[] arrIpAddress, int[] arrPortNr, int iSize) {
    }

    @Resetter
    public static void reset() {
        Core.stop();
        Core.serverSetting = null;
        Core.serverSettingUnsaved = false;
        ShadowLocalAccess.reset();
    }
}
