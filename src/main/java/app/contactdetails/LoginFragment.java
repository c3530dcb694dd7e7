/*
 * Shows a login form that collects a username and password, starts sign-in through the
 * application's userAccountHandler, and follows user-state broadcasts until the account is logged
 * on, when the fragment pops itself off the activity's back stack. A login tap goes through
 * attemptLogin, which cleans and checks the fields, then calls either startSignIn or, for the
 * SipGo application type, sipGoLogin with a chosen provider or a custom server. Progress arrives
 * as intents carrying a user-state id, and updateState switches between the credential form and an
 * overlay with a frame-by-frame loader that reposts itself every 100 ms through a Handler. The
 * loggingIn flag ties these paths together: showLoggingIn sets it, handleLoginResult clears it and
 * reports errors, and onPause and onResume stop and restart the loader around it.
 */
package app.contactdetails;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import GarleLin.UserAccount.IUserAccount.UserAccountInfo;
import GarleLin.UserAccount.IUserAccount.UserState;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import app.calls.NetworkInfoProvider;
import app.callerid.CustomerServiceFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.RegistrationFragment;
import app.comms.PermissionKeys;
import app.comms.AppUserControlApi;
import app.log.TraceGuard;
import app.log.TraceLog;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.NoDefaultSpinner;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public class LoginFragment extends BaseFragment {
    private LinearLayout loginHolder;
    private LinearLayout loggingInOverlay;
    private ImageView loaderImage;
    private LinearLayout loginLayout;
    private Button diagnoseButton;
    private Button closeButton;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private Button newUserButton;
    private Button feedbackButton;
    private TextView loggingInText;
    private ImageView secondaryLogo;
    private Button forgotUsernameButton;
    private Button forgotPasswordButton;
    private String brand;
    private ImageView callmiLogo;
    /**
     * True after the close button hides the no-internet overlay. While it stays true, onResume
     * skips both the loader restart and the state refresh. updateState clears it only on a
     * LoggedOff or LoggedOn state.
     */
    private Boolean closedByUser = false;

    //Loader Implementation
    private boolean loggingIn = false;
    /**
     * Index into loaderFrames of the frame now shown; nextLoaderFrame cycles it from 0 up to
     * loaderFrameCount inclusive.
     */
    private int loaderFrame = 0;
    /**
     * Highest frame index the loader reaches before wrapping, not a frame count. At 16 the loader
     * cycles through all 17 slots of loaderFrames. onCreateView lowers it to 9 for one brand, so
     * only the first 10 frames play.
     */
    private int loaderFrameCount = 16;
    /**
     * Drawable ids for the loader animation, filled in onCreateView. Its 17 slots match the
     * inclusive range 0..16 that nextLoaderFrame walks.
     */
    private int[] loaderFrames = new int[17];
    /**
     * The no-argument Handler binds to the looper of the thread that constructed the fragment;
     * loaderTask is posted to it and removed from it.
     */
    private Handler handler = new Handler();
    /**
     * The single queued loader step, or null when none is queued. isLoaderRunning and
     * scheduleLoader both rely on this null check, so it must be cleared whenever the callback is
     * removed or has run.
     */
    private Runnable loaderTask = null;
    /**
     * Credentials last submitted through attemptLogin or set by fillCredentials. attemptLogin
     * compares the fields with them to decide whether the account must be updated before signing
     * in, and sipGoLogin sends them.
     */
    private String username = "";
    private String password = "";

    //SipGo application
    private NoDefaultSpinner sipProviderSpinner;
    private RelativeLayout customServerLayout;
    private LinearLayout customServerMoreLayout;
    private ToggleButton pushToggle;
    private EditText sipServerField;
    private EditText proxyField;
    private EditText portField;
    /**
     * Set by updateState when a known state falls into its default branch. It keeps the credential
     * form on screen and lets the new-user button be updated even when account info is present.
     */
    private boolean loginDismissed;

    public LoginFragment() {
        mTitle = "Login";
    }


    /**
     * Cancels any queued step and parks loaderFrame at loaderFrameCount, so the next advanceLoader
     * steps past the limit and wraps to frame 0. With a count of 16 the frame becomes 16, then 17,
     * then 0 on restart.
     */
    private void stopLoader() {
        handler.removeCallbacks(loaderTask);
        loaderFrame = loaderFrameCount;
        loaderTask = null;
    }

    /**
     * Ends an attempt that showLoggingIn started; when loggingIn is false it does nothing, so
     * states reported outside an attempt show no message. NoInternet and LoggedOnFailed show the
     * intent's error header and text, falling back to resource strings. All three handled states
     * clear loggingIn and stop the loader, and any other state leaves the attempt running.
     */
    private void handleLoginResult(UserState state, Intent intent) {
        if (loggingIn) {
            String errorString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
            String errorHeader = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");
            if (errorHeader == null || errorHeader == "") {
                errorHeader = getBaseResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle);
            }
            switch (state) {
                case NoInternet:
                    if (errorString == null || errorString == "") {
                        errorString = getBaseResources().getString(R.string.SettingsActivity_UpdatereportLoginResultNoInternet);
                    }
                    getApp().userAccountHandler.showMessage(errorHeader, errorString, Toast.LENGTH_LONG, Gravity.CENTER);
                    loggingIn = false;
                    stopLoader();
                    break;
                case LoggedOnFailed:
                    if (errorString == null || errorString == "") {
                        errorString = getBaseResources().getString(R.string.SettingsActivity_UpdatereportLoginResultFailed);
                    }
                    getApp().userAccountHandler.showMessage(errorHeader, errorString, Toast.LENGTH_LONG, Gravity.CENTER);
                    loggingIn = false;
                    stopLoader();
                    break;
                // Success shows no message; updateState then removes the fragment once account
                // info is present.
                case LoggedOn:
                    loggingIn = false;
                    stopLoader();
                    break;
            }
        }
    }

    /**
     * Handles the login tap. The LogIn action must be permitted, then both fields are cleaned and
     * checked, and missing input gets a short toast. Otherwise the account is updated only when
     * the credentials changed. Sign-in then starts through sipGoLogin or through startSignIn,
     * where a result of zero switches to the logging-in overlay.
     */
    private void attemptLogin() {
        String newUsername;
        String newPassword;
        if (getApp().userAccountHandler.performAction(AppUserControlApi.AccountAction.LogIn)) {
            newUsername = usernameField.getText().toString();
            newPassword = passwordField.getText().toString();
            // Strip line breaks and tabs that ended up in the fields
            newUsername = newUsername.replaceAll("\n", "");
            newUsername = newUsername.replaceAll("\t", "");
            newUsername = newUsername.trim();
            newPassword = newPassword.replaceAll("\n", "");
            newPassword = newPassword.replaceAll("\t", "");
            newPassword = newPassword.trim();

            // When both fields are empty, one combined prompt appears; when only one is empty, it
            // gets its own prompt, checked in this order.
            if ((newUsername == null || newUsername.equalsIgnoreCase("")) && (newPassword == null || newPassword.equalsIgnoreCase(""))) {
                getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.LogOn_CheckParametersAskForCredentials), Toast.LENGTH_SHORT, Gravity.CENTER);
            } else if (newUsername == null || newUsername.equalsIgnoreCase("")) {
                getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.LogOn_CheckParametersAskForUsername), Toast.LENGTH_SHORT, Gravity.CENTER);
            } else if (newPassword == null || newPassword.equalsIgnoreCase("")) {
                getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.LogOn_CheckParametersAskForPassword), Toast.LENGTH_SHORT, Gravity.CENTER);
            } else if (username != null && !username.equalsIgnoreCase(newUsername) || password != null && password.compareTo(newPassword) != 0) {
                username = newUsername;
                password = newPassword;
                if (getApp().userAccountHandler.getApplicationType() == ApplicationType.SipGo) {
                    sipGoLogin();
                } else {
                    // Saves the new credentials with empty strings and -1 for the other account
                    // values; sign-in starts only when this returns true.
                    if (getApp().userAccountHandler.setChangedUserAccount(newUsername, newPassword, "", "", -1, "", -1)) {
                        CLock.getInstance().myLock();
                        // Only a result of 0 from startSignIn brings up the overlay and the
                        // loader.
                        if (getApp().userAccountHandler.startSignIn(newUsername) == 0)
                            showLoggingIn();
                        CLock.getInstance().myUnlock();
                    }
                }
            } else {
                // Credentials are unchanged here, so the stored account is reused and sign-in is
                // retried without setChangedUserAccount.
                if (getApp().userAccountHandler.getApplicationType() == ApplicationType.SipGo)
                    sipGoLogin();
                else {
                    CLock.getInstance().myLock();
                    if (getApp().userAccountHandler.startSignIn(newUsername) == 0)
                        showLoggingIn();
                    CLock.getInstance().myUnlock();
                }
            }
        } else {
            // Shown when performAction refuses the LogIn action; the fields are not read.
            getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.AppUserControl_PermissionDialogTitle), Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    private void showLoaderFrame() {
        loaderImage.setImageResource(loaderFrames[loaderFrame]);
    }

    /**
     * Steps to the next frame and wraps. With loaderFrameCount 9, frame 9 becomes 10, which
     * exceeds the count, so frame 0 is shown.
     */
    private void nextLoaderFrame() {
        loaderFrame++;
        if (loaderFrame > loaderFrameCount)
            loaderFrame = 0;
        showLoaderFrame();
    }

    /**
     * One animation tick: show the next frame, then queue the following tick unless one is already
     * queued.
     */
    private void advanceLoader() {
        nextLoaderFrame();
        scheduleLoader();
    }

    /**
     * The loggingIn guard keeps repeated sign-in starts from restarting the animation. The flag is
     * set here and cleared in handleLoginResult.
     */
    private void showLoggingIn() {
        if (!loggingIn) {
            if (loginHolder != null)
                loginHolder.setVisibility(View.GONE);
            loggingInOverlay.setVisibility(View.VISIBLE);
            advanceLoader();
            loggingIn = true;
        }
    }

    /**
     * Applies a user-state intent to the screen inside CLock's myLock/myUnlock pair. Busy states
     * show the overlay and step the loader, and final states return to the form. Then the
     * diagnose, feedback, close, new-user and forgot buttons and the overlay text are set for that
     * state. When account info is present and no attempt or dismissal is pending, the keyboard is
     * hidden and the fragment pops itself; otherwise the form is shown and prefilled.
     */
    private void updateState(Intent intent) {
        TraceLog.verbose("LOGINFRAGMENT", "[" + getClass().getName() + "] > update()");
        CLock.getInstance().myLock();
        try {
            UserAccountInfo userAccountInfo = getApp().userAccountHandler.getAccountInfo();

            // Cleared on each update, so only the current state's default branch can set it again.
            loginDismissed = false;

            // Falls back to -1 when the intent has no state extra.
            int currentUserState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
            TraceGuard.logFormatted(this, "[LoginFragment] update - userState: %s(%d)", UserState.parse(currentUserState).toUserFriendlyString(), currentUserState);

            // Any id that parses to Unknown is only logged; nothing on screen changes.
            if (UserState.parse(currentUserState) != UserState.Unknown) {
                switch (UserState.parse(currentUserState)) {
                    // In-progress states turn the overlay on and step the loader once. Of these,
                    // only NoInternet is a case in handleLoginResult, so only it ends a running
                    // attempt.
                    case LogonRequest:
                    case LoggingOn:
                    case NoInternet:
                    case ReadyCalibrating:
                    case StartCalibrating:
                    case Disconnected:
                    case Connecting:
                        if (loginHolder != null)
                            loginHolder.setVisibility(View.GONE);
                        loggingInOverlay.setVisibility(View.VISIBLE);
                        advanceLoader();
                        handleLoginResult(UserState.parse(currentUserState), intent);
                        break;
                    // Reaching LoggedOff or LoggedOn clears closedByUser, so later onResume calls
                    // refresh again. LoggedOn first ends any running attempt; then both fall
                    // through to restore the form, as LoggedOnFailed does.
                    case LoggedOff:
                    case LoggedOn:
                        closedByUser = false;
                        handleLoginResult(UserState.parse(currentUserState), intent);
                        // falls through
                    case LoggedOnFailed:
                        if (loginHolder != null)
                            loginHolder.setVisibility(View.VISIBLE);
                        loggingInOverlay.setVisibility(View.GONE);
                        // For LoggedOnFailed this ends the attempt with an error message. For
                        // LoggedOn the first call already cleared loggingIn, so this call returns
                        // at once. LoggedOff is not one of its cases.
                        handleLoginResult(UserState.parse(currentUserState), intent);
                        stopLoader();
                        break;
                    // Any other known state marks the login as dismissed, which keeps the form
                    // visible below.
                    default:
                        loginDismissed = true;
                }

                // Diagnose, feedback and close are offered only for NoInternet, where the overlay
                // stays up with the loader stopped.
                if (UserState.parse(currentUserState) == UserState.NoInternet) {
                    diagnoseButton.setVisibility(View.VISIBLE);
                    feedbackButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    diagnoseButton.setVisibility(View.GONE);
                    feedbackButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                }

                // For NoInternet this stops the loader that the busy branch just stepped, leaving
                // a still overlay with its message. States without a case keep the previous text.
                switch (UserState.parse(currentUserState)) {
                    case NoInternet:
                        loggingInText.setText(getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet));
                        stopLoader();
                        break;
                    case Connecting:
                        loggingInText.setText(getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextConnecting));
                        break;
                    case Disconnected:
                        loggingInText.setText(getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextDisconnected));
                        break;
                    case LoggingOn:
                        loggingInText.setText(getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextLogging));
                        break;
                }

                // The new-user button is set only under this condition; otherwise it keeps its
                // last visibility.
                if (getApp().userAccountHandler.isAccountInfoMissing() || loggingIn || loginDismissed) {
                    if (getApp().permissionChecker.isEnabled(PermissionKeys.Permission.sign_up)) {
                        newUserButton.setVisibility(View.VISIBLE);
                    } else {
                        newUserButton.setVisibility(View.GONE);
                    }
                }

                if (getApp().permissionChecker.isEnabled(PermissionKeys.Permission.forgot_username)) {
                    forgotUsernameButton.setVisibility(View.VISIBLE);
                } else {
                    forgotUsernameButton.setVisibility(View.GONE);
                }

                if (getApp().permissionChecker.isEnabled(PermissionKeys.Permission.forgot_password)) {
                    forgotPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    forgotPasswordButton.setVisibility(View.GONE);
                }

                // The exact complement of the condition above: credentials are known, no attempt
                // is running and the state was not dismissed, so login is over.
                if (!getApp().userAccountHandler.isAccountInfoMissing() && !loggingIn && !loginDismissed) {
                    InputMethodManager imm = (InputMethodManager) getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

                    loginLayout.setVisibility(View.GONE);
                    if (secondaryLogo != null) {
                        secondaryLogo.setVisibility(View.GONE);
                    }

                    // FirstTimeRun is kept in the activity's private preferences and defaults to
                    // true. It is cleared on the first LoggedOn seen while the fragment is hosted
                    // in MainActivity.
                    SharedPreferences settings = getBaseActivity().getPreferences(0);
                    boolean firstrun = settings.getBoolean("FirstTimeRun", true);

                    if (getBaseActivity().getClass().getName() == MainActivity.class.getName() && UserState.parse(currentUserState) == UserState.LoggedOn && firstrun == true) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("FirstTimeRun", false);
                        // commit writes synchronously, so the flag is stored before the fragment
                        // is removed.
                        editor.commit();

                        // Both branches remove this fragment by its tag; they differ only in the
                        // flag update and the trace line.
                        getBaseActivity().popBackStackToAny(getFragmentTag());
                    } else {
                        TraceLog.verbose("FRAGMENT", String.format(Locale.US, "Removing LoginDetailsFragment with tag %s", getFragmentTag()));
                        getBaseActivity().popBackStackToAny(getFragmentTag());
                    }
                } else {
                    loginLayout.setVisibility(View.VISIBLE);
                    if (secondaryLogo != null) {
                        secondaryLogo.setVisibility(View.VISIBLE);
                    }
                    // Prefills the fields from the stored account.
                    if (userAccountInfo != null) {
                        fillCredentials(userAccountInfo.sUserName, userAccountInfo.sPassword);
                    }
                }
            } else {
                TraceGuard.logError("[LoginFragment] update - Unknown UserState. Do nothing");
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * A step that is already running has nulled loaderTask, so this is true only while a step
     * waits in the queue.
     */
    private boolean isLoaderRunning() {
        return loaderTask != null;
    }

    /**
     * Queues at most one step, 100 ms ahead. The step nulls loaderTask before calling
     * advanceLoader so that advanceLoader can queue the next one; without that reset the animation
     * would stop after one frame.
     */
    private void scheduleLoader() {
        if (loaderTask == null) {
            loaderTask = new Runnable() {
                public void run() {
                    loaderTask = null;
                    advanceLoader();
                }
            };

            handler.postDelayed(loaderTask, 100);
        }
    }

    /**
     * Set only after the handler returned a non-empty provider list. An empty result is tried
     * again on the next call, while a filled spinner is never rebuilt.
     */
    boolean providersLoaded = false;

    /**
     * Fills the spinner with the handler's providers followed by the custom-server entry. For
     * providers A and B the items are A, B, Custom; with none, a single empty item comes before
     * Custom.
     */
    public void fillSipProviderSpinner() {
        TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] > fillSipProviderSpinner()");
        if (providersLoaded) {
            return;
        }

        String[] providers = getApp().userAccountHandler.getSipProviders();
        if (providers == null || providers.length == 0) {
            providers = new String[]{""};
        } else {
            providersLoaded = true;
        }
        List<String> list = new ArrayList<>(providers.length + 1);
        for (String provider : providers) {
            list.add(provider);
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.dropdown_item, list);
        spinnerArrayAdapter.add(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom));
        sipProviderSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Stores the username and shows it together with this.password, which is reset to empty when
     * either argument is null or empty.
     */
    public void fillCredentials(String username, String password) {
        this.username = username;
        if (this.username == null || this.username.compareTo("") == 0 || password == null || password.compareTo("") == 0)
            this.password = "";
        usernameField.setText(this.username);
        passwordField.setText(this.password);
    }

    /**
     * Signs in for the SipGo type with the username and password that attemptLogin just stored. A
     * null selection returns without signing in. The custom entry sends the typed server, proxy
     * and port with a null provider; any other entry sends its provider name with null server and
     * proxy and port -1.
     */
    private void sipGoLogin() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current visibility rather than forcing it on or
        // off.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        String provider = (String) sipProviderSpinner.getSelectedItem();
        if (provider == null) {
            return;
        }
        if (provider.compareToIgnoreCase(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
            String sipServer = sipServerField.getText().toString();
            String proxy = proxyField.getText().toString();
            // A blank or non-numeric port leaves 0, which is passed on as is.
            int port = 0;
            try {
                port = Integer.parseInt(portField.getText().toString());
            }
            catch (NumberFormatException nfe) {
            }

            CLock.getInstance().myLock();
            getApp().userAccountHandler.loginSipAccount(username, password, null, sipServer, proxy, port);
            CLock.getInstance().myUnlock();
        } else {
            CLock.getInstance().myLock();
            getApp().userAccountHandler.loginSipAccount(username, password, provider, null, null, -1);
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Inflates the login layout, looks up the views, wires the click, editor and spinner
     * listeners, and loads the loader frames, showing frame 0. It calls getApp() and
     * getBaseActivity(), so the fragment must be attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutIds(), container, false);
        // Swallow clicks on the background
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        TraceLog.verbose("LOGINFRAGMENT", "[" + getClass().getName() + "] > onCreateView()");
        // This string decides below whether the loader uses its short frame range.
        brand = getResources().getString(R.string.hello);

        loginHolder=(LinearLayout) rootView.findViewById(R.id.LinearLayoutLoginHolder);
        loginLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayoutLogin);
        diagnoseButton = (Button) rootView.findViewById(R.id.LayoutSettings_Diagnose);
        feedbackButton = (Button) rootView.findViewById(R.id.LayoutSettings_Feedback);
        closeButton = (Button) rootView.findViewById(R.id.LayoutSettings_Close);

        passwordField = (EditText) rootView.findViewById(R.id.EditTextSettingsPassword);
        loginButton = (Button) rootView.findViewById(R.id.ButtonSettingsLogin);

        sipProviderSpinner = (NoDefaultSpinner) rootView.findViewById(R.id.SipProviderSpinner);
        customServerLayout = (RelativeLayout) rootView.findViewById(R.id.sip_login_custom_server);
        customServerMoreLayout = (LinearLayout) rootView.findViewById(R.id.sip_login_custom_server_more);
        sipServerField = (EditText) rootView.findViewById(R.id.sip_login_sip_server);
        proxyField = (EditText) rootView.findViewById(R.id.sip_login_proxy);
        portField = (EditText) rootView.findViewById(R.id.sip_login_port);
        pushToggle = (ToggleButton) rootView.findViewById(R.id.sip_login_more_push);
        // The push toggle only expands or collapses the extra custom-server options.
        pushToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    customServerMoreLayout.setVisibility(View.VISIBLE);
                } else {
                    customServerMoreLayout.setVisibility(View.GONE);
                }
            }
        });
        // Choosing the custom entry reveals the server fields and fills in the default port if the
        // port field is empty. Any provider entry hides them and resets server, proxy, port and
        // the toggle, so a later switch back to custom starts from defaults.
        sipProviderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (((String) sipProviderSpinner.getSelectedItem()).compareToIgnoreCase(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
                    if (portField.getText().toString().isEmpty()) {
                        portField.setText(getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
                    }
                    customServerLayout.setVisibility(View.VISIBLE);
                } else {
                    customServerLayout.setVisibility(View.GONE);
                    customServerMoreLayout.setVisibility(View.GONE);
                    pushToggle.setChecked(false);
                    sipServerField.setText("");
                    proxyField.setText("");
                    portField.setText(getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        newUserButton = (Button) rootView.findViewById(R.id.ButtonNewUser);
        Drawable drawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_person_add_white_36dp);
        drawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        forgotUsernameButton = (Button) rootView.findViewById(R.id.ButtonForgotUserName);
        Drawable drawablez = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_forgot_username_white_36dp);
        drawablez.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        forgotPasswordButton = (Button) rootView.findViewById(R.id.ButtonForgotPassword);
        Drawable drawableiii = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_forgot_password_white_36dp);
        drawableiii.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        usernameField = (EditText) rootView.findViewById(R.id.EditTextSettingsName);

        loggingInOverlay=(LinearLayout) rootView.findViewById(R.id.LoggingInOverlay);
        loggingInText = (TextView) rootView.findViewById(R.id.LoggingInText);


        // Only the Callmi application type looks up and shows this logo; otherwise callmiLogo
        // stays null.
        if (getApp().userAccountHandler.getApplicationType() == ApplicationType.Callmi) {
            callmiLogo = (ImageView) rootView.findViewById(R.id.imageLoginLogo);
            callmiLogo.setVisibility(View.VISIBLE);
        }

        // Starts diagnostics with the activity's parameters and opens the diagnose screen. This
        // runs inside the CLock pair and a TraceGuard enter/exit pair, both closed in the finally
        // block.
        diagnoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CLock.getInstance().myLock();
                TraceGuard.enter();
                try {
                    BaseActivity activity = getBaseActivity();
                    // instanceof is false for null, so this also skips the work when no activity
                    // is attached.
                    if (activity instanceof BaseActivity) {
                        getApp().diagnoseManager.startDiagnose("\nStart testing, this can take serveral minutes ...\n", getBaseActivity().getDiagnoseParameters());
                        activity.showFragment(DiagnoseFragment.class);
                    }
                }
                finally {
                    TraceGuard.exit();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = getBaseActivity();
                if (activity instanceof BaseActivity) {
                    activity.showFragment(CustomerServiceFragment.class);
                }
            }
        });

        // Registration needs a network connection. Online, it opens the registration screen and
        // counts the click; offline, a dialog with a single OK button explains why it did not
        // open.
        newUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkInfoProvider.isNetworkConnected(getContext())) {
                    BaseActivity activity = getBaseActivity();
                    if (activity instanceof BaseActivity) {
                        activity.showFragment(RegistrationFragment.class);
                        mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewUser), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }
                } else {
                    getApp().userAccountHandler.showDialog(getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet), getString(R.string.SettingsActivity_CreateUserNoConnection), new AppUserControlApi.DialogRequest.DialogButton(getString(R.string.Global_ButtonTextOk), null), null);
                }
            }
        });

        // Only under MainActivity does the tap open the forgot-password flow and send the
        // analytics event; elsewhere it does nothing.
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = getBaseActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).openForgotPassword();
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotPassword), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                }
            }
        });

        // Same rule as forgot-password: only under MainActivity does the tap do anything.
        forgotUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = getBaseActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).openForgotUsername();
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotUsername), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                }
            }
        });

        // Lets the user leave the no-internet overlay: the loader stops and the form returns.
        // closedByUser makes onResume skip the refresh that would bring the overlay back.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopLoader();
                closedByUser = true;
                loggingInOverlay.setVisibility(View.GONE);
                loginHolder.setVisibility(View.VISIBLE);
            }
        });

        // The analytics event is sent on every tap, whether or not attemptLogin started a sign-in.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
                mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Login), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Parsed as (an event exists and its key is Enter) or (the action is IME done).
                // Either way the login button's click runs, so its analytics event is sent too.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.performClick();
                }

                // Returning false leaves the event to the editor's default handling as well.
                return false;
            }
        });

        // Loader Implementation
        loaderFrames[0] = R.drawable.loader_frame_1;
        loaderFrames[1] = R.drawable.loader_frame_2;
        loaderFrames[2] = R.drawable.loader_frame_3;
        loaderFrames[3] = R.drawable.loader_frame_4;
        loaderFrames[4] = R.drawable.loader_frame_5;
        loaderFrames[5] = R.drawable.loader_frame_6;
        loaderFrames[6] = R.drawable.loader_frame_7;
        loaderFrames[7] = R.drawable.loader_frame_8;
        loaderFrames[8] = R.drawable.loader_frame_9;
        loaderFrames[9] = R.drawable.loader_frame_10;
        loaderFrames[10] = R.drawable.loader_frame_11;
        loaderFrames[11] = R.drawable.loader_frame_12;
        loaderFrames[12] = R.drawable.loader_frame_13;
        loaderFrames[13] = R.drawable.loader_frame_14;
        loaderFrames[14] = R.drawable.loader_frame_15;
        loaderFrames[15] = R.drawable.loader_frame_16;
        loaderFrames[16] = R.drawable.loader_frame_17;
        loaderImage = (ImageView) rootView.findViewById(R.id.LoggingInLoader);

        // For this brand the loader cycles frames 0..9 only.
        if (brand.equalsIgnoreCase("mobicalls")) {
            loaderFrameCount = 9;
        }

        // Shows the first frame so the overlay has an image before the first tick.
        loaderFrame = 0;
        showLoaderFrame();

        // Only the SipGo type shows the provider spinner; fillSipProviderSpinner fills it once.
        if (getApp().userAccountHandler.getApplicationType() == ApplicationType.SipGo) {
            fillSipProviderSpinner();
            sipProviderSpinner.setVisibility(View.VISIBLE);
        }

        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted(this, "onCreate - End");
        } finally {
            CLock.getInstance().myUnlock();
        }
        return rootView;
    }

    /**
     * Clears focus from both fields and stops the animation, so no step is posted while the
     * fragment is paused. loggingIn is kept so onResume can restart the loader.
     */
    @Override
    public void onPause() {
        super.onPause();
        usernameField.clearFocus();
        passwordField.clearFocus();
        if (isLoaderRunning()) {
            stopLoader();
        }
    }

    /**
     * Unless the user closed the overlay, restarts the loader for an attempt still marked running,
     * then replays the handler's current state through updateState, the path that broadcasts take.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (closedByUser == false) {
            if (loggingIn && !isLoaderRunning()) {
                scheduleLoader();
            }

            int currentUserState = -1;
            currentUserState = getApp().userAccountHandler.getUserState().getId();

            // A new Intent that holds only the state id. Its error extras are absent, so
            // handleLoginResult falls back to its resource strings.
            Intent intent = new Intent();
            intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", currentUserState);
            updateState(intent);
        }
    }

    /**
     * Two broadcasts drive updateState: a balance update and a user-state change. Both are dropped
     * while the fragment is not visible, and onResume catches up on the state afterwards.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        subscription.register("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                if (!isVisible())
                    return;

                updateState(intent);
            }
        });
        subscription.register("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                CLock.getInstance().myLock();
                try {
                    int newState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
                    TraceGuard.logFormatted(this, "[SettingsActivity::onSetupReceivers] receive - BROADCASTID_CURRENT_USER_STATE triggered, state: %s(%d)", UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1)).toUserFriendlyString(), newState);
                    // A hidden fragment only logs the skipped update.
                    if (isVisible()) {
                        updateState(intent);
                    } else {
                        TraceGuard.logError("SKIPPING BROADCASTID_CURRENT_USER_STATE UPDATE!!!!");
                    }
                }
                finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Static, so the layout id is available without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_login;
    }
}
