/*
 * Shows a mobile top-up web page for a phone number: the page URL is requested from the user
 * account handler and loaded into a WebView, and status messages are shown as inline HTML in a
 * text color chosen per app. The number comes from saved state, the arguments, a one-time config
 * entry, a broadcast, or applyPhoneNumber. A new number or a user-state broadcast clears
 * lastUrlTime and calls refreshPage(true). refreshPage requests a URL only for a logged-on user,
 * only when no request is outstanding, and only after 30 seconds. The answer arrives through
 * onError with the URL to load, or through onSuccess, which shows a red error; onPause cancels any
 * outstanding request and saves state into the arguments.
 */
package app.contacts;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.comms.AppUserControlApi;

import app.log.TraceGuard;
import app.log.TraceLog;
import app.core.CrashReporter;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import shared.MobileVoip.BroadcastEvents.IntentReceiver;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public class MobileTopUpFragment extends BaseFragment implements AppUserControlApi.ResultHandler {
    /**
     * Starts empty and is only ever replaced by non-empty values, so it is never null when passed
     * to getMobileTopUpUrl.
     */
    private String                  phoneNumber = "";
    private WebView                 webView    = null;
    /**
     * Holds the nanoTime stamp of the last URL delivered to onError. It is 0 when nothing has
     * arrived or when a new number, a state change, or onSuccess reset it, which lets the next
     * refresh request again.
     */
    private long                    lastUrlTime = 0;
    private WebViewClient           webViewClient = null;
    /**
     * Receives a snapshot of the WebView state in onPause.
     */
    private Bundle                  savedWebState;
    /**
     * Set once in onCreate. While it is null or empty, refreshPage only delegates to super and
     * onCreateView shows no message.
     */
    private String                  textColor = null;


    /**
     * Makes sure an arguments Bundle exists, because onPause stores the number and time in it for
     * onCreate to read back.
     */
    public MobileTopUpFragment() {
        m_eTabFragmentType = TabFragmentType.MobileTopUp;
        m_eBodyFragmentType = BodyFragmentType.MobileTopUp;

        mTitle = "Mobile Top Up";

        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    @Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
    }

    @Override
	public void onDetach() {
		super.onDetach();
    }

	/**
	 * Two receivers can trigger a refresh: one for a new top-up number and one for a change of
	 * user state.
	 */
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        TraceLog.info("FRAGMENT", "[MobileTopUpFragment] - registerBroadcastReceivers: Register receivers");

        // Listen for Topup phone number
        subscription.register("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", new IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                String phoneNumberRcv = intent.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");
                TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] > receive(): " + phoneNumberRcv);

                // Only a non-empty number that differs from the current one is taken. Clearing
                // lastUrlTime skips the 30-second wait, but refreshPage still waits while a
                // request is outstanding.
                if (phoneNumberRcv != null && !phoneNumberRcv.isEmpty() && !phoneNumberRcv.equals(phoneNumber)) {
                    phoneNumber = phoneNumberRcv;
                    lastUrlTime = 0;
                    refreshPage(true);
                }
            }
        });

        // Listen for userstate to change so we can reload the URL if necessary
        subscription.register("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED", new IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // A login or logout changes which message or URL applies, so the wait is cleared
                // and the page refreshed under the lock.
                CLock.getInstance().myLock();
                try {
                    TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] > receive(): Userstate changed");
                    lastUrlTime = 0;
                    refreshPage(true);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        // Registers the base class receivers after this class's own.
        super.registerBroadcastReceivers(subscription);
	}

    /**
     * The color depends on which prefix the app's lowercased hello string starts with. The first
     * prefix and the fallback both choose white; only the second prefix chooses gray.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set text color for different apps
        String appName = getBaseActivity().getString(R.string.hello);
        if (appName.toLowerCase().startsWith("mobilevoip")) {
            textColor = "white";
        }
        else if (appName.toLowerCase().startsWith("mobicalls")) {
            textColor = "gray";
        }
        else {
            textColor = "white";
        }

        // Without a saved instance state, the arguments filled by onPause supply the number and
        // lastUrlTime.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            String number = savedInstanceState.getString("phonenumber");
            if (number != null && !number.isEmpty())
                phoneNumber = number;

            lastUrlTime = savedInstanceState.getLong("LastUrlTime", 0);
        }

        // A non-empty stored entry takes precedence over the saved number. It is cleared to an
        // empty string once taken, so it applies to one creation only.
        String number = MobileApplication.instance.configStorage.getString("TopUp_PhoneNumber", phoneNumber);
        if (number != null && !number.isEmpty()) {
            phoneNumber = number;
            MobileApplication.instance.configStorage.putString("TopUp_PhoneNumber", "");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Load the AsyncTask class early
        try { Class.forName("android.os.AsyncTask"); } catch(Throwable ignore) {}

        // Inflate the main layout for this fragment
        View view;
        try {
            view = inflater.inflate(getLayoutIds(), container, false);
        } catch (InflateException ex) {
            CrashReporter.log(getClass().getName() + ".onCreateView() > Exception: " + ex.getMessage());
            return null;
        }

        // Publish views
        webView = (WebView) view.findViewById(R.id.WebView);
        // Without the WebView nothing is set up or requested, and refreshPage and the callbacks
        // return early.
        if (webView != null) {
            {
                webView.setWebChromeClient(new WebChromeClient());
                final WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                webView.setBackgroundColor(Color.TRANSPARENT);

                // Set layer type
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                // This client only re-applies software layer rendering after each page finishes.
                webViewClient = new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView webview, String url) {
                        super.onPageFinished(webview, url);

                        // Set layer type
                        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                };
                webView.setWebViewClient(webViewClient);
            }

            // Wiederherstellen der alten Ansicht!!
            if (savedInstanceState != null) {
                // Restores earlier pages from the saved instance state. A restored URL keeps the
                // code below from making a new request.
                webView.restoreState(savedInstanceState);
            }

            // Follows the same login check as the account page, but messages are shown by loading
            // inline HTML into the WebView. A missing URL, and only that, starts getMobileTopUpUrl
            // for the current number.
            CLock.getInstance().myLock();
            try {
                // Check the logged in status
                if (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
                    TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] > GetMobileTopUpUrl()");

                        // Lade wenn notwendig
                    String url = webView.getUrl();
                    if (url == null) {
                        if(textColor != null && !textColor.isEmpty()){
                            webView.loadData("<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) +"</font></body></html>", "text/html", null);
                        }
                        urlRequestId = getApp().userAccountHandler.getMobileTopUpUrl(this, phoneNumber);
                    }
                    else {
                        if (url.isEmpty()) {
                            if(textColor != null && !textColor.isEmpty()){
                                webView.loadData("<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) +"</font></body></html>", "text/html", null);
                            }
                        }
                    }
                }
                else {
                    if(textColor != null && !textColor.isEmpty()){
                        webView.loadData("<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_MessageLogOn) + "</font></body></html>", "text/html", null);
                    }
                }
            }
            finally {
                CLock.getInstance().myUnlock();
            }
        }

        return view;
    }

    /**
     * Stores the number, lastUrlTime and WebView state in one Bundle. onCreate reads it back and
     * onCreateView passes it to restoreState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // Save settings
        outState.putString("phonenumber", phoneNumber);
        outState.putLong("LastUrlTime", lastUrlTime);

        if (webView != null)
            webView.saveState(outState);
    }

    /**
     * Refreshing on every resume is limited by refreshPage's checks, so this requests only when no
     * request is outstanding and 30 seconds have passed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Force a refresh when coming to the foreground
        refreshPage(true);
    }

    /**
     * Handles a result with no URL. It marks the request as finished and clears lastUrlTime so the
     * next refresh may try again, then shows the default error text in red using the activity's
     * resources.
     */
    @Override
    public void onSuccess() {
        TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");

        // Prüfen
        if (webView == null)
            return;

        CLock.getInstance().myLock();
        TraceGuard.enter();
        try {
            urlRequestId = -1;
            lastUrlTime = 0;

            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                final MainActivity finalActivity = activity;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadData("<html><body><font color='red'>" + finalActivity.getResources().getString(R.string.VCCBError_default) + "</font></body></html>", "text/html", null);
                    }
                });
            }
        }
        finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }




    /**
     * Marks the request as finished and starts the 30-second window. On the UI thread the URL is
     * loaded unless the WebView already shows it, ignoring letter case.
     */
    @Override
    public void onError(final String url) {
        TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< " + url);

        // Prüfen
        if (webView == null)
            return;

        CLock.getInstance().myLock();
        TraceGuard.enter();
        try {
            urlRequestId = -1;
            lastUrlTime = System.nanoTime();

            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] > IGetUrlSuccess() : old: " + webView.getUrl() + ", new: " + url);

                    if (webView.getUrl() == null || (!webView.getUrl().equalsIgnoreCase(url))) {
                        webView.loadUrl(url);
                    }
                }
            });
        }
        finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Cancels any outstanding request under the lock, then stores the number and lastUrlTime in
     * the arguments for onCreate and captures the WebView state.
     */
    @Override
    public void onPause() {
        super.onPause();

        CLock.getInstance().myLock();
        TraceGuard.enter();
        try {
            if (this.urlRequestId != -1) {
                CrashReporter.log(getClass().getName() + ".onPause() > CancelGetUrl() -> use UrlReferences: " + this.urlRequestId);
                getApp().userAccountHandler.cancelUrlRequest(urlRequestId);
                urlRequestId = -1;
            }
        }
        finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }

        //Save Current SessionSettings
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putString("phonenumber", phoneNumber);
            bundle.putLong("LastUrlTime", lastUrlTime);
        }

        if (webView != null) {
            savedWebState = new Bundle();

            webView.saveState(savedWebState);
        }
    }

    /**
     * For a logged-on user with urlRequestId at -1, the loading HTML is shown and a URL requested
     * once more than 30 seconds have passed. With a URL at 100 s, a refresh at 120 s is skipped
     * and one at 140 s requests. Further refreshes then wait until onSuccess, onError or onPause
     * resets urlRequestId to -1.
     */
    @Override
	public void refreshPage(boolean visible) {
        TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] Refresh MobileTopUp -> visible: " + visible);

        // Prüfen
        if (webView == null)
            return;

        // Auf View Initisilierungsreihenfolge achten
        if (getApp() == null || !visible || textColor == null || textColor.isEmpty()) {
            super.refreshPage(visible);
            return;
        }

        // Bei erfolgreichem log on, direkt
        if (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
            if ( urlRequestId == -1 && ((System.nanoTime() - lastUrlTime) > (30 * 1000000000L))) {
                webView.loadData("<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) +"</font></body></html>", "text/html", null);
                urlRequestId = getApp().userAccountHandler.getMobileTopUpUrl(this, phoneNumber);
            }
            else {
                TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] Refresh MobileTopUp -> Update NOT nescessary!! (2)");
            }
        }
        // Nachricht anzeigen
        else {
            webView.loadData("<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_MessageLogOn) +"</font></body></html>", "text/html", null);
        }

		super.refreshPage(visible);
    }

    /**
     * Holds the id returned by getMobileTopUpUrl; -1 means no request is outstanding.
     */
    private int   urlRequestId = -1;
    /**
     * Takes a non-empty number from the Bundle that differs from the current one, and clears
     * lastUrlTime. It does not refresh by itself; the next refreshPage call requests at once if no
     * request is outstanding.
     */
    public void applyPhoneNumber(Bundle bundle) {
        if (bundle != null) {
            String phoneNumber = bundle.getString("phonenumber", null);
            if (phoneNumber != null && !phoneNumber.isEmpty() && !phoneNumber.equals(this.phoneNumber)) {
                this.phoneNumber = phoneNumber;
                lastUrlTime = 0;
            }
        }

    }

    /**
     * Static, so the layout id is available without an instance.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_mobiletopup;
    }

}
