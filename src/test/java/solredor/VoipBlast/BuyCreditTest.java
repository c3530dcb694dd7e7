/*
 * End-to-end tests of buying credit and of mobile top-up, each starting from a log-on with a
 * balance of 2.50. A payment page is reached through the buy credit dialog and its methods list,
 * then an amount is picked from the page's drop-down and pay is pressed. The shadowed WebView
 * captures the URL and body that the page posts. The test forwards them over HTTP to the
 * ProviderServer and replays the redirect through the page's WebViewClient. Outcomes are read from
 * the page's text views, the server's recorded payments, the pending request's progress, and the
 * dialogs and toasts shown.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import GarleLin.UserAccount.IUserAccount.UserState;
import app.callerid.GooglePayFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Buying credit: the buy credit dialog leads to the payment methods the provider allows, the page
 * computes the costs of the amount picked, and the provider's payment page (played here as a
 * browser would: a real HTTP POST to the stand-in, then the WebView client's callbacks for the
 * address it redirects to) completes the payment. Mobile top-up loads the provider's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BuyCreditTest.PostingWebView.class)
public class BuyCreditTest {

    /** Keeps what the page posts: Robolectric's WebView loads nothing. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Null until the page posts; pay() waits for it to be set.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Replaces WebView.postUrl for every WebView in this test class; only the last call is
         * kept.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @Test
    public void cardPaymentRaisesTheBalance() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            run.logOn("alice", "secret", UserState.LoggedOn);
            openBuyCreditPage(run, "Visa");
            // The page's figures below are derived from the amount at index 1.
            pickAmount(run, 1);   // € 10.00

            // Worked: amount 10.00, VAT 21% of 10.00 is 2.10, total 10.00 + 2.10 = 12.10.
            assertEquals("10.00", text(run, R.id.txtAmountReceiveValue));
            assertEquals("VAT (21%)", text(run, R.id.txtVatLabel));
            assertEquals("2.10", text(run, R.id.txtVatValue));
            assertEquals("12.10", text(run, R.id.txtTotalCostsValue));

            String result = pay(run, "ok");
            assertTrue(result, result.endsWith("PaymentResult=Success"));
            // 12.5 is the starting balance of 2.50 plus the 10.00 received; the 2.10 of VAT is not
            // added.
            assertTrue(AppRun.await(() -> Float.valueOf(12.5f).equals(run.app.userAccountHandler.getPendingRequest().progress)));
            // The first payment the server recorded must have status 20; the cancel path expects
            // 30.
            assertEquals(20, run.server.payments.get(0).status);

            AlertDialog dialog = latestDialog("Payment Result: Success");
            // Confirming the result dialog removes the payment page, so the fragment lookup by tag
            // returns null.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppRun.await(() -> page(run) == null));
        }
    }

    @Test
    public void topUpLoadsTheProvidersPageForTheNumber() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            run.logOn("alice", "secret", UserState.LoggedOn);
            BottomNavigationView tabs = run.main.findViewById(R.id.bottom_navigation);
            // Only the tab's visibility is checked; the page itself is opened through
            // handleNavigation with a bundle, as the comment below says.
            assertTrue(AppRun.await(() -> tabs.getMenu().findItem(R.id.nav_topup).isVisible()));

            // as the call type menu opens it for a number
            Bundle number = new Bundle();
            number.putString("phonenumber", "+31612345678");
            ((BaseActivity) run.main).handleNavigation(R.id.nav_topup, number);
            assertTrue(AppRun.await(() -> run.main.findViewById(R.id.WebView) != null));
            WebView web = run.main.findViewById(R.id.WebView);
            PostingWebView shadow = Shadow.extract(web);
            // The WebView exists before it loads anything, so a second wait is needed for the load
            // call.
            assertTrue(AppRun.await(() -> shadow.getLastLoadedUrl() != null));

            String url = shadow.getLastLoadedUrl();
            // The number's + is sent percent-encoded as %2B in the nr parameter at the end of the
            // query.
            assertTrue(url, url.startsWith("http://127.0.0.1:" + run.server.port() + "/topup?") && url.endsWith("&nr=%2B31612345678"));
            // The shadow loads nothing, so the test fetches that URL itself and checks that the
            // page shows the user and a balance of 2.5 EUR.
            String[] page = http("GET", url, null);
            assertEquals("200", page[0]);
            assertTrue(page[2], page[2].contains("alice") && page[2].contains("Balance 2.5 EUR"));
        }
    }

    @Test
    public void refusals() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            run.logOn("alice", "secret", UserState.LoggedOn);

            // the wallet has no card: Google Pay is not offered, the other methods are
            List<String> methods = openBuyCreditPage(run, "iDEAL");
            assertFalse(methods.toString(), methods.contains("GooglePay"));
            assertTrue(methods.toString(), methods.contains("Visa"));
            // showedToast looks at every toast shown so far, not only the latest.
            assertTrue(ShadowToast.showedToast("Google Pay is not available on this device."));
            // the in-app purchase stays impossible
            assertTrue(run.app.userAccountHandler.getBuyCredit().isBillingNotPossible());

            // no amount picked
            run.main.findViewById(R.id.idealButton).performClick();
            // The toast text is compared exactly, and the empty payment list shows that nothing
            // was posted.
            assertEquals("Please select credit amount.", ShadowToast.getTextOfLatestToast());
            assertTrue(run.server.payments.isEmpty());

            // cancelled on the payment page
            pickAmount(run, 0);   // € 5.00
            String result = pay(run, "cancel");
            assertTrue(result, result.endsWith("PaymentResult=Cancelled"));
            latestDialog("Payment Result: Cancelled");
            assertTrue(AppRun.await(() -> run.server.payments.get(0).status == 30));
            // After the cancel, progress stays at the starting 2.50.
            assertEquals(2.5f, run.app.userAccountHandler.getPendingRequest().progress, 0.001f);
            // Unlike the success path, the page stays open after the cancel result.
            assertTrue(page(run) != null);
        }
    }

    /** From the buy credit dialog to the page of the method named; returns the methods offered. */
    private static List<String> openBuyCreditPage(AppRun run, String method) throws InterruptedException {
        // Called for its effect alone; its return value is ignored, and the wait below is for the
        // dialog that follows it.
        run.app.userAccountHandler.isLoggedIn();
        AppRun.await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The methods come in a second AlertDialog; the wait ends once the latest dialog has a
        // list view.
        assertTrue(AppRun.await(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null));

        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> methods = new ArrayList<>();
        // Items are read through toString, so the names returned are the texts the adapter holds.
        for (int i = 0; i < list.getAdapter().getCount(); i++) methods.add(list.getAdapter().getItem(i).toString());
        // The method named must be in the list; indexOf gives -1 otherwise.
        int index = methods.indexOf(method);
        // Passing a view from the adapter makes the list call its item click listener as a tap
        // would.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        // Waits for the GooglePayFragment to be added and resumed; its payment method field must
        // then show the method chosen.
        assertTrue(AppRun.await(() -> page(run) != null && page(run).isResumed()));
        assertEquals(method, text(run, R.id.txtPaymentMethodValue));
        return methods;
    }

    /** Picks an amount from the page's drop-down. */
    private static void pickAmount(AppRun run, int index) throws InterruptedException {
        AutoCompleteTextView amounts = run.main.findViewById(R.id.dropdown_field_google_pay_products);
        // The popup is a private field of AutoCompleteTextView, read by reflection on the next
        // line so an item can be clicked the way a tap would.
        amounts.showDropDown();
        ((ListPopupWindow) ReflectionHelpers.getField(amounts, "mPopup")).performItemClick(index);
        // A nonzero total is the sign that the page took the pick and computed the costs.
        assertTrue(AppRun.await(() -> !text(run, R.id.txtTotalCostsValue).equals("0.00")));
    }

    /**
     * Pays with the page's button; then, as the browser, posts what the page posted to the provider
     * and presses the payment page's button (result ok or cancel). Returns the address the
     * provider redirected to, after handing it to the page's WebView client.
     */
    private static String pay(AppRun run, String result) throws Exception {
        // Precondition: the page is open with an amount picked. Pressing pay makes the page post
        // to the server's /pay address, which the shadow records.
        run.main.findViewById(R.id.idealButton).performClick();
        WebView web = run.main.findViewById(R.id.webViewGooglePay);
        PostingWebView shadow = Shadow.extract(web);
        assertTrue(AppRun.await(() -> shadow.postedUrl != null));
        assertTrue(shadow.postedUrl.startsWith("http://127.0.0.1:" + run.server.port() + "/pay?"));

        WebViewClient client = shadow.getWebViewClient();
        // Posts the page's body to the server as a browser would and expects the payment page
        // back; the client is then told that page started and finished.
        String[] page = http("POST", shadow.postedUrl, new String(shadow.postedData, StandardCharsets.UTF_8));
        assertEquals("200", page[0]);
        client.onPageStarted(web, shadow.postedUrl, null);
        client.onPageFinished(web, shadow.postedUrl);

        // The second POST plays the press on the payment page. With redirects off, the server's
        // 302 and its Location come back unchanged.
        String[] answer = http("POST", shadow.postedUrl, "result=" + result);
        assertEquals("302", answer[0]);
        // The client must return false and so leave the redirect to the WebView, then it is told
        // the redirect page started.
        assertFalse(client.shouldOverrideUrlLoading(web, redirect(answer[1])));
        client.onPageStarted(web, answer[1], null);
        return answer[1];
    }

    /** {status, Location, body} of a request to the provider stand-in. */
    private static String[] http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 and its Location reach the caller.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        // A null body sends no content and no form header, as for a GET.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Statuses of 400 and above carry their body on the error stream, which HttpURLConnection
        // does not give through getInputStream.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(content);
        }
        // Location is null when the response has no such header.
        return new String[]{String.valueOf(status), c.getHeaderField("Location"), content.toString(StandardCharsets.UTF_8)};
    }

    /**
     * A minimal main-frame GET request marked as a redirect, with no headers, like the one a
     * WebView passes when it follows a 302.
     */
    private static WebResourceRequest redirect(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Null while no fragment tagged with the class name is attached; the tests use it both to wait
     * for the page and to see it close.
     */
    private static GooglePayFragment page(AppRun run) {
        return (GooglePayFragment) ((BaseActivity) run.main).getSupportFragmentManager().findFragmentByTag(GooglePayFragment.class.getName());
    }

    /**
     * Expects the view to exist in the main activity.
     */
    private static String text(AppRun run, int id) {
        return ((TextView) run.main.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog(String message) throws InterruptedException {
        // Holds only when the latest dialog is showing and its message matches exactly.
        assertTrue(AppRun.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d == null ? null : d.findViewById(android.R.id.message);
            return d.isShowing() && m != null && message.equals(m.getText().toString());
        }));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
