/*
 * Runs the device diagnose test in a screen, shows its progress and result, and mails a report
 * built from the test result and many settings and device reports. onActivityCreated starts the
 * test through the app's diagnoseManager, but only when RECORD_AUDIO is granted and the test isn't
 * marked finished. The TEST_CHANGED broadcast then updates the text view and buttons as steps
 * arrive. Leaving the screen (onPause) cancels the running test and stores testInfo and finished
 * in the arguments, so onResume can show the stored result. The state shared across the lifecycle
 * methods, the broadcast receiver and the dialog callbacks is changed between CLock myLock and
 * myUnlock calls.
 */
package app.callerid;

import GarleLin.CLock;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.comms.CallManager;
import app.comms.DiagnoseResult;
import app.comms.StepStatus;
import app.comms.AppUserControlApi;

import app.log.TraceGuard;
import app.log.TraceLog;

import audio.AudioSettings;
import audio.DeviceAudioInfo;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.DebugTrace;

public class DiagnoseFragment extends BaseFragment {

    /**
     * Scrollable text area; it always shows the permission report first, then the current test log
     * or result text.
     */
    private TextView outputView;
    /**
     * Offered only after a failed test; sends the report without the "Diagnose OK" prefix.
     */
    private Button sendButton;
    /**
     * OK and "send anyway" are shown together after a successful test or when the fragment resumes
     * with no test running.
     */
    private Button okButton;
    private Button okSendAnywayButton;
    /**
     * Non-null only while the indeterminate progress dialog is showing; each path that closes it
     * also sets it to null so the next onResume can create a fresh one.
     */
    private ProgressDialog loadingDialog;
    /**
     * Latest log text from diagnoseManager, kept across pauses in the arguments bundle and across
     * recreation in the saved state under the key "TestInfo".
     */
    private String testInfo;
    /**
     * True once a broadcast reports a non-step state; a true value stops onActivityCreated from
     * starting the test again after recreation.
     */
    private boolean finished = false;
    /**
     * Static, so it lasts for the whole process across fragment instances; it records that the
     * runtime permission dialog has been requested at least once.
     */
    private static boolean recordAudioRequested = false;

    /**
     * The empty Bundle set here lets stopDiagnose and onResume use getArguments as a store for the
     * test state between pause and resume.
     */
    public DiagnoseFragment(){
        mTitle = "Diagnose";
        setArguments(new Bundle());
    }

    public static int getLayoutIds() {
        return R.layout.fragment_diagnose;
    }

    /**
     * Copies the current state into the arguments before cancelling, so onResume can show the last
     * log once the test is no longer running. If a progress dialog is open, it is closed and
     * cleared.
     */
    private void stopDiagnose(){
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putString("TestInfo", testInfo);
            bundle.putBoolean("Finished", finished);
        }

        CLock.getInstance().myLock();
        TraceGuard.enter();
        try {
            getApp().diagnoseManager.cancelDiagnose();

            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog = null;
            }

        } finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Lists each phone-specific setting as "  - key : value", leaving out the five keys named
     * below. Each value must be non-null, because toString is called on it.
     */
    private String clientSettingsReport(){
        String str="";
        str += "\nCLIENT SERVER SETTINGS\n\n";
        Map<String, ?> server = getApp().configStorage.getPhoneSpecificSettings();
        for (Map.Entry<String, ?> entry : server.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if(key.compareTo("AllowDomainFronting") == 0 ||
                    key.compareTo("DomainFrontingLogging") == 0 ||
                    key.compareTo("NumberOfFingerprints") == 0 ||
                    key.compareTo("ContactsPerFingerprint") == 0 ||
                    key.compareTo("AllowOverlapWithOtherFingerprints") == 0){
                continue;
            }
            str += "  - " + key + " : " + value.toString() + "\n";
        }

        return str;
    }

    /**
     * Lists each user override setting in map iteration order. As in the client report, every
     * value must be non-null.
     */
    private String userSettingsReport(){
        String str="";
        str += "\nUSER SETTINGS\n\n";
        Map<String, ?> user = getApp().configStorage.getUserOverrideSettings();
        Iterator it2 = user.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry pairs = (Map.Entry)it2.next();
            str += "  - " + pairs.getKey() + " : " + pairs.getValue().toString() + "\n";
        }

        return str;
    }

    private String eventsReport(){
        // The number of events comes from a resource integer. The same number appears in the
        // header, even when fewer events are returned.
        int limit = getResources().getInteger(R.integer.eventsLimit);
        ArrayList<DebugTrace.EventRecord> listEvents = DebugTrace.instance.loadRecent(limit);

        StringBuilder sb = new StringBuilder();
        sb.append("\nLAST " + limit + " EVENTS:\n\n");

        // The seconds field uses a single "s", so it isn't zero-padded. For example, 14:03:05
        // formats as "14:03:5".
        DateFormat df = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
        // A null list from loadRecent yields only the header text.
        if(listEvents != null) {

            for (DebugTrace.EventRecord evt : listEvents) {

                String reportDate = df.format(evt.time);
                sb.append(reportDate + " " + evt.info + "\n");
            }
        }

        return sb.toString();
    }

    /**
     * Below Android M (API 23) permissions are granted at install, so this returns an empty string
     * and every caller that prepends it shows nothing extra.
     */
    private String permissionsReport(){
        StringBuilder sb = new StringBuilder();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            sb.append("\nPERMISSION INFORMATION:\n\n");
            if(ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
                sb.append("Permission: READ_CONTACTS - GRANTED" + "\n");
            }else{
                sb.append("Permission: READ_CONTACTS - DENIED" + "\n");
            }

            if(ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
                sb.append("Permission: RECORD_AUDIO - GRANTED" + "\n");
            }else{
                sb.append("Permission: RECORD_AUDIO - DENIED" + "\n");
            }

            if(ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                sb.append("Permission: READ_PHONE_STATE - GRANTED" + "\n");

            }else{
                sb.append("Permission: READ_PHONE_STATE - DENIED" + "\n");
            }
        }

        return sb.toString();
    }
    private String phoneSettingsReport(){

        String str="";
        // The proximity sensor name is read once and passed to getProximitySensorKind further
        // down.
        String proximitySensorName = getApp().configStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();

        str += "\nPHONE DEFAULT SETTINGS\n\n";
        // Each line prints a DeviceAudioInfo or AudioSettings result under a fixed label. Booleans
        // are printed as "1" or "0", and other values use their string form.
        str += "  - UseSpecialSamsungAudioMangerFix : " + (DeviceAudioInfo.isSpecialSamsungDevice() ? "1" : "0") + "\n";
        str += "  - OverruleVolumeControl : " + (DeviceAudioInfo.getInstance().isBluetoothScoOn() ? "1" : "0") + "\n";
        str += "  - BoostSpeakerVolume : " + (DeviceAudioInfo.getInstance().isHtcDevice() ? "1" : "0") + "\n";
        str += "  - BoostMicrophoneVolume : " + (DeviceAudioInfo.getInstance().isBoostMicSupported() ? "1" : "0") + "\n";
        str += "  - AudioManagerForRinging : " + DeviceAudioInfo.getInstance().getDefaultRingingMode() + "\n";
        str += "  - 16kHzMicrophone : " + (DeviceAudioInfo.getInstance().isVoipModeSupported() ? "1" : "0") + "\n";
        str += "  - MicrophoneGainPercentage : " + AudioSettings.getInstance().getMicGainPercentage(true) + "\n";
        str += "  - PreferredAudioMethod : " + DeviceAudioInfo.getInstance().getPreferredAudioMethod() + "\n";
        str += "  - InvertProximitySensorValues : " + DeviceAudioInfo.getInstance().getProximitySensorKind(proximitySensorName) + "\n";
        str += "  - AudioManagerForSpeakerPhone : " + DeviceAudioInfo.getInstance().getAudioMode(true) + "\n";
        str += "  - RequestAudioFocus : " + DeviceAudioInfo.getInstance().getDefaultMethod() + "\n";
        str += "  - AudioManagerModeForCall : " + DeviceAudioInfo.getInstance().getCallAudioMode() + "\n";

        return str;
    }

    /**
     * Returns a string with resolution and density information of the device
     * It converts dpi to readable resolution like MDPI etc
     */
    private String displayReport(){
        StringBuilder sb = new StringBuilder();

            sb.append("\nDISPLAY INFORMATION:\n\n");


        DisplayMetrics metrics = new DisplayMetrics();
        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Gets the diagonal in inches with Pythagoras on physical width and height. For 1080 x
        // 1920 pixels at 440 dpi on both axes: 2.4545² + 4.3636² ≈ 25.07, and its square root ≈
        // 5.0, so the line reads "1080 x 1920 (5.0 inch)".
        double x = Math.pow(metrics.widthPixels/metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels/metrics.ydpi, 2);
        double screenInches = Math.sqrt(x+y);

        sb.append(getBaseResources().getString(R.string.debug_resolution) + " " + Integer.toString(metrics.widthPixels) +" x " + Integer.toString(metrics.heightPixels) + " (" + String.format("%.1f", screenInches) + " inch)" + "\n");
        // Maps the scale factor to the nearest bucket not below it, and each upper bound is
        // inclusive. For example, 1.5 gives HDPI, 2.75 gives XXHDPI, and anything above 4 gives
        // UNKNOWN.
        float density = metrics.density;
        String dpiMeasureUnit = "";
        if(density <= 0.75) dpiMeasureUnit = "LDPI";
        else if(density <= 1) dpiMeasureUnit = "MDPI";
        else if(density <= 1.5) dpiMeasureUnit = "HDPI";
        else if(density <= 2) dpiMeasureUnit = "XHDPI";
        else if(density <= 3) dpiMeasureUnit = "XXHDPI";
        else if(density <= 4) dpiMeasureUnit = "XXXHDPI";
        else if(density > 4) dpiMeasureUnit = "UNKNOWN";
        sb.append(getBaseResources().getString(R.string.debug_scalefactor) + " " + Float.toString(metrics.density) + " (" + dpiMeasureUnit + ")" + "\n");
        sb.append(getBaseResources().getString(R.string.debug_dpi) + " " + Integer.toString(metrics.densityDpi) + "\n");

        return sb.toString();
    }

    /**
     * Tablets only: while a test runs (finish false) the activity is locked to its current
     * orientation, and finish true releases it to follow the sensor. Portrait locks to plain
     * portrait, and landscape locks to sensor landscape so either landscape side is allowed. Any
     * other configuration value leaves the request unchanged.
     */
    private void applyOrientation(boolean finish) {
        if (!getResources().getBoolean(R.bool.isTablet))
            return;

        if (finish) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            int orientation;
            orientation = getResources().getConfiguration().orientation;
            switch(orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        }
    }

    /**
     * Called from the progress dialog's cancel listener: it stops and stores the test, shows a
     * cancelled status message, then leaves the screen. A failure of onBackPressed is only logged.
     */
    private void cancelDiagnose() {
        stopDiagnose();
        getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.DiagnoseActivity_DiagnoseCancelled), 1, 0);
        try {
            getBaseActivity().onBackPressed();
        } catch (Exception e) {
            TraceLog.debug("DEBUG","onBackPressed() Failed -> error: " + e.getMessage() );
        }
    }

    /**
     * Does nothing while any call is active or a test is already running. The same start text is
     * shown at once and also passed to the manager, together with the activity's diagnose
     * parameters.
     */
    public void startDiagnose(){
        // start the diagnose test
        if (CallManager.getInstance().getActiveCallCount() != 0) {
            return;
        }

        if (getApp().diagnoseManager.isRunning()) {
            return;
        }

        DebugTrace.instance.addEvent(DebugTrace.LogCategory.Application, "-- start diagnose test --");
        outputView.setText("\nStart testing, this can take serveral minutes ...\n");
        CLock.getInstance().myLock();
        getApp().diagnoseManager.startDiagnose("\nStart testing, this can take serveral minutes ...\n", getBaseActivity().getDiagnoseParameters());
        CLock.getInstance().myUnlock();
    }

    /**
     * Builds the mail body in a fixed order: an optional "Diagnose OK", the test report, then the
     * user, client, phone, display, permission and event reports. Each newline is replaced by the
     * platform line separator, except in the permission report. The mail goes to the address and
     * subject in the result, or to the fixed address when there is no result.
     */
    public void sendReport(boolean diagnoseOk){
        // send the report via email
        CLock.getInstance().myLock();
        TraceGuard.enter();
        try {
            // May be null when no test has produced a result, and that selects the fallback
            // recipient and subject below.
            DiagnoseResult diagnoseResult = getApp().diagnoseManager.getResult();
            StringBuilder body = new StringBuilder();
            if(diagnoseOk){
                body.append("Diagnose OK");
            }

            if (diagnoseResult != null) {
                body.append(diagnoseResult.report.replace("\n", System.getProperty("line.separator")));
            }

            body.append(userSettingsReport().replace("\n", System.getProperty("line.separator")));
            body.append(clientSettingsReport().replace("\n", System.getProperty("line.separator")));
            body.append(phoneSettingsReport().replace("\n", System.getProperty("line.separator")));
            body.append(displayReport().replace("\n", System.getProperty("line.separator")));
            body.append(permissionsReport());
            body.append(eventsReport().replace("\n", System.getProperty("line.separator")));


            ArrayList<Uri> fileNames = new ArrayList<Uri>();

            Intent emailIntent;
            if (diagnoseResult != null) {
                emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("plain/text");
                String[] mailArray = new String[1];
                mailArray[0] = diagnoseResult.email;
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailArray);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, diagnoseResult.subject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
            } else {
                StringBuilder subject = new StringBuilder();
                // Gives a subject such as "TestReport: Android [A1 12]" when Build.MODEL is "A1"
                // and the release is "12".
                subject.append("TestReport: Android [");
                subject.append(Build.MODEL);
                subject.append(" ");
                subject.append(Build.VERSION.RELEASE);
                subject.append("]");
                emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                        "testreport@vendor.example"
                });
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject.toString());
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
            }

            // Records this fragment as the active custom fragment before the chooser opens, so the
            // activity can relate the result for request code 1 to this screen.
            getBaseActivity().setActiveCustomFragmentTag(getFragmentTag());
            // When no activity can handle the send intent, the user gets the "no mail client"
            // status instead of an empty chooser.
            if (BaseActivity.isIntentSupported(getBaseActivity(), emailIntent)) {
                try {

                    // Track send diagnose action
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Diagnose),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendDiagnose),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);

                    getBaseActivity().startActivityForResult(Intent.createChooser(emailIntent, getBaseResources().getString(R.string.DiagnoseActivity_TextSendMail)), 1);
                } catch (android.content.ActivityNotFoundException ex) {
                    getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), 1, 0);
                } catch (Exception e) {
                    TraceLog.debug("Diagnose", "Exception occured: " + e.getMessage());
                }
            } else {
                getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), 1, 0);
            }
            // Runs whether the chooser was opened, no mail client was found, or an exception was
            // caught and logged.
            getApp().configStorage.onReportSent();
        } finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Calls setRequestedOrientation only when the value differs from the one already requested.
     * Both outcomes are logged at verbose level.
     */
    void setOrientation(int requestedOrientation) {
        if (getBaseActivity().getRequestedOrientation() != requestedOrientation) {
            getBaseActivity().setRequestedOrientation(requestedOrientation);
            TraceLog.verbose("Orientation", ">>> DiagnoseFragment -> SET Current orientation: " + requestedOrientation + "<<<");
        } else {
            TraceLog.verbose("Orientation", ">>> DiagnoseFragment -> SKIP setting current orientation: " + requestedOrientation + "<<<");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Set when RECORD_AUDIO is missing. In that case the test isn't started and the
        // orientation isn't locked; the explanation dialog is shown instead.
        boolean permissionDenied = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getBaseActivity() != null && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED){

            TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] onActivityCreated() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");
            // The dialog has an OK button that asks for the permission or opens settings, and a
            // Cancel button with no listener.
            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Permission_Title), getBaseResources().getString(R.string.Permission_Explanation_RecordAudio), new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    BaseActivity activity = getBaseActivity();

                    // When it was asked for before and no rationale should be shown (for example
                    // after "don't ask again"), the request would return at once. In that case the
                    // user is sent to the settings screen instead.
                    if (activity != null && (!recordAudioRequested || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))) {

                        // Set before the request, so a later OK press with no rationale to show
                        // takes the settings path.
                        recordAudioRequested = true;
                        // Mark the current fragment as the pending one
                        activity.pendingFragment = DiagnoseFragment.this;
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 6);

                    } else {
                        try {
                            // Starts the app details settings activity
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Opens this app's own details page, where the user can grant the
                            // permission by hand.
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // Activity not available on device? That's alright -> just go to settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent);
                        }
                    }
                }
            }), new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));

            permissionDenied = true;
        }

        if(!permissionDenied) {

            applyOrientation(false);

            // A saved state without the key counts as finished, so a restored fragment doesn't
            // restart the test unless it was saved mid-test.
            if (savedInstanceState != null)
                finished = savedInstanceState.getBoolean("Finished", true);

            // On a fresh start finished is false, so the test starts here. startDiagnose itself
            // skips the start during a call or when a test is already running.
            if (!finished) {
                startDiagnose();
            }
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All three buttons are wired here but hidden. onResume or the broadcast receiver reveals
        // them once a result exists.
        View rootView = inflater.inflate(getLayoutIds(), container, false);
        outputView = (TextView) rootView.findViewById(R.id.LayoutDiagnoseTextViewDiagnose);
        outputView.setMovementMethod(new ScrollingMovementMethod());
        sendButton = (Button) rootView.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose);
        okButton = (Button) rootView.findViewById(R.id.LayoutDiagnoseButtonOk);
        okSendAnywayButton = (Button) rootView.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button first applies the orientation for the current state: unlocked when
                // finished, locked to the current orientation while the test still runs.
                applyOrientation(finished);
                // false leaves out the "Diagnose OK" line; this button only appears after a failed
                // test.
                sendReport(false);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyOrientation(finished);
                try{
                    getBaseActivity().onBackPressed();
                }
                catch(Exception e){
                    TraceLog.debug("DEBUG","onBackPressed() Failed -> error: " + e.getMessage());
                }


            }
        });
        okSendAnywayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyOrientation(finished);
                // true prefixes the body with "Diagnose OK"; this button is shown with OK after
                // success or on resume with no running test.
                sendReport(true);
            }
        });

        sendButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        okSendAnywayButton.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases any tablet orientation lock so the activity follows the sensor again after this
        // screen is gone.
        applyOrientation(true);
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Any pause, including the mail chooser opening over this screen, cancels a running test
        // and stores its state for onResume.
        stopDiagnose();
    }

    @Override
    public void onResume(){
        super.onResume();
        CLock.getInstance().myLock();
        TraceGuard.enter();
        try {
            // While the test runs, shows a modal progress dialog. It is cancelable with back but
            // not by touching outside, and cancelling it cancels the test.
            if (getApp().diagnoseManager.isRunning()) {
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
                    loadingDialog.setTitle(getBaseResources().getString(R.string.DiagnoseActivity_LoadingTitle));
                    loadingDialog.setMessage(getBaseResources().getString(R.string.Global_DialogTextPleaseWait));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            CLock.getInstance().myLock();
                            TraceGuard.enter();
                            try {
                                // Cleared before cancelDiagnose so that stopDiagnose doesn't
                                // cancel this dialog a second time.
                                loadingDialog = null;
                                if (getApp().diagnoseManager.isRunning()) {
                                    cancelDiagnose();
                                }
                            } finally {
                                TraceGuard.exit();
                                CLock.getInstance().myUnlock();
                            }
                        }
                    });
                    loadingDialog.show();
                }
            } else {
                // With no test running, restores the last log saved by stopDiagnose. Missing
                // RECORD_AUDIO replaces it with an explanation of why the test couldn't run.
                Bundle extras = getArguments();
                if (extras != null) {
                    testInfo = extras.getString("TestInfo");
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED){

                    testInfo = getBaseResources().getString(R.string.Diagnose_PermissionDenied_TestExplanation);
                }

                // A null testInfo, for example before any step was reported, shows just the
                // permission report.
                outputView.setText(permissionsReport() + (testInfo == null ? "" : testInfo ));
                sendButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                okSendAnywayButton.setVisibility(View.VISIBLE);

                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog = null;
                }


            }

        }
        finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }

        // Sets the action bar title on every resume, after the lock has been released.
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Mirrors what stopDiagnose writes to the arguments, so both recreation and pause/resume
        // keep the same state.
        outState.putString("TestInfo", testInfo);
        outState.putBoolean("Finished", finished);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Fills the view with the permission report at once, before any test output arrives.
        outputView.setText(permissionsReport());

        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {

        super.registerBroadcastReceivers(subscription);

        // Handles TEST_CHANGED broadcasts from the diagnose run. finished is set to true first and
        // becomes false only for an in-step state, so a missing or unknown state counts as
        // finished. Any Throwable from handling is logged and not rethrown.
        subscription.register("solredor.MobileVoip.BroadCastId.TEST_CHANGED", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(final Intent intent) {
                CLock.getInstance().myLock();
                TraceGuard.enter();
                try {
                    finished = true;
                    int testState = intent.getIntExtra("solredor.MobileVoip.Value.TEST_STATE", -1);
                    // -1 is the default when the extra is absent, and the view is then left
                    // untouched.
                    if (testState != -1) {
                        StepStatus ss = StepStatus.fromCode(testState);
                        switch (ss) {
                            case inStep:
                                // Each step replaces testInfo with the full log so far, not just
                                // the newest step.
                                testInfo = getApp().diagnoseManager.getResultLog();
                                outputView.setText(permissionsReport() + testInfo);
                                finished = false;
                                break;
                            case finished_success:


                                // Shows the log from the last step as it stands; it isn't fetched
                                // again for the success state.
                                outputView.setText(permissionsReport() + testInfo);
                                sendButton.setVisibility(View.GONE);
                                okButton.setVisibility(View.VISIBLE);
                                okSendAnywayButton.setVisibility(View.VISIBLE);

                                if (loadingDialog != null) {
                                    loadingDialog.cancel();
                                    loadingDialog = null;
                                }


                                break;
                            case finished_failed:


                                // Appends the result explanation text to the full log, and shows
                                // the single send button so the user can mail the failure report.
                                testInfo = getApp().diagnoseManager.getResultLog() + "\n\n" + getBaseResources().getString(R.string.DiagnoseActivity_ResultText);


                                // Before Android M the permission report is empty, so only the log
                                // is shown.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                    outputView.setText(permissionsReport() + "\n" + testInfo);
                                }else{
                                    outputView.setText(testInfo);
                                }
                                sendButton.setVisibility(View.VISIBLE);
                                okButton.setVisibility(View.GONE);
                                okSendAnywayButton.setVisibility(View.GONE);

                                if (loadingDialog != null) {
                                    loadingDialog.cancel();
                                    loadingDialog = null;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Throwable p) {
                    TraceLog.debug("DIAGNOSE", "[" + getClass().getName() + "] receive() -> error: " + p);
                } finally {
                    TraceGuard.exit();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }
}
