/*
 * Covers the start-up path from a clean install under Robolectric, where Screens.launch brings the
 * app up and returns the activity shown after the splash. The first test steps through the policy
 * and permissions screens by hand, building each next activity from the intent the previous one
 * started, and then checks that a second launch goes straight to the main screen. The second test
 * presets the start-up preferences so the launch skips those screens, then listens for the core's
 * state broadcasts while the user confirms exit from the main screen. Both tests read started
 * intents from the application's shadow, which hands each one out only once.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.widget.CheckBox;
import androidx.appcompat.app.AlertDialog;
import app.comms.ServiceState;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.GetStartedActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.PermissionsActivity;

/** First launch (splash, policy, permissions) to the main screen, and leaving the app from it. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
    /**
     * The application the app under test runs in, used for its preferences, its broadcasts and its
     * shadow's record of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunchPassesPolicyAndPermissionsAndASecondLaunchSkipsThem() throws Exception {
        Activity policy = Screens.launch(1000);
        assertTrue(policy.getClass().getName(), policy instanceof GetStartedActivity);

        // the box unticked: the button keeps the user on the policy screen
        policy.findViewById(R.id.permission_button).performClick();
        // While the box is unticked the click starts nothing, and the policy screen stays open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(policy.isFinishing());

        ((CheckBox) policy.findViewById(R.id.policy_checkbox)).performClick();
        policy.findViewById(R.id.permission_button).performClick();
        // With the box ticked, the same click finishes the policy screen and starts
        // PermissionsActivity.
        assertTrue(policy.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());

        // setup drives create, start and resume, so the permission button exists before it is
        // clicked.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        permissions.findViewById(R.id.permission_button).performClick();
        // The shadow records what the activity asked the system for; the answers are fed back by
        // hand below.
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).contains(Manifest.permission.RECORD_AUDIO));
        // One result per asked permission, in the order asked, as onRequestPermissionsResult
        // expects.
        int[] answers = new int[asked.length];   // the user allows the microphone only
        for (int i = 0; i < asked.length; i++) {
            answers[i] = asked[i].equals(Manifest.permission.RECORD_AUDIO) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting only the microphone is still enough to move on to MainActivity, as the next
        // assertion requires.
        permissions.onRequestPermissionsResult(1, asked, answers);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The first main screen is taken through its whole lifecycle before relaunching, so the
        // second launch shows what a cold start picks.
        Robolectric.buildActivity(MainActivity.class, next).setup().pause().stop().destroy();

        Activity second = Screens.launch(1000);
        // The choices made above are remembered, so this launch skips the policy and permission
        // screens.
        assertTrue(second.getClass().getName(), second instanceof MainActivity);
    }

    @Test
    public void backOnTheMainScreenAsksToExitAndExitStopsTheCore() throws Exception {
        // false marks both first-time screens as done; commit writes synchronously, so the flags
        // are in place before the launch reads them.
        app.getSharedPreferences("startup_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        // Copy-on-write because the receiver adds states while await reads the list.
        final List<Integer> coreStates = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast that lacks the state extra.
                coreStates.add(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_STATE", -1));
            }
        }, new IntentFilter("solredor.MobileVoip.Value.VCCB_STATE"), Context.RECEIVER_NOT_EXPORTED);
        Activity main = Screens.launch(1000);
        assertTrue(main.getClass().getName(), main instanceof MainActivity);

        main.onBackPressed();
        // Back on the main screen does not leave at once; it shows a confirmation dialog, whose
        // positive button confirms the exit.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Stopped is compared by its int value, because that is what the broadcast carries.
        assertTrue(coreStates.toString(), AppRun.await(() -> coreStates.contains(ServiceState.Stopped.getValue())));
        assertTrue(MobileApplication.instance.isShuttingDown());
        // the process is ended once the Stopped broadcast has had time to arrive (Robolectric records the kill)
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // idleFor advances the main looper's clock by five seconds and runs any delayed work due
        // in that span, the process kill among it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
