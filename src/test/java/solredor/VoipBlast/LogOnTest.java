package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import GarleLin.Connections.Connections;
import GarleLin.UserAccount.IUserAccount.UserState;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import shared.MobileVoip.MobileApplication;
import standin.ProviderServer;
import standin.ShadowCGarleLin;

/**
 * Log-on through the app's own layers: AppUserControl asks the core, the core reaches the provider
 * through the app's IConnections (ConnectionManager), and the answer comes back as user states.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOnTest {
    private ProviderServer server;
    private MobileApplication app;
    private final List<Integer> broadcastStates = new CopyOnWriteArrayList<>();

    @Before
    public void startProviderAndCore() throws Exception {
        server = ProviderServer.start();
        server.addAccount("alice", "secret").balance = 2_500_000;   // 2.50 EUR
        Connections.getInstance().SetTestConnectionServer(true, server.address(), true, server.port(), true, "", false, false, false, true);
        app = (MobileApplication) RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastStates.add(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
            }
        }, new IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE"), Context.RECEIVER_NOT_EXPORTED);
        app.getSharedPreferences("startup_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        Screens.launch(1000);   // the main screen starts the core, as on a device
    }

    @After
    public void stopCoreAndProvider() {
        ShadowCGarleLin.reset();
        server.close();
    }

    private void logOn(String user, String password) {
        app.userAccountHandler.setChangedUserAccount(user, password, "", "", -1, "", -1);
        assertEquals(0, app.userAccountHandler.startSignIn(user));
    }

    /** Runs the main looper until the app's user state is the one expected (5 s at most). */
    private void awaitState(UserState expected) throws InterruptedException {
        for (int i = 0; i < 250 && app.userAccountHandler.getUserState() != expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, app.userAccountHandler.getUserState());
    }

    @Test
    public void logOnReachesTheAccountAndItsBalance() throws Exception {
        logOn("alice", "secret");
        awaitState(UserState.LoggedOn);

        assertEquals("alice", app.userAccountHandler.getUsername());
        for (int i = 0; i < 100 && app.userAccountHandler.getPendingRequest().progress == null; i++) Thread.sleep(20);
        assertEquals(2.5f, app.userAccountHandler.getPendingRequest().progress, 0.001f);
        assertTrue(broadcastStates.toString(), broadcastStates.contains(UserState.LoggedOn.getId()));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        logOn("alice", "guess");
        awaitState(UserState.LoggedOnFailed);

        assertEquals(null, app.userAccountHandler.getUsername());
        assertTrue(broadcastStates.toString(), broadcastStates.contains(UserState.LoggedOnFailed.getId()));
    }

    @Test
    public void droppedConnectionIsReportedAndTheCoreLogsOnAgain() throws Exception {
        logOn("alice", "secret");
        awaitState(UserState.LoggedOn);

        server.dropConnections();
        awaitState(UserState.Disconnected);
        awaitState(UserState.LoggedOn);
    }
}
