/*
 * Shows the logged-on user's account page in a WebView, using an auto-login URL requested from the
 * user account handler. onCreateView and refreshPage request that URL while the user is logged on;
 * refreshPage does so only when more than 30 seconds have passed since the last URL arrived. The
 * result comes back through onError, which carries the URL to load, or through onSuccess, which
 * carries none and shows an error text instead. Until a page whose address contains "dashboard"
 * finishes loading, the WebViewClient stops or redirects any "buy_credit" address toward the
 * dashboard. lastUrlTime is kept in the arguments Bundle across recreation, and the callbacks and
 * onPause change shared fields under the CLock lock.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.comms.AppUserControlApi;

import app.log.TraceGuard;
import app.log.TraceLog;
import app.core.CrashReporter;

import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

public class AccountFragment extends BaseFragment implements AppUserControlApi.ResultHandler {
    /**
     * Filled in onCreate from the "param1" and "param2" argument keys.
     */
    private String           argument1;
    private String           argument2;
    private WebView         webView            = null;
    /**
     * Holds the System.nanoTime() stamp of the last URL delivered to onError, or 0 when onSuccess
     * reset it or nothing arrived yet. It is the base of refreshPage's 30-second check and is
     * stored under "LastUrlTime".
     */
    private long            lastUrlTime        = 0;
    private TextView        loadingText;
    private WebViewClient   webViewClient      = null;
    /**
     * Receives a snapshot of the WebView state in onPause.
     */
    private Bundle          savedWebState;
    /**
     * Holds the id returned by getAutoLoginUrl; -1 means there is no request for onPause to
     * cancel.
     */
    private int             urlRequestId       = -1;
    /**
     * Cleared by onError when it starts loading a new URL, and set again only when a page
     * containing "dashboard" finishes. While it is false, the client blocks "buy_credit" loads.
     */
    private boolean         m_LoadingAccountFinished = true;

    /**
     * Makes sure an arguments Bundle exists, because onPause writes LastUrlTime into it and
     * onCreate reads it back.
     */
    public AccountFragment() {
        mTitle = "Account";

        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    /**
     * Handles a result that has no URL. It clears lastUrlTime, which is the base of refreshPage's
     * 30-second check, and puts the default error string into loadingText.
     */
    @Override
    public void onSuccess() {
        TraceLog.verbose("ACCOUNTFRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");

        //Prüfen
        if (webView == null)
            return;

        // Taking the CLock lock keeps this write in step with the other callbacks and onPause.
        // TraceGuard enter and exit are paired in finally so they stay balanced if the body
        // throws.
        CLock.getInstance().myLock();
        TraceGuard.enter();
        try {
            lastUrlTime = 0;

            // With no live MainActivity the message is skipped. When one exists, the text change
            // is posted to its UI thread.
            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                final MainActivity finalActivity = activity;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingText != null) {
                            // getContext() is null once the fragment is detached, so the resource
                            // lookup is skipped then.
                            if (getContext() != null)
                                loadingText.setText(getContext().getResources().getString(R.string.VCCBError_default));
                        }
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
     * Receives the URL and stamps lastUrlTime with the current nanoTime, which starts the
     * 30-second window in refreshPage. The load itself runs on the UI thread.
     */
    @Override
    public void onError(final String url) {
        TraceLog.verbose("ACCOUNTFRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< " + url);

        //Prüfen
        if (webView == null)
            return;

        CLock.getInstance().myLock();
        TraceGuard.enter();
        try {
            lastUrlTime = System.nanoTime();

            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TraceLog.verbose("ACCOUNTFRAGMENT", "[" + getClass().getName() + "] > IGetUrlSuccess() : old: " + webView.getUrl() + ", new: " + url);

                    // The URL is loaded only when the WebView has none yet or shows a different
                    // one. A current URL that differs only in letter case counts as equal and is
                    // not reloaded. Clearing m_LoadingAccountFinished first makes the dashboard
                    // and buy_credit handling apply to this load.
                    if (webView.getUrl() == null || (!webView.getUrl().equalsIgnoreCase(url))) {
                        m_LoadingAccountFinished = false;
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



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When there is no saved instance state, it falls back to the arguments Bundle that
        // onPause writes into. This way lastUrlTime is restored after both kinds of recreation.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }

        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            lastUrlTime = savedInstanceState.getLong("LastUrlTime", 0);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the main layout for this fragment
        View view;
        try {
            // If inflation fails, the failure is logged and null is returned, so the fragment gets
            // no view and webView stays null. The callbacks and refreshPage then return early.
            view = inflater.inflate(getLayoutIds(), container, false);
        } catch (InflateException ex) {
            CrashReporter.log(getClass().getName() + ".onCreateView() > Exception: " + ex.getMessage());
            return null;
        }

        loadingText = (TextView) view.findViewById(R.id.loading_text);

        // Publish webView
        webView = (WebView) view.findViewById(R.id.WebViewAccount);
        if (webView != null) {
            {
                // JavaScript is enabled for the account page, and the background is transparent so
                // the layout shows through. Software layer rendering is set here and again after
                // each page finishes.
                webView.setWebChromeClient(new WebChromeClient());
                final WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webView.setBackgroundColor(Color.TRANSPARENT);

                // Set layer type
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                // Together these overrides steer the first load after login toward the dashboard.
                // Once m_LoadingAccountFinished is true, pages load normally.
                webViewClient = new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView webview, String url) {
                        super.onPageFinished(webview, url);

                        // Set layer type
                        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                        TraceLog.verbose("ACCOUNTFRAGMENT", "[onPageFinished] Web Page is loaded: " + url + ", m_LoadingAccountFinished: " + m_LoadingAccountFinished);

                        // nur beim erstmaligen laden beim Login
                        if (!m_LoadingAccountFinished) {
                            // The first dashboard page to finish ends the login phase: loadingText
                            // is hidden and the WebView shown.
                            if(url.contains("dashboard")) {
                                loadingText.setVisibility(View.INVISIBLE);
                                webView.setVisibility(View.VISIBLE);

                                m_LoadingAccountFinished = true;
                            }
                            else if (url.contains("buy_credit")) {
                                String[] tmp = url.split("/");
                                StringBuilder newUrl = new StringBuilder();
                                for (String str : tmp) {
                                    // zu buy_credit kommen wir nicht
                                    if (str.startsWith("buy_credit")) {
                                        newUrl.append("dashboard/");
                                        break;
                                    }
                                    newUrl.append(str + "/");
                                }

                                // When "buy_credit" only appears inside a segment, the loop copies
                                // every segment and never appends "dashboard/". Nothing is loaded
                                // then unless "dashboard" already appears elsewhere in the URL.
                                if(newUrl.toString().contains("dashboard")){
                                    TraceLog.verbose("ACCOUNTFRAGMENT", "[onPageFinished] Load new Web Page: " + newUrl.toString());

                                    webView.loadUrl(newUrl.toString());
                                }
                            }
                        }
                    }

                    // During the login phase a starting "buy_credit" page is stopped. In both
                    // branches loadingText is made visible, and only the dashboard branch of
                    // onPageFinished hides it again.
                    @Override
                    public void onPageStarted(final WebView view, String url, Bitmap icon) {
                        // nur beim erstmaligen laden beim Login
                        if (!m_LoadingAccountFinished && url.contains("buy_credit")) {
                            TraceLog.verbose("ACCOUNTFRAGMENT", "onPageStarted: " + url + " -> Stop loading WebView!");

                            view.stopLoading();
                        }
                        else {
                            TraceLog.verbose("ACCOUNTFRAGMENT", "onPageStarted: " + url + ", m_LoadingAccountFinished: " + m_LoadingAccountFinished);

                            super.onPageStarted(view, url, icon);
                        }

                        loadingText.setVisibility(View.VISIBLE);
                    }

                    // Returning true keeps the WebView from loading the request. That happens only
                    // for "buy_credit" addresses during the login phase; every other URL loads
                    // normally.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Nur wenn geöffnet wird etwas prüfen
                        boolean itemHandled = false;
                        String url = request.getUrl().toString();
                        if (!m_LoadingAccountFinished && url.contains("buy_credit")) {
                            itemHandled = true;
                        }

                        TraceLog.verbose("ACCOUNTFRAGMENT", "[shouldOverrideUrlLoading] url: " + url + " -> Stop loading WebView!");

                        return itemHandled;
                    }
                };
                webView.setWebViewClient(webViewClient);
            }

            // Wiederherstellen der alten Ansicht!!
            if (savedInstanceState != null) {
                // Restores the pages from a saved instance state. If a URL survives the restore,
                // no new auto-login request is made below.
                webView.restoreState(savedInstanceState);
            }

            // A logged-on user whose WebView has no URL gets the loading message and a new
            // auto-login request. An empty URL only changes the text, and a user who is not logged
            // on sees the log-on message.
            CLock.getInstance().myLock();
            try {
                // Check the logged in status
                if (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
                        TraceLog.verbose("ACCOUNTFRAGMENT", "[" + getClass().getName() + "] > GetProfileUrl()");

                        // Lade wenn notwendig
                        String url = webView.getUrl();
                        if (url == null) {
                            loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_Message));
                            urlRequestId = getApp().userAccountHandler.getAutoLoginUrl(this);
                        }
                        else {
                            if (url.isEmpty()) {
                                loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_Message));
                            }
                        }
                }
                else {
                    loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_MessageLogOn));
                }
            }
            finally {
                CLock.getInstance().myUnlock();
            }
        }

        // The close button hands control to the host activity's back handling.
        FloatingActionButton close_view = (FloatingActionButton) view.findViewById(R.id.close_subview);
        close_view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Under the lock, any outstanding URL request is cancelled and the id is reset to -1. Then
     * lastUrlTime is written into the arguments for onCreate, and the WebView state is captured.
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

        // Save Current SessionSettings
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putLong("LastUrlTime", lastUrlTime);
        }

        if (webView != null) {
            savedWebState = new Bundle();

            webView.saveState(savedWebState);
        }
    }

    /**
     * Returns early when the view was never created. When there is no app or the page is not
     * visible, it only delegates to super. For a logged-on user, a new URL is requested when more
     * than 30 seconds have passed since the last one: with a URL at 100 s, a refresh at 125 s is
     * skipped and one at 131 s requests again.
     */
    @Override
    public void refreshPage(boolean visible) {
        TraceLog.verbose("ACCOUNTFRAGMENT", "[" + getClass().getName() + "] Refresh Profile -> visible: " + visible);

        //prüfen
        if (webView == null)
            return;

        //Auf View Initialisierungsreihenfloge achten
        if (getApp() == null || !visible) {
            super.refreshPage(visible);
            return;
        }


        // Bei erfolgreichem log in, direkt
        if (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
            if ( ((System.nanoTime() - lastUrlTime) > (30 * 1000000000L))) { // nach 30 sek neu laden
                loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_Message));
                urlRequestId = getApp().userAccountHandler.getAutoLoginUrl(this);
            }
            else {
                TraceLog.verbose("ACCOUNTFRAGMENT", "[" + getClass().getName() + "] Refresh Profile -> Update NOT nescessary!! (2)");
            }
        }
        // Nachricht anzeigen
        else {
            loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_MessageLogOn));
        }

        super.refreshPage(visible);
    }

    /**
     * Static, so the same layout id is available to code that has no instance.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_account;
    }
}
