/*
 * Drives the in-call screen: it shows the caller, the running duration, charges and network
 * quality, and it offers mute, speaker, Bluetooth, a DTMF keypad, end-call, hide and call-type
 * controls. onCreateView binds every view and fills it from the current call, from saved state, or
 * from fragment arguments. onResume starts the headset receiver and the proximity sensor, or
 * schedules the return from the screen if the call has already ended, and onPause undoes what
 * onResume set up. Broadcasts feed call state, charges and quality into setCallState, setCharge
 * and setQuality. Connected starts a one-second timerRunnable that redraws the duration, and a
 * call-ended broadcast leads through scheduleReturn to resetCallRunnable stopping the call. The
 * media state's visible flag drives the microphone button and its enabled flag drives the speaker
 * button; HeadsetReceiver and updateAudioButtons share the headsetInUse and headsetAndSpeaker
 * flags.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import app.calls.CallTypeMenu;
import app.calls.VolumeWatcher;
import app.calls.AnalyticsTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.comms.AppCommunicationControl;
import app.comms.CallManager;
import app.comms.CallSession;
import app.comms.CallSession.CallPhase;
import app.comms.ContactBook;
import app.comms.PermissionKeys;
import app.comms.UiFlags;

import app.log.TraceGuard;
import app.log.TraceLog;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.VoipBlast.R;

import app.contactdetails.VolumeControlFragment;

import audio.AudioController;
import audio.AudioSettings;

import java.util.List;
import java.util.Locale;

import app.calllog.ProximityFilter;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The Bluetooth routing calls used here (getRouteState, toggleBluetooth, getToggleState,
 * requestBluetoothAudio) come from the BlueToothControl base. The VolumeListener callback forwards
 * stream volume changes to AudioController.
 */
public class ActiveCallFragment extends BlueToothControl implements VolumeWatcher.VolumeListener
{
    /**
     * Created in onCreateView, started in onStart and stopped in onDestroy. The null checks cover
     * lifecycle calls that arrive before the view was ever created.
     */
    private VolumeWatcher volumeWatcher;
    /**
     * A new filter and receiver are built in every onResume and the receiver is unregistered in
     * onPause, so each resume/pause pair registers and removes exactly one receiver.
     */
    IntentFilter headsetFilter;
    HeadsetReceiver headsetReceiver;
    private CallTypeMenu callTypeMenu;

    /**
     * Each keypad button sends its DTMF tone through callEvents and then echoes the same character
     * into the visible number field.
     */
    private ImageButton digitButton1;
    private ImageButton digitButton2;
    private ImageButton digitButton3;
    private ImageButton digitButton4;
    private ImageButton digitButton5;
    private ImageButton digitButton6;
    private ImageButton digitButton7;
    private ImageButton digitButton8;
    private ImageButton digitButton9;
    private ImageButton digitButton0;
    private ImageButton starButton;
    private ImageButton poundButton;

    private ImageButton microphoneButton;
    private ImageButton dialerButton;
    private ImageButton bluetoothButton;
    private ImageButton speakerButton;

    /**
     * When the caller's name differs from the number, numberOrNameInput shows the name and
     * numberInput shows the number. Otherwise numberOrNameInput shows the number and numberInput
     * is invisible. insertDigit writes to whichever of the two is visible.
     */
    private EditText numberInput, numberOrNameInput;

    private TextView durationView;
    private TextView connectionFeeView;
    private TextView callingChargeView;
    private TextView callingStateView;
    private RatingBar qualityBar;
    private TextView qualityText;
    private LinearLayout bluetoothLayout;
    private ImageView avatarView;
    /**
     * Read and written only while holding the proximityListener monitor. It is true between
     * registration in onResume and unregistration in onPause, and sensor events that arrive while
     * it is false are ignored.
     */
    private boolean proximityRegistered = false;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment. It
     * runs timerRunnable, and the synchronized remove-then-post pairs on it keep at most one timer
     * tick pending.
     */
    private final Handler uiHandler = new Handler();

    /**
     * sensorManager and sensors are filled in onResume only on the path where the call is still
     * live; onPause reuses them to unregister.
     */
    SensorManager sensorManager = null;
    List<Sensor> sensors;
    /**
     * The last phase applied by setCallState. It starts as null, so the first setCallState call
     * always counts as a change.
     */
    CallSession.CallPhase callState = null;

    /**
     * Holds only the delayed resetCallRunnable posted by scheduleReturn.
     */
    private Handler delayHandler = new Handler();
    /**
     * Set by endCall and cleared in onCreateView. While it is true, the end-call button ignores
     * further taps, so hangUp is not sent twice.
     */
    boolean endingCall = false;
    boolean dialerHidden;
    /**
     * headsetAndSpeaker records that the speaker was on while a wired headset was plugged in, so a
     * later plug-in event can restore the speaker. Both headset flags survive recreation through
     * onSaveInstanceState and the arguments read in onResume.
     */
    boolean headsetAndSpeaker = false;
    boolean headsetInUse = false;

    private ContactBook.ContactInfo shownInfo;
    /**
     * True from scheduleReturn until resetCallRunnable runs. It stops duplicate reset posts and
     * stops onResume from scheduling a second return.
     */
    private boolean returnScheduled = false;

    /**
     * Reused across timer ticks; updateDuration clears it with setLength(0) before each rebuild.
     */
    private StringBuilder durationBuilder = new StringBuilder();

    /**
     * This anonymous listener is also the lock object that serialises sensor events against
     * registration changes in onResume and onPause.
     */
    final SensorEventListener proximityListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent)
        {
            // Holding the same monitor as onPause means that an event racing with unregistration
            // either runs completely before it or sees proximityRegistered false and returns.
            synchronized (proximityListener)
            {
                if (!proximityRegistered)
                {
                    return;
                }

                // ProximityFilter.classify turns the raw event into Hide or Show; any other result
                // falls through the switch and changes nothing.
                switch (ProximityFilter.classify(sensorEvent))
                {
                    case Hide:
                        TraceGuard.logFormatted(this, "ProximityEventListener - ************* HIDE SCREEN");
                        synchronized (uiHandler)
                        {
                            // Ticks stop while the screen is covered. Because updateDuration
                            // always measures from the call start time, the display is correct
                            // again on the first tick after Show.
                            uiHandler.removeCallbacks(timerRunnable);
                        }

                        CallManager.getInstance().setProximityLock(getBaseActivity(), Boolean.TRUE);

                        break;

                    case Show:
                        TraceGuard.logFormatted(this, "ProximityEventListener - ************* SHOW SCREEN");
                        CallManager.getInstance().setProximityLock(getBaseActivity(), Boolean.FALSE);
                        synchronized (uiHandler)
                        {
                            // The timer restarts only for a connected call. A zero delay makes the
                            // first tick run at once, and that tick then reschedules itself every
                            // second.
                            if (getApp().callEvents.getCurrentCallState() == CallSession.CallPhase.Connected)
                            {
                                uiHandler.postDelayed(timerRunnable, 0);
                            }
                        }
                        break;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i)
        {
        }
    };

    /**
     * Sets both the selected state and the tint, so the button's look and isSelected() always
     * agree. The Boolean is unboxed, so it must not be null.
     */
    private void setButtonActive(ImageButton b, Boolean active)
    {
        b.setSelected(active);
        if (active)
        {
            b.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImageSelected));
        } else
        {
            b.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        }
    }

    /**
     * Swaps the call-info panel and the DTMF pane. If either view is missing from the current
     * layout, nothing changes. It needs a created view, which holds because its only caller is the
     * dialer button's click listener.
     */
    private void showDialer(boolean show)
    {

        View callInfoView = getView().findViewById(R.id.callinfo);
        View dtmfPaneView = getView().findViewById(R.id.dtmf_pane);

        if (show)
        {
            if (callInfoView != null && dtmfPaneView != null)
            {
                callInfoView.setVisibility(View.GONE);
                dtmfPaneView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (callInfoView != null && dtmfPaneView != null)
            {
                callInfoView.setVisibility(View.VISIBLE);
                dtmfPaneView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both media flags are cleared before hangUp, so any button refresh that runs afterwards shows
     * microphone and speaker as inactive. The echo trace is exported before the hang-up request.
     */
    private void endCall()
    {
        TraceLog.verbose("APPCOM", "[" + this.getClass().getName() + "] EndCall()");

        endingCall = true;

        getApp().mediaControl.getMediaState().enabled = false;
        getApp().mediaControl.getMediaState().visible = false;

        AnalyticsTracker.getInstance().exportEchoTrace();

        getApp().callEvents.hangUp();
    }

    /**
     * Updates the visible duration number of this controller.
     */
    private void updateDuration()
    {
        // Computes elapsed time as now minus the call start time and formats it as h:mm:ss.
        // Example: 3,725,000 ms gives hours 1, mins 62 - 60 = 2, secs 3725 - 3600 - 120 = 5, shown
        // as "1:02:05".
        long timeInMs = 0;
        boolean valid = false;

        MobileVoipApplication tempApp = getApp();
        if (tempApp != null)
        {
            AppCommunicationControl appControl = getApp().callEvents;
            if (appControl != null)
            {
                if (appControl.getCallStartTime() != null)
                {
                    // valid stays false when the application, the call control or the start time
                    // is missing, and the display then falls back to zero.
                    timeInMs = appControl.getCallStartTime().getTime();
                    valid = true;
                }
            }
            else
            {
                TraceLog.debug("FRAGMENT", "Unable to get AppCommunicationControl");
            }
        }
        else
        {
            TraceLog.debug("FRAGMENT", "Unable to get MobileVoipApplication");
        }

        if (valid)
        {
            // The difference is cast to int, so elapsed values hold up to Integer.MAX_VALUE ms,
            // about 596 hours. Hours are not zero-padded.
            int mseconds = (int) (System.currentTimeMillis() - timeInMs);
            int hours = mseconds / 3600000;
            int mins = mseconds / 60000 - hours * 60;
            int secs = mseconds / 1000 - hours * 3600 - mins * 60;

            this.durationBuilder.setLength(0);
            this.durationBuilder.append(hours);
            this.durationBuilder.append(':');
            // Minutes and seconds are padded to two digits. Example: mins 7 is written as "07".
            if (mins < 10)
                this.durationBuilder.append('0');
            this.durationBuilder.append(mins);
            this.durationBuilder.append(':');
            if (secs < 10)
                this.durationBuilder.append('0');
            this.durationBuilder.append(secs);

            if (durationView != null)
                durationView.setText(this.durationBuilder.toString());
        }
        else
        {
            // No start time is known yet, so zero is shown.
            durationView.setText("0:00:00");
        }
    }

    /**
     * Insert a dial number to the display.
     * The digit is inserted at the caret position.
     * If some text is currently selected, it will be replaced.
     *
     * @param szDigit A string with the digit to add.
     */
    private void insertDigit(String szDigit)
    {
        // The visible field takes the digit. If numberInput is hidden because the number already
        // sits in numberOrNameInput, that field is used.
        EditText insertToEditText = this.numberInput;
        if (insertToEditText.getVisibility() != View.VISIBLE)
            insertToEditText = this.numberOrNameInput;

        // A null or empty digit inserts nothing.
        if ((szDigit == null) || (szDigit.isEmpty()))
            return;

        // Without focus, the caret is moved to the end so that keypad presses append. Example:
        // text "12" with no focus gives caret 2, then "123" with caret 3.
        if (!insertToEditText.hasFocus())
            insertToEditText.setSelection(insertToEditText.length());

        int selStart = insertToEditText.getSelectionStart();
        int selEnd = insertToEditText.getSelectionEnd();

        // With a collapsed selection, the digit is inserted at the caret and the caret moves
        // forward one position, which matches the single-character strings the keypad sends.
        if (selStart == selEnd)
        {
            StringBuilder sbTmp = new StringBuilder(insertToEditText.getText().toString());
            sbTmp.insert(selStart, szDigit);
            insertToEditText.setText(sbTmp);
            insertToEditText.setSelection(++selStart);
            // The avatar lookup is re-requested with the whole updated text after each change.
            getApp().contactsHandler.requestAvatar(insertToEditText.getText().toString());
        }
        else
        {
            // A range selection is replaced by the digit, provided both ends lie within the text.
            // Example: "12345" with selection 1 to 3 and digit "9" becomes "1945" with the caret
            // at 2.
            if ((selStart >= 0) && (selEnd >= 0))
            {
                StringBuilder sbTmp = new StringBuilder(insertToEditText.getText().toString());
                if ((sbTmp.length() > 0) && (selStart < sbTmp.length()) && (selEnd <= sbTmp.length()))
                {
                    sbTmp.replace(selStart, selEnd, szDigit);
                    insertToEditText.setText(sbTmp);
                    insertToEditText.setSelection(++selStart);
                    getApp().contactsHandler.requestAvatar(insertToEditText.getText().toString());
                }
            }
        }
    }

    /**
     * Each charge view is shown with its text when the string is non-empty and hidden when it is
     * null or empty; compareTo("") != 0 is true only for non-empty strings.
     */
    void setCharge(String setupCharge, String charge)
    {
        if ((setupCharge != null) && (setupCharge.compareTo("") != 0))
        {
            connectionFeeView.setText(setupCharge);
            connectionFeeView.setVisibility(View.VISIBLE);
        }
        else
        {
            connectionFeeView.setVisibility(View.GONE);
        }

        if ((charge != null) && (charge.compareTo("") != 0))
        {
            callingChargeView.setText(charge);
            callingChargeView.setVisibility(View.VISIBLE);
        }
        else
        {
            callingChargeView.setVisibility(View.GONE);
        }
    }

    /**
     * Update the network quality indicator on the screen
     *
     * @param szGuiDescription Elaborate text on the network quality.
     * @param szGuiValue       Text on the call quality.
     * @param value            A quality value between 0 and 10.
     */
    void setQuality(String szGuiDescription, String szGuiValue, int value)
    {

        if (qualityText != null)
        {
            if ((szGuiDescription != null) && (szGuiDescription.compareTo("") != 0))
            {
                qualityText.setText(szGuiDescription);
                qualityText.setVisibility(View.VISIBLE);
            }
            else
                qualityText.setVisibility(View.GONE);

            if ((szGuiValue != null) && (szGuiValue.compareTo("") != 0))
            {
                qualityText.setText(szGuiValue);
                qualityText.setVisibility(View.VISIBLE);
            }
            else
                qualityText.setVisibility(View.GONE);
        }

        if (qualityBar != null)
        {
            // The 0..10 value maps to 1 to 5 stars: 0-1 give 1, 2-4 give 2, 5-6 give 3, 7-9 give
            // 4, and 10 gives 5. Any value outside 0..10 leaves the rating unchanged. Example: 6
            // gives 3 stars.
            switch (value)
            {
                case 0:
                case 1:
                    qualityBar.setRating(1);
                    break;
                case 2:
                case 3:
                case 4:
                    qualityBar.setRating(2);
                    break;
                case 5:
                case 6:
                    qualityBar.setRating(3);
                    break;
                case 7:
                case 8:
                case 9:
                    qualityBar.setRating(4);
                    break;
                case 10:
                    qualityBar.setRating(5);
                    break;
            }
        }
    }

    void updateBluetoothButton()
    {
        // The route state from the base class decides whether the Bluetooth row is shown and
        // whether its button can be tapped. Hide removes the row without touching the button.
        switch (getRouteState())
        {
            case Active:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(true);
                // When Bluetooth becomes the active route while the speaker flag is set, the
                // speaker is toggled, flipping that flag.
                if (getApp().mediaControl.getMediaState().enabled)
                {
                    getApp().mediaControl.toggleSpeaker();
                }
                break;
            case Inactive:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(true);
                break;
            case NotClickable:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(false);
                break;
            case Hide:
                bluetoothLayout.setVisibility(View.GONE);
                break;
        }
        // Always redraws the microphone and speaker buttons, because a route change can change
        // which of the two shows as selected.
        updateAudioButtons(getApp().mediaControl.getMediaState());
    }

    @Override
    public void onVolumeChanged(int audioStreamType, int volume)
    {
        // The stream type is only logged; only the new volume is passed on to AudioController.
        TraceLog.verbose("CALL", "audioStreamType: " + audioStreamType + ", volume: " + volume);

        AudioController.getInstance().onVolumeChanged(volume);
    }

    /**
     * Static, so it is loaded from resources on the first view creation and kept for the rest of
     * the process.
     */
    private static String szHello = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TraceLog.verbose("VIEW", "Creating ActiveCall Fragment");
        if (szHello == null)
        {
            szHello = getResources().getString(R.string.hello);
        }


        // Inflate the XML layout.
        View layoutView = inflater.inflate(getLayoutIds(), container, false);


        // Without saved state, the fragment arguments are read with the same keys, so the first
        // creation and a recreation share the code below.
        if (savedInstanceState == null)
        {
            savedInstanceState = getArguments();
        }

        String setupCharge = null;
        String charge = null;
        if (savedInstanceState != null)
        {
            setupCharge = savedInstanceState.getString("setupcharge");
            charge = savedInstanceState.getString("charge");
            headsetInUse = savedInstanceState.getBoolean("headsetInUse");
            headsetAndSpeaker = savedInstanceState.getBoolean("headsetAndSpeakerInUse");
        }

        this.microphoneButton = (ImageButton) layoutView.findViewById(R.id.imagebuttonmicrophone);
        this.microphoneButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        this.microphoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                AudioSettings sett = AudioSettings.getInstance();
                // With microphone gain at zero, muting has no effect to toggle, so the
                // volume-control screen is opened instead.
                int micVolume = sett.getMicGainPercentage(true);

                if (micVolume == 0)
                {
                    getBaseActivity().startDetailsView(VolumeControlFragment.class, null);
                }
                else
                {
                    getApp().mediaControl.toggleMute();

                    // The flags are read after toggleMute. A true visible flag is recorded as
                    // microphone off, and the same flag sets the microphone button's selected
                    // state in updateAudioButtons.
                    UiFlags uiFlags = getApp().mediaControl.getMediaState();

                    if (uiFlags.visible)
                    {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOff), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }
                    else
                    {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOn), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }

                    updateAudioButtons(uiFlags);
                }
            }
        });

            // The dialer button is optional in the layout, so it is null-checked. It reacts only
            // in portrait; in other orientations a tap does nothing.
            this.dialerButton = (ImageButton) layoutView.findViewById(R.id.imagebuttondialer2);
            if (dialerButton != null)
            {
                this.dialerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
                this.dialerButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ShowDialer), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                            // adjust active status on show dialer button
                            setButtonActive(dialerButton, !dialerButton.isSelected());
                            // show dialer
                            showDialer(dialerButton.isSelected());
                        }
                    }
                });
            }

            this.bluetoothButton = (ImageButton) layoutView.findViewById(R.id.imagebuttonbluetooth);
            this.bluetoothButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
            this.bluetoothButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    // turnOn is true only from Inactive. From Active or any other state the tap
                    // turns Bluetooth off, and the button row is then refreshed from the new route
                    // state.
                    boolean turnOn = getRouteState() == RouteState.Inactive;
                    toggleBluetooth(turnOn);
                    updateBluetoothButton();
                }
            });

            this.speakerButton = (ImageButton) layoutView.findViewById(R.id.imagebuttonspeaker);
            this.speakerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
            this.speakerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {

                    // An active Bluetooth route is dropped before the speaker is toggled, so the
                    // two outputs never both show as selected.
                    if (getRouteState() == RouteState.Active)
                    {
                        toggleBluetooth(false);
                    }
                    getApp().mediaControl.toggleSpeaker();
                    UiFlags uiFlags = getApp().mediaControl.getMediaState();
                    // A true enabled flag after the toggle means the speaker is now on, and the
                    // matching analytics event is sent.
                    if (uiFlags.enabled)
                    {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOn), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }
                    else
                    {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOff), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }

                    updateAudioButtons(uiFlags);
                }
            });

            FloatingActionButton fab = layoutView.findViewById(R.id.fab_end_call);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Guards against double taps; endCall sets endingCall, so only the first tap
                    // sends hangUp.
                    if (!endingCall)
                    {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_EndCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                        endCall();
                    }
                }
            });

            FloatingActionButton fab2 = layoutView.findViewById(R.id.fab_hide_active_call);
            fab2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Leaves this screen through the activity's back handling rather than ending
                    // the call.
                    getActivity().onBackPressed();
                }
            });

            FloatingActionButton fab3 = layoutView.findViewById(R.id.fab_selected_call_type);

            fab3.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Shows the information for the stored call type, which loadCallType reads
                    // back.
                    int selectedCallType = callTypeMenu.loadCallType();
                    callTypeMenu.showCallTypeInfo(selectedCallType, true);
                }
            });

            // The menu is created after the fab3 listener is attached, which works because the
            // listener reads the field only when it is tapped.
            callTypeMenu = new CallTypeMenu(this);

            callTypeMenu.bindBottomSheet(layoutView);
        // For the Callmi application type, the call-type button is hidden.
        if (getApp().getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            fab3.setVisibility(View.GONE);
        }

        // Reset on every view creation, so a recreated screen accepts the end-call button again.
        this.endingCall = false;
        this.dialerHidden = false;
        this.numberInput = (EditText) layoutView.findViewById(R.id.number);
        this.numberOrNameInput = (EditText) layoutView.findViewById(R.id.number_or_name);


        TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]onCreateView > textviewPhoneNumber: " + numberInput);

        this.durationView = layoutView.findViewById(R.id.textviewduration);

        // For Connected, Ended or Idle the duration comes from the call start time. Any other
        // phase means the call is still being set up, so zero is shown.
        CallPhase callPhase = getApp().callEvents.getCurrentCallState();
        if (callPhase == CallPhase.Connected || callPhase == CallPhase.Ended || callPhase == CallPhase.Idle)
        {
            updateDuration();
        }
        else
        {
            durationView.setText("0:00:00");

            AudioSettings audioSettings = AudioSettings.getInstance();
            int micGainPercentage = audioSettings.getMicGainPercentage(true);

            // During setup, a microphone gain from 0 up to 59 percent triggers a short toast
            // warning about low volume.
            if (micGainPercentage >= 0 && micGainPercentage < 60)
            {
                getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }

        // Quality is reset to the measuring text and zero stars until the first quality broadcast
        // arrives.
        qualityText = (TextView) layoutView.findViewById(R.id.call_quality_text);
        if (qualityText != null)
        {
            qualityText.setText(getBaseResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
            qualityText.setVisibility(View.VISIBLE);
        }

        qualityBar = (RatingBar) layoutView.findViewById(R.id.call_quality_value);
        if (qualityBar != null)
        {
            qualityBar.setRating(0);
        }

        // The saved charge texts are shown at first, then setCharge later in this method
        // overwrites them with the live values from callEvents.
        this.connectionFeeView = (TextView) layoutView.findViewById(R.id.textviewConnectionFee);
        if ((setupCharge != null) && (!setupCharge.isEmpty()))
        {
            if (connectionFeeView != null)
            {
                connectionFeeView.setText(setupCharge);
            }
        }

        this.callingChargeView = (TextView) layoutView.findViewById(R.id.textviewCallingCharge);
        if (this.callingChargeView != null)
        {
            if ((charge != null) && (!charge.isEmpty()))
            {
                this.callingChargeView.setText(charge);
            }
            else
            {
                this.callingChargeView.setVisibility(View.GONE);
            }
        }

        // This view is looked up by its resource name at runtime, so a layout without it gives
        // null, which the null checks below handle.
        this.callingStateView = (TextView) layoutView.findViewById(this.getBaseResources().getIdentifier("textviewCallingState", "id", this.getPackageName()));
        if (this.callingStateView != null)
            this.callingStateView.setVisibility(View.GONE);
        // callState is null at this point, so this always counts as a change; a Connected call
        // starts the duration timer here.
        setCallState(getApp().callEvents.getCurrentCallState());

        // bluetooth button

        this.bluetoothLayout = (LinearLayout) layoutView.findViewById(R.id.linearLayoutBluetooth);

        // Dialer area
        // 1
        this.digitButton1 = (ImageButton) layoutView.findViewById(R.id.imagebutton1);
        // Click sounds are off for every keypad button; each button sends its tone first and then
        // echoes the character into the number field.
        this.digitButton1.setSoundEffectsEnabled(false);
        this.digitButton1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEvents.sendDtmf("1");
                insertDigit("1");
            }
        });

        // 2
        this.digitButton2 = (ImageButton) layoutView.findViewById(R.id.imagebutton2);
        this.digitButton2.setSoundEffectsEnabled(false);
        this.digitButton2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEvents.sendDtmf("2");
                insertDigit("2");
            }
        });

        // 3
        this.digitButton3 = (ImageButton) layoutView.findViewById(R.id.imagebutton3);
        this.digitButton3.setSoundEffectsEnabled(false);
        this.digitButton3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEvents.sendDtmf("3");
                insertDigit("3");
            }
        });

        // 4
        this.digitButton4 = (ImageButton) layoutView.findViewById(R.id.imagebutton4);
        this.digitButton4.setSoundEffectsEnabled(false);
        this.digitButton4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEvents.sendDtmf("4");
                insertDigit("4");
            }
        });

        // 5
        this.digitButton5 = (ImageButton) layoutView.findViewById(R.id.imagebutton5);
        this.digitButton5.setSoundEffectsEnabled(false);
        this.digitButton5.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEvents.sendDtmf("5");
                insertDigit("5");
            }
        });

        // 6
        this.digitButton6 = (ImageButton) layoutView.findViewById(R.id.imagebutton6);
        this.digitButton6.setSoundEffectsEnabled(false);
        this.digitButton6.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEvents.sendDtmf("6");
                insertDigit("6");
            }
        });

        // 7
        this.digitButton7 = (ImageButton) layoutView.findViewById(R.id.imagebutton7);
        this.digitButton7.setSoundEffectsEnabled(false);
        this.digitButton7.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEvents.sendDtmf("7");
                insertDigit("7");
            }
        });

        // 8
        this.digitButton8 = (ImageButton) layoutView.findViewById(R.id.imagebutton8);
        this.digitButton8.setSoundEffectsEnabled(false);
        this.digitButton8.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEvents.sendDtmf("8");
                insertDigit("8");
            }
        });

        // 9
        this.digitButton9 = (ImageButton) layoutView.findViewById(R.id.imagebutton9);
        this.digitButton9.setSoundEffectsEnabled(false);
        this.digitButton9.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEvents.sendDtmf("9");
                insertDigit("9");
            }
        });

        // 0
        this.digitButton0 = (ImageButton) layoutView.findViewById(R.id.imagebutton0);
        this.digitButton0.setSoundEffectsEnabled(false);
        this.digitButton0.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEvents.sendDtmf("0");
                insertDigit("0");
            }
        });

        // Pound
        this.poundButton = (ImageButton) layoutView.findViewById(R.id.imagebuttonpound);
        this.poundButton.setSoundEffectsEnabled(false);
        this.poundButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEvents.sendDtmf("#");
                insertDigit("#");
            }
        });

        // Star
        this.starButton = (ImageButton) layoutView.findViewById(R.id.imagebuttonstar);
        this.starButton.setSoundEffectsEnabled(false);
        this.starButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEvents.sendDtmf("*");
                insertDigit("*");
            }
        });

        String szPhoneNumber = getApp().callEvents.getCurrentPhoneNumber();
        String szCallerName = getApp().callEvents.getCurrentContactName();
        // The name and the number are displayed separately only when a name exists and differs
        // from the number, ignoring case. Otherwise the number alone fills numberOrNameInput,
        // which is then selectable.
        if ((szCallerName != null) && (numberOrNameInput != null) && (szCallerName.compareToIgnoreCase(szPhoneNumber) != 0))
        {
            TraceLog.verbose("ACTIVECALL", " -----====== SET Name: " + szCallerName + " AS PHONE NUMBER ======-----");
            numberOrNameInput.setText(szCallerName);
            numberOrNameInput.setTextIsSelectable(false);
            numberInput.setText(szPhoneNumber);
            numberInput.setVisibility(View.VISIBLE);
        }
        else
        {
            if (numberOrNameInput != null)
            {
                TraceLog.verbose("ACTIVECALL", " -----====== SET PhoneNumber: " + szPhoneNumber + " AS PHONE NUMBER ======-----");

                numberOrNameInput.setText(szPhoneNumber);
                numberOrNameInput.setTextIsSelectable(true);
                numberInput.setText("");
                numberInput.setVisibility(View.INVISIBLE);
            }
            else
            {
                numberInput.setText(szPhoneNumber);
                numberInput.setVisibility(View.VISIBLE);
            }
        }

        // Runs after every button and layout lookup above, because it updates the Bluetooth row
        // and the audio buttons.
        updateBluetoothButton();

        // Only created here; onStart, which runs after view creation, starts it.
        volumeWatcher = new VolumeWatcher(getContext());
        // The charges and the cached avatar are read under CLock, and the unlock sits in finally
        // so that an exception still releases the lock.
        CLock.getInstance().myLock();
        try
        {
            setCharge(getApp().callEvents.getSetupChargeText(), getApp().callEvents.getChargeText());
            shownInfo = getApp().contactsHandler.getCachedAvatar(getApp().callEvents.getCurrentPhoneNumber());
            if (shownInfo != null && avatarView != null)
            {
                // Both checks can pass. The thumbnail is set last, so it wins whenever both
                // permissions are enabled and both images exist.
                if (getApp().permissionChecker.isEnabled(PermissionKeys.Permission.show_SmallContactAvatars) && shownInfo.picture != null)
                {
                    avatarView.setImageBitmap(shownInfo.picture);
                }
                if (getApp().permissionChecker.isEnabled(PermissionKeys.Permission.show_LargeContactAvatars) && shownInfo.thumbnail != null)
                {
                    avatarView.setImageBitmap(shownInfo.thumbnail);
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        return layoutView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Returns the activity's volume keys to the default stream, releases any proximity lock
        // still held, and stops the volume watcher.
        getBaseActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        CallManager.getInstance().setProximityLock(getBaseActivity(), Boolean.FALSE);

        if (volumeWatcher != null)
            volumeWatcher.stopWatching();
    }

    @Override
    public void onDestroyView()
    {
        TraceLog.verbose("APPCOM", "[" + this.getClass().getName() + "] onDestroyView() > m_bEndingCall: " + endingCall);

        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Undoes onResume: the screen may sleep again, the headset receiver is removed, and the
        // timer stops.
        getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getApplicationContext().unregisterReceiver(headsetReceiver);
        synchronized (uiHandler)
        {
            uiHandler.removeCallbacks(timerRunnable);
        }

        synchronized (proximityListener)
        {
            // Unregisters under the same setting and sensor-list checks used for registration in
            // onResume, and holds the listener's monitor while doing so.
            if (AudioSettings.getInstance().isProximitySensorEnabled())
            {
                if ((sensors != null) && (sensors.size() > 0))
                {
                    TraceGuard.logFormatted(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
                    sensorManager.unregisterListener(proximityListener);
                    proximityRegistered = false;
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the last plug state
        // at once and HeadsetReceiver sets the headset flags right away.
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetReceiver();
        getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter);

        CallPhase callState = getApp().callEvents.getCurrentCallState();
        // A call that already ended or went idle while the screen was away gets a return
        // scheduled, unless one is pending already.
        if (callState == CallPhase.Ended || callState == CallPhase.Idle)
        {
            if (!returnScheduled)
            {
                // The fragment is looked up by its class-name tag in CallActivity and called on
                // that activity's UI thread; nothing happens if no fragment is registered under
                // that tag.
                CallActivity.instance.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ActiveCallFragment fragment = (ActiveCallFragment) CallActivity.instance
                                .getSupportFragmentManager()
                                .findFragmentByTag(ActiveCallFragment.class.getName());

                        if (fragment != null)
                        {
                            fragment.scheduleReturn();
                        }
                    }
                });
            }
        }
        else
        {
            Bundle args = getArguments();
            if (args != null)
            {
                // The headset flags are re-read from the arguments, not from saved state, before
                // the audio buttons are redrawn.
                headsetInUse = args.getBoolean("headsetInUse");
                headsetAndSpeaker = args.getBoolean("headsetAndSpeakerInUse");
            }
            updateAudioButtons(getApp().mediaControl.getMediaState());

            // The screen is kept on for a live call, and onPause clears this flag again.
            getBaseActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Register for sensor manager
            this.sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            this.sensors = this.sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

            synchronized (proximityListener)
            {
                if (AudioSettings.getInstance().isProximitySensorEnabled())
                {
                    if ((sensors != null) && (sensors.size() > 0))
                    {
                        TraceGuard.logFormatted(this, "onResume - REGISTER PROXIMITY LISTENER **************");
                        // Only the first proximity sensor in the list is used, and only when the
                        // proximity setting is enabled.
                        sensorManager.registerListener(proximityListener, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
                        proximityRegistered = true;
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys match the ones onCreateView reads back. The charge texts come from the views,
        // so they hold what was last displayed.
        outState.putString("setupcharge", connectionFeeView.getText().toString());
        outState.putString("charge", callingChargeView.getText().toString());
        outState.putBoolean("headsetInUse", headsetInUse);
        outState.putBoolean("headsetAndSpeakerInUse", headsetAndSpeaker);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Watches the stream type that AudioController currently uses; volume changes come back
        // through onVolumeChanged.
        if (volumeWatcher != null)
            volumeWatcher.startWatching(AudioController.getInstance().getStreamType(), this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Returns true only when the phase changed to something other than Connected. A Connected
     * phase, changed or repeated, and any repeated non-Connected phase return false.
     */
    public boolean setCallState(CallPhase state)
    {
        if (this.callState != state)
        {
            if (this.callingStateView != null)
            {
                // The label shows callEvents' current state rather than the state argument, and it
                // is made visible on the first change.
                this.callingStateView.setText(getApp().callEvents.getCurrentCallState().toString());
                if (!this.callingStateView.isShown())
                    this.callingStateView.setVisibility(View.VISIBLE);
            }

            callState = state;

            switch (state)
            {
                case Connected:
                    synchronized (uiHandler)
                    {
                        // Removing before posting leaves exactly one pending tick, which is first
                        // due one second from now.
                        uiHandler.removeCallbacks(timerRunnable);
                        uiHandler.postDelayed(timerRunnable, 1000);
                    }
                    break;
                default:
                    return true;
            }
        }
        else
        {
            // A repeated Connected restarts the one-second delay; repeats of any other phase do
            // nothing.
            if (state == CallPhase.Connected)
            {
                synchronized (uiHandler)
                {
                    uiHandler.removeCallbacks(timerRunnable);
                    uiHandler.postDelayed(timerRunnable, 1000);
                }
            }
        }

        return false;
    }

    private Runnable resetCallRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Clears the microphone and speaker flags like endCall does, but only logs if the
            // application or media control is missing.
            if (getApp() != null && getApp().mediaControl != null)
            {
                getApp().mediaControl.getMediaState().enabled = false;
                getApp().mediaControl.getMediaState().visible = false;
            }
            else
            {
                TraceLog.debug("FRAGMENT", "Application or MediaControl is empty. Something went wrong!");
            }

            AnalyticsTracker.getInstance().exportEchoTrace();

            // The call is stopped through CallManager using the hosting activity. returnScheduled
            // is cleared only after this runs, so a new return can be scheduled only once this one
            // has finished.
            CallManager.getInstance().stopCall((BaseActivity) getActivity());

            returnScheduled = false;
        }
    };

    public void scheduleReturn()
    {
        // The timer stops immediately, even when a return is already pending.
        uiHandler.removeCallbacks(timerRunnable);
        if (!returnScheduled)
        {
            // The reset runs 1500 ms later. Example: two call-ended broadcasts within that window
            // still produce a single reset.
            delayHandler.postDelayed(resetCallRunnable, 1500);
            returnScheduled = true;
        }
    }

    private Runnable timerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Redraws the duration and then reschedules itself one second later, so ticks continue
            // until a removeCallbacks on uiHandler stops them.
            updateDuration();

            synchronized (uiHandler)
            {
                uiHandler.removeCallbacks(timerRunnable);
                uiHandler.postDelayed(timerRunnable, 1000);
            }
        }
    };

    // REGISTER BROADCAST RECEIVERS
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
    {
        // Each broadcast id is tied to one update method; the base class registers its own
        // receivers last. A Bluetooth audio-route request is acted on only while the fragment is
        // visible and its toggle state is BluetoothOn.
        broadcastSubscription.register("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new BroadcastEvents.IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                if (isVisible() && getToggleState() == ToggleState.BluetoothOn)
                    requestBluetoothAudio();
            }
        });

        broadcastSubscription.register("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new BroadcastEvents.IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // A missing extra reads as -1 and is ignored; any other code is mapped to a phase
                // by CallPhase.fromCode.
                int state = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
                if (state != -1)
                {
                    setCallState(CallPhase.fromCode(state));
                }
            }
        });

        broadcastSubscription.register("finerae.MobileVoip.BroadcastId.CHARGE", new BroadcastEvents.IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // Either charge extra may be absent; setCharge hides the view for a null string.
                setCharge(intent.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE"), intent.getStringExtra("solredor.MobileVoip.Value.CHARGE"));
            }
        });

        broadcastSubscription.register("finerae.MobileVoip.BroadcastId.QUALITY", new BroadcastEvents.IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // A missing quality integer defaults to 0, which shows one star.
                setQuality(intent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING"), intent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING"), intent.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", 0));
            }
        });

        broadcastSubscription.register("MobibleVoipApplication_Broadcast_Call_Ended", new BroadcastEvents.IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                TraceLog.verbose("FRAGMENT", String.format(Locale.US, "receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s", getFragmentTag()));
                // After a call-ended broadcast the screen returns through the same delayed path
                // used by onResume.
                scheduleReturn();
            }
        });

        broadcastSubscription.register("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new BroadcastEvents.IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // Redraws the Bluetooth row whenever the base class reports a button state change.
                updateBluetoothButton();
            }
        });

        super.registerBroadcastReceivers(broadcastSubscription);
    }

    /**
     * The cases are tried in order. Active Bluetooth forces speaker off and Bluetooth on. A tablet
     * without a wired headset shows the speaker as selected and leaves the Bluetooth button as it
     * is. A headset in use with the speaker flag set records headsetAndSpeaker. Otherwise the
     * speaker button follows the flag, Bluetooth is shown off and headsetAndSpeaker is cleared.
     */
    public void updateAudioButtons(UiFlags flags)
    {
        // The microphone button follows the visible flag of the media state.
        setButtonActive(microphoneButton, flags.visible);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (getRouteState() == RouteState.Active)   // if bluetooth is active, speaker off
        {
            setButtonActive(speakerButton, false);
            setButtonActive(bluetoothButton, true);

        }
        else if (isTablet && !AudioController.getInstance().isWiredHeadsetOn())
        {
            setButtonActive(speakerButton, true);

        }
        else if(headsetInUse && flags.enabled)
        {
            headsetAndSpeaker = true;
            setButtonActive(speakerButton, true);
        }
        else
        {
            setButtonActive(speakerButton, flags.enabled);
            setButtonActive(bluetoothButton, false);
            headsetAndSpeaker = false;
        }
    }

    private class HeadsetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            UiFlags flags = getApp().mediaControl.getMediaState();
            // For ACTION_HEADSET_PLUG, a state of 0 means unplugged and 1 means plugged in; a
            // missing extra reads as -1 and only triggers the final redraw.
            int state = intent.getIntExtra("state", -1);
            switch (state)
            {
                case 0:
                    TraceLog.verbose("onreceive", "off");
                    // On unplug, a tablet switches the speaker on and sets both the speaker flag
                    // and headsetInUse, while a phone just clears headsetInUse. headsetAndSpeaker
                    // is cleared in both cases.
                    if (isTablet)
                    {
                        flags.enabled = true;
                        getApp().mediaControl.setSpeakerOn(true);
                        headsetInUse = true;
                    }
                    else
                    {
                        headsetInUse = false;
                    }
                    headsetAndSpeaker = false;

                    break;
                case 1:
                    TraceLog.verbose("onreceive", "on");
                    // On plug-in, the speaker is restored from headsetAndSpeaker: true turns it
                    // on, false turns it off. The flag object and the media control are kept in
                    // step.
                    if(headsetAndSpeaker)
                    {
                        getApp().mediaControl.setSpeakerOn(true);
                        flags.enabled = true;
                    }
                    else
                    {
                        getApp().mediaControl.setSpeakerOn(false);
                        flags.enabled = false;
                    }
                    headsetInUse = true;
                    break;
                default:
                    break;
            }
            // The flag object edited above is the shared media state, so the redraw reflects the
            // new speaker setting.
            updateAudioButtons(flags);
        }
    }

    /**
     * Static so onCreateView can inflate the layout without instance state.
     */
    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_activecall;
    }
}
