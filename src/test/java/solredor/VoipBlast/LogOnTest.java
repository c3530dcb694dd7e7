/*
 * Checks log-on from the user-account layer down to the local provider server and back, for a
 * right password, a wrong one and a dropped connection. Each test gets its own AppRun in
 * startProviderAndApp, which also records every user-state broadcast, so the assertions can check
 * both the account handler's state and what the app announced to the rest of the system.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import GarleLin.UserAccount.IUserAccount.UserState;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Log-on through the app's own layers: AppUserControl asks the core, the core reaches the provider
 * through the app's IConnections (ConnectionManager), and the answer comes back as user states.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOnTest {
    private AppRun run;
    /**
     * Copy-on-write because the receiver adds states while await reads the list from the test
     * thread.
     */
    private final List<Integer> broadcastStates = new CopyOnWriteArrayList<>();

    @Before
    public void startProviderAndApp() throws Exception {
        run = AppRun.withAccount("alice", "secret", 2_500_000);   // 2.50 EUR
        run.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast that lacks the state extra.
                broadcastStates.add(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
            }
        }, new IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stop() {
        run.close();
    }

    @Test
    public void logOnReachesTheAccountAndItsBalance() throws Exception {
        run.logOn("alice", "secret", UserState.LoggedOn);

        assertEquals("alice", run.app.userAccountHandler.getUsername());
        // progress is filled in after LoggedOn is reached, so the test waits for it before reading
        // it.
        assertTrue(AppRun.await(() -> run.app.userAccountHandler.getPendingRequest().progress != null));
        // The stored balance 2_500_000 comes back as 2.5, a scale of one million: 2_500_000 /
        // 1_000_000 = 2.5.
        assertEquals(2.5f, run.app.userAccountHandler.getPendingRequest().progress, 0.001f);
        assertTrue(broadcastStates.toString(), AppRun.await(() -> broadcastStates.contains(UserState.LoggedOn.getId())));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        run.logOn("alice", "guess", UserState.LoggedOnFailed);

        // A failed log-on leaves no username behind.
        assertEquals(null, run.app.userAccountHandler.getUsername());
        assertTrue(broadcastStates.toString(), AppRun.await(() -> broadcastStates.contains(UserState.LoggedOnFailed.getId())));
    }

    @Test
    public void droppedConnectionIsReportedAndTheCoreLogsOnAgain() throws Exception {
        run.logOn("alice", "secret", UserState.LoggedOn);

        // Two transitions must follow in order, first Disconnected and then LoggedOn again, with
        // no further call from the test, showing the core logs on by itself.
        run.server.dropConnections();
        run.awaitState(UserState.Disconnected);
        run.awaitState(UserState.LoggedOn);
    }
}
