/*
 * Routes call actions from the UI and keeps process-wide call state in static fields: the last
 * activity that started a call, a count of active calls and a proximity wake lock. Each start
 * method records its activity as currentActivity before handing off to the application's
 * callEvents, so later count broadcasts and stopCall can reach that activity. stopCall runs
 * cleanupActivity for the passed activity and, if it is a different object, for the remembered
 * one. Each cleanup lowers the counter by one, never below zero, and broadcasts the new value.
 * incrementCallCount raises the counter and broadcasts it.
 */
package app.comms;

import GarleLin.CLock;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;

import androidx.core.content.ContextCompat;

import app.calls.AnalyticsTracker;
import app.log.TraceGuard;
import app.log.TraceLog;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.VoipBlast.R;

public class CallManager {
    /**
     * Creates the single instance on first use and returns the same one afterwards; the protected
     * constructor still allows subclasses.
     */
    public static CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }

        return instance;
    }
    private static CallManager instance;

    /**
     * Taken from the first activity passed to setProximityLock and reused by every later call,
     * since it is static.
     */
    private static PowerManager powerManager = null;
    /**
     * Created once with the proximity screen-off level; after that it is only acquired or
     * released, so one lock object serves all calls.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Raised by incrementCallCount and lowered by broadcastActiveCallCount, which stops at zero so
     * extra cleanups leave it at 0 instead of going negative.
     */
    private static int activeCallCount = 0;

    protected CallManager() {}

    /**
     * Set by every start method; broadcastActiveCallCount sends through it, and stopCall cleans it
     * up as well as the activity it is given.
     */
    private static BaseActivity currentActivity = null;

    /**
     * Tears down one activity's call UI while holding the CLock lock and the trace guard. It stops
     * the call service's foreground state only when the service is bound, unbinds the service and
     * finishes a CallActivity. The count decrement and broadcast still run when activity is null,
     * so every call of this method lowers the count by one.
     */
    private void cleanupActivity(final BaseActivity activity) {
        CLock.getInstance().myLock();
        try {
            TraceGuard.enter();
            try {
                if (activity != null) {
                    if (activity.getMobileApplication().isServiceBound()) {
                        activity.getMobileApplication().getCallService().stopForeground(true);
                    }
                }

                if (activity != null) {
                    activity.getMobileApplication().unbindCallService();

                    if (activity instanceof CallActivity) {
                        ((CallActivity) activity).stopCallActivity();
                    }
                }
                // Runs after the teardown, so listeners receive the lowered count only once the
                // service is unbound.
                broadcastActiveCallCount(activity);
            } finally {
                TraceGuard.exit();
            }
        } finally {
            // unlock
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Acquires the wake lock when bLockActivated is true and releases it when false, in each case
     * only if the held state differs, so repeated calls with the same value change nothing. The
     * Boolean is unboxed, so a null value lands in the catch block and is only logged.
     */
    public void setProximityLock(final BaseActivity activity, Boolean bLockActivated) {
        try {
            // the wake lock level is read by reflection; any failure is only logged
            int proximityScreenOffWakeLock = (Integer)(PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null));

            if (powerManager == null) {
                powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
            }

            if ((wakeLock == null) && (powerManager != null)) {
                // The wake lock tag comes from a string resource and falls back to this class's
                // name when that resource is empty.
                String purpose = activity.getResources().getString(R.string.hello);
                if ((purpose == null) || (purpose.isEmpty())) {
                    purpose = getClass().getName();
                }

                wakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock, purpose);
            }

            if ((wakeLock != null) && (powerManager != null)) {
                if (bLockActivated) {    // Acquire
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                } else {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        } catch (Throwable e) {
            TraceLog.debugWithCause("MobileVoip", "", e);
        }
    }

//region startCall

    public boolean startVoipCall(String number, String name, String description, BaseActivity activity) {
        // Records the activity for stopCall and count broadcasts, then returns whatever
        // tryStartCallBack reports.
        MobileVoipApplication application = (MobileVoipApplication)activity.getApplication();

        CallManager.currentActivity = activity;
        return application.callEvents.tryStartCallBack(activity, number, name, description);
    }

    /**
     * Follows the same pattern as startVoipCall but starts a local call through
     * callEvents.startCall with the access number.
     */
    public boolean startLocalCall(String callNumber, String accessNumber, BaseActivity activity) {
        MobileVoipApplication application = (MobileVoipApplication)activity.getApplication();

        currentActivity = activity;
        return application.callEvents.startCall(callNumber, accessNumber, activity);
    }

    /**
     * Cleans up the passed activity first, then the remembered one unless both are the same
     * object. One stop can therefore run two cleanups: with a count of 2 and two different
     * activities, the count ends at 0.
     */
    public void stopCall(BaseActivity activity) {
        TraceLog.verbose("CALLCONTROL", "@@@@@@@@@@@@@ StopCallActivity @@@@@@" + activity + "(" + CallManager.currentActivity + ")");

        if (activity != null) {
            cleanupActivity(activity);
        }

        if ((CallManager.currentActivity != null) && (CallManager.currentActivity != activity)) {
            cleanupActivity(CallManager.currentActivity);
        }
    }

    /**
     * The broadcast goes through currentActivity, not the parameter; when currentActivity is null
     * the decrement still happens but no broadcast is sent.
     */
    public void broadcastActiveCallCount(final BaseActivity activity) {
        if (activeCallCount > 0) {
            activeCallCount--;
        }

        Intent counterIntent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        counterIntent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        TraceLog.verbose("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount) + "}");
        if (CallManager.currentActivity != null) {
            CallManager.currentActivity.sendBroadcast(counterIntent);
        }
    }

    public int getActiveCallCount()
    {
        return CallManager.activeCallCount;
    }

    /**
     * Raises the count and broadcasts it through the passed activity, so here, unlike the
     * decrement path, a null activity causes a NullPointerException.
     */
    public void incrementCallCount(BaseActivity activity) {
        CallManager.activeCallCount++;

        Intent counterIntent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        counterIntent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        TraceLog.verbose("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount) + "}");
        activity.sendBroadcast(counterIntent);
    }

    /**
     * Dispatches the chosen fab item for a number: call back, local access, SMS, top-up or VoIP.
     * Each known item also logs a stats event under strCategory with a total-clicks label. An
     * unknown id or an empty number does nothing beyond recording the activity.
     */
    public void startCall(String strCategory, int iFabItem, String strNumber, String strName, BaseActivity activity) {
        MobileVoipApplication application = (MobileVoipApplication)activity.getApplication();

        currentActivity = activity;

        // On API 23 and above, a denied READ_PHONE_STATE only writes a log entry. In that case the
        // emergency check is skipped and the dispatch below still runs.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (currentActivity != null)
                && (ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)) {
            TraceLog.debug("PERMISSION",
                    "[" + getClass().getName() + "] startCall() -> We've not been granted the READ_PHONE_STATE permission");
        } else if (PhoneNumberUtils.isEmergencyNumber(strNumber)) {
            // Emergency numbers return here without dispatch. The number is handed to the dialer.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + strNumber));
            activity.startActivity(intent);
            return;
        }

        // An empty number skips every action and its stats event.
        if (strNumber.length() > 0) {
            AnalyticsTracker.getInstance().applyTraceBufferSize();

            switch (iFabItem) {
                case R.id.fab_call_back_type:
                    application.callEvents.startCallBackWithCallerIdChooser(activity, strNumber, strName);

                    application.getStatsTracker().trackEvent(
                            strCategory,
                            activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeCallBack),
                            activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                    break;
                case R.id.fab_local_access_type:
                    application.callEvents.startLocalAccess(activity, strNumber, strName);

                    application.getStatsTracker().trackEvent(
                            strCategory,
                            activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeLocalAccess),
                            activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                    break;
                case R.id.fab_sms_type:
                    // The messages screen receives a new-conversation flag, the number and a name
                    // that is never null: an empty string stands in when strName is null.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("new", true);
                    bundle.putString("number", strNumber);
                    String tempName = "";
                    if (strName != null) {
                        tempName = strName;
                    }
                    bundle.putString("name", tempName);

                    activity.handleNavigation(R.id.nav_messages, bundle);

                    application.getStatsTracker().trackEvent(
                            strCategory,
                            activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeMessage),
                            activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                    break;
                case R.id.fab_topup_type:
                    // Top-up receives only the number, under the key phonenumber.
                    bundle = new Bundle();
                    bundle.putString("phonenumber", strNumber);

                    activity.handleNavigation(R.id.nav_topup, bundle);

                    application.getStatsTracker().trackEvent(
                            strCategory,
                            activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeTopUp),
                            activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                    break;
                case R.id.fab_voip_type:
                    // The call starts here only when callEvents reports that no caller ID is
                    // required; the VoIP stats event is tracked either way.
                    if (! application.callEvents.checkCallerIdRequired(iFabItem, strNumber, strName)) {
                        activity.startCall(iFabItem, strNumber, strName);
                    }

                    application.getStatsTracker().trackEvent(
                            strCategory,
                            activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeVoip),
                            activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                    break;
                default:
                    break;
            }
        }
    }

//endregion
}
