/*
 * Fills two rows of four text views, one row per leg, from IPhone2PhoneControl.CallInformation.
 * The information arrives in three ways: read directly when the view is created, rebuilt from the
 * extras of an UPDATE broadcast, and re-read by a one-second poll that runs between onResume and
 * onPause. An END broadcast writes the end cause into the status line. Once close is called, it
 * stops the poll and leaves through CallManager after a delay. The end-call button only asks the
 * core to end the call; the screen stays until close runs.
 */
package app.contactdetails;

import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.comms.AppCommunicationControl;
import app.comms.CallManager;
import app.log.TraceLog;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Call screen of a call back: the server rings the user's own phone (leg A) and the called number
 * (leg B) and joins them. Shows each leg's number, state, connected time and tariff from the
 * core's updates, polled once a second while shown, and lets the user end the call.
 */
public class CallbackDetailFragment extends BaseFragment {
    /**
     * Prefix of every extra read from the Phone2Phone broadcasts; for example, EXTRA + "ANR" holds
     * the A leg's number.
     */
    private static final String EXTRA = "solredor.MobileVoip.Phone2Phone.";

    private final Handler uiHandler = new Handler();
    private TextView[] aSideViews;
    private TextView[] bSideViews;
    private TextView statusView;
    /**
     * Set by the first close and never reset, so the delayed leave is posted only once per
     * fragment.
     */
    private boolean closing = false;

    /**
     * Re-reads the call information every second, so the connected time keeps counting between
     * the core's updates.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // getApp can be null while the fragment is detached. The poll then skips this round
            // but still reschedules itself.
            AppCommunicationControl communication = getApp() != null ? getApp().callEvents : null;
            if (communication != null) {
                showCallInformation(communication.getPhone2PhoneCallInformation());
            }
            // Removing before posting keeps at most one poll pending, even if onResume has already
            // posted one.
            uiHandler.removeCallbacks(pollRunnable);
            uiHandler.postDelayed(pollRunnable, 1000);
        }
    };

    private void showCallInformation(IPhone2PhoneControl.CallInformation callInformation) {
        // Updates that arrive before onCreateView has found the views are dropped.
        if (callInformation == null || aSideViews == null) {
            return;
        }
        showSide(callInformation.ASideInfo, aSideViews);
        showSide(callInformation.BSideInfo, bSideViews);
    }

    /**
     * views holds number, state, connected time and tariff, in that order.
     */
    private void showSide(IPhone2PhoneControl.CallInformation.SideInfo side, TextView[] views) {
        views[0].setText(side.Nr);
        int stateText;
        // Any state other than dialing, ringing and connected is shown as idle.
        switch (side.State) {
            case psDialing:
                stateText = R.string.CallbackDetail_StateDialing;
                break;
            case psRinging:
                stateText = R.string.CallbackDetail_StateRinging;
                break;
            case psConnected:
                stateText = R.string.CallbackDetail_StateConnected;
                break;
            default:
                stateText = R.string.CallbackDetail_StateIdle;
                break;
        }
        views[1].setText(stateText);
        int secs = side.ConnectedSecs;
        // Hours do not wrap. For 3725 seconds: 3725/3600 = 1, (3725/60)%60 = 2 and 3725%60 = 5,
        // shown as "1:02:05". Locale.US keeps the digits ASCII.
        views[2].setText(String.format(Locale.US, "%d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60));
        // Without a charge the tariff text is cleared, so an old value does not linger.
        if (side.Charge != null) {
            AppCommunicationControl communication = getApp().callEvents;
            // The tariff text is the formatted setup charge, then " + ", then the tariff formatted
            // with its interval.
            views[3].setText(communication.formatSetupCharge(side.Charge.SetupCharge) + " + " + communication.formatCharge(side.Charge.Tariff, side.Charge.Interval));
        } else {
            views[3].setText("");
        }
    }

    private TextView[] findSideViews(View layoutView, int number, int state, int duration, int charge) {
        // The order must match the indices showSide writes: number, state, time, tariff.
        return new TextView[] {
                layoutView.findViewById(number), layoutView.findViewById(state),
                layoutView.findViewById(duration), layoutView.findViewById(charge)
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TraceLog.verbose("VIEW", "Creating CallbackDetail Fragment");

        View layoutView = inflater.inflate(getLayoutIds(), container, false);
        aSideViews = findSideViews(layoutView, R.id.callback_aside_number, R.id.callback_aside_state, R.id.callback_aside_duration, R.id.callback_aside_charge);
        bSideViews = findSideViews(layoutView, R.id.callback_bside_number, R.id.callback_bside_state, R.id.callback_bside_duration, R.id.callback_bside_charge);
        statusView = layoutView.findViewById(R.id.callback_status);

        FloatingActionButton fab = layoutView.findViewById(R.id.fab_end_call);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status text changes before the core is asked to end, so the user sees it
                // while ending is in progress.
                statusView.setText(R.string.CallbackDetail_Ending);
                getApp().callEvents.endPhone2PhoneAndStop();
            }
        });

        // Shows the current state at once instead of waiting a second for the first poll.
        showCallInformation(getApp().callEvents.getPhone2PhoneCallInformation());
        return layoutView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while the fragment is paused; onResume starts it again.
        uiHandler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHandler.removeCallbacks(pollRunnable);
        // The first poll runs after one second, because the view already shows the state read in
        // onCreateView.
        uiHandler.postDelayed(pollRunnable, 1000);
    }

    /**
     * Leaves the call screen 1.5 s after the call ended, so the end state can be read. Later calls
     * while that is pending do nothing.
     */
    public void close() {
        TraceLog.verbose("CALLBACK", "[" + getClass().getName() + "] close() > closing: " + closing);
        if (closing) {
            return;
        }
        closing = true;
        uiHandler.removeCallbacks(pollRunnable);
        // The activity is read now rather than when the delayed stop runs 1.5 s later.
        final BaseActivity activity = getBaseActivity();
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CallManager.getInstance().stopCall(activity);
            }
        }, 1500);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        subscription.register("solredor.MobileVoip.Phone2Phone.UPDATE", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // Missing extras fall back to 0 or false, and missing numbers to null. Every
                // update rebuilds the whole CallInformation from both legs' extras.
                showCallInformation(new IPhone2PhoneControl.CallInformation(
                        intent.getStringExtra(EXTRA + "ANR"), intent.getIntExtra(EXTRA + "ASTATE", 0), intent.getIntExtra(EXTRA + "ACONNECTEDSECS", 0),
                        intent.getBooleanExtra(EXTRA + "ACHARGEVALID", false), intent.getLongExtra(EXTRA + "ASETUP", 0), intent.getLongExtra(EXTRA + "ATARIF", 0), intent.getIntExtra(EXTRA + "AINTERVAL", 0),
                        intent.getStringExtra(EXTRA + "BNR"), intent.getIntExtra(EXTRA + "BSTATE", 0), intent.getIntExtra(EXTRA + "BCONNECTEDSECS", 0),
                        intent.getBooleanExtra(EXTRA + "BCHARGEVALID", false), intent.getLongExtra(EXTRA + "BSETUP", 0), intent.getLongExtra(EXTRA + "BTARIF", 0), intent.getIntExtra(EXTRA + "BINTERVAL", 0)));
            }
        });

        subscription.register("solredor.MobileVoip.Phone2Phone.END", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // A missing cause is parsed from 0.
                IPhone2PhoneControl.EndCause endCause = IPhone2PhoneControl.EndCause.parse(intent.getIntExtra(EXTRA + "ENDCAUSE", 0));
                statusView.setText(getBaseResources().getString(R.string.CallbackDetail_Ended, endCause.toString()));
            }
        });

        // The base class adds its own registrations after these two.
        super.registerBroadcastReceivers(subscription);
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_callback;
    }
}
