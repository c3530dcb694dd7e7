package GarleLin.ConfigurationStorage;

import java.util.List;
import java.util.Locale;

/**
 *
 * Interface to store and restore configuration data.
 *
 */
public interface IConfigurationStorage
{

    /**
     *
     * object to store application/service configuration data.
     *
     */
    class CApplicationInfo
    {
        /** name of project */
        public String sApplicationName;

        /** type of application */
        public ApplicationType eApplicationType;

        /** platform on which application runs */
        public Platform ePlatform;

        /** major revision number */
        public int iMajor;

        /** minor revision number */
        public int iMinor;

        /** build number */
        public int iBuild;

        /**
         * Throws NullPointerException when eApplicationType or ePlatform is null, since toString
         * is called on both.
         */
        @Override
        public String toString()
        {
            // Uses the US locale so the numbers are formatted the same way on every device.
            return String.format( Locale.US,
                    "eApplicationType{%s}, ePlatform{%s},iMajor{%d}, iMinor{%d}, iBuild{%d},sApplicationName{%s}",
                    eApplicationType.toString(), ePlatform.toString(), iMajor, iMinor, iBuild, sApplicationName );
        }
    }

    /** The Enum ApplicationType. */
    enum ApplicationType
    {

        /**
         * ApplicationType types
         * */
        MobileVoip( 1 ),
        /** The Scydo. */
        Scydo( 2 ),
        /** The Soft dialer. */
        SoftDialer( 3 ),
        /** The Sip go. */
        SipGo( 4 ),
        /** The Your dialer. */
        YourDialer( 5 ),
        /** The Mobi calls. */
        MobiCalls( 6 ),

        /** The Callmi. */
        Callmi( 8 ),

        /** The scydo test. */
        ScydoTest( 100 );

        /**
         * This value is corresponds with values used in VCCB.
         */
        private final int value;

        /**
         * Instantiates a new application type.
         *
         * @param id
         *            the id
         */
        ApplicationType(int id)
        {
            // The id is fixed per constant and is the value used in VCCB, so changing an id
            // changes what VCCB receives; 7 is not assigned.
            value = id;
        }

        /**
         * Gets the id.
         *
         * @return the id
         */
        public int getId()
        {
            return value;
        }
    }

    /** Platforms. */
    enum Platform
    {

        /** The platformunknown. */
        platformUnknown( 0 ),
        /** The platformwindows based desktop. */
        platformWindowsDesktop( 1 ),
        /** The platformi os. */
        platformiOS( 2 ),
        /** The platformandroid. */
        platformAndroid( 3 ),
        /** The platformsymbian. */
        platformSymbian( 4 ),
        /** The platformblackberry. */
        platformBlackBerry( 5 ),
        /** The platform windows phone 7. */
        platformWP7( 6 ),

        /** The platform voip client mac. */
        platformVoipClientMac( 7 ),

        /** The platformwindows mobile. */
        platformWindowsMobile( 8 ),

        /**
         * The lone semicolon ends the constant list after a trailing comma, so new constants can
         * be added above it.
         */
        ;

        /**
         * value is corresponds with values used in VCCB
         */
        private final int value;

        /**
         * private class constructor
         *
         * @param id
         *            p_id
         */
        Platform(int id)
        {
            // The id is fixed per constant and is the value used in VCCB, so ids must not be
            // reordered or reused.
            value = id;
        }

        /**
         * getter method returns value
         *
         * @return value
         */
        public int getId()
        {
            return value;
        }

    }

    /*******************
     * OBJECTS
     *******************/

    /**
     * object for setting data
     *
     */
    class CSetting
    {
        /** key value */
        public String sKey;
        /** setting value */
        public String sValue;
    }

    /**
     *
     * object for unique number data
     */
    class CUniqueNr
    {

        /** unique number */
        public String sNumber;

    }

    /**
     *
     * object for account data
     */
    class CAccount
    {

        /**
         * user name
         */
        public String sUserName;

        /**
         * password
         */
        public String sPassword;

    }

    /**
     *
     * object for well known address data
     */
    class CWellKnownAddress
    {
        /** ip address or URL of the service. */
        public String sIpAddress;

        /** port number of the service. */
        public int iPortNr;
    }

    /**
     *
     * proxy address data object
     */
    class CProxyAddress
    {

        /**
         * ip address or URL of the service.
         */
        public String sIpAddress;

        /**
         * port number of the service.
         */
        public int iPortNr;

        /**
         * proxy ssl name
         */
        public String sSslServiceName;

    }

    /**
     *
     * Returns the application info necessary for service update
     *
     * @param  applicationInfo application info object
     */
    void IConfigurationStorageGetApplicationInfo( CApplicationInfo applicationInfo );

    /**
     *
     * Retrieves a unique number for this device
     *
     * @param  uniqueNr part of Unique Number
     * @return          true if successful
     */
    boolean IConfigurationStorageGetUniqueNr( CUniqueNr uniqueNr );

    /**
     *
     * Retrieves Imei Number
     *
     * @return IMEI number code as text string
     */
    String IConfigurationStorageGetImeiNumber();

    /**
     *
     * Retrieves project-specific ID
     *
     * @return ID of current project
     */
    String IConfigurationStorageGetProjectId();

    /**
     *
     * Retrieves the application language set by user
     *
     * @return language code
     */
    String IConfigurationStorageGetAppLanguage();

    /**
     *
     * Retrieves the device operating system language
     *
     * @return language code
     */
    String IConfigurationStorageGetOsLanguage();

    /**
     *
     * Get the current time in ms
     *
     * @return  the current time in milliseconds
     */
    int IConfigurationStorageGetMsTimestamp();

    /**
     *
     * Get property of device's proximity sensor
     *
     * @return the name of the proximity sensor
     */
    String IConfigurationStorageGetDeviceInfoProximitySensorName();

    /**
     *
     * Retrieves well-known ip addresses
     *
     * @param  serviceName         Name of the service for which addresses shall be returned
     * @param  wellKnownAddressList a list of ip addresses to retrieve
     * @return                      true if successful
     */
    boolean IConfigurationStorageLoadWellKnownIpAddressArray(
            byte[] serviceName,
            String serverProjectName,
            List<CWellKnownAddress> wellKnownAddressList );

    /**
     *
     * Saves well-known ip addresses
     *
     * @param  serviceName         Name of the service for which addresses shall be saved
     * @param wellKnownAddressList array of IP addresses
     */
    void IConfigurationStorageStoreWellKnownIpAddressArray(
            byte[] serviceName,
            String serverProjectName,
            CWellKnownAddress[] wellKnownAddressList );

    /**
     *
     * Retrieves proxy ip addresses
     *
     * @param  proxyName         Name of the proxy for which addresses shall be returned
     * @param  proxyList a list of ip addresses to retrieve
     * @return                      true if successful
     */
    public boolean IConfigurationStorageLoadProxyIpAddressArray(
            byte[] proxyName,
            List<CProxyAddress> proxyList );

    /**
     *
     * Saves proxy ip addresses
     *
     * @param  proxyName      Name of the proxy for which addresses shall be saved
     * @param proxyDetailsArray a list of proxy details to save
     */
    public void IConfigurationStorageStoreProxyIpAddressArray(
            byte[] proxyName,
            CProxyAddress[] proxyDetailsArray );

    /**
     *
     * Retrieves user accounts
     *
     * @param  accountType Type of the account for which credentials shall be returned
     * @param  accountIn   account credentials in variable structure
     * @return             true if successful
     */
    public boolean IConfigurationStorageGetUserAccount( byte[] accountType, CAccount accountIn );

    /**
     *
     * Saves user accounts
     *
     * @param  accountType Type of the account for which credentials shall be saved
     * @param  account     account credentials in variable structure
     * @return             true if successful
     */
    public boolean IConfigurationStorageStoreUserAccount( byte[] accountType, CAccount account );

    /**
     *
     * Requests generic client settings
     *
     * @param  key   Name or other ID of the setting
     * @param  value value of the setting
     * @return       true if successful
     */
    public boolean IConfigurationStorageSettingGet( byte[] key, CSetting value );

    /**
     *
     * Sets a generic client settings by key
     *
     * @param  key   Name or other ID of the setting
     * @param  value value of the setting
     */
    public void IConfigurationStorageSettingSet( byte[] key, CSetting value );

    /****
     * Stores Client settings
     *
     * @param sKey key of client setting
     * @param iType type of client setting
     * @param sValue value of client setting
     */
    public void IConfigurationStorageStoreClientSettings( String[] sKey, int[] iType, String[] sValue );

}
