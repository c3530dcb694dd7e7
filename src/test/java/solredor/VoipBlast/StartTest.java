/*
 * Robolectric tests of app startup: the launcher should reach the main screen, and the splash
 * screen should open the next screen only once. The first test sets stored startup flags and
 * records state broadcasts before launching, then checks the visible screen and the states it
 * received. The second test pauses and resumes the splash screen, then counts the activities it
 * started.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import app.comms.ServiceState;
import app.contacts.CallHistoryFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** After the first run (policy and permissions seen), the launcher leads to the main screen. */
    @Test
    public void launcherOpensTheTabsAndStartsTheCore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The flags are stored before launch so the first-run screens are skipped, and commit
        // writes them at once.
        app.getSharedPreferences("startup_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        final List<Integer> coreStates = new ArrayList<>();
        // The receiver is registered before launch so state broadcasts sent during startup are
        // caught.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is recorded when a broadcast lacks the state extra.
                coreStates.add(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_STATE", -1));
            }
        }, new IntentFilter("solredor.MobileVoip.Value.VCCB_STATE"), Context.RECEIVER_NOT_EXPORTED);

        Activity activity = Screens.launch(2000);

        // The class name is the failure message, so a failure shows which screen opened instead.
        assertTrue(activity.getClass().getName(), activity instanceof MainActivity);
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        assertTrue(tabs.isShown());
        assertEquals(R.id.nav_history, tabs.getSelectedItemId());
        assertTrue(((MainActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof CallHistoryFragment);
        // The message lists every state received, to help diagnose a missing Started state.
        assertTrue(coreStates.toString(), coreStates.contains(ServiceState.Started.getValue()));
    }

    /** The user leaves the splash screen and comes back within its delay: the next screen opens once. */
    @Test
    public void theSplashScreenLeftAndResumedOpensTheNextScreenOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Pausing and then resuming acts as leaving the splash screen and coming back.
        splash.pause().resume();
        Thread.sleep(1500);
        int started = 0;
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) started++;
        assertEquals(1, started);
    }
}
