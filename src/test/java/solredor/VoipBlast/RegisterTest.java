/*
 * Runs sign-up in the registration fragment against the fake provider of an AppRun session.
 * openRegistration waits for the logged-off state and shows the fragment through the current
 * activity. fill types every field, picks the country through the CountryTextView's completion and
 * ticks the terms box. dialogTexts reads every text in the latest dialog that is still showing.
 * The tests then check the account the provider stored, the log-on state and the dialog's wording
 * for success and for refusals.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import GarleLin.UserAccount.IUserAccount.UserState;
import app.callerid.RegistrationFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.CountryTextView;

/**
 * Sign-up as a new user does it from the More sheet: the form, a country typed and picked, the
 * account created at the provider, and a log-on with it; then the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registerThenLogInWithTheNewAccount() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            MainActivity main = openRegistration(run);
            fill(main, "bobby", "pw1234", "bob@mail.example", "612345678");
            // Picking the country from the typed "Neth" fills the prefix field with +31.
            assertEquals("+31", ((EditText) main.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix)).getText().toString());
            main.findViewById(R.id.RegistrationButtonRegister).performClick();

            // A successful registration logs on with the new account without a separate logOn
            // call.
            run.awaitState(UserState.LoggedOn);
            assertEquals("bobby", run.app.userAccountHandler.getUsername());
            assertTrue(dialogTexts().toString(), dialogTexts().contains(main.getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle)));
            // The provider keys the number as prefix plus local digits: "+31" and "612345678" give
            // "+31612345678".
            assertTrue(run.server.account("bobby").numbers.containsKey("+31612345678"));

            // Logging out and on again with the new password shows the provider kept the
            // credentials, not just the session.
            run.app.userAccountHandler.logOut();
            run.awaitState(UserState.LoggedOff);
            run.logOn("bobby", "pw1234", UserState.LoggedOn);
        }
    }

    @Test
    public void refusedRegistrations() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            MainActivity main = openRegistration(run);

            fill(main, "", "pw1234", "bob@mail.example", "612345678");
            main.findViewById(R.id.RegistrationButtonRegister).performClick();
            // The empty username is refused before any request; idling the main looper lets the
            // dialog show.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dialogTexts().contains(main.getString(R.string.RegistrationActivity_CheckParametersAskForUsername)));

            ((EditText) main.findViewById(R.id.RegistrationEditTextUserName)).setText("alice");
            main.findViewById(R.id.RegistrationButtonRegister).performClick();
            assertTrue(AppRun.await(() -> dialogTexts().contains(main.getString(R.string.VCCBError_userExists))));
            // The dialog shows both the localized message and the provider's numeric error code.
            assertTrue(dialogTexts().contains("Error (133)"));
            // The refused sign-up must leave the existing account's password untouched and the app
            // still logged off.
            assertEquals("secret", run.server.account("alice").password);
            assertEquals(UserState.LoggedOff, run.app.userAccountHandler.getUserState());
        }
    }

    /** The More sheet's "New User" card, while logged off. */
    private static MainActivity openRegistration(AppRun run) throws InterruptedException {
        MainActivity main = (MainActivity) run.main;
        // The fragment is shown directly through BaseActivity.currentActivity, not by tapping the
        // sheet's card, and only once the logged-off state is reached.
        run.awaitState(UserState.LoggedOff);
        BaseActivity.currentActivity.showFragment(RegistrationFragment.class, null, null, "Register", null);
        assertTrue(AppRun.await(() -> main.findViewById(R.id.RegistrationButtonRegister) != null));
        return main;
    }

    private static void fill(MainActivity main, String user, String password, String email, String phone) {
        ((EditText) main.findViewById(R.id.RegistrationEditTextUserName)).setText(user);
        ((EditText) main.findViewById(R.id.RegistrationEditTextPassword)).setText(password);
        ((EditText) main.findViewById(R.id.RegistrationEditTextRepeatPassword)).setText(password);
        ((EditText) main.findViewById(R.id.RegistrationEditTextEmail)).setText(email);
        CountryTextView country = main.findViewById(R.id.textview_registration_country);
        country.append("Neth");                 // typed: the suggestions follow
        // Idling lets the suggestions for the typed text arrive before completion is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        country.performCompletion();            // the first suggestion becomes the token
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.RegistrationEditTextPhoneNumber)).setText(phone);
        // performClick toggles the box, so fill expects a form whose terms box is still unticked.
        main.findViewById(R.id.checkBoxTermsPolicy).performClick();
    }

    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts, so after a dismissed dialog the list is empty.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // The instanceof test in the loop condition makes leaf views loop zero times; texts come
        // out depth first, each parent before its children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void simCountryIsTakenWhenTheLineNumberIsNotReadable() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            // READ_PHONE_STATE is granted, yet the telephony shadow refuses the line number, so
            // the prefix can only come from the SIM's country; "nl" must give +31.
            shadowOf(run.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            ShadowTelephonyManager telephony = shadowOf((TelephonyManager) run.app.getSystemService(Context.TELEPHONY_SERVICE));
            telephony.setReadPhoneStatePermission(false);   // newer Android: the line number needs more than READ_PHONE_STATE
            telephony.setSimCountryIso("nl");
            MainActivity main = openRegistration(run);
            assertTrue(AppRun.await(() -> "+31".equals(((EditText) main.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix)).getText().toString())));
        }
    }
}
