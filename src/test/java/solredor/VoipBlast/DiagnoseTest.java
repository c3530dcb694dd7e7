/*
 * Runs the Diagnose page and the dynamic-test download against the local provider server of an
 * AppRun, with the user already logged on and the microphone permission granted in start. Each
 * Diagnose test opens the page through runDiagnose, which waits until the button belonging to the
 * expected outcome is shown, and then reads the step log through output. sendReport clicks a send
 * button and unwraps the chooser intent to the mail intent inside it, so the report's recipients
 * and text can be checked. stop closes the run after every test, so no run outlives its test.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import GarleLin.UserAccount.IUserAccount.UserState;
import app.callerid.DiagnoseFragment;
import dynamictest.DynamicTester;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * Diagnose as a user runs it from the main screen: the core tests connection and audio against the
 * provider stand-in, the page shows each step and the outcome and hands the report to a mail app;
 * and the dynamic test, whose downloaded package the app runs only if a trusted key signed it.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseTest {
    /**
     * Created anew for each test in start and closed in stop.
     */
    private AppRun run;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        run = AppRun.withAccount("alice", "secret", 2_500_000);
        run.logOn("alice", "secret", UserState.LoggedOn);
        // The grant is made before any test runs, so the audio step of Diagnose can be expected to
        // report "Audio ...ok".
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = (MainActivity) run.main;
    }

    @After
    public void stop() {
        run.close();
    }

    @Test
    public void diagnosePassesEachStepAndOffersTheMail() throws Exception {
        // The OK button is the one awaited for a passing run, so waiting for it is the success
        // condition.
        runDiagnose(R.id.LayoutDiagnoseButtonOk);
        String shown = output();
        assertTrue(shown, shown.contains("Connection ...ok") && shown.contains("Web ...ok") && shown.contains("Audio ...ok"));
        // Even after a passing run, the page offers to send the report anyway.
        assertEquals(View.VISIBLE, main.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway).getVisibility());

        Intent mail = sendReport(R.id.LayoutDiagnoseButtonOkSendAnyway);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Diagnose OK"));
    }

    @Test
    public void diagnoseWithTheProviderDownFailsAtTheConnection() throws Exception {
        // Closing the server takes the provider away; the test waits until the core reports
        // Disconnected, so the connection step fails for certain and not by timing.
        run.server.close();
        run.awaitState(UserState.Disconnected);

        runDiagnose(R.id.LayoutDiagnoseButtonSendDiagnose);
        String shown = output();
        // The audio step must not report ok, so the run cannot pass audio after the connection has
        // failed.
        assertTrue(shown, shown.contains("Connection ...failed") && !shown.contains("Audio ...ok"));
        // GONE rather than INVISIBLE: on a failing run the OK button takes no space at all.
        assertEquals(View.GONE, main.findViewById(R.id.LayoutDiagnoseButtonOk).getVisibility());

        Intent mail = sendReport(R.id.LayoutDiagnoseButtonSendDiagnose);
        assertArrayEquals(new String[]{"testreport@program.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The report body starts with the per-step results, one per line, beginning with the
        // server and connection lines.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Server: configured\nConnection: failed"));
    }

    @Test
    public void dynamicTestIsRefusedByTheSignatureCheck() throws Exception {
        AtomicReference<Throwable> refused = new AtomicReference<>();
        // The download is pointed at the local server's port, so the package comes from the test
        // server.
        String url = "http://127.0.0.1:" + run.server.port() + "/api/Tests/Jars";
        // startDynamicTestRun must accept the request by returning true; the outcome arrives later
        // through the listener, possibly on another thread, hence the AtomicReference.
        assertTrue(run.app.startDynamicTestRun("Diagnose", new DynamicTester.RunTestListener() {
            @Override
            public void onSuccess(String testName, String testVersion) {
                // Success would mean the package ran, so it is recorded as an AssertionError and
                // the class check below fails on it.
                refused.set(new AssertionError("ran " + testName));
            }

            @Override
            public void onError(Throwable error) {
                refused.set(error);
            }
        }, true, url));

        assertTrue(AppRun.await(() -> refused.get() != null));
        // An exact class match, not instanceof, so a subclass of SecurityException would fail the
        // check.
        assertEquals(SecurityException.class, refused.get().getClass());
        assertEquals("The provider is not signed by a trusted signer", refused.get().getMessage());
    }

    /** Opens Diagnose from the main screen and waits until the page shows the button of its outcome. */
    private void runDiagnose(int outcomeButton) throws InterruptedException {
        main.showFragment(DiagnoseFragment.class, null, null, "Diagnose", null);
        // Both checks are needed: the button can exist in the layout while it is still hidden
        // during the run.
        assertTrue(AppRun.await(() -> main.findViewById(outcomeButton) != null && main.findViewById(outcomeButton).isShown()));
    }

    private String output() {
        return ((TextView) main.findViewById(R.id.LayoutDiagnoseTextViewDiagnose)).getText().toString();
    }

    /** Clicks the button and returns the mail the app hands to the chooser. */
    private Intent sendReport(int button) {
        main.findViewById(button).performClick();
        // The app starts a chooser, not a mail app directly; getNextStartedActivity hands each
        // started intent out once, so each call sees only its own.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // ACTION_SEND_MULTIPLE is the send action that carries several attachments, so the report
        // goes out as a multi-item share.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        return mail;
    }
}
