/*
 * Builds the state that every end-to-end test starts from and tears it down in close(). The
 * constructor's order matters: the core and the static singletons are reset before the test server
 * is set. The first-run flags are written before the launcher runs, and only then is main
 * launched. Tests pump the main looper with logOn, awaitState and await until asynchronous work
 * settles. runStartedServices and startedActivity do what Android would do with the services and
 * activities the app asked for.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import GarleLin.Connections.Connections;
import GarleLin.UserAccount.IUserAccount.UserState;
import app.contacts2.ContactCache;
import data.NotiboxDatabaseHelper;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.services.ActiveCallService;
import standin.ProviderServer;
import standin.ShadowCGarleLin;

/**
 * The app as a returning user starts it, against the provider stand-in: the server is up and set
 * as the core's test server, the first-run screens are behind, and the launcher has led to the main
 * screen, which started the core. Tests seed the server (server.addAccount ...) and drive the app.
 */
final class AppRun implements AutoCloseable {
    final ProviderServer server;
    final MobileApplication app;
    final Activity main;
    /**
     * Null until the first startedActivity call creates it; later calls reuse the same instance
     * and binding.
     */
    ActiveCallService callService;

    private AppRun(ProviderServer server) throws Exception {
        this.server = server;
        ShadowCGarleLin.reset();   // a core left running by an earlier test would take the setting below
        ReflectionHelpers.setStaticField(NotiboxDatabaseHelper.class, "instance", null);   // the inbox database is a static that outlives each test's app
        ReflectionHelpers.setStaticField(ContactCache.class, "instance", null);   // so is the contacts cache
        // Aims the core at the server's address and port; this has to follow the reset above and
        // precede the launch of main.
        Connections.getInstance().SetTestConnectionServer(true, server.address(), true, server.port(), true, "", false, false, false, true);
        app = (MobileApplication) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both flags are stored before the launch reads them.
        app.getSharedPreferences("startup_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        // The activity returned by the launch is kept as main for every later view lookup.
        main = Screens.launch(1000);
    }

    /** Starts the server with one account (balance in micro-units: 1.00 = 1 000 000), then the app. */
    static AppRun withAccount(String user, String password, long balance) throws Exception {
        ProviderServer server = ProviderServer.start();
        // The account and its balance exist on the server before the app first connects.
        server.addAccount(user, password).balance = balance;
        return new AppRun(server);
    }

    /** Logs on through AppUserControl as LoginFragment does, and waits for the outcome. */
    void logOn(String user, String password, UserState expected) throws InterruptedException {
        // The fields after user and password are given as empty strings and -1. startSignIn must
        // return 0, otherwise the test fails before it waits.
        app.userAccountHandler.setChangedUserAccount(user, password, "", "", -1, "", -1);
        assertEquals(0, app.userAccountHandler.startSignIn(user));
        awaitState(expected);
    }

    /** Runs the main looper until the app's user state is the one expected (10 s at most). */
    void awaitState(UserState expected) throws InterruptedException {
        // The result of await is ignored; the assert below reports the actual state when the wait
        // ran out.
        await(() -> app.userAccountHandler.getUserState() == expected);
        assertEquals(expected, app.userAccountHandler.getUserState());
    }

    /** Runs the main looper until the condition holds, 10 s at most; returns whether it held. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle plus a 20 ms sleep, about 10 s. The sleep lets background
        // threads post their results and the idle runs those results; the loop stops as soon as
        // the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs work posted during the final sleep before the condition is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Lets the app's background loads and the main looper settle, as between two taps of a user. */
    static void idle() throws InterruptedException {
        // Ten rounds of 30 ms, about 300 ms, with no condition that ends the loop early.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** Runs the services the app has started, as the system would: each resolved by its intent, created and started. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException {
        // Each getNextStartedService call removes one recorded intent, so services started by the
        // services run here are drained too. startCommand(0, 1) passes no flags and start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Starts the activity the app started last, as Android would, and returns it resumed. Android
     * creates a bound service on the first bind; Robolectric does not, so the app's call service is
     * created here and handed to whoever binds it.
     */
    @SuppressWarnings("unchecked")
    Activity startedActivity() throws ClassNotFoundException {
        if (callService == null) {
            Intent bind = new Intent(app, ActiveCallService.class);
            callService = Robolectric.setupService(ActiveCallService.class);
            // Maps the bind intent to the ActiveCallService component and the binder from onBind,
            // so the app's bindService receives this instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, ActiveCallService.class), callService.onBind(bind));
        }
        Intent intent = null;
        // Keeps only the last started activity intent and drops the earlier ones from the queue;
        // with none started, intent stays null.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) intent = next;
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    @Override
    public void close() {
        // The core is reset before the server closes. Try-with-resources in the tests calls this
        // even when an assertion fails.
        ShadowCGarleLin.reset();
        server.close();
    }
}
