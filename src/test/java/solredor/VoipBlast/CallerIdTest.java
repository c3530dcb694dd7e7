/*
 * Walks a user through the main screen's caller ID page against the provider server, and reads the
 * results both on screen and from the server's account fields (numbers map, cli, cliRestricted).
 * Setup logs on, marks the SIM as absent and shows the page. The tests then type a national
 * number, pick SMS, read the code the server stored for the full international number and submit
 * it, right or wrong. The helpers find a resumed fragment anywhere in the fragment tree, read each
 * list row as its joined texts, and click a row by that exact text.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import GarleLin.UserAccount.IUserAccount.UserState;
import androidx.fragment.app.Fragment;
import app.callerid.CallerIdFragment;
import app.callerid.verification.AddCallerIdFragment;
import app.callerid.verification.VerificationCodeFragment;
import app.callerid.verification.VerificationSelectMethodFragment;
import app.contactdetails.VerificationWizardDetailFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * Caller ID as a user sets it: the Caller ID page, "Add caller ID", the wizard (number, SMS, the
 * code the provider sent to the number), then the verified number chosen as caller ID.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {
    /**
     * The full form of the national digits the tests type; the server keys its codes, messages and
     * numbers by this form.
     */
    private static final String NUMBER = "+41791234567";
    private AppRun run;
    /**
     * Kept as MainActivity for showFragment and the fragment manager.
     */
    private MainActivity main;

    @Before
    public void openCallerIdPage() throws Exception {
        run = AppRun.withAccount("alice", "secret", 2_500_000);
        run.server.account("alice").country = 756;   // Switzerland, +41
        run.logOn("alice", "secret", UserState.LoggedOn);
        // no SIM: "Add caller ID" starts with the number, not the SIM check
        shadowOf((TelephonyManager) run.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        main = (MainActivity) run.main;
        main.showFragment(CallerIdFragment.class, null, null, "Caller ID", null);
        // The await result is not asserted; a page that fails to show fails later on a null
        // fragment.
        AppRun.await(() -> fragment(CallerIdFragment.class) != null);
    }

    @After
    public void stop() {
        run.close();
    }

    @Test
    public void addVerifyAndSetAsCallerId() throws Exception {
        enterNumberAndAskForSms("791234567");
        // The server's stored code is the one the app's SMS carries, as checked in
        // enterNumberAndAskForSms.
        String code = run.server.code(NUMBER);

        ((EditText) view(VerificationCodeFragment.class, R.id.Input_VerifyCode)).setText(code);
        view(VerificationCodeFragment.class, R.id.Button_SubmitVerifyCode).performClick();
        // The wizard closing is taken as the sign that submission finished.
        assertTrue(AppRun.await(() -> fragment(VerificationWizardDetailFragment.class) == null));
        // The server marks the number as verified with true.
        assertEquals(true, run.server.account("alice").numbers.get(NUMBER));
        assertTrue(rowTexts().toString(), rowTexts().contains("Mobile " + NUMBER + " Verified"));

        // Choosing the verified row makes it the account's caller ID on the server and the app's
        // own number.
        clickRow("Mobile " + NUMBER + " Verified");
        assertTrue(AppRun.await(() -> NUMBER.equals(run.server.account("alice").cli)));
        assertEquals(NUMBER, run.app.userAccountHandler.getOwnNumber());

        // "No caller ID": calls go out anonymous
        clickRow("No caller ID (anonymous)");
        // The anonymous row restricts caller ID on the server and empties the stored number.
        assertTrue(AppRun.await(() -> run.server.account("alice").cliRestricted));
        assertEquals("", run.server.account("alice").cli);
    }

    @Test
    public void emptyNumberAndWrongCodeAreRefused() throws Exception {
        clickRow("Add caller ID");
        AppRun.await(() -> fragment(AddCallerIdFragment.class) != null);
        // Pressing verify with no number shows a toast and must not move on to the method choice.
        view(AddCallerIdFragment.class, R.id.button_verify).performClick();
        AppRun.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(run.app.getString(R.string.RegistrationActivity_CheckParametersAskForPhoneNumber), toastText());
        assertNull(fragment(VerificationSelectMethodFragment.class));

        ((EditText) view(AddCallerIdFragment.class, R.id.phone_number)).setText("791234567");
        view(AddCallerIdFragment.class, R.id.button_verify).performClick();
        AppRun.await(() -> fragment(VerificationSelectMethodFragment.class) != null);
        view(VerificationSelectMethodFragment.class, R.id.RelLayoutVerificationTypeSelectionText).performClick();
        assertTrue(AppRun.await(() -> run.server.code(NUMBER) != null && fragment(VerificationCodeFragment.class) != null));
        // Chooses a code that surely differs from the real one: "111111" if the real one is
        // "000000", otherwise "000000".
        String wrong = run.server.code(NUMBER).equals("000000") ? "111111" : "000000";

        ((EditText) view(VerificationCodeFragment.class, R.id.Input_VerifyCode)).setText(wrong);
        view(VerificationCodeFragment.class, R.id.Button_SubmitVerifyCode).performClick();
        // A wrong code shows the invalid-code message in a dialog. The server keeps the number as
        // present but unverified (false), and the code page stays open.
        assertTrue(AppRun.await(() -> dialogTexts().contains(run.app.getString(R.string.PhoneNumbersActivity_Errorcode_rcValidateInvalidCode))));
        assertEquals(false, run.server.account("alice").numbers.get(NUMBER));
        assertNotNull(fragment(VerificationCodeFragment.class));
    }

    private void enterNumberAndAskForSms(String national) throws InterruptedException {
        clickRow("Add caller ID");
        assertTrue(AppRun.await(() -> fragment(AddCallerIdFragment.class) != null));
        ((EditText) view(AddCallerIdFragment.class, R.id.phone_number)).setText(national);
        view(AddCallerIdFragment.class, R.id.button_verify).performClick();
        assertTrue(AppRun.await(() -> fragment(VerificationSelectMethodFragment.class) != null));
        view(VerificationSelectMethodFragment.class, R.id.RelLayoutVerificationTypeSelectionText).performClick();
        assertTrue(AppRun.await(() -> run.server.code(NUMBER) != null && fragment(VerificationCodeFragment.class) != null));
        // The first message sent to the number must contain the stored code.
        assertTrue(run.server.messagesTo(NUMBER).toString(), run.server.messagesTo(NUMBER).get(0).contains(run.server.code(NUMBER)));
    }

    /** The fragment of that class on the main screen or inside another fragment there, if shown. */
    private <T extends Fragment> T fragment(Class<T> cls) {
        // A breadth-first walk. Children are appended to the list while it is being walked by
        // index, so nested fragments are reached; a for-each would throw
        // ConcurrentModificationException. Only resumed fragments count, so ones left behind on
        // the back stack are skipped.
        List<Fragment> all = new ArrayList<>(main.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            if (cls.isInstance(f) && f.isResumed()) return cls.cast(f);
            all.addAll(f.getChildFragmentManager().getFragments());
        }
        // Null when no resumed fragment of that class exists, which view() does not check.
        return null;
    }

    private View view(Class<? extends Fragment> cls, int id) {
        // Throws NullPointerException if the fragment is not shown.
        return fragment(cls).getView().findViewById(id);
    }

    /** The rows of the caller id list, each as its visible texts joined by spaces. */
    private List<String> rowTexts() {
        ListView list = (ListView) view(CallerIdFragment.class, R.id.pnListViewPhoneList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            Screens.visibleTexts(list.getChildAt(i), texts);
            // Each visible text comes prefixed with its view's class, such as "MaterialTextView:
            // Mobile". The regex strips any prefix ending in TextView, leaving "Mobile".
            rows.add(String.join(" ", texts).replaceAll("\\w+TextView: ", ""));
        }
        return rows;
    }

    private void clickRow(String texts) {
        // Finds the first row whose joined text matches exactly; a row that is not visible fails
        // the assertion with the current rows listed.
        int row = rowTexts().indexOf(texts);
        assertTrue(texts + " in " + rowTexts(), row >= 0);
        ListView list = (ListView) view(CallerIdFragment.class, R.id.pnListViewPhoneList);
        // Uses the child index as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        // Runs the work the click posted to the main looper before the test reads server state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toastText() {
        // Reads the toast's message view by its id; it fails if no toast was shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    private static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        // Only a dialog still showing counts; otherwise the result is "[]".
        if (dialog != null && dialog.isShowing()) Screens.visibleTexts(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }
}
