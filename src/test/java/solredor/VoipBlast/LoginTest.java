/*
 * Drives the login fragment as a user would, typing into its fields and clicking its buttons,
 * against the local provider server of an AppRun. openLogin waits for the logged-off state before
 * showing the fragment, and logIn runs the main looper after each click so toasts and state
 * changes are in place before the assertions. The first test follows a log-in through the balance
 * header and the account web page, whose URL it fetches itself and whose page events it fires by
 * hand, and on to log-out. The second test checks the refusals made before any request, the
 * server's refusal, and the password reminder sent to a registered number.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import GarleLin.UserAccount.IUserAccount.UserState;
import app.callerid.AccountFragment;
import app.contactdetails.LoginFragment;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * The login screen as a user meets it on the main screen: log in, the balance in the header, the
 * account page, log out; then the refusals and the forgotten password.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInShowsBalanceAndAccountPageThenLogOut() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            MainActivity main = openLogin(run);
            logIn(main, "alice", "secret");
            // The fields are filled and clicked at once, but the log-on itself finishes later, so
            // the state is awaited.
            run.awaitState(UserState.LoggedOn);

            TextView balance = main.findViewById(R.id.balance);
            // A balance of 2_500_000 shows in the header as "2.50", with two decimals.
            assertTrue(AppRun.await(() -> balance.getText().toString().contains("2.50")));
            // A successful log-in removes the login fragment.
            assertEquals(null, main.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()));

            // the More sheet's Account card: its first load finishes on the dashboard, which the fragment shows
            BaseActivity.currentActivity.showFragment(AccountFragment.class, null, null, "Account", null);
            // The URL is known only once the fragment starts its first load; await polls until the
            // WebView exists and has loaded one.
            assertTrue(AppRun.await(() -> loadedUrl(main) != null));
            String url = loadedUrl(main);
            assertTrue(url, url.startsWith("http://127.0.0.1:" + run.server.port() + "/"));
            // The test fetches the URL itself to check that the server serves alice's page there.
            URLConnection load = new URL(url).openConnection();
            assertTrue(new String(load.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>alice</h1>"));
            WebView page = main.findViewById(R.id.WebViewAccount);
            shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
            // onPageFinished gets the URL the connection ended at, after any redirect, which is
            // where the first load finishes; the fragment then hides the loading text and shows
            // the page.
            shadowOf(page).getWebViewClient().onPageFinished(page, load.getURL().toString());
            assertEquals(View.INVISIBLE, main.findViewById(R.id.loading_text).getVisibility());
            assertEquals(View.VISIBLE, page.getVisibility());

            run.app.userAccountHandler.logOut();
            run.awaitState(UserState.LoggedOff);
            // After log-out the header is emptied, not left showing the old balance.
            assertTrue(AppRun.await(() -> balance.getText().length() == 0));
        }
    }

    @Test
    public void refusedLogOnsAndForgottenPassword() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            // The number is registered on the account so the reminder below has somewhere to go.
            run.server.account("alice").addNumber("+31612345678", true);
            MainActivity main = openLogin(run);

            // These three attempts are refused inside the app with their own messages; no log-on
            // starts, so the state stays LoggedOff, as checked after them.
            logIn(main, "", "");
            assertToast(null, main.getString(R.string.LogOn_CheckParametersAskForCredentials));
            logIn(main, "", "secret");
            assertToast(null, main.getString(R.string.LogOn_CheckParametersAskForUsername));
            // A lone space counts as no password at all.
            logIn(main, "alice", " ");
            assertToast(null, main.getString(R.string.LogOn_CheckParametersAskForPassword));
            assertEquals(UserState.LoggedOff, run.app.userAccountHandler.getUserState());

            logIn(main, "alice", "guess");
            run.awaitState(UserState.LoggedOnFailed);
            // The server's refusal shows as a toast whose title carries the error code and whose
            // message is the wrong-credentials text.
            assertToast("Error (113)", main.getString(R.string.VCCBError_wrongCredentials));

            main.findViewById(R.id.ButtonForgotPassword).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The phone number goes into the dialog's first EditText, found by a depth-first
            // search of its views.
            findEditText(dialog.getWindow().getDecorView()).setText("+31612345678");
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The reminder reaches the server asynchronously, so the test waits for the message
            // before reading it.
            assertTrue(AppRun.await(() -> !run.server.messagesTo("+31612345678").isEmpty()));
            assertTrue(run.server.messagesTo("+31612345678").get(0).contains("alice"));
        }
    }

    private static String loadedUrl(MainActivity main) {
        WebView page = main.findViewById(R.id.WebViewAccount);
        // null until the account fragment's WebView is on screen.
        return page == null ? null : shadowOf(page).getLastLoadedUrl();
    }

    private static MainActivity openLogin(AppRun run) throws InterruptedException {
        MainActivity main = (MainActivity) run.main;
        run.awaitState(UserState.LoggedOff);
        main.showFragment(LoginFragment.class);
        // The fragment is added asynchronously, so the test waits for its login button before
        // returning.
        assertTrue(AppRun.await(() -> main.findViewById(R.id.ButtonSettingsLogin) != null));
        return main;
    }

    private static void logIn(MainActivity main, String user, String password) throws InterruptedException {
        ((EditText) main.findViewById(R.id.EditTextSettingsName)).setText(user);
        ((EditText) main.findViewById(R.id.EditTextSettingsPassword)).setText(password);
        main.findViewById(R.id.ButtonSettingsLogin).performClick();
        // idle runs the queued main-thread work, so toasts and dialogs exist when the caller looks
        // for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertToast(String title, String message) {
        Toast toast = ShadowToast.getLatestToast();
        // A null title skips the title check, for toasts where only the message matters.
        if (title != null) assertEquals(title, ((TextView) toast.getView().findViewById(R.id.title)).getText().toString());
        assertEquals(message, ((TextView) toast.getView().findViewById(R.id.message)).getText().toString());
    }

    private static EditText findEditText(View v) {
        // Depth-first, and the first match wins; null when the tree holds no EditText.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
