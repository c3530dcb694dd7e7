/*
 * Drives the More sheet through the main activity of an AppRun session. openSheet selects the
 * settings tab and reads each card's title from the RecyclerView's children, tapCard clicks the
 * card whose title matches, and closeSheet selects the same tab again. Every test follows one
 * order: open a session with a stored account, log on where a card needs it, open the sheet, tap a
 * card, then check what the app changed. That may be a toast, a shared-preferences value, the
 * media shadow's levels or the fake provider's feedback list. Each wait goes through AppRun.await,
 * and its result is asserted, so a condition that never comes true fails the test.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import GarleLin.UserAccount.IUserAccount.UserState;
import app.callerid.CustomerServiceFragment;
import audio.AudioSettings;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import solredor.MobileVoip.ui.activities.BaseActivity;
import standin.ShadowMedia;

/**
 * The More sheet from the bottom navigation: its cards for a logged-off and a logged-on user, the
 * proximity card, volume control (the core receives the levels, and they are kept) and customer
 * service (feedback reaches the provider).
 */
@RunWith(RobolectricTestRunner.class)
public class MoreSheetTest {

    @Test
    public void cardsFollowTheLoginStateAndProximityToggles() throws Exception {
        // The account is stored but not yet logged on, so the first open must show the logged-off
        // cards.
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            List<String> cards = openSheet(run);
            assertTrue(cards.toString(), cards.containsAll(List.of("New User", "Forgot Username", "Forgot Password",
                    "Volume Control", "Proximity Sensor", "Diagnose", "Customer Service")));
            // Either of these cards would mean the sheet offers account features before log-on.
            assertFalse(cards.toString(), cards.contains("Account") || cards.contains("Caller ID"));
            closeSheet(run);

            // The sheet was closed first, so the next open builds its cards for the new logged-on
            // state.
            run.logOn("alice", "secret", UserState.LoggedOn);
            cards = openSheet(run);
            assertTrue(cards.toString(), cards.containsAll(List.of("Account", "Caller ID", "Volume Control", "Customer Service")));
            assertFalse(cards.toString(), cards.contains("New User") || cards.contains("Forgot Password"));

            // Proximity starts enabled, so one tap must turn it off; a second tap would bring it
            // back and hide the toggle.
            assertTrue(AudioSettings.getInstance().isProximitySensorEnabled());
            tapCard(run, "Proximity Sensor");
            assertTrue(AppRun.await(() -> "Proximity Sensor is disabled".equals(toastText())));
            assertFalse(AudioSettings.getInstance().isProximitySensorEnabled());
            // The default of 1 lets this pass only if the app really wrote 0 under that file and
            // key, not if the key is absent.
            assertEquals(0, run.app.getSharedPreferences("PhoneSpecificSettings", Context.MODE_PRIVATE).getInt("EnableProximitySensor", 1));
        }
    }

    @Test
    public void volumeLevelsReachTheCoreAndAreKept() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            openSheet(run);
            tapCard(run, "Volume Control");
            // The volume subview appears after the tap, so the seekbars are looked up only once it
            // exists.
            assertTrue(AppRun.await(() -> run.main.findViewById(R.id.MicrophoneVolumeSeekbar) != null));

            ((SeekBar) run.main.findViewById(R.id.MicrophoneVolumeSeekbar)).setProgress(150);
            ((SeekBar) run.main.findViewById(R.id.SpeakerVolumeSeekbar)).setProgress(40);
            // Setting progress in code must be enough to reach the core, since no touch start or
            // stop is sent. Reading 150 back also shows the microphone bar's maximum is at least
            // 150, because setProgress clamps to the maximum.
            assertEquals(150, ShadowMedia.gain);
            assertEquals(40, ShadowMedia.volume);

            // Closing and reopening the subview shows the level is restored from storage, not kept
            // in the old view.
            run.main.findViewById(R.id.close_subview).performClick();
            assertTrue(AppRun.await(() -> run.main.findViewById(R.id.MicrophoneVolumeSeekbar) == null));
            openSheet(run);
            tapCard(run, "Volume Control");
            assertTrue(AppRun.await(() -> run.main.findViewById(R.id.MicrophoneVolumeSeekbar) != null));
            assertEquals(150, ((SeekBar) run.main.findViewById(R.id.MicrophoneVolumeSeekbar)).getProgress());
            SharedPreferences kept = run.app.getSharedPreferences("PhoneUserOverrideSettings", Context.MODE_PRIVATE);
            // A default of -1 tells a missing key apart from any real percentage.
            assertEquals(150, kept.getInt("MicrophoneGainPercentage", -1));
            assertEquals(40, kept.getInt("SpeakerVolumePercentage", -1));
            // the speaker level is also the call stream's volume, in the device's steps
            AudioManager audio = (AudioManager) run.app.getSystemService(Context.AUDIO_SERVICE);
            // The cast truncates: with a stream maximum of 7, 40 percent gives 2.8 and the
            // expected step is 2.
            assertEquals((int) (0.4 * audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        }
    }

    @Test
    public void feedbackReachesTheProviderAndEmptyTextIsRefused() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            run.logOn("alice", "secret", UserState.LoggedOn);
            openSheet(run);
            tapCard(run, "Customer Service");
            assertTrue(AppRun.await(() -> run.main.findViewById(R.id.Button_SubmitFeedback) != null));
            // The username field is prefilled from the logged-on account; only email and feedback
            // are typed.
            assertEquals("alice", ((TextView) run.main.findViewById(R.id.Input_Username)).getText().toString());
            ((EditText) run.main.findViewById(R.id.Input_Email)).setText("alice@example.org");

            // With the feedback still empty the submit must be refused in the app, so nothing
            // reaches the provider.
            run.main.findViewById(R.id.Button_SubmitFeedback).performClick();
            assertTrue(AppRun.await(() -> "Please fill in your username and your feedback.".equals(toastText())));
            assertTrue(run.server.feedback.isEmpty());

            ((EditText) run.main.findViewById(R.id.Input_Feedback)).setText("Calls sound fine");
            run.main.findViewById(R.id.Button_SubmitFeedback).performClick();
            assertTrue(AppRun.await(() -> "Thank you for your feedback.".equals(toastText())));
            // Index 0 is the only submission, since the refused one never arrived.
            JSONObject received = run.server.feedback.get(0);
            assertEquals("alice", received.getString("user"));
            assertEquals("alice@example.org", received.getString("email"));
            assertEquals("Calls sound fine", received.getString("text"));
            // After a successful send the customer service fragment is removed; it is found by its
            // class name used as tag.
            assertTrue(AppRun.await(() -> ((BaseActivity) run.main).getSupportFragmentManager()
                    .findFragmentByTag(CustomerServiceFragment.class.getName()) == null));
        }
    }

    /** Opens the sheet from the bottom navigation; returns the titles of its cards. */
    private static List<String> openSheet(AppRun run) throws InterruptedException {
        BottomNavigationView tabs = run.main.findViewById(R.id.bottom_navigation);
        // The settingsList RecyclerView exists only while the sheet is shown, which both this wait
        // and closeSheet rely on.
        tabs.setSelectedItemId(R.id.nav_settings);
        assertTrue(AppRun.await(() -> run.main.findViewById(R.id.settingsList) != null));
        List<String> titles = new ArrayList<>();
        // Titles come from each card's gridText view, in the order the list holds its children.
        for (View card : cards(run)) titles.add(((TextView) card.findViewById(R.id.gridText)).getText().toString());
        return titles;
    }

    /** Selecting the sheet's tab again returns to the tab before. */
    private static void closeSheet(AppRun run) throws InterruptedException {
        BottomNavigationView tabs = run.main.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.nav_settings);
        // Checking that the list is gone confirms that selecting the tab again closed the sheet
        // instead of reopening it.
        assertTrue(AppRun.await(() -> run.main.findViewById(R.id.settingsList) == null));
    }

    private static void tapCard(AppRun run, String title) throws InterruptedException {
        for (View card : cards(run)) {
            if (((TextView) card.findViewById(R.id.gridText)).getText().toString().equals(title)) {
                card.findViewById(R.id.cardview_generic).performClick();
                AppRun.await(() -> true);
                return;
            }
        }
        // An unknown title fails at once instead of letting later waits run out.
        throw new AssertionError("no card " + title);
    }

    private static List<View> cards(AppRun run) {
        RecyclerView list = run.main.findViewById(R.id.settingsList);
        List<View> cards = new ArrayList<>();
        // Only the children the RecyclerView has attached are returned, so a card outside the
        // laid-out area cannot be found by title.
        for (int i = 0; i < list.getChildCount(); i++) cards.add(list.getChildAt(i));
        return cards;
    }

    /** The text of the app's latest popup toast (its own layout). */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast was shown yet; the text is read from the R.id.message view inside the
        // toast's own view.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }
}
