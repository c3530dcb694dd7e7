/*
 * Hosts the on-screen call. It reads the call kind, number, callback number and contact name from
 * its launch intent, shows the matching call fragment and asks CallManager to place the call.
 * onCreate does one of three things: it resumes a call already started, rebuilds one from the
 * application's call events when the call service is bound, or asks the application to bind the
 * service, after which the binding callback calls startCall. The callStarted flag, kept across
 * recreation through the saved state, separates showing the call UI from placing the call.
 * Bluetooth A2DP and SCO handling switch call audio to a headset while the screen exists.
 */
package solredor.MobileVoip.ui.activities;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.comms.CallManager;
import app.comms.CallSession;
import app.contactdetails.CallbackDetailFragment;
import app.core.CrashReporter;
import app.log.TraceLog;

import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import shared.MobileVoip.MobileApplication;

public class CallActivity extends BaseActivity {

    /**
     * Set in onCreate and used by the application's service-binding callback to reach this screen.
     */
    public static CallActivity instance = null;

    /**
     * Holds a resource id, not an index: the call type is compared against fab_call_back_type and
     * fab_voip_type to choose the fragment.
     */
    private int callType = R.id.fab_voip_type;
    private String phoneNumber = null;
    private String callbackNumber = null;
    private String contactName = null;
    /**
     * True once a call has been handed to CallManager; startCall only places a call while it is
     * false.
     */
    private boolean callStarted = false;
    public BaseFragment currentFragment = null;

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothA2dp a2dpProfile = null;
    private AudioManager audioManager = null;
    private boolean scoActive = false;

    public void startCall() {
        TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + "] >>> StartCall() <<< -> number: " + phoneNumber);

        // Both a positive call type and a non-empty number are required; otherwise the activity is
        // stopped through CallManager without showing the call layout.
        if ((callType > 0) && (phoneNumber != null && !phoneNumber.isEmpty())) {
            setContentView(R.layout.activity_call);

            FragmentManager theFragManager = getSupportFragmentManager();
            // An existing fragment is reused by looking it up under its class name, the same tag
            // used when adding it. A call type matching neither id leaves currentFragment at its
            // earlier value, which is null on a fresh activity and leads to the stop branch below.
            if (callType == R.id.fab_call_back_type) {
                currentFragment = (BaseFragment) theFragManager.findFragmentByTag(CallbackDetailFragment.class.getName());
                if (currentFragment == null)
                    currentFragment = new CallbackDetailFragment();
            }
            else if (callType == R.id.fab_voip_type) {
                currentFragment = (BaseFragment) theFragManager.findFragmentByTag(ActiveCallFragment.class.getName());
                if (currentFragment == null)
                    currentFragment = new ActiveCallFragment();
            }
            FragmentTransaction theTransaction = theFragManager.beginTransaction();
            if (currentFragment != null) {

                try {
                    // A fragment not yet attached is added to main_pane and one already attached
                    // is swapped in with replace; either way the step goes on the back stack.
                    if (currentFragment.isAdded() == false) {
                        theTransaction.add(R.id.main_pane, currentFragment, currentFragment.getClass().getName());
                    } else {
                        theTransaction.replace(R.id.main_pane, currentFragment, currentFragment.getClass().getName());
                    }
                    theTransaction.addToBackStack(this.currentFragment.getClass().getName());
                    theTransaction.commit();
                }
                catch (Throwable e) {
                    String theStr = "[" + getClass().getName() + "] StartCall() -> Exception: " + e.getMessage();
                    TraceLog.debug("CALL_ACTIVITY", theStr);
                    CrashReporter.log(theStr);
                }

                // On recreation with callStarted restored as true, this branch skips placing a
                // second call and only the UI is rebuilt.
                if (callStarted == false) {
                    callStarted = true;
                    if (currentFragment.getClass().getName() == ActiveCallFragment.class.getName()) {

                        // On success the call is counted against MainActivity's instance; on
                        // failure the call is stopped through CallManager.
                        if (CallManager.getInstance().startLocalCall(phoneNumber, contactName, this)) {
                            CallManager.getInstance().incrementCallCount(MainActivity.instance);
                        }
                        else {
                            TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > Could not start VOIP call! -> StopCallActivity");
                            CallManager.getInstance().stopCall(this);
                        }
                    }

                    else if (currentFragment.getClass().getName() == CallbackDetailFragment.class.getName()) {
                        // The callback path needs a non-empty callback number. When it is missing
                        // or startVoipCall fails, visibility is first set to
                        // BaseActivity.callVisible and then the call is stopped.
                        if ((callbackNumber != null && !callbackNumber.isEmpty()) && CallManager.getInstance().startVoipCall(phoneNumber, contactName, callbackNumber, this)) {
                            CallManager.getInstance().incrementCallCount(MainActivity.instance);
                        }
                        else {
                            setVisible(BaseActivity.callVisible);
                            CallManager.getInstance().stopCall(this);
                        }
                    }
                    else {
                        TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > Invalid fragment: " + currentFragment.getClass().getName() + " -> StopCallActivity");
                        CallManager.getInstance().stopCall(this);
                    }
                }
                else {
                    TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > Call already started!");
                }
            }
            else {
                TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > NO fragment found!! -> StopCallActivity");
                CallManager.getInstance().stopCall(this);
            }
       }
        else {
            TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > Invalid calltype: " + callType + ", or invalid number: " + phoneNumber + " -> StopCallActivity");
            CallManager.getInstance().stopCall(this);
       }
    }

    public void stopCallActivity() {
        TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + "] StopCallActivity() > mAlertDialog: " + alertDialog + ", Is bluetooth on: " + audioManager.isBluetoothScoOn());
        // SCO audio is turned off before finishing whenever it is still on.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        // With no dialog showing, the activity finishes now; otherwise finishing waits until the
        // dialog is dismissed.
        if (alertDialog == null || !alertDialog.isShowing()) {
            finish();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }

    /**
     * Enabling restarts SCO: if it is already on, it is stopped first and then turned on again.
     * Disabling only records the flag and leaves audio routing as it is.
     */
    private void setScoEnabled(boolean enabled) {
        scoActive = enabled;
        boolean isBTScoOn = audioManager.isBluetoothScoOn();
        if(scoActive) {
            if(isBTScoOn) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        }
    }

    /**
     * A2DP connect and disconnect events turn SCO on or off; SCO state updates are only logged,
     * with readable state names.
     */
    BroadcastReceiver scoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {

            String action = intent.getAction();
            TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + ".onReceive] receive intent for action : " + action);

            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                int streamState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                if(streamState == BluetoothProfile.STATE_CONNECTED) {
                    setScoEnabled(true);
                }
                else if(streamState == BluetoothProfile.STATE_DISCONNECTED) {
                    setScoEnabled(false);
                }
            }
            else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                // Missing extras default to -1, which scoStateToString reports as the error state.
                int previousScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
                int currentScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + ".onReceive] ACTION_SCO_AUDIO_STATE_UPDATED -> previous state: " + scoStateToString(previousScoState) + ", current state: " + scoStateToString(currentScoState));
            }
        }
    };

    private String scoStateToString(int theScoState) {
        String theStr = "";

        // Values outside -1 to 2 leave the initial empty string.
        switch (theScoState) {
            case -1:
                theStr = "SCO_AUDIO_STATE_ERROR";
                break;
            case 0:
                theStr = "SCO_AUDIO_STATE_DISCONNECTED";
                break;
            case 1:
                theStr = "SCO_AUDIO_STATE_CONNECTED";
                break;
            case 2:
                theStr = "SCO_AUDIO_STATE_CONNECTING";
                break;
        }
        return theStr;
    }

    /**
     * getProfileProxy delivers the A2DP proxy through this listener asynchronously; the proxy is
     * kept so that onDestroy can close it.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + ".onServiceConnected] a2dp service connected. profile = "  + profile);
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;
                // SCO is switched on at once only if A2DP audio is already active.
                if(audioManager.isBluetoothA2dpOn())
                    setScoEnabled(true);
                else
                    TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + ".onServiceConnected] bluetooth a2dp is not on while service connected");
            }
        }
        @Override
        public void onServiceDisconnected(int profile) {
            setScoEnabled(false);
        }
    };

    public boolean isCallServiceBound() {
        return (getMobileApplication().isServiceBound());
    }

    @Override
    public void onBackPressed() {
        // Back opens the main screen rather than popping this screen's fragment back stack.
        openMainScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // callStarted is restored before the intent is read, so a recreated screen calls startCall
        // only to rebuild the UI.
        if (savedInstanceState != null) {
            callStarted = savedInstanceState.getBoolean("CallStarted", false);
        }

        instance = this;

        // Only tablets with rotation enabled follow the sensor; every other device is locked to
        // portrait.
        if (getResources().getBoolean(R.bool.isTablet) && MobileApplication.instance.isRotationEnabled()) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent theIntent = getIntent();
        if (theIntent != null) {
            // Extras missing from the intent leave the voip type and null strings; a null number
            // later makes startCall stop the activity.
            callType = theIntent.getIntExtra("MobibleVoipCallActivity_Call_Type", R.id.fab_voip_type);
            phoneNumber = theIntent.getStringExtra("MobibleVoipCallActivity_Phone_Number");
            callbackNumber = theIntent.getStringExtra("MobibleVoipCallActivity_CallBack_Number");
            contactName = theIntent.getStringExtra("MobibleVoipCallActivity_Name");
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter, no A2DP proxy is requested and the profile listener never
        // runs.
        if (bluetoothAdapter != null)
            bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);

        if (callStarted) {
            TraceLog.verbose("MOBILEVOIPAPPLICATION", "[onCreate] Start a Call, isShutdown: " + isKeyboardShown() + ", callActive: " + BaseActivity.isActive());
            startCall();
        }
        else if (isCallServiceBound()) {
            // When the service is bound but this screen has no started call, the details come from
            // the application's call events. VoIPOut selects the voip fragment and any other dial
            // type selects the callback fragment. callStarted is set before startCall, so
            // startCall only shows the UI and the empty callback number is never used.
            if (getMobileApplication().callEvents.getDialType() == CallSession.CallType.VoIPOut) {
                callType = R.id.fab_voip_type;
            }
            else {
                callType = R.id.fab_call_back_type;
            }
            phoneNumber = getMobileApplication().callEvents.getCurrentPhoneNumber();
            callbackNumber = "";
            contactName = getMobileApplication().callEvents.getCurrentContactName();
            callStarted = true;
            startCall();
        }
        else {
            // Otherwise the call starts later, when the binding callback calls startCall on this
            // instance.
            getMobileApplication().bindCallService();
        }
    }

    @Override
    protected void onDestroy() {
        TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
        if (bluetoothAdapter != null)
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);

        super.onDestroy();
        currentFragment = null;
    }

    @Override
    protected void onPause() {
        TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
        // currentActivity is cleared while paused but topActivity still points here; onResume sets
        // currentActivity back.
        BaseActivity.currentActivity = null;
        BaseActivity.topActivity = this;
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        String theStr = "[" + getClass().getName() + "::onRestoreInstanceState()]";
        TraceLog.verbose("CALL_ACTIVITY", theStr);
        CrashReporter.log(theStr);
        super.onRestoreInstanceState(savedInstanceState);
        // Uses the same "CallStarted" key that onSaveInstanceState writes.
        callStarted = savedInstanceState.getBoolean("CallStarted", false);
    }

    @Override
    protected void onResume() {
        TraceLog.verbose("CALL_ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
        setVisible(BaseActivity.callVisible);
        BaseActivity.currentActivity = this;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("CallStarted", callStarted);

        super.onSaveInstanceState(bundle);
    }

    @Override
    void setOrientation(int theOrientation) {
        // setRequestedOrientation is only called when the orientation differs from the current
        // request.
        if (getRequestedOrientation() != theOrientation) {
            setRequestedOrientation(theOrientation);
            TraceLog.verbose("Orientation", ">>> CallActivity" + " -> SET Current orientation: " + theOrientation + "<<<");
        }
        else {
            TraceLog.verbose("Orientation", ">>> CallActivity" + " -> SKIP setting current orientation: " + theOrientation + "<<<");
        }
    }
}
