/*
 * Bridges the native call core and the Android side of the app. It receives the core's callbacks
 * for outgoing VoIP calls, phone-to-phone callback calls, peer-to-peer sessions, SMS and local
 * access requests, and turns them into state changes, tones, dialogs, foreground notifications,
 * call log entries and broadcast intents; it also exposes the user-side start and stop operations
 * that call into the core. Most calls into the core singletons are wrapped in CLock lock/unlock
 * pairs, while P2P state changes go through onP2PEvent under p2pStateLock. An outgoing VoIP call
 * moves through setCurrentCallState (Dialing, Ringing, Connected, Ended, Idle), and its call log
 * entry is prepared at the end and written either by TotalCharge with the charge or by a delayed
 * waitForCharge without it. The constructor registers broadcast receivers and the phone state
 * listener, and initialize must run before any callback or broadcast arrives, since those use the
 * collaborators it stores.
 */
package app.comms;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import GarleLin.Vtp.VtpProxies;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import app.calllog.CallLogWriter;
import app.calllog.ContactEnrichment;
import app.calllog.ErrorCode;
import app.calllog.PhoneNumber;
import app.calls.VerificationIdGenerator;
import app.comms.AppUserControlApi.DialogRequest.DialogButton;
import app.log.CpuUsageMonitor;
import app.log.TraceGuard;
import app.log.TraceLog;
import app.core.CrashReporter;
import app.contactdetails.CallbackDetailFragment;
import app.contactdetails.LoginFragment;
import app.contacts.DialerFragment;
import app.callerid.CallerIdFragment;
import app.callerid.CustomerServiceFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.LocalAccessFragment;
import app.callerid.NotiboxFragment;
import app.callerid.RegistrationFragment;
import app.network.CallQualityMonitor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.DebugTrace;
import shared.MobileVoip.MobileApplication;


public class AppCommunicationControl implements CallSession {
  /**
   * Incoming session event that also carries the caller's display name; IP2PIncommingSession
   * builds it from the core callback.
   */
  private class IncomingSessionEvent extends SessionEvent{
    public String callerName;
    public IncomingSessionEvent(IP2P.SessionType sessionType, String p2pOtherParty, String otherPartyName, String info, P2PEventType eventType) {
      super(sessionType, p2pOtherParty, info, eventType);
      callerName = otherPartyName;
    }

    /**
     * Calls super first, so the intent already holds the info, number and session type from
     * InfoEvent and SessionEvent when the name is added.
     */
    @Override
    protected void addExtras(Intent intent) {
      super.addExtras(intent);
      intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", callerName);
    }
  }

  /**
   * Raised by resetP2P. In onP2PEvent it takes every non-idle P2P state back to idle, with the
   * same teardown as an end.
   */
  private class ResetEvent extends InfoEvent {
    public ResetEvent(String info) {
      super(info, P2PEventType.reset);
    }
  }

  /**
   * Raised by endP2PSession only after the core accepted the end request with result 0, so a
   * failed end leaves the P2P state as it was.
   */
  private class EndEvent extends InfoEvent {
    public EndEvent(String info) {
      super(info, P2PEventType.end);
    }
  }

  /**
   * Raised from IP2PSessionServerInformation when the server text says devices are being woken up.
   * It extends P2PEventBase directly, so the intent gets number and session type but no
   * P2P_EVENT_INFO extra. From dialing it moves P2P to wakingupdevice.
   */
  private class WakeupEvent extends P2PEventBase{
    public String wakeupPartyNumber;
    public IP2P.SessionType wakeupSessionType;
    public WakeupEvent(IP2P.SessionType sessionType, String p2pOtherParty) {
      super(P2PEventType.wakeup);
      wakeupPartyNumber = p2pOtherParty;
      wakeupSessionType = sessionType;
    }

    @Override
    protected void addExtras(Intent intent) {
      super.addExtras(intent);
      intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", wakeupPartyNumber);
      intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", wakeupSessionType.getId());
    }
  }

  /**
   * Adds a free-text info string, written as P2P_EVENT_INFO; callers pass the core's text through
   * unchanged, so it can be null.
   */
  private class InfoEvent extends P2PEventBase {
    public String eventInfo;

    public InfoEvent(String info, P2PEventType eventType) {
      super(eventType);
      eventInfo = info;
    }

    @Override
    protected void addExtras(Intent intent) {
      super.addExtras(intent);
      intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", eventInfo);
    }
  }

  /**
   * Event tied to a session: adds the other party's number and the numeric session type id on top
   * of the info. Used for the alerting, accepted, error, ended and info callbacks.
   */
  private class SessionEvent extends InfoEvent {
    public String otherPartyNumber;
    public IP2P.SessionType sessionType;

    public SessionEvent(IP2P.SessionType sessionType, String otherParty, String info, P2PEventType eventType) {
      super(info, eventType);
      otherPartyNumber = otherParty;
      this.sessionType = sessionType;
    }
    @Override
    protected void addExtras(Intent intent) {
      super.addExtras(intent);
      intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherPartyNumber);
      intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
    }
  }


  /**
   * Base of the P2P event types. writeTo stores the numeric event type and then calls addExtras,
   * which each subclass overrides and chains to super, so one intent collects the extras of every
   * level. onP2PEvent reads only getEventType to pick the transition.
   */
  private class P2PEventBase {
    private P2PEventType eventType;

    public P2PEventBase(P2PEventType eventType) {
      this.eventType = eventType;
    }

    public P2PEventType getEventType() {
      return eventType;
    }

    public void writeTo(Intent intent) {
      intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", eventType.getValue());
      addExtras(intent);
    }

    /**
     * The base level adds nothing beyond the type written in writeTo.
     */
    protected void addExtras(Intent intent) {

    }
  }

  /**
   * The ints returned by getValue are what receivers of the P2P broadcast find in P2P_EVENT_TYPE,
   * so renumbering changes what they see. onP2PEvent switches on these constant names as they are
   * spelled.
   */
  enum P2PEventType {
    incomming(0),
    ended(1),
    alterting(2),
    accepted(3),
    error(4),
    info(5),
    stats(6),
    start(7),
    end(8),
    accept(9),
    reject(10),
    reset(11),
    wakeup(12);

    private final int value;

    P2PEventType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Set in initialize. Most callbacks use it for dialogs, status messages, action permission
   * checks (performAction) and login state.
   */
  private AppUserControlApi userControl;
  /**
   * Call log entry waiting for the charge. prepareCallLog creates it, and whichever runs first of
   * processPostponedCallLog (charge known) and processCallLog (after the wait) writes it and sets
   * this back to null. A new prepareCallLog replaces an entry that wasn't written yet.
   */
  private PostponedCallLog postponedCallLog = null;
  /**
   * Set when the core reports Connected. It is used as the log date and as the notification
   * chronometer base, and it is cleared once the postponed log has been written. It stays null for
   * a call that never connected.
   */
  private Date              callStartTime;
  private CallLogWriter callLogger;
  private ContactEnrichment contactEnrichment;
  private ConnectionsListener         networkState;
  private ConfigStore settings;
  private BroadcastEvents broadcastEvents;
  private ToneControl audioControl;
  private NetworkMonitor mobileNetworkInfo;
  /**
   * Core reference of the last VoIP call started by startCall. EndCall, SendDtmf and
   * AudioDeviceStopped use it, and it isn't cleared when a call ends.
   */
  private int               callReference;
  private String            appIdentity;
  /**
   * Holds -1 for phases set via setCallState; End stores the core's cause here together with the
   * Ended phase.
   */
  private int               endCause;
  private String incomingName;
  private String incomingNumber;
  /**
   * Reference of the current P2P session. Every P2P callback overwrites it, and endP2PSession ends
   * the session it points to.
   */
  private int               p2pSessionRef;
  private CallListener          callListener = null;
  private CallPhase       callState            = CallPhase.Idle;
  private CallType                          dialType         = CallType.None;
  /**
   * Guards p2pState: onP2PEvent changes it and getP2PState reads it under this lock.
   */
  private final Object p2pStateLock = new Object();
  private CallState                          p2pState         = CallState.idle;
  Timer                     callTimer = new Timer();
  /**
   * Outgoing SMS waiting for the core's result, keyed by the reference SendSms returned.
   * ISmsResult removes the entry to set its final status.
   */
  private Hashtable<Integer, SmsStorage.SmsMessage> pendingSmsMap = new Hashtable<>();
  /**
   * Null while disruption monitoring is off. setUdpDisruptionTimeouts replaces it under the core
   * lock, and setCurrentCallState arms and disarms it along with the call.
   */
  UdpDisruptionMonitor udpDisruption = null;
  /**
   * Non-null while a phone-to-phone call runs. startPhone2PhoneCall refuses a second one, and
   * isCallActive counts it as an active call.
   */
  Integer                   phone2PhoneRef                        = null;
  /**
   * Reference of the outstanding local access request. requestLocalAccess cancels it before
   * sending a new one, and both result callbacks clear it.
   */
  Integer                   localAccessRef                        = null;
  int                       sessionCounter                        = 0;
  private Context           appContext;
  private String            currentPhoneNumber               = "";
  private String currentContactName          = "";
  private int               callStatus                            = 0 ;

  /**
   * Cached symbol for the account currency; null or empty makes getCurrencySymbol ask the account
   * again.
   */
  private String            currencySymbol                                    = null;
  /**
   * Last formatted tariff from Charge; cleared when a call ends or is stopped.
   */
  private String            chargeText                                        = "";
  private String            lastError                                         = null;
  /**
   * Number passed to startAutoVerifyCall, handed to requestCallEndVerification when the phone goes
   * idle again.
   */
  private String autoVerifyNumber = "";
  private boolean phoneStateListening = false;
  private boolean phoneBusy = false;
  private boolean smsWarned = false;
  private boolean calleridwarned = false;
  /**
   * Set just before the local access number is dialled through the system dialler. The next
   * CALL_STATE_IDLE refreshes the network info and clears it.
   */
  private boolean localAccessPending = false;
  private boolean autoVerifyInProgress = false;
  /**
   * Guard shared by processPostponedCallLog and processCallLog, so one insert isn't started while
   * another is running.
   */
  private boolean insertingCallLog = false;
  String setupChargeText = "";
  /**
   * Static, so the activity set by startCall is shared by all instances.
   */
  static BaseActivity currentActivity;
  /**
   * Set through setCallBlocked. While true, startCall and startPhone2PhoneCall report the blocked
   * state and start nothing.
   */
  boolean callBlocked;

  /**
   * Private preferences opened in the constructor; checkCallerIdRequired reads their Allowed flag.
   */
  SharedPreferences anonymousCallerPrefs;

  /**
   * Follows the device's own telephony state. A ringing or off-hook phone marks the app busy,
   * which makes IP2PIncommingSession turn down incoming sessions with a busy result. Idle clears
   * the flag and finishes a pending local access or auto-verification call.
   */
  private PhoneStateListener phoneStateListener = new PhoneStateListener() {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      TraceLog.verbose("APPCOMCTRL]","[PhoneStateListener:onCallStateChanged] state: " + state);

      switch(state){
        case TelephonyManager.CALL_STATE_IDLE:
          phoneBusy = false;
          mobileNetworkInfo.setActive(true);
          // A pending local access call is handled first. When both flags are set, only
          // localAccessPending is dealt with on this idle, and autoVerifyInProgress waits for a
          // later one.
          if(localAccessPending) {
            mobileNetworkInfo.refresh();
            localAccessPending = false;
          }else if(autoVerifyInProgress){
            TraceLog.verbose("APPCOMCTRL", ">>>>>>> Auto Verify Call ended <<<<<<");

            // The verification request is made under the core lock. The unlock sits in finally, so
            // an exception can't leave the lock held.
            CLock.getInstance().myLock();
            try {
              userControl.requestCallEndVerification(autoVerifyNumber);
            }finally {
              CLock.getInstance().myUnlock();
            }
            autoVerifyInProgress = false;
          }
          break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
          // Going off hook ends the app's own VoIP call and any P2P session through stopAnyCalls.
          phoneBusy = true;
          stopAnyCalls();
          break;
        case TelephonyManager.CALL_STATE_RINGING:
          phoneBusy = true;
          break;
      }
      // Runs for every state, unmatched ones included, so the busy broadcast is sent again with
      // the current value on each change.
      setPhoneBusy(phoneBusy);
      TraceGuard.logFormatted(this, "PhoneStateListener.onCallStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(phoneBusy));
    }
  };

  /**
   * Writes the postponed log with the charge (micro cents) and duration from TotalCharge. Setting
   * postponedCallLog to null here makes the delayed runnable from waitForCharge find a different
   * instance and skip its own insert.
   */
  private void processPostponedCallLog(long charge, long duration){
    TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] processPostponedCallLog()");
    if((null != postponedCallLog) && !insertingCallLog)
    {
      insertingCallLog = true;
      callLogger.insertCallLog(postponedCallLog.callDate, 2, appIdentity, postponedCallLog.callNumber, postponedCallLog.callerName, charge, duration);
      postponedCallLog = null;
      callStartTime = null;
      insertingCallLog = false;
    }else{
      TraceGuard.logFormatted(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d, m_bInsertingCallLog: %d, mCallLog: %x", charge, duration, insertingCallLog, postponedCallLog);
    }
  }

  /**
   * Passes the SIM operator code to LocalAccess
   */
  private void syncSimOperatorCode()
  {
    // Hands the mobile network state value to LocalAccess. requestLocalAccess calls this when that
    // value is -1 and reads it again afterwards.
    LocalAccess.getInstance().SetSIMImsiOperatorCode(mobileNetworkInfo.getState());
  }

  /**
   * Stores the flag and broadcasts it under PHONE_BUSY, using the action name as the extra key
   * too.
   */
  private void setPhoneBusy(boolean value)
  {
    TraceGuard.logFormatted(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(value));
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.Phone, value ? "Phone is busy" : "Phone is not busy");
    phoneBusy = value;

    Intent intent = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
    intent.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", value);
    appContext.sendBroadcast(intent);
  }

  /**
   * The flag is also persisted, so the missing caller-ID hint before sending SMS shows only once
   * across restarts.
   */
  private void markSmsWarned()
  {
    smsWarned = true;
    settings.putBoolean("smswarned", true);
  }

  /**
   * Asks Play for review info asynchronously; launchReviewFlow runs when that request completes.
   */
  private void requestAppReview(){
    ReviewManager manager = ReviewManagerFactory.create(appContext);

    Task<ReviewInfo> request = manager.requestReviewFlow();
    request.addOnCompleteListener(task -> launchReviewFlow(manager, task));
  }

  /**
   * Showing the review needs an activity: the current one, else the top one. Nothing happens when
   * the request failed or neither activity exists.
   */
  private void launchReviewFlow(ReviewManager manager, Task<ReviewInfo> task) {
    if (task.isSuccessful())
    {
      BaseActivity activity = BaseActivity.currentActivity;
      if(activity == null){
        activity = BaseActivity.topActivity;
      }

      if(activity == null){
        return;
      }
      ReviewInfo reviewInfo = task.getResult();
      Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
      CrashReporter.addTimestampedKey("RatingActivity", "Current Activity: " + activity);
      flow.addOnCompleteListener(task1 -> onReviewComplete(task1));
    }
  }

  /**
   * Completion of the review flow needs no handling.
   */
  private void onReviewComplete(Task<Void> task){
  }

  /**
   * The flag keeps the listener from being registered twice. A failure is only logged and leaves
   * the flag false.
   */
  private void registerPhoneStateListener(){
    try{
      if(!phoneStateListening){
        TelephonyManager phoneTelMgr = (TelephonyManager) appContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        phoneTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        phoneStateListening = true;
      }
    }catch (Throwable t){
      TraceLog.debugWithCause("MobileVoip", "", t);
    }
  }

  /*Member handling*/
  public AppCommunicationControl(Context appContext, String appIdentity){
    // Receivers are added to broadcastEvents before registerReceivers, so they are all part of one
    // registration. They use settings and userControl, which are set only in initialize.
    this.appContext = appContext;
    this.appIdentity = appIdentity;
    this.broadcastEvents = new BroadcastEvents(appContext);
    registerBroadcastReceivers(this.broadcastEvents);
    this.broadcastEvents.registerReceivers();

    registerPhoneStateListener();
    anonymousCallerPrefs = appContext.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE);
  }

  /**
   * Takes the call service out of the foreground, removing its notification, when an activity is
   * found and the service is bound; otherwise nothing happens. onP2PEvent calls it when a P2P
   * session returns to idle.
   */
  private void stopForegroundService(){
    BaseActivity activity = BaseActivity.currentActivity;

    if(activity == null){
      activity = BaseActivity.topActivity;
    }
    if(activity != null && activity.getMobileApplication().isServiceBound()){
      activity.getMobileApplication().getCallService().stopForeground(true);
    }
  }

  /**
   * Notification for an outgoing VoIP call. Tapping it reopens CallActivity with activecall set,
   * and its end action sends the End_Call broadcast that registerBroadcastReceivers routes to
   * stopCall. startCall passes no start time, so no chronometer shows while dialing; Connected
   * calls this again with the start time and the same foreground id 1, which updates the
   * notification.
   */
  private void showActiveCallNotification(final Context context, final String phoneNumber, final Date callStartedAt){
    TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] createActiveCallNotification -> BROADCAST_END_CALL ");
    Intent endCallIntent = new Intent ("MobibleVoipApplication_Broadcast_End_Call");
    Intent intent = new Intent(context, CallActivity.class);
    intent.putExtra("activecall", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    PendingIntent pendingIntent;
    // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
    // there. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
      pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    }else{
      pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    String channelId = "";
    // Channels exist only from Android 8 (O). On earlier versions NotificationCompat ignores the
    // empty channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
      channelId = createCallNotificationChannel();
    }

    //creates the notification
    NotificationCompat.Builder callAction = new NotificationCompat.Builder(context, channelId);
    callAction.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
    callAction.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
    callAction.setContentTitle(context.getResources().getString(R.string.hello));
    callAction.setContentText(phoneNumber);
    callAction.setOngoing(true);
    callAction.setAutoCancel(false);
    // The connect-time update of the same notification therefore doesn't alert the user a second
    // time.
    callAction.setOnlyAlertOnce(true);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      callAction.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)));
    }else{
      callAction.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_ONE_SHOT)));
    }

    callAction.setContentIntent(pendingIntent);
    callAction.setPriority(2); // maximum priority
    // Once 0 is replaced by the start time, setUsesChronometer shows the time elapsed since that
    // moment.
    callAction.setWhen(0);
    if(null != callStartedAt){
      callAction.setWhen(callStartedAt.getTime());
      callAction.setUsesChronometer(true);
    }

    //creates the "foreground" service
    try{
      Notification notification = callAction.build();

      BaseActivity activity = BaseActivity.currentActivity;
      if(activity == null){
        activity = BaseActivity.topActivity;
      }

      if(activity != null && activity.getMobileApplication().isServiceBound()){
        // Foreground id 1 is for VoIP calls; showOngoingCallNotification uses id 2, so the two
        // notifications don't replace each other.
        activity.getMobileApplication().getCallService().startForeground(1, notification);
      }else{
        TraceLog.debug("APPCOM", "[" + getClass().getName() + "] > createActiveCallNotification() -> "
                + " Activity: " + (activity == null ? "NULL" : activity) + " or Service is not bound!");
      }
    }catch (Throwable t){
      TraceLog.debugWithCause("MobileVoip", "", t);
    }
  }

  /**
   * Notification for a phone-to-phone callback call. startPhone2PhoneCall shows it with its two
   * numbers joined as the text. Its end action sends End_CallBack, which the receiver turns into
   * endPhone2PhoneAndStop. Unlike the VoIP variant, building and startForeground aren't wrapped in
   * a try.
   */
  private void showOngoingCallNotification(final Context context, final String phoneNumber, final String name, final Date callStartedAt){
    Intent endCallIntent = new Intent ("MobibleVoipApplication_Broadcast_End_CallBack");
    Intent intent = new Intent(context, CallActivity.class);
    intent.putExtra("activecall", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pendingIntent;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
      pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    }else{
      pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    String channelId = "";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
      channelId = createCallNotificationChannel();
    }

    //creates the notification
    NotificationCompat.Builder callAction = new NotificationCompat.Builder(context, channelId);
    callAction.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
    callAction.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
    callAction.setContentTitle(context.getResources().getString(R.string.hello));
    callAction.setContentText(phoneNumber + " - " + name);
    callAction.setOngoing(true);
    callAction.setAutoCancel(false);
    callAction.setOnlyAlertOnce(true);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      callAction.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)));
    }else{
      callAction.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_ONE_SHOT)));
    }
    callAction.setContentIntent(pendingIntent);
    callAction.setPriority(2); // maximum priority
    callAction.setWhen(0);
    if(null != callStartedAt){
      callAction.setWhen(callStartedAt.getTime());
      callAction.setUsesChronometer(true);
    }
    Notification notification = callAction.build();

    BaseActivity activity = BaseActivity.currentActivity;
    if(activity == null){
      activity = BaseActivity.topActivity;
    }

    //creates the "foreground" service
    if(activity != null && activity.getMobileApplication().isServiceBound()){
      activity.getMobileApplication().getCallService().startForeground(2, notification);
    }
  }

  /**
   * Creates the channel both call notifications use. Android keeps one channel per id, so calling
   * this for each notification doesn't add channels.
   */
  private String createCallNotificationChannel() {
    NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    String channelId = "call_service";
    String channelName = "My Background Service";
    int importance = NotificationManager.IMPORTANCE_NONE;
    NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    notificationManager.createNotificationChannel(channel);
    return channelId;
  }

  /**
   * Maps the account's currency code, case-insensitively, to a symbol: "eur" gives €, "GBP" gives
   * £, "USD" gives $, and anything else gives an empty string. An empty result doesn't count as
   * cached, so an unknown currency is looked up again on every call.
   */
  private String getCurrencySymbol(){
    if(currencySymbol == null || currencySymbol.length() == 0){
      String currency = UserAccount.getInstance().GetCurrency();
      TraceGuard.logFormatted(this, "GetCurrency = %s", currency);
      if(currency.compareToIgnoreCase("EUR") == 0){
        currencySymbol = "\u20ac";
      }else if(currency.compareToIgnoreCase("GBP") == 0){
        currencySymbol = "\u00a3";
      }else if(currency.compareToIgnoreCase("USD") == 0){
        currencySymbol = "$";
      }else{
        currencySymbol = "";
      }
    }
    return currencySymbol;
  }

  /**
   * Captures the pending entry now. The runnable runs 3000 ms later on the main looper under the
   * core lock and hands the captured instance to processCallLog, which writes it only if it is
   * still the pending one. Example: End at 0 ms and TotalCharge at 1200 ms write the log with its
   * charge; at 3000 ms the runnable sees a mismatch and does nothing.
   */
  private void waitForCharge(){
    final PostponedCallLog callLog = postponedCallLog;
    if(callLog != null){
      TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] waitForCharge -> mCallLog: nr: " + postponedCallLog.callNumber + ", date: " + postponedCallLog.callDate.toString());
      // The core's TotalCharge follows the end; it logs the call with its charge and duration.
      // Without it, the log goes in without charge data once the wait is over.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          CLock.getInstance().myLock();
          try{
            processCallLog(callLog);
          }finally {
            CLock.getInstance().myUnlock();
          }
        }
      }, 3000);
    }else{
      TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] waitForCharge -> mCallLog is NULL!");
    }
  }

  /**
   * A new id for every call attempt. sendKvdmLogging reads it back, so the media-connection
   * records of one call share it.
   */
  private void generateUniqueCallId(){
    String uniqueId = UUID.randomUUID().toString();
    settings.putString("UNIQUECALLID", uniqueId);
  }

  /**
   * Replaces any entry that hasn't been written yet.
   */
  private void createCallLog(Date date, String number, String name){
    postponedCallLog = new PostponedCallLog(date, number, name);
  }

  /**
   * Stores the first generated id as VerificationAppIdentity. An empty list would throw
   * IndexOutOfBoundsException here and out of initialize.
   */
  private void generateVerificationAppId(){
    //generate the verificationAppIdentity
    VerificationIdGenerator idGenerator = new VerificationIdGenerator(appContext);

    ArrayList<String> verificationIds = idGenerator.generate();
    TraceLog.verbose("APPCOMM", "[AppCommunicationControl::GenerateVerificationAppId] VerificationAppId: " + verificationIds.get(0));
    settings.setString("VerificationAppIdentity", verificationIds.get(0));
  }

  public void initialize(ToneControl audioControl,
                         AppUserControlApi userControl,
                         ConnectionsListener networkControl,
                         CallLogWriter logger,
                         ConfigStore configurationStorage,
                         NetworkMonitor networkInfo,
                         NetworkMonitor pbxInfo,
                         NetworkMonitor pcapInfo,
                         ContactEnrichment contactEnricher,
                         PermissionKeys permissionKeys){
    // Wires the collaborators and restores both warned flags. It must run before callbacks and
    // broadcasts arrive, and it generates a new verification id each time it is called.
    this.audioControl = audioControl;
    this.networkState = networkControl;
    this.callLogger = logger;
    this.userControl = userControl;
    this.settings = configurationStorage;
    this.mobileNetworkInfo = networkInfo;
    this.contactEnrichment = contactEnricher;

    smsWarned = configurationStorage.getBoolean("smswarned", false);
    calleridwarned = settings.getBoolean("calleridwarned", false);

    //Verification
    generateVerificationAppId();
  }

  /**
   * Shows a pushed message as a dialog unless its view type or the current screen rules that out.
   * The title falls back to the Subject extra and the button text to "OK". ViewType is parsed as
   * an int and mapped to PushNotificationViewType.
   */
  public void showPushNotificationDialog(final Intent pushIntent){
    String sTitle = pushIntent.getStringExtra("Title");
    String sContent = pushIntent.getStringExtra("Content");
    String sButtonText = pushIntent.getStringExtra("Button");
    String sViewType = pushIntent.getStringExtra("ViewType");
    PushNotificationViewType eViewType = PushNotificationViewType.Unknown;
    String sMessageStatusId = pushIntent.getStringExtra("MessageStatusId");
    String sMessageStatusCreatedTimestamp = pushIntent.getStringExtra("MessageStatusCreated");

    NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(112);

    if(sTitle == null || sTitle.isEmpty()){
      sTitle = pushIntent.getStringExtra("Subject");
    }
    if(sButtonText == null || sButtonText.isEmpty()){
      sButtonText = "OK";
    }
    if(sViewType != null){
      // A non-numeric ViewType throws NumberFormatException here, outside any try.
      eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
    }

    long messageTimestamp = 0;
    int messageId = 0;
    // Both values are parsed in one try. If the id fails, id and timestamp stay 0; if only the
    // timestamp fails, the id is kept and the timestamp is 0. An id of 0 makes the OK handler skip
    // the outbox update.
    try{
      messageId = Integer.parseInt(sMessageStatusId);
      messageTimestamp = Long.parseLong(sMessageStatusCreatedTimestamp);
    }catch (Throwable t){
      TraceLog.debugWithCause("APPCOM", "Failed to convert message status info, error: ", t);
      messageTimestamp = 0;
    }
    final long finalMessageTimestamp = messageTimestamp;
    final int finalMessageId = messageId;

    //IN ANY OF THE FOLLOWING CASES THE DIALOG WILL NOT BE SHOWN:
    switch (eViewType){
      // Login and register pushes are dropped for a user who is already logged on. Top-up pushes
      // are dropped when the top-up permission is off.
      case Login:
      case Register: {
        if(userControl.getUserState() == IUserAccount.UserState.LoggedOn){
          TraceLog.verbose("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
          return;
        }
      }
      break;

      case TopUp:{
        boolean isTopUpAllowed = MobileApplication.instance.permissionChecker.isEnabled(PermissionKeys.Permission.show_mobile_top_up);
        if((!isTopUpAllowed)){
          TraceLog.verbose("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + isTopUpAllowed);
          return;
        }
      }
      break;

      default:
        break;
    }

    BaseActivity activity = BaseActivity.currentActivity;
    if(activity == null){
      activity = BaseActivity.topActivity;
    }

    TraceLog.verbose("APPCOMM", ">>> SHOW DIALOG -> sTitle: " + sTitle.replace("%","%%") + ", sButtonText: " + sButtonText + ", sContent: " + sContent.replace("%","%%") + ", eViewType: " + eViewType + " <<<");
    if(activity != null) {
      if (MobileApplication.instance != null) {
        try{

          // If the notification box is on screen, the push is forwarded as a Hide_Empty_List
          // broadcast so the list refreshes instead of a dialog appearing. The Hide extra is put
          // on pushIntent itself before its extras are copied.
          String clazz = activity.getCurrentFragmentTag();
          TraceLog.verbose("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] current fragment: " + clazz);
          if(clazz.contentEquals(NotiboxFragment.class.getName())){
            //THE NOTIBOX IS STILL VISIBLE -> CONTENT REFRESH REQUIRED
            Intent hideEmptyList = new Intent("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List");
            pushIntent.putExtra("Hide", true);
            hideEmptyList.putExtras(pushIntent);
            appContext.sendBroadcast(hideEmptyList);
            return;
          }
        }catch (Exception e){
          TraceLog.debug("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] PushMessages Task error: " + e.getMessage());
        }
      }
    }

    // OK marks the message as opened in the outbox, counts the click and rebroadcasts the push as
    // Switch_to_View, whose receiver opens the matching screen. Cancel only counts the ignore.
    userControl.showDialog(sTitle, sContent, new DialogButton(sButtonText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        if(MobileApplication.instance != null){
          //1. add message item if possible to the outbox
          if(finalMessageId > 0){
            NotiboxMessage message = new NotiboxMessage(finalMessageTimestamp, finalMessageId, "", System.currentTimeMillis(), IUserAccount.OutboxStatus.New.getId(), "");
            MobileApplication.instance.contactsHandler.updatePushMessage(message, IUserAccount.OutboxStatus.Opened);
          }

          //2. update tracking status
          MobileApplication.instance.getStatsTracker().trackEvent(appContext.getResources().getString(R.string.AnalyticsCategories_Notifications), appContext.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened), appContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
          MobileApplication.instance.getStatsTracker().trackFirebaseEvent(appContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications), appContext.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened));
        }

        //3. send intent to handle and switch according view
        Intent switchToView = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
        switchToView.putExtras(pushIntent);
        appContext.sendBroadcast(switchToView);
      }
    }), new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextCancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        if(MobileApplication.instance !=  null){
          MobileApplication.instance.getStatsTracker().trackEvent(appContext.getResources().getString(R.string.AnalyticsCategories_Notifications), appContext.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored), appContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
          MobileApplication.instance.getStatsTracker().trackFirebaseEvent(appContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications), appContext.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored));
        }
      }
    }));
  }

  /**
   * Registers the app-wide actions this class handles. The receivers call the same methods the UI
   * uses, so their behaviour follows those methods.
   */
  public void registerBroadcastReceivers(BroadcastSubscription broadcastEvents){
    broadcastEvents.register("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new BroadcastEvents.IntentReceiver()
    {
      @Override
      public void receive(Intent intent)
      {
        // Sent by the "later" button in checkCallerIdRequired. The call type defaults to the VoIP
        // button id when the extra is missing.
        int startCallType = intent.getIntExtra("CallType",R.id.fab_voip_type);
        String phoneNumber = intent.getStringExtra("PhoneNumber");
        String contactName = intent.getStringExtra("ContactName");
        CallManager.getInstance().startCall("Dialer", startCallType, phoneNumber, contactName, BaseActivity.currentActivity);
      }
    });

    // Fired by the end action of the VoIP call notification.
    broadcastEvents.register("MobibleVoipApplication_Broadcast_End_Call", new BroadcastEvents.IntentReceiver()
    {
      @Override
      public void receive(Intent intent)
      {
        TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] BROADCAST_END_CALL -> StopCall ");

        stopCall();
      }
    });

    // Fired by the end action of the callback call notification. It ends the phone-to-phone call
    // and closes its detail screen.
    broadcastEvents.register("MobibleVoipApplication_Broadcast_End_CallBack", new BroadcastEvents.IntentReceiver()
    {
      @Override
      public void receive(Intent intent)
      {
        endPhone2PhoneAndStop();
      }
    });

    broadcastEvents.register("MobibleVoipApplication_Broadcast_Push_Notification", new BroadcastEvents.IntentReceiver()
    {
      @Override
      public void receive(Intent intent)
      {
        TraceLog.verbose("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");
        showPushNotificationDialog(intent);
      }
    });

    broadcastEvents.register("MobibleVoipApplication_Broadcast_Push_Notification_Proxies", new BroadcastEvents.IntentReceiver()
    {
      @Override
      public void receive(Intent intent)
      {
        TraceLog.verbose("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");

        if(MobileApplication.instance != null){
          MobileApplication.instance.getStatsTracker().trackEvent(appContext.getResources().getString(R.string.AnalyticsCategories_PushRequest), appContext.getResources().getString(R.string.AnalyticsEventAction_PushRequestUpdateProxies), appContext.getResources().getString(R.string.AnalyticsEventLabel_Triggered), 1);
        }

        handleSilentPush(intent);
      }
    });

    // Starts a dynamic test run only when the pushed UniqueNr equals the unique number in the
    // configuration, so a push meant for another install is ignored.
    broadcastEvents.register("MobibleVoipApplication_Broadcast_Push_Notification_StartTest", new BroadcastEvents.IntentReceiver()
    {
      @Override
      public void receive(Intent intent)
      {
        TraceLog.verbose("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> HANDLE SILENTLY");

        String uniqueNr = intent.getStringExtra("UniqueNr");
        String url = intent.getStringExtra("Url");

        IConfigurationStorage.CUniqueNr uniqueNumber = new IConfigurationStorage.CUniqueNr();
        settings.IConfigurationStorageGetUniqueNr(uniqueNumber);

        if(uniqueNumber.sNumber.equals(uniqueNr)){
          if(MobileApplication.instance != null){
            MobileApplication.instance.getStatsTracker().trackEvent(appContext.getResources().getString(R.string.AnalyticsCategories_PushRequest), appContext.getResources().getString(R.string.AnalyticsEventAction_PushRequestDynamicTest), appContext.getResources().getString(R.string.AnalyticsEventLabel_Triggered), 1);
          }

          TraceLog.verbose("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> StartDynamicTestRun, using uniqueNr: " + uniqueNumber.sNumber + ", url: " + url);
          MobileApplication.instance.startDynamicTestRun("Push Request", null, true, url);
        }else{
          TraceLog.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> SKIPP Broadcast, uniqueNr: " + uniqueNr);
        }
      }
    });

    // Opens the screen for the pushed view type on the current activity. Top-up and buy-credit
    // first require a logged-on user and show the login screen otherwise. A URL is opened only
    // when some activity can handle it, and unknown types show the notification box.
    broadcastEvents.register("MobibleVoipApplication_Broadcast_Switch_to_View", new BroadcastEvents.IntentReceiver()
    {
      @Override
      public void receive(Intent intent)
      {
        String sLink = intent.getStringExtra("Url");
        String sViewType = intent.getStringExtra("ViewType");
        PushNotificationViewType eViewType = PushNotificationViewType.Unknown;

        TraceLog.verbose("APPCOMM", "[BROADCAST_SWITCH_TO_VIEW] Switch to View: " + sViewType);
        if(sViewType != null){
          eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
        }

        switch (eViewType) {
          case Login:
          {
            BaseActivity.currentActivity.showFragment(LoginFragment.class, null, null, "Log In", null);
          }
          break;
          case Register:
          {
            BaseActivity.currentActivity.showFragment(RegistrationFragment.class, null, null, "Register", null);
          }
          break;
          case TopUp:
          {
            if(userControl.getUserState() != IUserAccount.UserState.LoggedOn){
              BaseActivity.currentActivity.showFragment(LoginFragment.class, null, null, "Log In", null);
              return;
            }
            BaseActivity.currentActivity.handleNavigation(R.id.nav_topup, null);
          }
          break;
          case Feedback:
          {
            BaseActivity.currentActivity.showFragment(CustomerServiceFragment.class, null, null, "Feedback", null);
          }
          break;
          case Diagnose:
          {
            BaseActivity.currentActivity.showFragment(DiagnoseFragment.class, null, null, "Diagnose", null);
          }
          break;
          case CallerId:
          {
            BaseActivity.currentActivity.showFragment(CallerIdFragment.class, null, null, "CallerID", null);
          }
          break;
          case Notibox:
          {
            BaseActivity.currentActivity.showFragment(NotiboxFragment.class, null, null, "Notifications", null);
          }
          break;
          case Contacts:
          {
            BaseActivity.currentActivity.handleNavigation(R.id.nav_contacts, null);
          }
          break;
          case Dialpad:
          {
            BaseActivity.currentActivity.showFragment(DialerFragment.class, null, null, "Dialer", null);
          }
          break;
          case History:
          {
            BaseActivity.currentActivity.handleNavigation(R.id.nav_history, null);
          }
          break;
          case BuyCredit:
          {
            if(userControl.getUserState() != IUserAccount.UserState.LoggedOn){
              BaseActivity.currentActivity.showFragment(LoginFragment.class, null, null, "Log In", null);
              return;
            }
            if(MobileApplication.instance.permissionChecker.isEnabled(PermissionKeys.Permission.buy_credit)){
              CLock.getInstance().myLock();
              TraceGuard.enter();
              try{
                userControl.logOut();
              }finally {
                TraceGuard.exit();
                CLock.getInstance().myUnlock();
              }
            }
          }
          break;
          case Url:
          {
            // A URL that can't be opened, whether no activity resolves it or starting one throws
            // ActivityNotFoundException, is reported with the same status message.
            Uri uri = Uri.parse(sLink);
            if(uri == null)
              return;
            Intent openWebpageIntent = new Intent(Intent.ACTION_VIEW, uri);
            if(BaseActivity.isIntentSupported(BaseActivity.currentActivity, openWebpageIntent)){
              try {
                BaseActivity.currentActivity.startActivity(openWebpageIntent);
              }catch (ActivityNotFoundException e){
                userControl.reportStatus(appContext.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), 1, 0);
              }
            }else{
              userControl.reportStatus(appContext.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), 1, 0);
            }
          }
          break;
          default:
          {
            TraceLog.verbose("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + eViewType + ")");
            BaseActivity.currentActivity.showFragment(NotiboxFragment.class, null, null, "Notifications", null);
          }
          break;
        }
      }
    });

    // Lets other components trigger the delayed log write after a call.
    broadcastEvents.register("MobibleVoipApplication_Broadcast_Wait_For_Charge", new BroadcastEvents.IntentReceiver()
    {
      @Override
      public void receive(Intent intent)
      {
        TraceLog.verbose("APPCOMM", "[BROADCAST_WAIT_FOR_CHARGE] -> waitForCharge()");
        waitForCharge();
      }
    });
  }

  /**
   * Sends a reset only when a session is in progress, so an idle state machine doesn't broadcast a
   * transition that changes nothing.
   */
  @Override
  public void resetP2P() {
    if(this.p2pState != CallState.idle){
      onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
    }
  }

  /**
   * Snapshot of date, number and name taken at call end, so clearing the current contact
   * afterwards doesn't change the entry.
   */
  private static class PostponedCallLog {
    public Date callDate;
    public String  callNumber;
    public String callerName;

    public PostponedCallLog(Date callDate, String callNumber, String callerName){
      this.callDate = callDate;
      this.callNumber = callNumber;
      this.callerName = callerName;
    }
  }

  /**
   * Charge info results aren't used here; the tariff arrives through Charge.
   */
  @Override
  public void IChargeInfoFailed(int systemReference){}

  @Override
  public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval){}

  /**
   * Formats the tariff and the setup charge from micro units, keeps both strings for getChargeText
   * and getSetupChargeText, and broadcasts them. Example for a EUR account: lTariff 60000 becomes
   * 0.060 inside the FormatCharge string, and lSetupCharge 1234567 becomes "€ 1.234567".
   */
  @Override
  public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
  {
    TraceGuard.logFormatted(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VoipOut, String.format(Locale.US, "Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));
    chargeText = formatCharge(lTariff, iTariffInterval);
    setupChargeText = formatSetupCharge(lSetupCharge);

    Intent intent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
    intent.putExtra("solredor.MobileVoip.Value.CHARGE", chargeText);
    intent.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", setupChargeText);
    appContext.sendBroadcast(intent);
  }

  /**
   * The start time is stored before the notification is updated, so its chronometer and the later
   * call log both use the moment of connection.
   */
  @Override
  public void Connected(int iSystemReference)
  {
    TraceGuard.logFormatted(this, "Connected - iSystemReference=%d", iSystemReference);
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "Call connected");

    callStartTime = new Date();
    setCallState(CallPhase.Connected);
    showActiveCallNotification(appContext, currentPhoneNumber, callStartTime);
  }

  /**
   * Ringing only changes the call phase; the broadcast from setCurrentCallState tells the UI.
   */
  @Override
  public void Ringing(int iSystemReference)
  {
    TraceGuard.logFormatted(this, "Ringing - iSystemReference=%d", iSystemReference);
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "Call ringing");
    setCallState(CallPhase.Ringing);
  }

  /**
   * Arrives after End with the final charge. Only a valid total writes the postponed log with
   * charge and duration. The same condition leads to an in-app review request when the duration is
   * above 30 and the pending request's progress is above 0.
   */
  @Override
  public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs)
  {
    TraceGuard.logFormatted(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference, bValidTotalCharge ? "true" : "false", lChargeMicroCents, iDurationMs);
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, String.format(Locale.US, "TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));
    // An invalid total charge leaves the postponed log untouched, so a later waitForCharge
    // inserts it without charge data.
    if(bValidTotalCharge){
      processPostponedCallLog(lChargeMicroCents, iDurationMs);
      AppUserControlApi.PendingRequest ratingInfo = userControl.getPendingRequest();
      if(iDurationMs > 30 && ratingInfo != null){
        Float rating = ratingInfo.progress;
        if(rating != null && rating.floatValue() > 0.0){
          requestAppReview();
        }
      }
    }
  }

  /**
   * Handles the remote end of a VoIP call. It snapshots the log entry, clears the contact, plays a
   * tone, shows a reason dialog and records analytics. It then moves the call to Ended and waits
   * for the charge; some causes finally start a dynamic test run.
   */
  @Override
  public void End(int systemReference, int endCause, String sInfo){
    TraceGuard.logFormatted(this, "End - iSystemReference=%d, iEndCause=%d, sInfo='%s'", systemReference, endCause, sInfo);
    prepareCallLog();
    // The contact is cleared only after prepareCallLog has copied the number and name.
    setCurrentContact("", null);
    setCallStatus(0);

    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB,"Call end, cause=" + endCause);

    chargeText = "";
    // Cause 2 is the busy case in the switch below; every other cause gets the confirm tone.
    if(endCause == 2)
      audioControl.playBusyTone();
    else
      audioControl.playConfirmTone();

    String reasonDialogMessage = null;
    String finalEndCause = "";

    // Causes with a user message set reasonDialogMessage. Cause 1 and unmatched causes show
    // nothing, and cause 7 shows the buy-credit text only to a user who isn't logged in. The label
    // then gets the number appended: cause 9 gives "InvalidNumber (9)" and cause 6 gives "Unknown
    // (6)".
    switch (endCause) {
      case 1:
        finalEndCause = "Normal";
        break;
      case 2:
        finalEndCause = "Busy";
        reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
        break;
      case 3:
        finalEndCause = "NoAnswer";
        reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
        break;
      case 4:
        finalEndCause = "SystemFailure";
        reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
        break;
      case 5:
        finalEndCause = "ExternalProtocolCause";
        reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
        break;
      case 7:
        finalEndCause = "BalanceTooLow";
        if(!userControl.isLoggedIn()){
          reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
        }
        break;
      case 8:
      case 9:
        finalEndCause = "InvalidNumber";
        reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
        break;
      case 10:
        finalEndCause = "ServiceNotAllowdForThisLabel";
        reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
        break;
      case 11:
        finalEndCause = "SIP_Unauthorized";
        reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
        break;
      case 12:
        finalEndCause = "SIP_PaymentRequired";
        reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
        break;
      case 13:
        finalEndCause = "SIP_Unspecified_Error";
        reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
        break;
      case 16:
        finalEndCause = "Timeout";
        reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
        break;
      case 17:
        finalEndCause = "NetworkFailure";
        reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
        break;
      default:
        finalEndCause = "Unknown";
        break;
    }

    finalEndCause = finalEndCause + " (" + endCause + ")";

    if(null != reasonDialogMessage){
      userControl.showMessage(ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed)), reasonDialogMessage, 1, 17);
    }

    if(MobileApplication.instance != null){
      String sEventLabel = appContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);
      // For cause 4 the analytics label names the device instead of the click count: a space, the
      // manufacturer in upper case, a space and the model.
      if(endCause == 4){
        String sManufacturer = Build.MANUFACTURER;
        String sModelName = Build.MODEL;
        String sDeviceName = " "+sManufacturer.toUpperCase()+" "+sModelName;
        sEventLabel = "Device:" + sDeviceName;
      }
      MobileApplication.instance.getStatsTracker().trackEvent(appContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall), appContext.getResources().getString(R.string.AnalyticsEventAction_EndCause) + finalEndCause, sEventLabel, 1);
      MobileApplication.instance.getStatsTracker().trackFirebaseEvent(appContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Call), appContext.getResources().getString(R.string.AnalyticsEventAction_EndCause) + finalEndCause);
      TraceGuard.logFormatted(this, "End -> sEndCause = %s, sEventLabel = %s", finalEndCause, sEventLabel);
      DebugTrace.instance.addEvent(DebugTrace.LogCategory.Phone, String.format(Locale.US, "End -> sEndCause = %s, sEventLabel = %s", finalEndCause.toString(), sEventLabel.toString()));
    }

    CrashReporter.addTimestampedKey("CallEnded", "[End] Call ended -> sEndCause: " + finalEndCause + ", Reason: " + reasonDialogMessage);

    // sendKvdmLogging reads settings and builds the core message, and it runs inside this lock
    // pair.
    CLock.getInstance().myLock();
    sendKvdmLogging("", 0, "Call", "Call Ended", "Remote call ended -> sEndCause: " + finalEndCause + ", Reason: " + sInfo);
    CLock.getInstance().myUnlock();

    // Ended with the cause runs the call teardown in setCurrentCallState if the call was still
    // active, and the cause is kept in endCause.
    setCurrentCallState(CallPhase.Ended, endCause);
    networkState.onCallEnded();

    TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] End() > Remote Call is ended -> waitForCharge()");
    // The postponed log waits for TotalCharge; if none comes, it is flushed without charge data.
    waitForCharge();

    // These causes start a dynamic test run after the end is processed. The label names the cause,
    // and for a timeout it also includes the core's info text.
    switch (endCause) {
      case 4:
        MobileApplication.instance.startDynamicTestRun("EndCause: " + "SystemFailure (4)", null, false, null);
        break;
      case 16:
        MobileApplication.instance.startDynamicTestRun("EndCause: " + "Timeout (16) <"+sInfo+">", null, false, null);
        break;
      case 17:
        MobileApplication.instance.startDynamicTestRun("EndCause: " + "NetworkFailure (17)", null, false, null);
        break;
      case 5:
        MobileApplication.instance.startDynamicTestRun("EndCause: " + "ExternalProtocolCause (5)", null, false, null);
        break;
    }
  }

  /**
   * Forwards the core's view of both legs of a callback call. Charge extras are written only when
   * that leg has a charge, and the ...CHARGEVALID flag tells receivers whether to read them.
   */
  @Override
  public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation callInformation){

    Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");
    intent.putExtra("solredor.MobileVoip.Phone2Phone.ANR", callInformation.ASideInfo.Nr);
    intent.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", callInformation.ASideInfo.State.getId());
    intent.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", callInformation.ASideInfo.ConnectedSecs);
    if(callInformation.ASideInfo.Charge != null){
      intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
      intent.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", callInformation.ASideInfo.Charge.SetupCharge);
      intent.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", callInformation.ASideInfo.Charge.Tariff);
      intent.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", callInformation.ASideInfo.Charge.Interval);
    }else{
      intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);
    }
    intent.putExtra("solredor.MobileVoip.Phone2Phone.BNR", callInformation.BSideInfo.Nr);
    intent.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", callInformation.BSideInfo.State.getId());
    intent.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", callInformation.BSideInfo.ConnectedSecs);
    if(callInformation.BSideInfo.Charge != null){
      intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
      intent.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", callInformation.BSideInfo.Charge.SetupCharge);
      intent.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", callInformation.BSideInfo.Charge.Tariff);
      intent.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", callInformation.BSideInfo.Charge.Interval);
    }else{
      intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);
    }
    appContext.sendBroadcast(intent);
  }

  /**
   * Handles the end of a phone-to-phone call. It writes the log at once without charge, releases
   * the network, clears phone2PhoneRef and the contact, and broadcasts the end with cause and
   * location ids. It then shows a reason dialog and closes the callback detail screen.
   */
  @Override
  public void IPhone2PhoneControlCallEnd(int iSystemReference, IPhone2PhoneControl.EndCause endCause, IPhone2PhoneControl.EndLocation endLocation)
  {
    TraceGuard.logFormatted(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, endCause, endLocation);
    prepareCallLog();

    // Reads postponedCallLog right after prepareCallLog. With no call start time and a null
    // current number, no log is created here.
    callLogger.insertCallLog(postponedCallLog.callDate, 2, appIdentity, postponedCallLog.callNumber, postponedCallLog.callerName, null, null);

    networkState.onCallEnded();
    String reasonDialogMessage = null;
    phone2PhoneRef = null;

    int eEndCause = endCause.getId();

    setCurrentContact("", null);
    setCallStatus(0);

    Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.END");
    intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", endCause.getId());
    intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", endLocation.getId());
    appContext.sendBroadcast(intent);

    // With a low balance only userControl.isLoggedIn() is called and no dialog appears here. The
    // default branch sets a title but no message, so it shows no dialog either.
    if(endCause == IPhone2PhoneControl.EndCause.BalanceTooLow){
      userControl.isLoggedIn();
    }else{
      String reasonDialogTitle;
      switch (endCause){
        case Busy:
          reasonDialogTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.CallActivity_CallEnded));
          reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
          break;

        case ExternalProtocolCause:case SystemFailure:case Unknown:case NotFound:
          reasonDialogTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
          reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
          break;

        case NoAnswer:
          reasonDialogTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.CallActivity_CallEnded));
          reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
          break;

        case Normal:
          reasonDialogTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.CallActivity_CallEnded));
          reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
          break;

        case InvalidNumber:
          reasonDialogTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
          reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
          break;

        case ServiceNotAllowdForThisLabel:
          reasonDialogTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
          reasonDialogMessage = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
          break;

        default:
          reasonDialogTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
          break;
      }

      if(null != reasonDialogMessage){
        userControl.showMessage(reasonDialogTitle, reasonDialogMessage, 1, 17);
      }
    }

    String reason = endCause.toString() + "(" + endCause.getId() + ")";
    if(MobileApplication.instance != null){
      MobileApplication.instance.getStatsTracker().trackEvent(appContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall), appContext.getResources().getString(R.string.AnalyticsEventAction_EndCause) + reason, appContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
      MobileApplication.instance.getStatsTracker().trackFirebaseEvent(appContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Call), appContext.getResources().getString(R.string.AnalyticsEventAction_EndCause) + reason);
    }

    stopActiveCall(CallbackDetailFragment.class.getName());
  }

  /**
   * Final result for an SMS sent by sendSms. The stored message is taken out of pendingSmsMap and
   * updated to success or failure. A low balance only calls isLoggedIn, and any other failure
   * shows the generic error dialog.
   */
  @Override
  public void ISmsResult(int systemReference, ISms.SmsResult smsResult, String sOptionsResultString){
    TraceGuard.logFormatted(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", systemReference, smsResult.toString(), sOptionsResultString);
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, String.format(Locale.US, "Sms result: %s", smsResult.toString()));

    SmsStorage.SmsMessage smsMessage = pendingSmsMap.remove(systemReference);

    if(smsResult == ISms.SmsResult.Success){
      smsMessage.status = SmsStorage.SmsMessage.Status.sendResponseSuccess;
      mobileNetworkInfo.updateSms(smsMessage);
      return;
    }

    smsMessage.status = SmsStorage.SmsMessage.Status.sendResponseFailed;

    mobileNetworkInfo.updateSms(smsMessage);

    if(smsResult == ISms.SmsResult.BalanceTooLow){
      userControl.isLoggedIn();
      return;
    }

    userControl.showDialog(ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.VCCBError_title)),
            ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.VCCBError_default)),
            new DialogButton(appContext.getResources().getString(R.string.close), null), null);
  }

  /**
   * The information text "wakingupdevices", in any letter case, becomes a wakeup event. Any other
   * text becomes an info event, which changes no state in onP2PEvent but is still broadcast.
   */
  @Override
  public void IP2PSessionServerInformation(int systemReference, IP2P.SessionType sessionType, String sOtherParty, String sInformation){
    TraceGuard.logFormatted(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", systemReference, sessionType.toString(), sOtherParty, sInformation);
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IP2PSessionServerInformation");
    p2pSessionRef = systemReference;

    if(sInformation != null && sInformation.equalsIgnoreCase("wakingupdevices"))
      onP2PEvent(new WakeupEvent(sessionType, sOtherParty));
    else
      onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, P2PEventType.info));
  }

  /**
   * While the device phone is busy, the session is ended at once with a busy result and the state
   * machine isn't touched. Otherwise the caller is remembered, and the incoming event starts
   * ringing when P2P is idle.
   */
  @Override
  public void IP2PIncommingSession(int systemReference, IP2P.SessionType sessionType, String sOtherParty, String sOtherPartyName, String sInformation){
    TraceGuard.logFormatted(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", systemReference, sessionType.toString(), sOtherParty, sOtherPartyName, sInformation);
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IP2PIncommingSession");
    if(this.phoneBusy){
      DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "EndSession because Busy");
      TraceGuard.logFormatted(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
      CLock.getInstance().myLock();
      P2P.getInstance().EndSession(systemReference, IP2P.CallResult.callResultBusy, "Busy");
      CLock.getInstance().myUnlock();
    }else{
      // The dial type is what the P2P and call state broadcasts report as CURRENT_CALLTYPE.
      setDialType(CallType.P2PIncoming);
      p2pSessionRef = systemReference;
      incomingNumber = sOtherParty;
      incomingName = sOtherPartyName;
      onP2PEvent(new IncomingSessionEvent(sessionType, sOtherParty, sOtherPartyName, sInformation, P2PEventType.incomming));
    }
  }

  /**
   * From dialing or wakingupdevice, alerting moves P2P to ringing and starts the ringback tone.
   */
  @Override
  public void IP2PSessionAlerting(int systemReference, IP2P.SessionType sessionType, String sOtherParty, String sInformation){
    TraceGuard.logFormatted(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", systemReference, sessionType.toString(), sOtherParty, sInformation);
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IP2PSessionAlerting");
    p2pSessionRef = systemReference;
    onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, P2PEventType.alterting));
  }

  /**
   * From ringing, accepted stops the tone and moves P2P to connected. A log entry with the other
   * party and the current time is written right away.
   */
  @Override
  public void IP2PSessionAccepted(int systemReference, IP2P.SessionType sessionType, String sOtherParty, String sInformation){
    TraceGuard.logFormatted(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", systemReference, sessionType.toString(), sOtherParty, sInformation);
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IP2PSessionAccepted");
    p2pSessionRef = systemReference;
    onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, P2PEventType.accepted));

    callLogger.insertCallLog(new Date(), 2, this.appIdentity, sOtherParty, null, null, null);
  }

  /**
   * Writes the call log entry for a finished session through insertCallLogForSession.
   */
  @Override
  public void IP2PCallStatistics(IP2P.SessionType sessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult sessionResult){
    TraceGuard.logFormatted(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", sessionType.toString(), sOtherParty, sOtherPartyName, sessionResult.toString());
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IP2PCallStatistics");
    insertCallLogForSession(sessionType, sOtherParty, sOtherPartyName, sessionResult);
  }

  /**
   * Plays the error tone. From any non-idle state an error event returns P2P to idle.
   */
  @Override
  public void IP2PSessionError(int systemReference, IP2P.SessionType sessionType, String sOtherParty, int code, String sErrorString){
    TraceGuard.logFormatted(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", systemReference, sessionType.toString(), sOtherParty, code, sErrorString);
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IP2PSessionError");
    audioControl.playErrorTone();
    p2pSessionRef = systemReference;
    onP2PEvent(new SessionEvent(sessionType, sOtherParty, sErrorString, P2PEventType.error));
  }

  /**
   * A non-empty information text is shown as a status, and "busy" in any letter case selects the
   * busy tone. The ended event then returns any active P2P state to idle.
   */
  @Override
  public void IP2PEndSession(int systemReference, IP2P.SessionType sessionType, String sOtherParty, IP2P.SessionResult sessionResult, String sInformation){
    TraceGuard.logFormatted(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", systemReference, sessionType.toString(), sOtherParty, sessionResult.toString(), sInformation);
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IP2PEndSession");
    if(sInformation.compareTo("") != 0){
      userControl.reportStatus(sInformation, 1, 17);
    }

    if(sInformation.equalsIgnoreCase("busy"))
      audioControl.playBusyTone();
    else
      audioControl.playConfirmTone();

    p2pSessionRef = systemReference;
    onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, P2PEventType.ended));
  }

  /**
   * Dials the local access number from the core through the system dialler. Without CALL_PHONE on
   * Android 6 and later, it requests the permission with request code 7, casting appContext to
   * Activity, and returns without dialling, so the user has to start again after granting it.
   * localAccessPending is set just before the dialler starts, so the idle state after that call
   * refreshes the network info.
   */
  @Override
  public void ILocalAccessResultOk(int systemReference, String sLocalAccessNumberToUse)
  {
    TraceGuard.logFormatted(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", systemReference, sLocalAccessNumberToUse);
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.Phone, String.format(Locale.US, "Action call %s", sLocalAccessNumberToUse));

    localAccessRef = null;
    Intent callintent = new Intent(Intent.ACTION_CALL);
    callintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    callintent.setData(Uri.parse(String.format(Locale.US, "tel:%s", sLocalAccessNumberToUse)));

    if(BaseActivity.isIntentSupported(appContext, callintent)){
      try
      {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (appContext != null)) {
          if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
            TraceLog.debug("PERMISSION", "["+ getClass().getName()+"] ILocalAccessResultOk() -> We've not been granted the CALL_PHONE permission");

            ActivityCompat.requestPermissions((Activity) appContext,
                    new String[]{Manifest.permission.CALL_PHONE},
                    7);

            return;
          }
        }
        localAccessPending = true;
        appContext.startActivity(callintent);
      }catch (ActivityNotFoundException e){
        userControl.reportStatus(appContext.getResources().getString(R.string.AppUserControl_StartCallFailed), 1,0);
      }
    }else{
      userControl.reportStatus(appContext.getResources().getString(R.string.AppUserControl_StartCallFailed),0,0);
    }
  }

  /**
   * Maps the core's failure reason to a status message; several reasons share one text. LowBalance
   * only calls isLoggedIn, and reasons not listed show nothing.
   */
  @Override
  public void ILocalAccessResultError(int systemReference, ILocalAccess.ELocalAccessResult localAccessResult, String sLocalAccessResultDescription)
  {
    TraceGuard.logFormatted(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s",
            systemReference, localAccessResult.toString(), sLocalAccessResultDescription);

    String reasonDialog = null;
    localAccessRef = null;
    switch(localAccessResult){
      case ServiceNotAllowdForThisLabel:
        reasonDialog = appContext.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
        break;
      case AllGeoNumbersInUseForThisSource:
        reasonDialog = appContext.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
        break;
      case GeoCallServerNotAvailable:case GeoCallServerRespTimeout:case LoginFailed:case QueryServerTimeout:case Unspecified:
      case DecodeError:case DecodeErrorFromQs:case EncodeErrorToQs:
      case MissingIE:case MissingMessageType:case NoQueryServerAvailable:case Unknown:case UnsupportedMessageType:
        reasonDialog = appContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
        break;
      case MaxFreeCallsReached:case MaxTariffReached:case NotFree:case Blocked:case ConditionRed:
        reasonDialog = appContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
        break;
      case DestinationNotSupported:
        reasonDialog = appContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
        break;
      case GeoNumberNotRecognized:case InvalidNumber:
        reasonDialog = appContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
        break;
      case NoGeoNumberForThisArea:
        reasonDialog = appContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
        break;
      case LowBalance:
        userControl.isLoggedIn();
        break;
      default:
        break;
    }

    if(null != reasonDialog){
      userControl.reportStatus(reasonDialog, 1, 17);
    }
  }

  /*CallLog Functions START*/

  private void prepareCallLog(){
    // Snapshots the current call for logging. With a connect time the entry is dated at the
    // connection, otherwise at now if a number is set. Example: a call that connected at 10:00 and
    // ended at 10:05 is logged at 10:00, and one that never connected is logged at its end. An
    // empty number still creates an entry here, which processCallLog later drops.
    TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] > prepareCallLog() -> mCallStartTime: " + callStartTime);

    if(callStartTime != null){
      createCallLog(callStartTime, getCurrentPhoneNumber(), getCurrentContactName());
    }else{
      String number = getCurrentPhoneNumber();
      if(number != null){
        createCallLog(new Date(), number, getCurrentContactName());
      }
    }
  }

  /**
   * Writes the entry without charge data when the delayed runnable still finds its own instance
   * pending and no other insert runs. A replaced entry or a running insert leaves postponedCallLog
   * untouched. A matching entry with an empty number is cleared without a write.
   */
  private void processCallLog(PostponedCallLog callLog_) {
    TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] processCallLog");

    if (postponedCallLog != callLog_ || this.insertingCallLog) {
      TraceGuard.logFormatted(this, "processCallLog - No Call log to insert");
    } else {
      this.insertingCallLog = true;
      if (null == postponedCallLog || postponedCallLog.callNumber.isEmpty()) {
        TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] mCallLog is not valid!");
      } else
        callLogger.insertCallLog(postponedCallLog.callDate, 2, appIdentity,
                postponedCallLog.callNumber,
                postponedCallLog.callerName, null, null);
      postponedCallLog = null;
      callStartTime = null;
      insertingCallLog = false;
    }
  }

  /**
   * Logs a finished P2P call session. Accepted here or on another device is written as type 1,
   * missed or rejected as type 3, and other results or non-call sessions aren't logged. A missing
   * call log permission is requested with code 9 when an activity exists, but the insert goes
   * ahead anyway.
   */
  private void insertCallLogForSession(IP2P.SessionType sessionType, String otherParty, String otherPartyName, IP2P.SessionResult sessionResult) {
    TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] insertCallLog()");
    BaseActivity activity = BaseActivity.currentActivity;
    if(activity == null){
      activity = BaseActivity.topActivity;
    }
    if(appContext != null){
      if((ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) || (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)){
        TraceLog.debug("PERMISSION", "["+ getClass().getName()+"] insertCallLog() -> We've not been granted the WRITE_CALL_LOG permission");

        if (activity != null) {
          if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
            ActivityCompat.requestPermissions(activity,
            new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG},
            9);
        }
      }
    }

    if(sessionType == IP2P.SessionType.sessionTypeCall)
    {
      switch(sessionResult){
        case Accepted:
        case AcceptedOtherDevice:
          callLogger.insertCallLog(new Date(), 1, appIdentity,
                  otherParty, otherPartyName, null, null);
          break;

        case Missed:
        case Reject:
          callLogger.insertCallLog(new Date(), 3, appIdentity,
                  otherParty, otherPartyName, null, null);
          break;

        default:
          break;
      }
    }
  }

  /*CallLog Functions END*/

  /*Gui Helper*/
  void showCallerIdChooser(ArrayList<String> accountNames, final NumberPickListener numberPickListener, final String infoDialogMessage, String title, Context context, String fromNumber) {
    // Lets the user pick one of the account numbers as caller ID. "Not listed" is appended to the
    // caller's own list. Picking it shows the add-caller-ID hint, while any other item goes to
    // numberPickListener with bIsVerified false. A null or empty list shows the hint dialog
    // directly.
    if(null != accountNames && accountNames.size() > 0){
      if(accountNames.size() == 0){
          userControl.showDialog(appContext.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber), fromNumber, new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener(){
                      @Override
                      public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                        appContext.sendBroadcast(intent);
                      }
                    }
            ), new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextLater), null));
      }else{
        accountNames.add("Not listed");
        final String[] items = new String[accountNames.size()];
        accountNames.toArray(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        builder.setTitle(title);

        builder.setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if(which < items.length - 1){
              if(numberPickListener != null){
                numberPickListener.onNumberPicked(items[which], false);
              }
            }else {
              userControl.showDialog(appContext.getResources().getString(R.string.Global_DialogTitleHint), infoDialogMessage, new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener(){
                      @Override
                      public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                        appContext.sendBroadcast(intent);
                      }
                    }
              ), new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextLater), null));
            }
          }
        });
        AlertDialog alert = builder.create();
        alert.show();
      }
    }else{
      userControl.showDialog(appContext.getResources().getString(R.string.Global_DialogTitleHint), infoDialogMessage, new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                  appContext.sendBroadcast(intent);
                }
              }
      ), new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextLater), null));
    }
  }

  /**
   * Receives the number picked in showCallerIdChooser.
   */
  private interface NumberPickListener {
    void onNumberPicked(String sNumberPicked, boolean bIsVerified);
  }


  /*Call handling*/
  public boolean startCall(String sPhoneNumber, String sContactName, BaseActivity currentActivity){
    // Starts an outgoing VoIP call. Checks run in this order: account permission, blocked state,
    // then any active call (VoIP, P2P or callback). It returns false only when one of them stops
    // the call; a non-zero StartCall result is reported to the user and the method still returns
    // true. On success, entering Dialing arms call monitoring and the notification appears without
    // a chronometer.
    MobileApplication.instance.cancelDynamicTestRun();

    CLock.getInstance().myLock();
    this.currentActivity = currentActivity;
    try
    {
      if(!userControl.performAction(AppUserControlApi.AccountAction.CallVoip))
        return false;

      if(this.callBlocked)
      {
        userControl.reportStatus(appContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1, 17);
        return false;
      }

      if(isCallActive()){
        userControl.reportStatus(appContext.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress), 1, 17);
        DebugTrace.instance.addEvent(DebugTrace.LogCategory.P2P, "Call block - already calling");
        return false;
      }

      // The contact is set before StartCall so the notification and the state broadcast carry the
      // number.
      setCurrentContact(sPhoneNumber, sContactName);

      int[] iSysTemReference = new int[1];
      // A fresh id is created before the first KVDM record, so all records of this attempt share
      // it.
      generateUniqueCallId();
      CLock.getInstance().myLock();
      sendKvdmLogging("", 0, "Call","Call Requested","Start Call requested");
      CLock.getInstance().myUnlock();

      int startCallResult = CallControl.getInstance().StartCall( iSysTemReference, sPhoneNumber);
      if(startCallResult == 0){
        this.callReference = iSysTemReference[0];
        setDialType(CallType.VoIPOut);
        setCallState(CallPhase.Dialing);
        showActiveCallNotification(appContext, currentPhoneNumber, null);
        TraceLog.verbose("MobileVOIP","Notification sent!");
      }else {
        userControl.reportStatus(appContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1, 17);
        String message = String.format(Locale.US, "StartCall - FAILED with errorcode{%d}", startCallResult);
        TraceGuard.logFormatted(this, message);
        TraceLog.debug("VPO", message);
      }
    }finally {
      CLock.getInstance().myUnlock();
    }

    return true;
  }

  public void startCallBackWithCallerIdChooser(Context context, final String phoneNumber, final String contactName){
    // Lets the user pick their own number, then starts the callback through the current or top
    // activity with it; without an activity nothing is started.
    showCallerIdChooser(userControl.getAccountNames(), new NumberPickListener() {
              @Override
              public void onNumberPicked(String ownNumber, boolean bIsVerified) {
                BaseActivity activity = BaseActivity.currentActivity;
                if(activity == null){
                  activity = BaseActivity.topActivity;
                }
                if(activity != null){
                  activity.startCallWithCallback(R.id.fab_call_back_type, phoneNumber, contactName, ownNumber);
                }
              }
            },
            context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage),
            context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction), context, context.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber));
  }

  public  boolean tryStartCallBack(Context context, String phoneNumber, String contactName, String ownNumber){
    // The contact is stored before the call so IPhone2PhoneControlCallEnd logs the call under it.
    // Returns false only when the account doesn't allow callbacks; even with true,
    // startCallBackIfDiffer may start nothing.
    if(!userControl.performAction(AppUserControlApi.AccountAction.CallBack))
      return false;

    setCurrentContact(phoneNumber, contactName);

    startCallBackIfDiffer(context, phoneNumber, ownNumber);
    return true;
  }

  private void startCallBackIfDiffer(Context context, final String phoneNumber, final String ownNumber){
    // Starts the callback only when both numbers are non-empty and differ; otherwise nothing is
    // started and nothing is reported.
    if(ownNumber != null && phoneNumber != null && ownNumber.length() != 0 && phoneNumber.length() != 0 && !ownNumber.equals(phoneNumber)){
      startPhone2PhoneCall(ownNumber, phoneNumber);
    }
  }

  public void setUdpDisruptionTimeouts(int iDisruptionTimeoutMs, int iRecoveryTimeoutMs)
  {
    // Replaces the disruption monitor. The old one is reset first, which cancels its timer task
    // and clears an active disruption flag. A zero for either timeout leaves monitoring off: (0,
    // 5000) gives no monitor.
    CLock.getInstance().myLock();
    try
    {

      if(this.udpDisruption != null)
      {
        this.udpDisruption.resetState();
        this.udpDisruption = null;
      }

      if(iDisruptionTimeoutMs != 0 && iRecoveryTimeoutMs != 0)
        this.udpDisruption = new UdpDisruptionMonitor(iDisruptionTimeoutMs, iRecoveryTimeoutMs);
    }
    finally
    {
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Fills the compose screen's counter from the core's segmentation: the characters of the message
   * being typed (all characters minus those in the messages before it) over the characters one
   * message holds. dialCount (the input limit) stays 0: the core sets none.
   */
  public void fillSmsInfo(String sText, int iLength, CallSession.CallStats counter){
    // Example: characterCount 170, charactersPerMessage 153 and charactersLeft 143 give
    // missedCount 170 - (153 - 143) = 160 and answerCount 153.
    SmsInfo smsInfo = new SmsInfo();
    getSmsInfo(sText, smsInfo);
    counter.failCount = smsInfo.characterCount;
    counter.missedCount = smsInfo.characterCount - (smsInfo.charactersPerMessage - smsInfo.charactersLeft);
    counter.answerCount = smsInfo.charactersPerMessage;
    counter.dialCount = 0;
  }

  public void getSmsInfo(String sText, SmsInfo smsInfo){
    // The core fills one-element arrays as out parameters, and the values are copied into smsInfo
    // afterwards.
    int[] messageCount = new int[1];
    int[] characterCount = new int[1];
    int[] charactersPerMessage = new int[1];
    int[] charactersLeft = new int[1];
    Sms.getInstance().SmsInfo(sText, messageCount, characterCount, charactersPerMessage, charactersLeft);
    smsInfo.messageCount = messageCount[0];
    smsInfo.characterCount = characterCount[0];
    smsInfo.charactersPerMessage = charactersPerMessage[0];
    smsInfo.charactersLeft = charactersLeft[0];
  }

  public void setWizardCompleted(){
    // Tells LocalAccess that the wizard finished, so openLocalAccess asks for a number directly
    // from then on.
    CLock.getInstance().myLock();
    LocalAccess.getInstance().SetWizardCompleted();
    CLock.getInstance().myUnlock();
  }

  public void setOwnNumber(String sOwnNumber){
    CLock.getInstance().myLock();
    LocalAccess.getInstance().SetOwnNumber(sOwnNumber);
    CLock.getInstance().myUnlock();
  }

  public void startLocalAccess(Context context, String sNumber, String sName){
    // Goes ahead only when the account allows local access; requestLocalAccess checks the same
    // action again.
    if(userControl.performAction(AppUserControlApi.AccountAction.LocalAccess)){
      openLocalAccess(context, sNumber, sName);
    }
  }

  // Shows the local access wizard until it is completed, otherwise requests the local access number
  private void openLocalAccess(Context context, String sNumber, String sName){
    // Showing the wizard needs a FragmentActivity; any other context makes the ClassCastException
    // get logged and nothing opens. The wizard receives number and name as arguments.
    if(!LocalAccess.getInstance().GetWizardCompleted()){
      try {
        FragmentActivity activity = (FragmentActivity) context;
        Fragment newFragment = new LocalAccessFragment();
        Bundle args = new Bundle();
        args.putString("phonenumber", sNumber);
        args.putString("name", sName);
        newFragment.setArguments(args);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_pane, newFragment, LocalAccessFragment.class.getName());
        ft.addToBackStack(LocalAccessFragment.class.getName());
        ft.commit();
      }catch (ClassCastException e){
        TraceLog.verbose("CONTROL", "Can't get the fragment manager with this");
      }
    }else{
      storeActiveLocalAccess(sNumber, sName);
      requestLocalAccess(sNumber);
    }
  }

  public void requestLocalAccess(String sDestNumber){
    // Requests a local access number for the destination. An outstanding request is cancelled
    // first, so at most one is pending. Result 0 keeps the new reference for the result callbacks,
    // 9001 shows a dialog naming the destination, and any other result, 9000 included, reports the
    // failure.
    MobileApplication.instance.cancelDynamicTestRun();

    CLock.getInstance().myLock();
    try
    {
      if(localAccessRef != null){
        LocalAccess.getInstance().CancelRequest(localAccessRef);
        localAccessRef = null;
      }

      if(!userControl.performAction(AppUserControlApi.AccountAction.LocalAccess)){
        return;
      }

      // A value of -1 makes this sync the SIM operator code into LocalAccess and read the state
      // once more.
      int iIsoCountryCode = mobileNetworkInfo.getState();
      if(iIsoCountryCode == -1){
        syncSimOperatorCode();
        iIsoCountryCode = mobileNetworkInfo.getState();
      }

      int iCountryCodeIndex = mobileNetworkInfo.getCount();
      DebugTrace.instance.addEvent(DebugTrace.LogCategory.User, String.format(Locale.US, "LocalAccess to %s (%d)", sDestNumber, iCountryCodeIndex));
      int[] iSysTemReference = new int[1];

      int res = LocalAccess.getInstance().RequestLocalAccessNumber(iSysTemReference, sDestNumber, iCountryCodeIndex, iIsoCountryCode);

      switch(res){
        case 0:
          localAccessRef = iSysTemReference[0];
          break;
        case 9001:
          userControl.showDialog(appContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle), String.format(Locale.US,
                  appContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage), sDestNumber),
                  new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
          break;
        case 9000:
          userControl.reportStatus(appContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), 1, 17);
          break;
        default:
          userControl.reportStatus(appContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), 1, 17);
          break;
      }
    }finally {
      CLock.getInstance().myUnlock();
    }
  }

  public void startPhone2PhoneCall(String sMobileNumber, String sLandLineNumber){
    // Starts a callback call between the two numbers. It refuses while calls are blocked or
    // another callback call runs. On success the reference is kept and the ongoing notification
    // shown; on failure the core's code goes into the support message.
    MobileApplication.instance.cancelDynamicTestRun();

    CLock.getInstance().myLock();
    try
    {
      if(!userControl.performAction(AppUserControlApi.AccountAction.CallBack))
        return;
      if(this.callBlocked){
        userControl.reportStatus(appContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1, 17);
        return;
      }

      if(phone2PhoneRef != null){
        userControl.reportStatus(appContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1, 17);
        return;
      }

      int[] iSysTemReference = new int[1];
      int res = Phone2PhoneControl.getInstance().StartCall(iSysTemReference, sMobileNumber, sLandLineNumber);
      if(res == 0){
        phone2PhoneRef = iSysTemReference[0];
        showOngoingCallNotification(appContext, sMobileNumber, sLandLineNumber, null);
      }else{
        userControl.reportStatus(String.format(Locale.US, appContext.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), res), 1, 17);
      }
    }finally {
      CLock.getInstance().myUnlock();
    }
  }

  public void sendDtmf(String sDtmf){
    // Sends the digits on the last VoIP call started by startCall.
    TraceGuard.logFormatted(this, "SendDTMF - sDtmf=%s", sDtmf);
    CLock.getInstance().myLock();
    CallControl.getInstance().SendDtmf(callReference, sDtmf);
    CLock.getInstance().myUnlock();
  }

  public int endP2PSession(String information){
    // Ends the current P2P session with the given reason and returns the core's result. Only a
    // zero result plays the confirm tone and raises the end event; on failure the P2P state stays
    // as it was and no P2P broadcast is sent.
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.P2P, "EndSession");
    CLock.getInstance().myLock();
    int res = P2P.getInstance().EndSession(p2pSessionRef, information);
    CLock.getInstance().myUnlock();
    TraceGuard.logFormatted(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", p2pSessionRef, information, res);

    if(res == 0){
      audioControl.playConfirmTone();
      onP2PEvent(new EndEvent(information));
    }else{
      TraceLog.debug("P2P", "EndSession failed, result=" + res);
    }
    return res;
  }

  public void endPhone2PhoneAndStop(){
    // The callback detail screen is closed even when no call was running, since stopActiveCall
    // runs without a check.
    endPhone2PhoneCall();
    stopActiveCall(CallbackDetailFragment.class.getName());
  }

  public void endPhone2PhoneCall(){
    // Does nothing without a running callback call. The reference is cleared after EndCall, so a
    // second end finds null and returns.
    CLock.getInstance().myLock();
    try
    {
      if(phone2PhoneRef == null)
        return;

      // The core's end callback logs the call under the current contact, then clears it.
      Phone2PhoneControl.getInstance().EndCall(phone2PhoneRef);
      networkState.onCallEnded();
      phone2PhoneRef = null;
    }finally {
      CLock.getInstance().myUnlock();
    }
  }

  protected void stopAnyCalls(){
    // Stops a VoIP call in any phase but Idle, Ended included, and ends a non-idle P2P session
    // with the reason "Phone off hook".
    TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] stopAnyCalls() > state: " + getCallState());
    if(getCallState() != CallPhase.Idle){
      stopCall();
    }
    if(getP2PState() != CallState.idle){
      endP2PSession("Phone off hook");
    }
  }

  public void stopCall(){
    // Ends the VoIP call from the user side. If EndCall returns 0, the contact is cleared and the
    // call goes to Idle with tone and network release; otherwise it stays Ended. The log snapshot
    // is taken after EndCall and before the contact is cleared, and waitForCharge runs in both
    // cases.
    TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] > StopCall()");

    CLock.getInstance().myLock();
    try
    {
      DebugTrace.instance.addEvent(DebugTrace.LogCategory.VoipOut, "User ends call");

      // Ended is set before EndCall. The state teardown in setCurrentCallState therefore runs
      // even if EndCall fails.
      setCallState(CallPhase.Ended);

      int endCallResult = CallControl.getInstance().EndCall(callReference);
      chargeText = "";

      prepareCallLog();
      if (endCallResult == 0) {
        setCurrentContact("", null);
        setCallStatus(0);
        setCallState(CallPhase.Idle);
        networkState.onCallEnded();
        audioControl.playConfirmTone();
        MobileApplication.instance.getStatsTracker().trackFirebaseEvent(appContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Call), appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
      }else{
        TraceLog.debug("VPO","StopCall failed, result=" + endCallResult);
      }
      TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] > StopCall() -> waitForCharge()");
      waitForCharge();
    }finally {
      CLock.getInstance().myUnlock();
    }
  }

  public void onAudioDeviceStopped(String sError)
  {
    TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] > AudioDeviceStopped() -> error: " + sError);

    CLock.getInstance().myLock();
    try
    {
      DebugTrace.instance.addEvent(DebugTrace.LogCategory.VoipOut, "Audio Device stoppped, error: " + sError);
      CallControl.getInstance().AudioDeviceStopped(callReference, sError);
      chargeText = "";
      setCurrentContact("", null);
      setCallStatus(0);
      setCallState(CallPhase.Idle);
      networkState.onCallEnded();
      audioControl.playConfirmTone();
      TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] AudioDeviceStopped() > waitForCharge()");
      waitForCharge();
    }finally {
      CLock.getInstance().myUnlock();
    }
  }

  public boolean checkCallerIdRequired(int dialType, final String sSubscriberNr, final String sName){
    // Decides whether a caller-ID dialog replaces the call; true means a dialog was shown and the
    // caller shouldn't start the call. Callmi apps and users with a username never get one. With
    // Allowed set in the anonymous preferences the dialog appears on every call. Otherwise it
    // appears once, when the caller_id permission is on and no warning was given yet, and its
    // "later" button restarts the call through START_CALL_NO_CALLERID with the captured type,
    // number and name.
    final int iDialType = dialType;
    final String number = sSubscriberNr;
    final String name = sName;

    CLock.getInstance().myLock();
    String username = userControl.getUsername();
    CLock.getInstance().myUnlock();

    boolean retVal = false;
    if(userControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi){
      setCallerIdWarned(true);
      return retVal;
    }else if((username != null && !username.equals(""))){
      return retVal;
    }

    boolean request_anonymous = (anonymousCallerPrefs != null ? anonymousCallerPrefs.getBoolean("Allowed", false):false);
    if (request_anonymous){
      // don't activate dialog if already registered
      if (username != null && !username.isEmpty())
        return retVal;

      String title =  appContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle);
      String message = appContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous);
      DialogButton okButton = new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextSelectNow),  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                  appContext.sendBroadcast(intent);
                }
              }
      );

      DialogButton cancelButton = new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextCancel),  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              }
      );

      retVal = true;
      userControl.showDialog(title, message, okButton, cancelButton);
      return retVal;
    }else if(MobileApplication.instance.permissionChecker.isEnabled(PermissionKeys.Permission.caller_id) && (username == null || username.contentEquals("")) && !calleridwarned) {
      setCallerIdWarned(true);
      retVal = true;

      CLock.getInstance().myLock();
      try {
        String sTitle = appContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle);
        String sMessage = appContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall);
        String sButtonSelectNow = appContext.getResources().getString(R.string.Global_ButtonTextSelectNow);
        String sButtonStartCall = appContext.getResources().getString(R.string.Global_ButtonTextLater);

        DialogButton selectNow = new DialogButton(sButtonSelectNow, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                    appContext.sendBroadcast(intent);
                  }
                }
        );
        DialogButton startCall = new DialogButton(sButtonStartCall, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
                    intent.putExtra("CallType", iDialType);
                    intent.putExtra("PhoneNumber", number);
                    intent.putExtra("ContactName", name);
                    appContext.sendBroadcast(intent);
                  }
                }
        );

        userControl.showDialog(sTitle, sMessage, selectNow, startCall);
      }finally {
        CLock.getInstance().myUnlock();
      }
      return retVal;
    }

    return retVal;
  }

  public ErrorCode sendSms(final ArrayList<NamedNumber> contacts, String sText, BaseActivity activity){
    // Sends the text to each recipient. A user without a username gets a caller-ID warning once,
    // and that call returns eUnknownError without sending; choosing "later" then shows a
    // confirmation whose OK broadcasts SEND_SMS_NO_CALLERID. Every message is stored, the returned
    // code is that of the last recipient, and an empty list returns eUnknownError.
    TraceGuard.logFormatted(this, "SendSms - Number of recipients[%d] text[%s] ", contacts.size(), sText);

    TraceLog.verbose("APPCOM" ,"[" + getClass().getName() + "] > SendSms() ->  - Number of recipients: " + contacts.size() + " text: " + sText);
    if(!userControl.performAction(AppUserControlApi.AccountAction.SendMessage)) {
      DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "Sms not permitted");
      return ErrorCode.eUnknownError;
    }

    ErrorCode result = ErrorCode.eUnknownError;

    CLock.getInstance().myLock();
    try
    {
      String username = userControl.getUsername();
      if (( username == null || username.contentEquals("") ) && !smsWarned ){
        markSmsWarned();
        userControl.showDialog(appContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                appContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS),
                new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextSelectNow), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                    appContext.sendBroadcast(intent);
                  }
                }),
                new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextLater), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    CLock.getInstance().myLock();
                    try
                    {
                      userControl.showDialog(appContext.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle),
                              String.format(Locale.US, appContext.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage), userControl.getAccountInfo().sUserName),
                              new DialogButton(appContext.getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
                                  appContext.sendBroadcast(intent);
                                }
                              }), null);
                      }finally {
                        CLock.getInstance().myUnlock();
                      }
                    }
                  }));
        return result;
      }

      for (NamedNumber contact : contacts) {
        TraceGuard.logFormatted(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", contact.number, contact.name, sText);
        DebugTrace.instance.addEvent(DebugTrace.LogCategory.User, String.format(Locale.US, "SendSms to %s (%s): %s", contact.number, contact.name, sText));

        int[] iSysTemReference = {0};
        TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] > SendSms() -> nummer: " + contact.number + " text: " + sText);

        result = ErrorCode.fromCode(Sms.getInstance().SendSms(iSysTemReference, contact.number, sText));
        SmsStorage.SmsMessage message = new SmsStorage.SmsMessage(new PhoneNumber(contact.number), new Date(), sText, result == ErrorCode.eNoError ? SmsStorage.SmsMessage.Status.sendRequestSuccess : SmsStorage.SmsMessage.Status.sendRequestFailed, SmsStorage.SmsMessage.Direction.outgoing);
        // Every message is stored. Successful ones wait in pendingSmsMap
        // by engine reference until ISmsResult removes them.
        mobileNetworkInfo.insertSms(message);

        if (result == ErrorCode.eNoError) {
          pendingSmsMap.put(iSysTemReference[0], message);
        } else {
          DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, String.format(Locale.US, "Sms send error %s", result.toString()));
        }
      }
    }finally {
      CLock.getInstance().myUnlock();
    }

    return result;
  }

  public void setCallState(CallPhase callState)
  {
    setCurrentCallState(callState, -1);
  }

  public void setCurrentCallState(CallPhase callState, int endCause)
  {
    TraceGuard.logFormatted(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", this.callState, callState, endCause);
    TraceLog.verbose("MobileVoip", String.format(Locale.US, "Call is %s (%d)", callState, endCause));
    DebugTrace.instance.addEvent(DebugTrace.LogCategory.VoipOut, "Call is " + callState.toString());

    if((callState == CallPhase.Dialing) || (callState == CallPhase.Ringing) || (callState == CallPhase.Connected))
    {
      BaseActivity.setActive(true);
    }
    else
    {
      BaseActivity.setActive(false);
    }

    // Both checks compare against the previous phase, so these blocks must stay before the
    // assignment below.
    if(callState == CallPhase.Ended || callState == CallPhase.Idle){
      if(this.callState != CallPhase.Ended && this.callState != CallPhase.Idle){
        CpuUsageMonitor.getInstance().stop();

        DebugTrace.instance.addEvent(DebugTrace.LogCategory.Connectivity, "Unblock Contact Enrichment " );
        this.contactEnrichment.pause();

        if(udpDisruption != null)
          udpDisruption.disarmState();

        TraceLog.verbose("CONTROLER", "[" + getClass().getName() + "] > setCurrentCallState() > state: " + callState + " -> Stop active call");
        stopActiveCall(ActiveCallFragment.class.getName());
      }
    }

    // Entering Dialing sets the CPU sample interval, starts contact enrichment and arms the
    // disruption monitor; Ringing and Connected don't arm it again.
    if(this.callState != CallPhase.Dialing && callState == CallPhase.Dialing){
      //setting pre call interval
      CpuUsageMonitor.getInstance().setInterval(5);

      DebugTrace.instance.addEvent(DebugTrace.LogCategory.Connectivity, "Block Contact Enrichment " );
      this.contactEnrichment.start();

      if(udpDisruption != null)
        udpDisruption.armState();
    }

    this.callState = callState;
    this.endCause = endCause;

    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
    intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", callState.getCode());
    intent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", currentPhoneNumber);
    intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getDialType().getCode());
    TraceGuard.logFormatted(this, "SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", callState.toString());
    appContext.sendBroadcast(intent);
  }

  public void setCallerIdWarned(boolean warned){
    // Persisted so the once-only caller-ID warning holds across restarts.
    calleridwarned = warned;
    settings.putBoolean("calleridwarned", warned);
  }

  public void setDialType(CallType dialType) {
    this.dialType = dialType;
  }

  private void storeActiveLocalAccess(String ActiveLocalAccessNumber, String ActiveLocalAccessName){
    // Saves the destination in the private preferences of the current or top activity; with
    // neither nothing is stored. getPreferences uses a file named after that activity's class, so
    // another activity reads a different store, and commit writes synchronously.
    Activity activity = BaseActivity.currentActivity;
    if(activity == null){
      activity = BaseActivity.topActivity;
    }
    if(activity == null)
      return;

    SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
    if(preferences != null){
      TraceLog.verbose("LOCALACCESS", "storeRunningLocalAccessNumber() > number: " + ActiveLocalAccessNumber + ", name: " + ActiveLocalAccessName);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("ActiveLocalAccessNumber", ActiveLocalAccessNumber);
      editor.putString("ActiveLocalAccessName", ActiveLocalAccessName);
      editor.commit();
    }
  }

  private void stopActiveCall(String sFragmentName){

    // Closes the call UI after a call ends, only when CallActivity exists. On the UI thread, in
    // the foreground it opens the call screen if needed and takes the fragment of CallActivity's
    // top back-stack entry; otherwise, or if none is found, it uses CallActivity's current
    // fragment. An active call fragment schedules its return and a callback detail fragment
    // closes; with no fragment while in the background, the call is stopped through CallManager.
    TraceLog.verbose("CONTROL","StopActiveCall -> FragmentTag: " + sFragmentName);
    if(CallActivity.instance != null){

      BaseActivity activity = BaseActivity.currentActivity;
      if(activity == null){
        activity = BaseActivity.topActivity;
      }

      try{
        TraceLog.verbose("CONTROL","App is beeing shown");

        final BaseActivity finalactivity = activity;
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            boolean foreground = isAppInForeground(finalactivity);
            BaseFragment frag = null;
            Class fragClass = null;
            if(foreground) {
              TraceLog.verbose("CONTROL","App is on foreground, show call activity");
              if(!(finalactivity instanceof CallActivity) && !BaseActivity.isCallScreenShown())
                finalactivity.openCallScreen();
              FragmentManager fManager = CallActivity.instance.getSupportFragmentManager();
              // The back-stack count and the top entry are read here. The top entry's
              // name is used as the fragment tag.
              if(fManager.getBackStackEntryCount() > 0){
                FragmentManager.BackStackEntry frame = fManager.getBackStackEntryAt(fManager.getBackStackEntryCount() - 1);
                frag = (BaseFragment) fManager.findFragmentByTag(frame.getName());
                if(frag != null)
                  fragClass = frag.getClass();
              }
            }
            else {
              TraceLog.verbose("CONTROL","App is on background, show call activity");
            }

            if(frag == null){
              BaseFragment callFragment = CallActivity.instance.currentFragment;
              if(callFragment != null){
                fragClass = callFragment.getClass();
                frag = callFragment;
              }
            }

            if(frag != null){
              if(fragClass == ActiveCallFragment.class) {
                ((ActiveCallFragment) frag).scheduleReturn();
              }else if(fragClass == CallbackDetailFragment.class) {
                ((CallbackDetailFragment) frag).close();
              }
            }
            else if(!foreground){
              TraceLog.verbose("CONTROL","App is not beeing shown, just stop the call");
              CallManager.getInstance().stopCall(finalactivity);
            }
          }
        });
      }catch (Throwable t){
        TraceLog.debugWithCause("MobileVoip", "", t);
      }
    }
  }

  private boolean isAppInForeground(Context context) {
    // The app counts as foreground only when a running process named like the package has
    // foreground importance; a null process list counts as background.
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    if (appProcesses == null) {
      return false;
    }
    final String packageName = context.getPackageName();
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
      if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void hangUp(){
    // Ends everything in progress: a P2P session with "Exit", a VoIP call not already Idle or
    // Ended, and a callback call.
    TraceLog.verbose("APPCOM", "[" + getClass().getName() + "] AbortAllCalls() > state: " + callState);
    CLock.getInstance().myLock();
    try
    {
      if(p2pState != CallState.idle)
        endP2PSession("Exit");
      if(callState != CallPhase.Idle && callState != CallPhase.Ended)
        stopCall();
      if(phone2PhoneRef != null)
        endPhone2PhoneCall();
    }finally {
      CLock.getInstance().myUnlock();
    }
  }

  public String GetOwnNumber() {
    CLock.getInstance().myLock();
    String ownNumber = LocalAccess.getInstance().GetOwnNumber();
    CLock.getInstance().myUnlock();

    return ownNumber;
  }

  public String getChargeText() {
    return  this.chargeText;
  }

  public String formatCharge(long lTariff, int iTariffInterval){
    // The tariff is in micro units: 1500000 becomes 1.500 and is put with the currency symbol into
    // the FormatCharge resource string.
    String symbol = getCurrencySymbol();
    NumberFormat format = new DecimalFormat("0.000####");
    return String.format(Locale.US, appContext.getResources().getString(R.string.AppCommunicationControl_FormatCharge), symbol, format.format(lTariff / 1E06));
  }

  public String formatSetupCharge(long lSetupCharge){
    // Example: 250000 with a GBP account gives "£ 0.250"; with an unknown currency the text begins
    // with a space.
    return getCurrencySymbol() + " " + new DecimalFormat("0.000####").format(lSetupCharge / 1E06);
  }

  public IPhone2PhoneControl.CallInformation getPhone2PhoneCallInformation(){
    // Null when no callback call runs; otherwise the core's information for it, read under the
    // lock.
    CLock.getInstance().myLock();
    try
    {
      if(phone2PhoneRef == null)
        return null;

      return Phone2PhoneControl.getInstance().GetInformation(phone2PhoneRef);
    }finally {
      CLock.getInstance().myUnlock();
    }
  }

  public String getSetupChargeText() {
    return  this.setupChargeText;
  }

  public int getCallStatus() {
    return callStatus;
  }

  public void setCallStatus(int callStatus) {
    this.callStatus = callStatus;
  }

  public CallState getP2PState() {
    synchronized(p2pStateLock)
    {
      return p2pState;
    }
  }

  public Date getCallStartTime() {
    return this.callStartTime;
  }

  public String getSimCountryCode() {
    // Maps the SIM's numeric country code from LocalAccess to the key of the stored entry;
    // "Unknown" when settings has no entry for it.
    CLock.getInstance().myLock();
    int iCurrentCallCountryCode = LocalAccess.getInstance().GetSIMIsoCountryCode();
    CLock.getInstance().myUnlock();

    ConfigStore.StoredEntry entry = settings.getEntry(iCurrentCallCountryCode);
    if(entry == null)
      return  "Unknown";

    return entry.key;
  }

  public String getCallCountryCode(){
    // Same lookup as getSimCountryCode, for the country of the current call.
    CLock.getInstance().myLock();
    int iCurrentCallCountryCode = LocalAccess.getInstance().GetCallIsoCountryCode();
    CLock.getInstance().myUnlock();

    ConfigStore.StoredEntry entry = settings.getEntry(iCurrentCallCountryCode);
    if(entry == null)
      return  "Unknown";

    return entry.key;
  }

  public void handleSilentPush(Intent intent){
    // Hands proxies, DNS entries and client settings from a silent push to VtpProxies when
    // ViewType is 50, skipping missing or empty lists. A missing or non-numeric ViewType, or any
    // exception from the updates, lands in the catch, which only logs the pushed proxies.
    String sViewType = intent.getStringExtra("ViewType");
    try {
      int viewType = Integer.parseInt(sViewType);
      if(viewType == 50){
        ArrayList<Proxy> proxies  = intent.getParcelableArrayListExtra("proxies");
        ArrayList<Dns> dns        = intent.getParcelableArrayListExtra("dns");
        ArrayList<Setting> setting = intent.getParcelableArrayListExtra("settings");

        if(proxies != null && proxies.size() > 0){
          VtpProxies.getInstance().AddProxies(proxies.toArray(new Proxy[proxies.size()]));
        }

        if(dns != null && dns.size() > 0){
          VtpProxies.getInstance().AddWellKnownHosts(dns.toArray(new Dns[dns.size()]));
        }

        if(setting != null && setting.size() > 0){
          VtpProxies.getInstance().SetClientSettings(setting.toArray(new Setting[setting.size()]));
        }
      }
    }catch (Exception e){
      TraceLog.debug("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] missing viewType: " + sViewType);

      ArrayList<Proxy> proxies = intent.getParcelableArrayListExtra("proxies");

      if(proxies != null){
        for (Proxy proxy : proxies) {
          TraceLog.debug("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] proxy => address: " + proxy.getIPAddress() + ", name: " + proxy.getServiceName() + ", port: " + proxy.getPort());
        }
      }
    }
  }

  @Override
  public void setCallBlocked(boolean value){
    this.callBlocked = value;
  }

  public CallType getDialType() {
    return dialType;
  }

  public CallPhase getCurrentCallState() {
    return getCallState();
  }

  public String getCurrentContactName(){
    return this.currentContactName;
  }

  public String getCurrentPhoneNumber(){
    return this.currentPhoneNumber;
  }

  public RangeBounds getUdpDisruptionMonitor()
  {
    // Exposes the monitor's two delays as bounds, the disruption delay as lower and the recovery
    // delay as upper; null while monitoring is off.
    CLock.getInstance().myLock();
    try
    {
      return this.udpDisruption;
    }
    finally
    {
      CLock.getInstance().myUnlock();
    }
  }

  @Override
  public void setCurrentContact(String sPhoneNumber, String sContactName){
    this.currentPhoneNumber = sPhoneNumber;
    this.currentContactName = sContactName;
  }

  public CallPhase getCallState() {
    return callState;
  }

  public boolean isCallActive(){
    // && binds tighter than ||: a call is active when a VoIP call is outside Idle and Ended, or a
    // P2P session isn't idle, or a callback call runs.
    return this.callState != CallPhase.Idle && this.callState != CallPhase.Ended || this.p2pState != CallState.idle || this.phone2PhoneRef != null;
  }

  /**
   * P2P state machine, locked on this object and on p2pStateLock. From idle, incomming starts
   * ringing and start moves to dialing. From incomming, accept moves to connected. From dialing or
   * wakingupdevice, alerting moves to ringing and wakeup to wakingupdevice. From ringing, accepted
   * moves to connected. End-type events return each active state to idle with network release and
   * foreground stop. Unmatched events keep the state, but every event sends a broadcast with from,
   * to and event extras.
   */
  public synchronized void onP2PEvent(P2PEventBase event){
    synchronized (p2pStateLock){
      TraceGuard.logFormatted(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", event, p2pState);
      CallState previousState = p2pState;
      switch (previousState){
        case idle:
          switch (event.getEventType()){
            case incomming:
              networkState.onCallStarted();
              audioControl.startRinging();
              p2pState = CallState.incomming;
              break;
            case start:
              networkState.onCallStarted();
              p2pState = CallState.dialing;
              break;
            default:
              break;
          }
          break;
        case incomming:
          switch (event.getEventType()){
            case reject:
            case error:
            case ended:
            case reset:
            case end:
              networkState.onCallEnded();
              stopForegroundService();
              audioControl.stopRinging();
              p2pState = CallState.idle;
              break;
            case accept:
              audioControl.stopRinging();
              p2pState = CallState.connected;
              break;
            default:
              break;
          }
          break;
        case connected:
          switch (event.getEventType()){
            case error:
            case ended:
            case reset:
            case end:
              networkState.onCallEnded();
              stopForegroundService();
              p2pState = CallState.idle;
              break;
            default:
              break;
          }
          break;
        case dialing:
        case wakingupdevice:
          switch (event.getEventType()){
            case error:
            case ended:
            case reset:
            case end:
              networkState.onCallEnded();
              stopForegroundService();
              p2pState = CallState.idle;
              break;
            case alterting:
              audioControl.startRingbackTone();
              p2pState = CallState.ringing;
              break;
            case wakeup:
              p2pState = CallState.wakingupdevice;
              break;
            default:
              break;
          }
          break;
        case ringing:
          switch (event.getEventType()){
            case error:
            case ended:
            case reset:
            case end:
              networkState.onCallEnded();
              audioControl.stopTone();
              stopForegroundService();
              p2pState = CallState.idle;
              break;
            case accepted:
              audioControl.stopTone();
              p2pState = CallState.connected;
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
      TraceGuard.logFormatted(this, "onP2PEvent - transition from %s to %s", previousState, p2pState);
      DebugTrace.instance.addEvent(DebugTrace.LogCategory.P2P, "P2P is " + p2pState.toString());
      TraceLog.verbose("MobileVoip", String.format(Locale.US, "P2P is %s", p2pState));
      Intent intent = new Intent("solredor.MobileVoip.BroadCastId.P2P");
      intent.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", p2pState.getCode());
      intent.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", previousState.getCode());
      intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getDialType().getCode());
      event.writeTo(intent);
      appContext.sendBroadcast(intent);
    }
  }

  /**
   * Watches for UDP disruption during a call with a timer-driven state machine. Arming from Idle
   * schedules the disruption delay; its expiry sets the network's disrupted flag, schedules the
   * recovery delay and enters Disrupted, and the recovery expiry clears the flag and enters
   * Stopped. Disarm returns to Idle from every other state, and reset does so from Armed and
   * Disrupted, cancelling timers and clearing the flag. Example with 4000 and 10000: armed at
   * dialing, flagged at 4 s, cleared at 14 s unless the call ends first.
   */
  private class UdpDisruptionMonitor
    implements RangeBounds
  {
    /**
     * Current state, replaced by the value each transition returns.
     */
    DisruptionState timeoutState = new IdleState();
    private final Timer timeoutTimer = new Timer();
    private TimerTask timeoutTask = null;
    private int disruptionDelay;
    private int recoveryDelay;
    UdpDisruptionMonitor(int iDisruptionTimeoutMs , int iRecoveryTimeoutMs){
      this.disruptionDelay = iDisruptionTimeoutMs;
      this.recoveryDelay = iRecoveryTimeoutMs;
    }

    /**
     * Runs on the Timer thread, called from the task while it holds the timeoutTimer lock.
     */
    private void handleTimeout()
    {
      this.timeoutState = this.timeoutState.onTimeout();
    }

    private void onDisruptionStarted()
    {
      TraceLog.verbose("MV", "** UDP DISRUPTION STARTED **");
      AppCommunicationControl.this.networkState.setUdpDisrupted(true);
    }

    /**
     * Each new task becomes timeoutTask, and a task acts only while it is still the current one,
     * so a task replaced or cleared by cancelTimeout does nothing even if the timer already
     * started it.
     */
    private void scheduleTimeout(int iDelayMs)
    {
      synchronized (this.timeoutTimer)
      {
        this.timeoutTask = new TimerTask()
        {
          @Override
          public void run()
          {
            synchronized (UdpDisruptionMonitor.this.timeoutTimer)
            {
              if (UdpDisruptionMonitor.this.timeoutTask == this)
                UdpDisruptionMonitor.this.handleTimeout();
            }
          }
        };
        this.timeoutTimer.schedule(this.timeoutTask, iDelayMs);
      }
    }

    private void onDisruptionStopped()
    {
      TraceLog.verbose("MV", "## UDP DISRUPTION STOPPED ##");
      AppCommunicationControl.this.networkState.setUdpDisrupted(false);
    }

    private void cancelTimeout()
    {
      synchronized (this.timeoutTimer)
      {
        // Only the pending task is cancelled, so the timer stays usable for the next arm. Clearing
        // timeoutTask under the lock makes any callback already in flight see a mismatch and do
        // nothing.
        this.timeoutTask.cancel();
        this.timeoutTask = null;
      }
    }

    @Override
    public int getLower()
    {
      return this.disruptionDelay;
    }

    @Override
    public int getUpper()
    {
      return this.recoveryDelay;
    }

    /**
     * Called when the monitor is replaced in setUdpDisruptionTimeouts. From Armed or Disrupted
     * this cancels the pending timeout and, if a disruption is active, turns it off.
     */
    public void resetState()
    {
      synchronized (this.timeoutTimer)
      {
        this.timeoutState = this.timeoutState.onReset();
      }
    }

    public void disarmState()
    {
      CallQualityMonitor.getInstance().reset();
      synchronized (this.timeoutTimer)
      {
        this.timeoutState = this.timeoutState.onDisarm();
      }
    }

    public void armState()
    {
      synchronized (this.timeoutTimer)
      {
        this.timeoutState = this.timeoutState.onArm();
      }
    }

    /**
     * Reached after the recovery delay, with the flag already cleared. Only disarm leaves it, back
     * to Idle; reset keeps it, and arm or timeout throw.
     */
    private class StoppedState
      implements DisruptionState
    {
      @Override
      public DisruptionState onArm()
      {
        throw new IllegalStateException();
      }

      @Override
      public DisruptionState onDisarm()
      {
        return new IdleState();
      }

      @Override
      public DisruptionState onTimeout()
      {
        throw new IllegalStateException();
      }

      @Override
      public DisruptionState onReset()
      {
        return this;
      }
    }

    /**
     * Disruption flagged and recovery timer pending. Reset or disarm clear the flag, cancel the
     * timer and return to Idle; the timer's expiry clears the flag and moves to Stopped.
     */
    private class DisruptedState
      implements DisruptionState
    {
      @Override
      public DisruptionState onReset()
      {
        UdpDisruptionMonitor.this.onDisruptionStopped();
        UdpDisruptionMonitor.this.cancelTimeout();
        return new IdleState();
      }

      @Override
      public DisruptionState onArm()
      {
        throw new IllegalStateException();
      }

      @Override
      public DisruptionState onDisarm()
      {
        UdpDisruptionMonitor.this.onDisruptionStopped();
        UdpDisruptionMonitor.this.cancelTimeout();
        return new IdleState();
      }

      @Override
      public DisruptionState onTimeout()
      {
        UdpDisruptionMonitor.this.onDisruptionStopped();
        return new StoppedState();
      }
    }

    /**
     * Disruption timer pending. Reset and disarm cancel it and return to Idle; its expiry flags
     * the disruption and schedules recovery.
     */
    private class ArmedState
      implements DisruptionState
    {
      @Override
      public DisruptionState onReset()
      {
        UdpDisruptionMonitor.this.cancelTimeout();
        return new IdleState();
      }

      @Override
      public DisruptionState onArm()
      {
        throw new IllegalStateException();
      }

      @Override
      public DisruptionState onDisarm()
      {
        UdpDisruptionMonitor.this.cancelTimeout();
        return new IdleState();
      }

      @Override
      public DisruptionState onTimeout()
      {
        UdpDisruptionMonitor.this.onDisruptionStarted();
        UdpDisruptionMonitor.this.scheduleTimeout(UdpDisruptionMonitor.this.recoveryDelay);
        return new DisruptedState();
      }
    }

    /**
     * No timer pending. Arm schedules the disruption delay, disarm and timeout throw, and reset
     * stays here.
     */
    private class IdleState
      implements DisruptionState
    {
      @Override
      public DisruptionState onArm()
      {
        UdpDisruptionMonitor.this.scheduleTimeout(UdpDisruptionMonitor.this.disruptionDelay);
        return new ArmedState();
      }

      @Override
      public DisruptionState onDisarm()
      {
        throw new IllegalStateException();
      }

      @Override
      public DisruptionState onTimeout()
      {
        throw new IllegalStateException();
      }

      @Override
      public DisruptionState onReset()
      {
        return this;
      }
    }
  }

  /**
   * One state of the monitor. Each event returns the next state, which the caller stores in
   * timeoutState under the timeoutTimer lock.
   */
  private interface DisruptionState
  {
    DisruptionState onReset();

    DisruptionState onArm();

    DisruptionState onDisarm();

    DisruptionState onTimeout();
  }

  private void sendKvdmLogging(String sIpAdress, int iPortNumber, String sProtocol, String sStatus, String sReason){
    // Builds a key/value message in the MediaConnection category with the given address, port,
    // protocol, status and reason, plus the platform value 3 and the unique id of the current call
    // attempt ("Missing Call Id" if none), sends it and then releases the builder.
    TraceLog.verbose("APPCOMM", "SendKvdmLogging > sReason: " + sReason);

    KeyValueDataMessageBuilder builder= KeyValueDataMessageBuilder.Create(appContext.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));
    String sUniqueCallId = settings.getString("UNIQUECALLID", "Missing Call Id");

    builder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), sIpAdress);
    builder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Port), iPortNumber);
    builder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Protocol), sProtocol);
    builder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Status), sStatus);
    builder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Reason), sReason);
    builder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Platform), 3);
    builder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_UniqueId), sUniqueCallId);
    builder.Send();
    builder.Release();
  }


  //region Verification Functions
  public void startAutoVerifyCall(String sPhoneNumber){
    // Dials the given number through the system dialler to verify the SIM number. Without
    // CALL_PHONE on Android 6 and later, the permission is requested from the current activity and
    // nothing is dialled. Otherwise the flag and number are set before the dialler starts, so the
    // idle phone state after the call asks user control to verify it.
    Intent callintent = new Intent(Intent.ACTION_CALL);
    callintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    callintent.setData(Uri.parse(String.format(Locale.US, "tel:%s",sPhoneNumber)));
    if(BaseActivity.isIntentSupported(appContext, callintent)){
      try
      {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (appContext != null)) {
          if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
            TraceLog.debug("PERMISSION", "["+ getClass().getName()+"] startAutoVerify() -> We've not been granted the CALL_PHONE permission");

            ActivityCompat.requestPermissions(BaseActivity.currentActivity, new String[]{Manifest.permission.CALL_PHONE}, 7);
            return;
          }
        }

        TraceLog.verbose("APPCOMCTRL", "[StartAutoVerificationCall] Start Call, using " + sPhoneNumber + " to verify SIM number");

        autoVerifyInProgress = true;
        autoVerifyNumber = sPhoneNumber;
        appContext.startActivity(callintent);
      }catch (ActivityNotFoundException e){
        userControl.reportStatus(appContext.getResources().getString(R.string.AppUserControl_StartCallFailed), 1,0);
      }
    }else{
      userControl.reportStatus(appContext.getResources().getString(R.string.AppUserControl_StartCallFailed),0,0);
    }
  }
  //endregion

}
