/*
 * Sets up the application in two stages. onCreate publishes the instance, enables crash reporting
 * and tracing, and lets the subclass configure itself through setupConfiguration, which creates
 * configStorage. It then builds the permission checker and stats tracker and requests the
 * advertising id asynchronously. startApplication later creates the handlers, wires them into each
 * other and into VoipBaseManager, and starts the notification service. The region at the end
 * converts the core's proxy, setting and address types to and from configStorage records.
 */
package shared.MobileVoip;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import GarleLin.ConfigurationStorage.IConfigurationStorage.Platform;
import GarleLin.Vtp.Destination;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.calllog.CallLogManager;
import app.calllog.ContactEnrichment;
import app.comms.AppCommunicationControl;
import app.comms.AppPhoneDataControl;
import app.comms.AppUserControl;
import app.comms.ConnectionManager;
import app.comms.DiagnoseController;
import app.comms.MediaController;
import app.comms.NotificationHub;
import app.comms.PhoneConfigStorage;
import app.comms.ResourceFeatureFlags;
import app.comms.ToneController;
import app.comms.VoipBaseManager;
import app.core.AdvertisingIdFetcher;
import app.core.AnalyticsTracker;
import app.core.CrashReporter;
import app.log.TraceLog;

import audio.AudioController;
import audio.DeviceAudioInfo;

import dynamictest.DynamicTester;

import solredor.MobileVoip.NonWidgets.NotificationRegistration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the application object: holds the configuration given by the subclass, the handlers
 * that the voip base calls back into, and starts and stops the voip base.
 */
public abstract class MobileApplication extends Application {
    /**
     * Set at the start of onCreate and null before then; other code reaches the application
     * through it.
     */
    public static MobileApplication instance = null;
    public static Class<?> mainActivityClass = null;
    /**
     * Filled only by setupConfiguration; they stay 0 if it never runs.
     */
    public static int productNumber;
    public static int majorVersion;
    public static int minorVersion;
    public static int buildNumber;
    public static int revisionNumber;

    // Created in onCreate, so the screens before the main screen can use them
    public PhoneConfigStorage configStorage;
    public ResourceFeatureFlags permissionChecker;

    // Created by startApplication
    public AppUserControl userAccountHandler;
    public AppCommunicationControl callEvents;
    public AppPhoneDataControl contactsHandler;
    public MediaController mediaControl;
    public DiagnoseController diagnoseManager;
    public ConnectionManager connectionsHandler;
    public VoipBaseManager eventRouter;

    /**
     * applicationIdentity is passed to AppCommunicationControl, and applicationName goes into test
     * runs.
     */
    private ApplicationType applicationType;
    private String applicationName;
    private String applicationIdentity;
    private AnalyticsTracker statsTracker;
    /**
     * Stays null if the advertising id fetch fails.
     */
    private String advertisingId = null;
    /**
     * Set by stopApplication and never cleared.
     */
    private boolean shuttingDown = false;

    /**
     * Called from onCreate; the subclass calls setupConfiguration from here.
     */
    protected abstract void onInitApplication();

    /**
     * Stores the version numbers and main activity class in statics and creates configStorage. It
     * must run from onInitApplication, because startApplication and the storage methods below use
     * configStorage.
     */
    protected void setupConfiguration(int product,
                                      ApplicationType type,
                                      Platform platform,
                                      String name,
                                      String identity,
                                      Class<?> mainClass,
                                      int major,
                                      int minor,
                                      int build,
                                      int revision,
                                      int reserved1,
                                      int reserved2,
                                      int reserved3,
                                      int reserved4,
                                      int nameResId,
                                      int iconResId,
                                      Class<?> splashClass) {
        productNumber = product;
        majorVersion = major;
        minorVersion = minor;
        buildNumber = build;
        revisionNumber = revision;
        mainActivityClass = mainClass;

        applicationType = type;
        applicationName = name;
        applicationIdentity = identity;
        configStorage = new PhoneConfigStorage(this, type, platform, name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so anything called below that reads MobileApplication.instance already
        // finds it set.
        instance = this;
        TraceLog.verbose("MOBILEAPPLICATION", "[" + getClass().getName() + "] onCreate()");

        CrashReporter.enable(this);
        DebugTrace.instance.start(this);
        // Runs after CrashReporter and DebugTrace start and before permissionChecker and
        // statsTracker exist, so the subclass setup cannot rely on those two.
        onInitApplication();
        permissionChecker = new ResourceFeatureFlags(this);
        statsTracker = new AnalyticsTracker(this);

        // The id arrives later through the callback. A failure is only logged and leaves
        // advertisingId null.
        AdvertisingIdFetcher.fetch(this, new AdvertisingIdFetcher.Callback() {
            @Override
            public void onSuccess(AdvertisingIdFetcher.AdvertisingIdResult result) {
                advertisingId = result.getAdvertisingId();
            }

            @Override
            public void onError(Exception e) {
                TraceLog.debug("MOBILEAPPLICATION", "No advertising id: " + e.getMessage());
            }
        });
    }

    /**
     * Creates the handlers, wires them and starts the voip base. Only the first call does this.
     */
    public void startApplication() {
        // eventRouter is assigned after all the other handlers, so it marks a completed start. If
        // an earlier step throws, it stays null and the next call starts over.
        if (eventRouter != null) {
            return;
        }
        TraceLog.verbose("MOBILEAPPLICATION", "[" + getClass().getName() + "] startApplication()");

        // Every handler is created before any wiring, because each init call below receives other
        // handlers that must already exist.
        CallLogManager.instance.init(this);
        userAccountHandler = new AppUserControl(this, 0);
        callEvents = new AppCommunicationControl(this, applicationIdentity);
        contactsHandler = new AppPhoneDataControl(this, this);
        mediaControl = new MediaController(this);
        diagnoseManager = new DiagnoseController(this);
        connectionsHandler = new ConnectionManager(this);

        ContactEnrichment contactEnricher = ContactEnrichment.create(this);
        contactEnricher.attach(this);
        NotificationHub contactBook = new NotificationHub(this, this);

        mediaControl.setContext(this);
        AudioController.getInstance().init(this);
        DeviceAudioInfo.getInstance().setContext(this);
        mediaControl.setConnections(connectionsHandler);
        userAccountHandler.init(callEvents, configStorage, connectionsHandler, null, contactBook, contactsHandler);
        callEvents.initialize(new ToneController(this), userAccountHandler, connectionsHandler, CallLogManager.instance,
                configStorage, contactsHandler, contactsHandler, contactsHandler, contactEnricher, permissionChecker);
        contactsHandler.setDependencies(userAccountHandler, configStorage, contactBook, contactEnricher);

        // VoipBaseManager is created last, once every handler it receives is wired. callEvents,
        // userAccountHandler and contactsHandler each fill several of its parameters.
        eventRouter = new VoipBaseManager(this);
        eventRouter.init(callEvents,
                connectionsHandler,
                userAccountHandler,
                configStorage,
                mediaControl,
                userAccountHandler,
                callEvents,
                null,
                null,
                callEvents,
                callEvents,
                callEvents,
                callEvents,
                diagnoseManager,
                contactsHandler,
                contactsHandler);

        // Started only after the voip base is wired.
        startService(new Intent(this, NotificationRegistration.class));
    }

    /**
     * Stops the voip base; the process ends shortly after (VoipBaseManager.exit).
     */
    public void stopApplication() {
        TraceLog.verbose("MOBILEAPPLICATION", "[" + getClass().getName() + "] stopApplication()");
        // Set before exit, so code that checks isShuttingDown during shutdown sees true. It is set
        // even when startApplication never ran.
        shuttingDown = true;

        if (eventRouter != null) {
            eventRouter.exit();
        }
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public boolean isRotationEnabled() {
        // A value of 1 means auto-rotate is on; a missing setting counts as 0, so this returns
        // false.
        return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public AnalyticsTracker getStatsTracker() {
        return statsTracker;
    }

    /**
     * Null until the advertising id service has answered.
     */
    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getApplicationVersion() {
        try {
            // Returns the versionName from the manifest; if the package is not found, this returns
            // an empty string.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Name of the country of the SIM card, in English.
     */
    public String getCountryName() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Builds a Locale from the SIM's ISO country code alone, so "de" displays as "Germany". An
        // empty code gives an empty name.
        return new Locale("", tm.getSimCountryIso()).getDisplayCountry(Locale.US);
    }

    /**
     * Starts a test run against the test server at url; without a url there is no server to test
     * against and nothing is started.
     */
    public boolean startDynamicTestRun(String reason, DynamicTester.RunTestListener listener, boolean forced, String url) {
        TraceLog.verbose("MOBILEAPPLICATION", "startDynamicTestRun - reason: " + reason + ", forced: " + forced + ", url: " + url);
        if (url == null || url.isEmpty()) {
            return false;
        }

        // The unique number is read into a holder object that configStorage fills.
        IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
        configStorage.IConfigurationStorageGetUniqueNr(uniqueNr);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Username is null before startApplication has run. The result is whatever startTest
        // reports.
        return DynamicTester.getInstance().startTest(url,
                userAccountHandler != null ? userAccountHandler.getUsername() : null,
                applicationName,
                getApplicationVersion(),
                uniqueNr.sNumber,
                0,
                null,
                tm.getNetworkCountryIso(),
                tm.getNetworkOperator(),
                tm.getSimCountryIso(),
                tm.getSimOperator(),
                reason,
                null,
                listener);
    }

    public void cancelDynamicTestRun() {
        DynamicTester.getInstance().cancel();
    }

//region ********** proxies and client settings (VtpProxies) **********
    public boolean LoadProxies(List<Proxy> proxyList) {
        // Appends to the caller's list. If loading fails it returns false and leaves the list
        // untouched.
        List<IConfigurationStorage.CProxyAddress> stored = new ArrayList<>();
        if (!configStorage.IConfigurationStorageLoadProxyIpAddressArray(new byte[0], stored)) {
            return false;
        }
        for (IConfigurationStorage.CProxyAddress address : stored) {
            proxyList.add(new Proxy(address.sIpAddress, address.sSslServiceName, address.iPortNr));
        }
        return true;
    }

    public void SaveProxies(Proxy[] proxies) {
        // Each proxy maps, index for index, to a storage record holding its address, service name
        // and port.
        IConfigurationStorage.CProxyAddress[] addresses = new IConfigurationStorage.CProxyAddress[proxies.length];
        for (int i = 0; i < proxies.length; i++) {
            addresses[i] = new IConfigurationStorage.CProxyAddress();
            addresses[i].sIpAddress = proxies[i].getIPAddress();
            addresses[i].sSslServiceName = proxies[i].getServiceName();
            addresses[i].iPortNr = proxies[i].getPort();
        }
        configStorage.IConfigurationStorageStoreProxyIpAddressArray(new byte[0], addresses);
    }

    public void SetClientSetting(Setting setting) {
        // Each client setting is stored as a string value under its own key.
        configStorage.putString(setting.getKey(), setting.getValue());
    }

    public void SetWellKnownServerAddressList(String serviceName, Destination[] addressList) {
        // Addresses are stored under serviceName, each with its IP address and port.
        IConfigurationStorage.CWellKnownAddress[] addresses = new IConfigurationStorage.CWellKnownAddress[addressList.length];
        for (int i = 0; i < addressList.length; i++) {
            addresses[i] = new IConfigurationStorage.CWellKnownAddress();
            addresses[i].sIpAddress = addressList[i].getIpAddress();
            addresses[i].iPortNr = addressList[i].getPort();
        }
        configStorage.IConfigurationStorageStoreWellKnownIpAddressArray(new byte[0], serviceName, addresses);
    }
//endregion
}
