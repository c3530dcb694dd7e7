/*
 * Each test begins with start(): a logged-on account with its own number registered, call and
 * audio permissions, and telephony set to a fixed SIM and network. Calls go through dial(), which
 * drives the dialer's views. A call back continues through a number chooser dialog and the
 * CallActivity that AppRun.startedActivity launches. Local access walks a setup wizard and ends in
 * an ACTION_CALL intent. Results are read from the call screen's texts, the leg-state broadcasts,
 * the server's recorded calls and balance, and the toasts and dialogs.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;
import GarleLin.UserAccount.IUserAccount.UserState;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import standin.ProviderServer;

/**
 * Call back (the provider rings the user's own phone, then the number called) and local access
 * (the provider hands out a local number that the phone dials), chosen in the dialer's call type
 * menu as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBackTest {
    /**
     * Numbers without a leading plus, the form the call screen shows.
     */
    private static final String OWN = "31612345678", CALLED = "31201234567";

    @Test
    public void callBackShowsBothLegsUntilTheEnd() throws Exception {
        try (AppRun run = start()) {
            // Both the answer delay and the called number's far-end behaviour are set before
            // dialing, and the test then waits for the call to end on its own.
            run.server.answerDelayMs = 900;
            run.server.farEnd(CALLED, "hangup:1500");
            List<String> legs = new CopyOnWriteArrayList<>();
            // Records each UPDATE broadcast as A-state/B-state, with -1 for a missing extra. It is
            // registered before dialing so that no update is missed, and RECEIVER_NOT_EXPORTED
            // limits it to broadcasts from within the app.
            run.app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    legs.add(intent.getIntExtra("solredor.MobileVoip.Phone2Phone.ASTATE", -1) + "/" + intent.getIntExtra("solredor.MobileVoip.Phone2Phone.BSTATE", -1));
                }
            }, new IntentFilter("solredor.MobileVoip.Phone2Phone.UPDATE"), Context.RECEIVER_NOT_EXPORTED);
            CallActivity screen = callBack(run, CALLED);

            // A ringing, A connected, then B connected (states 2 ringing, 3 connected)
            assertTrue(AppRun.await(() -> text(screen, R.id.callback_bside_state).equals("Connected")));
            assertEquals("Connected", text(screen, R.id.callback_aside_state));
            // 2/0 has to be present, because an indexOf of -1 would pass the < checks, and it must
            // come before 3/0, which must come before 3/3.
            assertTrue(legs.toString(), legs.indexOf("2/0") < legs.indexOf("3/0") && legs.indexOf("3/0") < legs.indexOf("3/3") && legs.indexOf("2/0") >= 0);
            assertEquals(OWN, text(screen, R.id.callback_aside_number));
            assertEquals(CALLED, text(screen, R.id.callback_bside_number));
            assertTrue(text(screen, R.id.callback_bside_charge), text(screen, R.id.callback_bside_charge).endsWith("per minute"));

            assertTrue(AppRun.await(() -> text(screen, R.id.callback_status).equals("Call ended: Normal")));
            ProviderServer.Call call = run.server.calls.get(0);
            assertTrue(call.charge > 0);
            // Worked: the balance after the call is the starting 2_500_000 less the call's charge,
            // and the line above requires that charge to be above 0.
            assertEquals(2_500_000 - call.charge, run.server.account("alice").balance);
            assertTrue(closes(screen));
        }
    }

    @Test
    public void endingTheCallBackFromTheScreenEndsBothLegs() throws Exception {
        try (AppRun run = start()) {
            // With the called leg left unanswered, only the end button ends the call; the server
            // records it ended with the B leg still ringing and cause 1.
            run.server.answerDelayMs = 1000;
            run.server.farEnd(CALLED, "noanswer");
            CallActivity screen = callBack(run, CALLED);
            assertTrue(AppRun.await(() -> text(screen, R.id.callback_bside_state).equals("Ringing")));

            screen.findViewById(R.id.fab_end_call).performClick();

            assertTrue(AppRun.await(() -> text(screen, R.id.callback_status).equals("Call ended: Normal")));
            ProviderServer.Call call = run.server.calls.get(0);
            assertEquals("ended", call.state);
            assertEquals("ringing", call.bState);
            assertEquals(1, call.cause);
            assertTrue(closes(screen));
            // the history lists the call under the number called
            run.main.onBackPressed();
            // After back, the history line must show the called number between ": " and "," in the
            // joined visible texts.
            assertTrue(AppRun.await(() -> screenText(run.main).contains(": " + CALLED + ",")));
        }
    }

    @Test
    public void localAccessDialsTheProvidersNumber() throws Exception {
        try (AppRun run = start()) {
            // The first local access call runs the wizard, whose finish leads to a call intent for
            // the server's access number.
            MainActivity main = dial(run, CALLED, R.id.fab_local_access_type);
            walkWizard(main);

            Intent dial = awaitStarted(run);
            assertEquals(Intent.ACTION_CALL, dial.getAction());
            assertEquals("tel:" + run.server.accessNumber, dial.getDataString());

            // the wizard is done: the next local access call dials straight away
            dial(run, CALLED, R.id.fab_local_access_type);
            // awaitStarted takes the next recorded activity; the first call's intent was already
            // taken, so this one belongs to the second dial.
            assertEquals("tel:" + run.server.accessNumber, awaitStarted(run).getDataString());
        }
    }

    @Test
    public void errorsShowTheCodesMessages() throws Exception {
        try (AppRun run = start()) {
            // local access to a number the provider rejects
            MainActivity main = dial(run, "12345", R.id.fab_local_access_type);
            walkWizard(main);
            // lastToast reads the message view inside the toast's custom view, not plain toast
            // text.
            assertTrue(AppRun.await(() -> "The number is not valid for Local Access.".equals(lastToast())));

            // the provider withdraws local access; the next log-on brings the account's features,
            // and the call type chosen before is refused
            run.server.account("alice").features.remove(Integer.valueOf(4));
            // Disconnected and then LoggedOn are awaited in order, so the reconnect is complete
            // before the next dial.
            run.server.dropConnections();
            run.awaitState(UserState.Disconnected);
            run.awaitState(UserState.LoggedOn);
            // callType 0 skips the menu, keeping the local access type chosen before, so the
            // refusal applies to that type.
            dial(run, CALLED, 0);
            assertTrue(AppRun.await(() -> dialogText().contains("this is not allowed for your account.")));

            // the called number is busy: the call-back screen says so and closes
            run.server.farEnd("31301234567", "busy");
            // The busy behaviour is set before this number is first dialed.
            CallActivity screen = callBack(run, "31301234567");
            assertTrue(AppRun.await(() -> text(screen, R.id.callback_status).equals("Call ended: Busy")));
            assertTrue(AppRun.await(() -> "The number you called is busy.".equals(lastToast())));
            assertTrue(closes(screen));
        }
    }

    /** The app logged on as alice, on a phone with a Dutch SIM and the permissions granted. */
    private static AppRun start() throws Exception {
        // The own number is added with flag true; it is the entry the call back chooser offers.
        AppRun run = AppRun.withAccount("alice", "secret", 2_500_000);
        run.server.account("alice").addNumber(OWN, true);
        shadowOf(run.app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        TelephonyManager tm = run.app.getSystemService(TelephonyManager.class);
        // SIM and network get the same operator and the same country, as for a phone on its home
        // network.
        shadowOf(tm).setSimOperator("20408");
        shadowOf(tm).setNetworkOperator("20408");
        shadowOf(tm).setSimCountryIso("nl");
        shadowOf(tm).setNetworkCountryIso("nl");
        run.logOn("alice", "secret", UserState.LoggedOn);
        return run;
    }

    /** Opens the dialer, types the number, picks the call type (0: the one chosen before) and presses call. */
    private static MainActivity dial(AppRun run, String number, int callType) throws Exception {
        MainActivity main = (MainActivity) run.main;
        // The dialpad is opened only if its field is not already on screen, so repeated dials
        // reuse it.
        if (main.findViewById(R.id.dialpad_edittext) == null) main.findViewById(R.id.fab_dialpad).performClick();
        // The result is ignored; the setText below fails if the field never appeared.
        AppRun.await(() -> main.findViewById(R.id.dialpad_edittext) != null);
        ((EditText) main.findViewById(R.id.dialpad_edittext)).setText(number);
        // 0 leaves the call type menu closed.
        if (callType != 0) {
            main.findViewById(R.id.fab_select_call_type).performClick();
            main.findViewById(callType).performClick();
        }
        main.findViewById(R.id.fab_start_call).performClick();
        return main;
    }

    /** Dials a call back, picks the own number in the chooser and opens the call screen it starts. */
    private static CallActivity callBack(AppRun run, String number) throws Exception {
        // Clears earlier alert dialogs, so the wait below sees only the chooser that this dial
        // opens.
        ShadowAlertDialog.reset();
        dial(run, number, R.id.fab_call_back_type);
        assertTrue(AppRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The first item is taken to be the own number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // peek leaves the intent in the queue for startedActivity to take.
        assertTrue(AppRun.await(() -> shadowOf(run.app).peekNextStartedActivity() != null));
        // startedActivity also sets up the call service binding on its first use.
        return (CallActivity) run.startedActivity();
    }

    /** Intro, own number, SIM country, calling country, overview: finish. */
    private static void walkWizard(MainActivity main) throws Exception {
        // The steps follow the wizard screens f1, f3, f4 and f5 as the button ids name them; only
        // f3 takes input, the own number.
        assertTrue(AppRun.await(() -> main.findViewById(R.id.layout_local_access_button_get_started_f1) != null));
        main.findViewById(R.id.layout_local_access_button_get_started_f1).performClick();
        ((EditText) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText(OWN);
        main.findViewById(R.id.layout_local_access_button_next_f3).performClick();
        main.findViewById(R.id.layout_local_access_button_next_f4).performClick();
        main.findViewById(R.id.layout_local_access_button_next_f5).performClick();
        main.findViewById(R.id.layout_local_access_button_finish_f5).performClick();
    }

    /** The call screen stays 1.5 s on the end state, then closes. */
    private static boolean closes(CallActivity screen) throws InterruptedException {
        // idleFor moves the main looper's clock forward 1.5 s, which runs the delayed close
        // without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return AppRun.await(screen::isFinishing);
    }

    private static Intent awaitStarted(AppRun run) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent once taken, and || stops later polls
        // from taking another.
        AppRun.await(() -> started[0] != null || (started[0] = shadowOf(run.app).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }

    private static String text(android.app.Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Empty when the view is absent, so the waits can compare text without a null check.
        return view == null ? "" : view.getText().toString();
    }

    private static String lastToast() {
        // Null when there is no toast yet or the toast has no custom view.
        if (ShadowToast.getLatestToast() == null || ShadowToast.getLatestToast().getView() == null) return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    private static String dialogText() {
        // Texts of the latest dialog's window, empty when no dialog has been shown.
        return ShadowDialog.getLatestDialog() == null ? "" : screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String screenText(android.app.Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    private static String screenText(android.view.View root) {
        List<String> texts = new ArrayList<>();
        Screens.visibleTexts(root, texts);
        // List.toString gives "[a, b, ...]"; the history check relies on the ", " separators.
        return texts.toString();
    }
}
