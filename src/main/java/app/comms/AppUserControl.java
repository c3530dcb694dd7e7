package app.comms;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;
import GarleLin.VCCBException;
import GarleLin.WakeUp.IWakeUp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.calllog.CallLogManager;
import app.calllog.ConnectionType;
import app.calllog.ErrorCode;
import app.contacts.DialerFragment;
import app.contacts2.CacheListener;
import app.contacts2.ContactCache;
import app.contacts2.ContactList;
import app.contactdetails.LoginFragment;
import app.callerid.RegistrationFragment;
import app.callerid.verification.AutoVerifyCallerIdFragment;
import app.core.CrashReporter;
import app.log.TraceGuard;
import app.log.TraceLog;
import app.tasks.FingerprintTask;
import app.tasks.PushMessagesTask;
import app.web.WebRequestCallback;
import app.web.WebRequests;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shared.MobileVoip.DebugTrace;
import shared.MobileVoip.MobileApplication;

public class AppUserControl implements AppUserControlApi, CacheListener, WebRequestCallback, CallLogManager.CallLogListener {
	/**
	 * Current in-app purchase attempt, null until the first purchase starts. startBuyCredit and
	 * the buy-credit dialog button both cancel the old object before replacing it, so at most one
	 * attempt is live at a time.
	 */
	private BuyCredit buyCredit;
	private CallSession callSession;
	private ConfigStore configStorage;
	private NetworkConnections connections;
	private WakeUpRequest wakeUp;
	/**
	 * Receives every contact pushed by IUserAccountVoipClientContact, and is cleared in
	 * setCurrentUserState when the user becomes LoggedOff or Disconnected, so stale contacts never
	 * outlive a session.
	 */
	private ContactBook voipClient;
	private NetworkMonitor cellInfo;
	private IConfigurationStorage.ApplicationType applicationType;
	/**
	 * Verification type last reported by IValidateVerificationCode or
	 * IUserAccountNewVerificationCodeResult. setCreationState copies it into the CREATION
	 * broadcast whenever the new state is Asking_Validate_Code, so each write must happen before
	 * the matching event is fed to onCreationEvent.
	 */
	private int verificationType;
	/**
	 * Both states start as Unknown. setCurrentUserState moves userState into previousUserState
	 * before storing the new value, and PermissionChecker reads userState directly on every
	 * permission check.
	 */
	private IUserAccount.UserState userState = IUserAccount.UserState.Unknown;
	private IUserAccount.UserState previousUserState = IUserAccount.UserState.Unknown;
	/**
	 * Stays false until the account layer first asks for contacts; from then on every asynchronous
	 * cache load reaching onLoaded is forwarded to the account layer as well.
	 */
	private boolean contactListRequested = false;
	/**
	 * Non-null only while an openWebsite auto-login URL request is outstanding; element 0 holds
	 * that request's id, and IUserAccountGetAutoLoginUrlResult sets the field back to null when
	 * the matching result arrives.
	 */
	private int[] autoLoginRequestIds = null;
	/**
	 * Last received provider list, rebuilt in place by IUserAccountProviderListResult and handed
	 * out without copying by getProviderList.
	 */
	private ArrayList<ListEntry> providerList = new ArrayList<>();
	/**
	 * Receive state of the provider list: Idle, Receiving or Received. getProviderList,
	 * fetchProviderList and cancelProviderListRequest all switch on it.
	 */
	private ReceiveState providerListState = ReceiveState.Idle;
	/**
	 * One-element slot that GetProviderList fills with the request id; only the newest id is kept,
	 * and cancelProviderListRequest reads it.
	 */
	private int[] providerListRequestId = new int[1];
	/**
	 * Counts forced reconnects made on NoInternet; no more disconnects are forced once it reaches
	 * three, and a LoggedOn state resets it to zero.
	 */
	private long noInternetRetries = 0L;
	/**
	 * Outcome of the last new-validation-code request (true when its error was 0), sent in the
	 * CREATION broadcast when the machine leaves Wait_Request_New_Validate_Code_Result.
	 */
	private boolean registrationSuccess = false;
	/**
	 * Registration flags written together by broadcastRegistration under this object's monitor and
	 * read together by getRegistrationResult, so a reader always sees a matching pair.
	 */
	private boolean registrationCreating = false;
	private boolean registrationResult = false;
	/**
	 * Code-validation request, kept in its own slot so that a validation in progress is not lost
	 * when other verification callbacks clear lastVerificationRequest.
	 */
	private ValidateVerificationRequest pendingValidation = null;
	private String pendingPhoneNumber = null;
	/**
	 * The single general verification request (auto, call-end, cancel, anonymous caller ID,
	 * allowed types, narrator or SMS). Each start helper replaces it after cancelling the previous
	 * one, and the finish methods set it to null once a result arrives.
	 */
	private VerificationRequest lastVerificationRequest = null;
	private final BuyCreditFlags buyCreditFlags = new BuyCreditFlags();
	/**
	 * Last SIP provider list received, null before the first result; sipProviderRequestId is
	 * non-null only while a request is in flight, which keeps getSipProviders to one outstanding
	 * request.
	 */
	private String[] sipProviders = null;
	private Integer sipProviderRequestId = null;
	private BannerController bannerController = new BannerController();
	private BannerController bannerControllerWeb = new BannerController();
	/**
	 * Set when an in-app purchase starts and reset by every balance update; it decides whether a
	 * balance increase is tracked as an in-app or a web purchase.
	 */
	private boolean buyCreditInProgress = false;
	private IUserAccount.ConnectionType connectionType = IUserAccount.ConnectionType.TCP;
	/**
	 * Pending top-up and auto-login URL requests keyed by request id. An entry leaves its map when
	 * the URL result arrives or when cancelUrlRequest drops it.
	 */
	private final HashMap<Integer, ResultHandler> topUpUrlCallbacks = new HashMap<>();
	private final HashMap<Integer, ResultHandler> autoLoginCallbacks = new HashMap<>();
	/**
	 * Current step of account creation, changed only by onCreationEvent through setCreationState.
	 */
	private CreationState creationState = CreationState.Idle;
	/**
	 * Shared with the UI through getPendingRequest: message holds the last balance text,
	 * cancelable marks a low balance, and progress holds the last numeric balance or null after
	 * logoff.
	 */
	public PendingRequest userBalance = new PendingRequest(new PendingRequest.StatusCallback() {});
	/**
	 * Only the newest dialog is kept. alertId increases with every showDialog call, so
	 * getAlertDialog hands the dialog out only to a receiver holding the latest id.
	 */
	private int alertId = -1;
	private DialogRequest currentAlertDialog = null;
	/**
	 * Shared listener passed to every verification request started here; when a request completes
	 * with notification, its result is turned into broadcasts or dialogs by
	 * sendVerificationResult.
	 */
	ValidationListener verificationCallback = new ValidationListener() {
		@Override
		public void onResult(VerificationInfo result) {
			AppUserControl.this.sendVerificationResult(result);
		}
	};
	private Context context;
	private MobileApplication application;
	private int sessionId;
	/**
	 * Resolves, for each AccountAction, whether it is allowed in the current user state, and shows
	 * or fills in the reason when it is not.
	 */
	private final PermissionChecker permissionChecker;
	private FeedbackSender feedbackSender;
	/**
	 * Drives SIP account login and logoff; IUserAccountUserLogonResult feeds it only when the
	 * application type is SipGo.
	 */
	private SipLoginStateMachine sipLoginStateMachine;

	/**
	 * Builds only the helpers that need the application object, which serves as both Context and
	 * MobileApplication; the collaborators used by callbacks arrive later through init.
	 */
	public AppUserControl(MobileApplication context, int sessionId) {
		this.context = context;
		this.application = context;
		this.sessionId = sessionId;
		this.permissionChecker = new PermissionChecker(context);
		this.feedbackSender = new FeedbackSender();
		this.sipLoginStateMachine = new SipLoginStateMachine(this.context, this);
	}

	/**
	 * Tells listeners that the purchase state changed, carrying the current user state id so a
	 * receiver can check the login state without calling back.
	 */
	private void broadcastCreditUpdate() {
		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE");
		intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", getUserState().getId());
		context.sendBroadcast(intent);
	}

	private void broadcastPhoneVerificationUpdate() {
		TraceGuard.enter();
		try {
			Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
			context.sendBroadcast(intent);
		} finally {
			TraceGuard.exit();
		}
	}

	/**
	 * Cancel all pending requests related to phone verification.
	 */
	private void cancelPendingRequests() {
		// The general request is cancelled first, then the validation; both slots end up null.
		cancelLastVerification();
		cancelValidation();
	}

	/**
	 * Cancels an unfinished validation and always empties the slot, so a validation that has
	 * already finished is dropped as well. Cancelling a validation finishes it locally without
	 * calling its listener.
	 */
	private void cancelValidation() {
		VerificationRequest validation = pendingValidation;
		if (validation != null) {
			if (!validation.isComplete()) {
				pendingValidation.cancelRequest();
			}
			pendingValidation = null;
		}
	}

	/**
	 * Same pattern for the general slot. Depending on the subclass, cancelRequest asks the account
	 * layer to cancel, finishes the request locally without notifying, or both.
	 */
	private void cancelLastVerification() {
		TraceLog.verbose("APPUSERCTRL", "[cancelLastVerificationRequest] -> lastVerificationRequest: " + lastVerificationRequest);
		VerificationRequest request = lastVerificationRequest;
		if (request != null) {
			if (!request.isComplete()) {
				lastVerificationRequest.cancelRequest();
			}
			lastVerificationRequest = null;
		}
	}

	/**
	 * Get URL to open on the website.
	 * @return URL to open on the website.
	 */
	private String getProductUrl() {
		// Address opened when no auto-login URL can be obtained. Each application type has a fixed
		// address; for two of them the account page with the product number is used when the
		// account layer supplies one, and an unknown type falls back to a default address.
		IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();

		String url;
		switch (applicationType) {
		case MobileVoip:
			// GetWxxProductNr fills the holder and reports whether it did; on false the plain site
			// address is used instead of the account page.
			if (UserAccount.getInstance().GetWxxProductNr(wxxProduct)) {
				url = String.format(Locale.US,
						"https://www.brand-one.example/mobile/myaccount.php?product=%d",
						wxxProduct.wxxProductNr);
			} else {
				url = "http://www.brand-one.example/mobile/";
			}
			break;

		case Scydo:
		case ScydoTest:
			url = "http://www.brand-two.example/";
			break;

		case SipGo:
			url = "http://www.brand-three.example/";
			break;

		case YourDialer:
			url = "http://www.brand-four.example/";
			break;

		case SoftDialer:
			url = "http://www.brand-five.example/";
			break;

		case MobiCalls:
			if (UserAccount.getInstance().GetWxxProductNr(wxxProduct)) {
				url = String.format(Locale.US,
						"https://www.brand-six.example/mobile/myaccount.php?product=%d",
						wxxProduct.wxxProductNr);
			} else {
				url = "http://www.brand-six.example/";
			}
			break;

		default:
			url = "http://www.vendor.example/";
			break;
		}

		return url;
	}

	/**
	 * Gets list of caller ID numbers.
	 * @param bAllowVoipNumber True to include the VoIp Incoming number, if available.
	 * @param bVerifiedOnly True to include only verified numbers, false is all numbers are to be included.
	 * @param types Allowed phone types, null for all types.
	 * @return List of phone numbers.
	 */
	private ArrayList<String> getPhoneNumbers(boolean bAllowVoipNumber, boolean bVerifiedOnly, UserAccount.PhoneNumberType[] types) {
		// The phone info is read under CLock, but the list is built after unlocking from the
		// returned object, so the lock is not held while filtering.
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		CLock.getInstance().myLock();
		UserAccount.PhoneNumberInfo info = getPhoneNumberInfo();
		CLock.getInstance().myUnlock();
		if (info != null) {
			if (bAllowVoipNumber) {
				// The inbound VoIP number, when wanted, comes first in the list; null or empty
				// numbers are skipped.
				if (info.VoipInNr != null && !info.VoipInNr.contentEquals(""))
					phoneNumbers.add(info.VoipInNr);
			}
			for (UserAccount.PhoneVerifyInfo pvi : info.phoneVerifyInfoList) {
				// With bVerifiedOnly, unverified entries are dropped before the type filter is
				// applied.
				if (bVerifiedOnly && !pvi.verified)
					continue;
				if (types != null) {
					// The break ends the type scan at the first match, so a number is added at
					// most once even when types repeats a value, e.g. types {Mobile, Mobile}.
					for (UserAccount.PhoneNumberType type : types) {
						if (type == pvi.phoneInfo.phoneNrType) {
							phoneNumbers.add(pvi.phoneInfo.phoneNr);
							break;
						}
					}
				} else {
					phoneNumbers.add(pvi.phoneInfo.phoneNr);
				}
			}
		}
		return phoneNumbers;
	}

	/**
	 * Account-creation state machine. Each state lists the events that move it on; any other event
	 * is ignored and the state stays. Being synchronized, transitions from callbacks on different
	 * threads run one at a time. Example trace: Idle with create_requested becomes Creating,
	 * ask_validation then gives Asking_Validate_Code, validation_requested gives Validating, and
	 * validation_wrong returns to Asking_Validate_Code for another try.
	 */
	private synchronized void onCreationEvent(CreationEvent creationEvent) {
		TraceGuard.logFormatted(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, creationState);

		switch (creationState) {
		case Idle:
			switch (creationEvent) {
			case create_requested:
				setCreationState(CreationState.Creating);
				break;

			default:
				break;
			}
			break;

		case Creating:
			switch (creationEvent) {
			// A disconnect or a failed create while creating returns to Idle.
			case disconnected:
			case create_failed:
				setCreationState(CreationState.Idle);
				break;

			case ask_validation:
				setCreationState(CreationState.Asking_Validate_Code);
				break;

			default:
				break;
			}
			break;

		case Asking_Validate_Code:
			switch (creationEvent) {
			// Asking for a new code parks the machine until IUserAccountNewVerificationCodeResult
			// delivers request_new_validate_code_result.
			case request_new_validate_code:
				setCreationState(CreationState.Wait_Request_New_Validate_Code_Result);
				break;

			case validation_requested:
				setCreationState(CreationState.Validating);
				break;

			case disconnected:
			case create_failed:
			case validation_cancelled:
				setCreationState(CreationState.Idle);
				break;

			default:
				break;
			}
			break;

		case Validating:
			switch (creationEvent) {
			// While validating, only a disconnect aborts; validation_ok finishes creation, and
			// validation_wrong asks for the code again.
			case disconnected:
				setCreationState(CreationState.Idle);
				break;

			case validation_ok:
				setCreationState(CreationState.Created);
				break;

			case validation_wrong:
				setCreationState(CreationState.Asking_Validate_Code);
				break;

			default:
				break;
			}
			break;

		case Wait_Request_New_Validate_Code_Result:
			// Only the result event leaves this state; setCreationState then attaches
			// registrationSuccess to the broadcast.
			switch (creationEvent) {
			case request_new_validate_code_result:
				setCreationState(CreationState.Asking_Validate_Code);
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends one analytics event for each new user state; LoggedOnFailed and LoggedOn also log a
	 * login event with the same action text. Nothing is tracked while MobileApplication.instance
	 * is null.
	 */
	private void trackUserState(final IUserAccount.UserState newUserState) {
		if (MobileApplication.instance != null) {
			String action;

			switch (newUserState) {
				case LoggedOnFailed:
					action = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOnFailed);
					MobileApplication.instance.getStatsTracker().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn), action);
					break;
				case Disconnected:
					action = context.getResources().getString(R.string.AnalyticsEventAction_UserStateDisconnected);
					break;
				case NoInternet:
					action = context.getResources().getString(R.string.AnalyticsEventAction_UserStateNoInternet);
					break;
				case LoggedOff:
					action = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff);
					break;
				case LoggedOn:
					action = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn);
					MobileApplication.instance.getStatsTracker().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn), action);
					break;
				default:
					// Any other state uses the default action text with the state name appended.
					action = context.getResources().getString(R.string.AnalyticsEventAction_UserStateDefault) + newUserState;
					break;
			}
			MobileApplication.instance.getStatsTracker().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_UserControl),
					action,
					context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
					1L);
		}
	}

	/**
	 * Turns a finished verification into UI output. Allowed-types and anonymous caller ID requests
	 * are skipped because they keep their results in shared preferences. Validation results and
	 * all other verifications use different broadcast actions.
	 */
	private void sendVerificationResult(VerificationInfo result) {
		if (!(result instanceof AllowedVerificationTypesRequest) && !(result instanceof AllowedAnonymousCallerIdRequest)) {
			String action;
			if (result instanceof ValidateVerificationRequest) {
				action = "solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE";
			} else {
				action = "solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";
			}
			// The alert text resource is looked up by name from the result code, so rcSuccess
			// looks up PhoneNumbersActivity_Errorcode_rcSuccess; ErrorServerInfo then supplies the
			// text that is shown.
			int resId = context.getResources().getIdentifier("PhoneNumbersActivity_Errorcode_" + result.getResultCode().toString(), "string", context.getPackageName());
			String sAlert = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(resId));
			String sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_Errorcode_TitleMessage));
			TraceLog.verbose("CLI", "[AppUserControl] sendVerificationResult, VALUE_VERIFICATION_RESULT_CODE: " + result.getResultCode().toString() + ", message: " + sAlert);
			Intent intent;
			// On success the number and method code are broadcast; the method code fills both the
			// number-type and verification-type extras.
			if (result.getResultCode() == VerificationInfo.VerificationResultCode.rcSuccess) {
				intent = new Intent(action);
				intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", result.getNumber());
				intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", result.getMethod().getCode());
				intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", result.getMethod().getCode());
			} else {
				// Any failure other than rcAlreadyVerified builds an error intent and is handled
				// entirely in this branch; the method returns early, so the final broadcast below
				// is skipped.
				if (result.getResultCode() != VerificationInfo.VerificationResultCode.rcAlreadyVerified) {
					final Intent errorIntent = new Intent(action);
					errorIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR", result.getNumber());
					errorIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE", result.getMethod().getCode());
					errorIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", result.getResultCode().getCode());
					errorIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sAlert);
					errorIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sTitle);
					errorIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", result.getMethod().getCode());
					TraceLog.verbose("CLI", "[AppUserControl] ShowAlertDialog + sTitle: " + sTitle + ", VALUE_VERIFICATION_RESULT_CODE: " + result.getResultCode());
					VerificationInfo.VerificationResultCode resultCode = result.getResultCode();
					// Most errors show a Retry/Cancel dialog, and Retry broadcasts the error
					// intent with the retry flag set; the username velocity error is broadcast
					// immediately without a dialog.
					if (resultCode != VerificationInfo.VerificationResultCode.rcAutoverifyMaxAttemptsExceeded
							&& resultCode != VerificationInfo.VerificationResultCode.rcAutoverifyNoFreeLinenumber
							&& resultCode != VerificationInfo.VerificationResultCode.rcAutoverifyNoFreeCode) {
						if (resultCode == VerificationInfo.VerificationResultCode.rcAccountUsernameVelocityExceeded) {
							context.sendBroadcast(errorIntent);
						} else {
							showDialog(sTitle, sAlert,
									new DialogRequest.DialogButton(context.getResources().getString(R.string.Global_ButtonTextRetry),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													errorIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RETRY", true);
													AppUserControl.this.context.sendBroadcast(errorIntent);
												}
											}),
									new DialogRequest.DialogButton(context.getResources().getString(R.string.Global_ButtonTextCancel), null));
						}
					} else {
						// The three auto-verify capacity errors force the number type to mobile,
						// broadcast the error immediately and show an OK-only dialog. OK
						// broadcasts again with a retry-later flag, but only while the auto-verify
						// caller ID screen is the current fragment.
						errorIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE", ContactBook.ContactRecord.PhoneNumber.NumberType.Mobile);
						showDialog(sTitle, sAlert,
								new DialogRequest.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												String fragmentTag = BaseActivity.currentActivity.getCurrentFragmentTag();
												if (fragmentTag != null && fragmentTag.contentEquals(AutoVerifyCallerIdFragment.class.getName())) {
													errorIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RETRY_LATER", true);
													AppUserControl.this.context.sendBroadcast(errorIntent);
												}
											}
										}),
								null);
						context.sendBroadcast(errorIntent);
					}
					TraceLog.verbose("CLI", "[AppUserControl] sendVerificationResult <" + action + ">, VALUE_VERIFICATION_RESULT_CODE: " + result.getResultCode() + "phoneNumber: " + result.getNumber());
					return;
				}
				// rcAlreadyVerified counts as done: a verification-done broadcast reports success,
				// the number, its type and the result code, titled with the verifying-code header.
				action = "MobibleVoipApplication_Broadcast_Verification_Done";
				intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
				intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
				intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", result.getNumber());
				intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", result.getMethod().getCode());
				intent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", result.getResultCode().getCode());
				String sDoneTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
				intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sAlert);
				intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sDoneTitle);
			}
			TraceLog.verbose("CLI", "[AppUserControl] SendBroadcast <" + action + ">, VALUE_VERIFICATION_RESULT_CODE: " + result.getResultCode());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Stores the new state and broadcasts both ends of the transition. onCreationEvent calls this
	 * only when an event actually moves the machine.
	 */
	private void setCreationState(CreationState newState) {
		DebugTrace.instance.addEvent(DebugTrace.LogCategory.Creation, "Creation is " + newState.toString());

		CreationState fromState = creationState;
		creationState = newState;

		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CREATION");
		intent.putExtra("solredor.MobileVoip.Value.CREATION_TO_STATE", newState.getCode());
		intent.putExtra("solredor.MobileVoip.Value.CREATION_FROM_STATE", fromState.getCode());
		// Screens asking for a code learn which verification type sent it.
		if (newState == CreationState.Asking_Validate_Code)
			intent.putExtra("solredor.MobileVoip.Value.VALIDATION_TYPE", verificationType);
		// Only the return from waiting for a new code reports whether that request succeeded.
		if (fromState == CreationState.Wait_Request_New_Validate_Code_Result && newState == CreationState.Asking_Validate_Code)
			intent.putExtra("solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", registrationSuccess);
		TraceGuard.logFormatted(this, "setCreationState - from: %s to: %s", fromState, newState);
		context.sendBroadcast(intent);
	}

	/**
	 * Updates the shared PendingRequest, then sends the same text to three receivers: main screen,
	 * drawer and login. An empty text with false clears the displayed balance.
	 */
	private void broadcastUserBalance(String info, boolean isLowBalance) {
		userBalance.message = info;
		userBalance.cancelable = isLowBalance;

		Intent intent = new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN");
		intent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", info);
		intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
		context.sendBroadcast(intent);

		intent = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
		intent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", info);
		intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
		context.sendBroadcast(intent);

		intent = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN");
		intent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", info);
		intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
		context.sendBroadcast(intent);
	}

	/**
	 * The state is stored right away on the calling thread, but delivered to the registration
	 * screen on the UI thread, and only if that fragment is attached under its class-name tag.
	 * MainActivity.instance must be set.
	 */
	private void setProviderListState(ReceiveState newState) {
		providerListState = newState;
		final Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
		intent.putExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", newState.getCode());
		MainActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The runnable reads the field when it runs, so it can log a later state than the
				// one passed in.
				TraceGuard.logFormatted(this, "setProviderListState - to: %s", providerListState.toString());
				RegistrationFragment regFrag = (RegistrationFragment) MainActivity.instance.getSupportFragmentManager().findFragmentByTag(RegistrationFragment.class.getName());
				if (regFrag != null) {
					regFrag.onProviderListState(intent);
				}
			}
		});
	}

	private void notifyRegistrationFailed(int iErrorCode) {
		broadcastRegistration(false, false, iErrorCode);
	}

	/**
	 * The two flags are written under the monitor shared with getRegistrationResult, so readers
	 * see them as a pair; the broadcast is sent outside the lock. Calling with false, true and 0
	 * is the success form.
	 */
	private void broadcastRegistration(boolean bCreating, boolean bResult, int error) {
		synchronized (this) {
			this.registrationCreating = bCreating;
			this.registrationResult = bResult;
		}

		String error_header = ErrorCode.getHeader(ErrorCode.fromCode(error), context);
		String error_string = ErrorCode.getText(ErrorCode.fromCode(error), context);

		Intent intent = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
		intent.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", this.registrationResult);
		intent.putExtra("solredor.Scydo.Value.REGISTRATION_STATE", this.registrationCreating);
		intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", error);
		intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", error_string);
		intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", error_header);
		context.sendBroadcast(intent);
	}

	private void broadcastRegistrationSuccess() {
		broadcastRegistration(false, true, 0);
	}

	/**
	 * Runs on the UI thread so the login fragment can refill its spinner from the new list;
	 * nothing happens if that fragment is not attached.
	 */
	private void updateSipProviderList() {
		MainActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TraceGuard.logFormatted(this, "setSIPProviderListState - to: %s", sipProviders.toString());
				LoginFragment fragment = (LoginFragment) MainActivity.instance.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
				if (fragment != null)
					fragment.fillSipProviderSpinner();
			}
		});
	}

	/**
	 * Every start helper keeps the same order: cancel both pending slots, create the request bound
	 * to the callback, start it, then store it. If the account layer refuses the start, the
	 * request finishes at once without notifying, so the stored object is already complete with
	 * rcSystemError.
	 */
	private VerificationInfo startAutoVerificationRequest(ValidationListener callback) {
		cancelPendingRequests();
		AutoVerificationRequest request = new AutoVerificationRequest(callback);
		request.startAutoVerificationRequest();
		lastVerificationRequest = request;
		return request;
	}

	private VerificationInfo startCallEndVerificationRequest(String phoneNumber, ValidationListener callback) {
		cancelPendingRequests();
		CallEndVerificationRequest request = new CallEndVerificationRequest(callback);
		request.startCallEndVerificationRequest(phoneNumber);
		lastVerificationRequest = request;
		return request;
	}

	private VerificationInfo startCancelAutoVerificationRequest(String phoneNumber, ValidationListener callback) {
		cancelPendingRequests();
		CancelAutoVerificationRequest request = new CancelAutoVerificationRequest(callback);
		request.startCancelRequest(phoneNumber);
		lastVerificationRequest = request;
		return request;
	}

	private VerificationInfo startAnonymousCallerIdRequest(ValidationListener callback) {
		cancelPendingRequests();
		AllowedAnonymousCallerIdRequest request = new AllowedAnonymousCallerIdRequest(callback);
		request.startAnonymousCallerIdRequest();
		lastVerificationRequest = request;
		return request;
	}

	private VerificationInfo startAllowedVerificationTypesRequest(String phoneNumber, ValidationListener callback) {
		cancelPendingRequests();
		AllowedVerificationTypesRequest request = new AllowedVerificationTypesRequest(callback);
		request.startAllowedTypesRequest(phoneNumber);
		lastVerificationRequest = request;
		return request;
	}

	private VerificationInfo startNarratorVerificationRequest(String phoneNumber, ValidationListener callback) {
		cancelPendingRequests();
		NarratorVerificationRequest request = new NarratorVerificationRequest(callback);
		request.startNarratorRequest(phoneNumber);
		lastVerificationRequest = request;
		return request;
	}

	private VerificationInfo startSmsVerificationRequest(String phoneNumber, ValidationListener callback) {
		cancelPendingRequests();
		SmsVerificationRequest request = new SmsVerificationRequest(callback);
		request.startSmsRequest(phoneNumber);
		lastVerificationRequest = request;
		return request;
	}

	/**
	 * A validation goes into pendingValidation instead. Because cancelPendingRequests runs first,
	 * starting a validation also cancels and clears the general request, such as an SMS
	 * verification still waiting.
	 */
	private VerificationInfo startValidateVerificationRequest(String phoneNumber, String verificationCode, ValidationListener callback) {
		cancelPendingRequests();
		ValidateVerificationRequest request = new ValidateVerificationRequest(callback);
		request.startValidateRequest(phoneNumber, verificationCode);
		pendingValidation = request;
		return request;
	}

	/**
	 * NEW_TASK is needed because the activity is started from a non-activity Context.
	 */
	private void openUrl(String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.context.startActivity(intent);
	}

	@Override
	public VerificationInfo requestCallEndVerification(String phoneNumber) {
		return startCallEndVerificationRequest(phoneNumber, this.verificationCallback);
	}

	@Override
	public void startBuyCredit() {
		BuyCredit current = buyCredit;
		if (current != null) {
			current.cancel();
		}
		buyCreditInProgress = true;
		(buyCredit = new BuyCredit()).startPurchase();
	}

	public BillingController getBuyCredit() {
		return buyCredit;
	}

	public String getCurrency() {
		// The currency code is read under CLock and released in finally even if the account layer
		// throws.
		CLock.getInstance().myLock();

		String currency;
		try {
			currency = UserAccount.getInstance().GetCurrency();
		} finally {
			CLock.getInstance().myUnlock();
		}

		// Three codes are swapped for their symbol, case-insensitively: "eur" becomes the euro
		// sign and "GBP" the pound sign. Any other code is returned unchanged.
		if (currency.compareToIgnoreCase("EUR") == 0)
			currency = "" + (char) 0x20AC;
		if (currency.compareToIgnoreCase("GBP") == 0)
			currency = "" + (char) 0x00A3;
		if (currency.compareToIgnoreCase("USD") == 0)
			currency = "" + (char) 0x0024;
		return currency;
	}

	public String getUsername() {
		TraceLog.verbose("UserControl", "[AppUserControl::GetUserName]");

		return UserAccount.getInstance().GetCurrentUserName();
	}

	@Override
	public PendingRequest getPendingRequest() {
		return this.userBalance;
	}

	public int checkApplicationName() {
		IConfigurationStorage.CApplicationInfo cApplicationInfo = new IConfigurationStorage.CApplicationInfo();
		configStorage.IConfigurationStorageGetApplicationInfo(cApplicationInfo);
		cApplicationInfo.sApplicationName.contains("MobileVOIP");
		return 0;
	}

	/**
	 * Non-blocking getter that returns the list only in the Received state and null otherwise;
	 * callers ask again after the PROVIDER_LIST_STATE update. bForceRefresh resets the state to
	 * Idle, so a new fetch starts even when a list was already received.
	 */
	public ArrayList<ListEntry> getProviderList(boolean bForceRefresh) {
		if (bForceRefresh)
			providerListState = ReceiveState.Idle;

		switch (providerListState) {
		// From Idle a fetch is started and null returned; if the start fails,
		// cancelProviderListRequest runs, and it only acts in the Receiving state.
		case Idle:
			// start
			if (fetchProviderList() != 0)
				cancelProviderListRequest();
			return null;

		// The list is the live field, not a copy; the next provider result clears and refills it
		// in place.
		case Received:
			// doesn't return a copy, up to caller to not mess with result
			return providerList;

		default:
			return null;
		}
	}

	/**
	 * Returns the caller ID number, or an empty string when there is none or the account layer
	 * throws VCCBException.
	 */
	@Override
	public String getOwnNumber() {
		try {
			// GetCallerId may raise VCCBException without declaring it
			if (false) {
				throw (VCCBException) null;
			}
			UserAccount.Cli cli = UserAccount.getInstance().GetCallerId();
			return cli != null ? cli.phoneNr : "";
		} catch (VCCBException ex) {
			TraceGuard.logFormatted(this, "GetCallerId() -> Exception caught: %s", ex);
			return "";
		}
	}

	public String getLabelName() {
		return UserAccount.getInstance().GetLabelName();
	}

	public RequestController getFeedback() {
		return feedbackSender;
	}

	/////////////////////////////////// VCCB CALLBACKS ///////////////////////////////

	@Override
	public void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int iResultCode) {
		// Both the failure and the success callback go through finishAutoVerification, which
		// passes the result on only when the reference matches; the general slot is emptied either
		// way.
		TraceLog.verbose("USRCTRL", "[" + this.getClass().getName() + ":IUserAccountAutoVerificationRequestFailed] resultCode: " + iResultCode);

		finishAutoVerification(iSystemReference, false, iResultCode, "");
		lastVerificationRequest = null;
	}

	@Override
	public void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String sAutoVerifyNumber) {
		TraceLog.verbose("USRCTRL", "[" + this.getClass().getName() + ":IUserAccountAutoVerificationRequestSuccess] autoVerifyNumber: " + sAutoVerifyNumber);

		// Success is given the rcSuccess code, so the request reports its result the same way as a
		// failure.
		finishAutoVerification(iSystemReference, true, VerificationInfo.VerificationResultCode.rcSuccess.getCode(), sAutoVerifyNumber);
	}

	/**
	 * Banner callbacks replace the whole banner state; see BannerController.
	 */
	@Override
	public void IUserAccountBannerHide() {
		bannerController.clearBanner();
	}

	@Override
	public void IUserAccountBannerShowContent(String value, String sKind) {
		bannerController.showWebBanner(value, sKind);
	}

	@Override
	public void IUserAccountBannerThirdParty(String[] keys, String[] values) {
		bannerController.showThirdPartyBanner(keys, values);
	}

	@Override
	public void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber, int iResultCode) {
		TraceLog.verbose("USRCTRL", "[" + this.getClass().getName() + ":IUserAccountCallEndAutoVerificationRequestFailed] sVerifiedPhonenumber: " + sVerifiedPhonenumber + " resultCode: " + iResultCode);

		finishCallEndVerification(iSystemReference, false, iResultCode, sVerifiedPhonenumber);
		lastVerificationRequest = null;
	}

	@Override
	public void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber) {
		TraceLog.verbose("USRCTRL", "[" + this.getClass().getName() + ":IUserAccountCallEndAutoVerificationRequestSuccess] sVerifiedPhonenumber: " + sVerifiedPhonenumber);

		finishCallEndVerification(iSystemReference, true, VerificationInfo.VerificationResultCode.rcSuccess.getCode(), sVerifiedPhonenumber);
	}

	/**
	 * Starts a web request for the URL with this object as its WebRequestCallback; in
	 * onRegistrationResult the response is passed back to the account layer.
	 */
	@Override
	public void IUserAccountCallRegistrationUrl(String sUrl) {
		TraceGuard.logFormatted(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);

		DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IUserAccountCallRegistrationUrl");
		WebRequests.getInstance().startRequest(0, sUrl, this);
	}

	@Override
	public void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int iResultCode) {
		TraceLog.verbose("USRCTRL", "[" + this.getClass().getName() + ":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:" + iSystemReference + " resultCode: " + iResultCode);

		finishCancelAutoVerification(iSystemReference, false, iResultCode);
		lastVerificationRequest = null;
	}

	@Override
	public void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference) {
		TraceLog.verbose("USRCTRL", "[" + this.getClass().getName() + ":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:" + iSystemReference);

		finishCancelAutoVerification(iSystemReference, true, VerificationInfo.VerificationResultCode.rcSuccess.getCode());
	}

	/**
	 * On success only the registration broadcast is sent, and creation moves on through
	 * IValidateVerificationCode; on failure the failed registration is broadcast and then
	 * create_failed is fed to the creation machine.
	 */
	@Override
	public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType eConnectionType, boolean bSuccess, int iError, int iErrorCode) {
		TraceGuard.logFormatted(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", eConnectionType.toString(), (bSuccess ? "true" : "false"), iError, iErrorCode);

		DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IUserAccountCreateAccountResult");

		if (bSuccess) {
			broadcastRegistrationSuccess();
		} else {
			notifyRegistrationFailed(iError);
			onCreationEvent(CreationEvent.create_failed);
		}
	}

	/**
	 * Only empties the general slot; the request object is not completed, so no listener runs and
	 * nothing is stored.
	 */
	@Override
	public void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int iResultCode) {
		TraceLog.verbose("USRCTRL", "[" + this.getClass().getName() + ":IUserAccountGetAllowedAnonymousCallerIdRequestFailed] -- TODO -- iSystemReference:" + iSystemReference + " resultCode: " + iResultCode);

		lastVerificationRequest = null;
	}

	/**
	 * The result is stored in shared preferences by the request object when the reference matches.
	 */
	@Override
	public void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAnonymousCallerIdAllowed) {
		TraceLog.verbose("USRCTRL", "[" + this.getClass().getName() + ":IUserAccountGetAllowedAnonymousCallerIdRequestSuccess] iSystemReference:" + iSystemReference + " bAllowed: " + bAnonymousCallerIdAllowed);

		finishAnonymousCallerIdRequest(iSystemReference, bAnonymousCallerIdAllowed);
	}

	/**
	 * Only empties the slot; no allowed types are stored for this failure.
	 */
	@Override
	public void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int iResultCode) {
		TraceLog.verbose("USRCTRL", "[" + this.getClass().getName() + ":IUserAccountGetAllowedVerificationTypesRequestFailed] -- TODO -- iSystemReference:" + iSystemReference + " resultCode: " + iResultCode);

		lastVerificationRequest = null;
	}

	@Override
	public void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount, VerificationType[] pctAllowedTypes) {
		TraceLog.verbose("USRCTRL", "[" + this.getClass().getName() + ":IUserAccountGetAllowedVerificationTypesRequestSuccess] iSystemReference:" + iSystemReference + " iAllowedTypesCount: " + iAllowedTypesCount);

		finishAllowedVerificationTypes(iSystemReference, iAllowedTypesCount, pctAllowedTypes);
	}

	/**
	 * Routes a URL result by reference: first the openWebsite request, then the top-up map, then
	 * the auto-login map. A reference in none of them is ignored. CLock is held, the same lock
	 * under which getMobileTopUpUrl and getAutoLoginUrl register their callbacks.
	 */
	@Override
	public void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iErrorCode, String sUrl) {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			if (autoLoginRequestIds != null && autoLoginRequestIds[0] == iSystemReference) {
				autoLoginRequestIds = null;
				// On error the fixed product address is opened instead of the returned URL.
				openUrl(iErrorCode != 0 ? getProductUrl() : sUrl);
			} else if (topUpUrlCallbacks.containsKey(iSystemReference)) {
				ResultHandler callback = topUpUrlCallbacks.remove(iSystemReference);
				if (iErrorCode == 0) {
					callback.onError(sUrl);
				} else {
					callback.onSuccess();
				}
			} else if (autoLoginCallbacks.containsKey(iSystemReference)) {
				ResultHandler callback = autoLoginCallbacks.remove(iSystemReference);
				if (iErrorCode == 0) {
					callback.onError(sUrl);
				} else {
					callback.onSuccess();
				}
			}
		} finally {
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Requires init to have set connections.
	 */
	@Override
	public int IUserAccountGetConnectionType() {
		TraceGuard.logFormatted(this, "IUserAccountGetConnectionType");

		return this.connections.getConnectionType().getCode();
	}

	@Override
	public void IUserAccountGetContactList() {
		TraceGuard.logFormatted(this, "IUserAccountGetContactList");

		this.contactListRequested = true;
		DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IUserAccountGetContactList");

		ContactList contactList = ContactCache.getInstance().load(this, this.context);
		if (contactList != null) {
			ArrayList<String> names = new ArrayList<>();
			ArrayList<String> phones = new ArrayList<>();

			// collectNumbers fills the two parallel lists and returns the count, which is also
			// passed to SetContactList as the number of entries.
			int nrOfContact = contactList.collectNumbers(names, phones);

			String[] nameArray = names.toArray(new String[nrOfContact]);
			String[] phoneArray = phones.toArray(new String[nrOfContact]);

			UserAccount.getInstance().SetContactList(nameArray, phoneArray, nrOfContact);
			DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "SetContactList (Sync)");
		}
	}

	/**
	 * Returns the stored unique number, or an empty string when storage has none.
	 */
	@Override
	public String IUserAccountGetDeviceIdentifier() {
		IConfigurationStorage.CUniqueNr cUniqueNr = new IConfigurationStorage.CUniqueNr();

		if (this.configStorage.IConfigurationStorageGetUniqueNr(cUniqueNr)) {
			return cUniqueNr.sNumber;
		}
		return "";
	}

	@Override
	public String IUserAccountGetNativeCellularNetworkType() {
		TraceGuard.logFormatted(this, "IUserAccountGetNativeCellularNetworkType");

		return this.connections.IConnectionsGetCurrentNativeCellularNetworkType();
	}

	/**
	 * With no wake-up service nothing happens; otherwise the identifier is read here and handed to
	 * a new thread.
	 */
	@Override
	public void IUserAccountGetPushToken() {
		TraceGuard.logFormatted(this, "IUserAccountGetPushToken");

		if (this.wakeUp == null) {
			return;
		}

		IWakeUp.WakeUpIdentifier wakeUpId = new IWakeUp.WakeUpIdentifier();
		if (this.wakeUp.IWakeUpGetWakeUpId(wakeUpId)) {
			new Thread(new WakeUpRunnable(wakeUpId)).start();
		}
	}

	@Override
	public int IUserAccountGetWxxProductNumber() {
		return UserAccount.getInstance().GetWxxProductNumber();
	}

	@Override
	public void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, String sNarratorNumber, int iResultCode) {
		finishNarratorVerification(iSystemReference, false, iResultCode);
		lastVerificationRequest = null;
	}

	@Override
	public void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference) {
		finishNarratorVerification(iSystemReference, true, VerificationInfo.VerificationResultCode.rcSuccess.getCode());
	}

	/**
	 * An iError of 0 counts as success. Type and flag are stored before the event, because
	 * setCreationState reads both for its broadcast.
	 */
	@Override
	public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType) {
		TraceGuard.logFormatted(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);

		DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IUserAccountNewVerificationCodeResult");

		this.verificationType = iVerificationType;
		registrationSuccess = (iError == 0);
		onCreationEvent(CreationEvent.request_new_validate_code_result);
	}

	@Override
	public void IUserAccountPhoneNumberListUpdated() {
		TraceGuard.enter();
		try {
			broadcastPhoneVerificationUpdate();
		} finally {
			TraceGuard.exit();
		}
	}

	/**
	 * Rebuilds the list under CLock: entries are copied from the parallel arrays, which must hold
	 * at least iProviderListCount elements each, then sorted, then the preferred entry is moved to
	 * the front.
	 */
	@Override
	public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] ranks, int[] orders, int[] weights, String[] names) {
		TraceGuard.logFormatted(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d", iSystemReference, iProviderListCount);

		DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IUserAccountProviderListResult");

		CLock.getInstance().myLock();
		providerList.clear();
		// With no providers, a connection-down dialog is shown, but the state still becomes
		// Received, so getProviderList then returns an empty list.
		if (iProviderListCount > 0) {
			int preferredRank = checkApplicationName();
			// Placeholder that is never added to the list; when no rank matches, removing it fails
			// and the sorted order is kept.
			ListEntry preferredEntry = new ListEntry();
			for (int iIndex = 0; iIndex < iProviderListCount; ++iIndex) {
				ListEntry provider = new ListEntry();
				provider.rank = ranks[iIndex];
				provider.order = orders[iIndex];
				provider.weight = weights[iIndex];
				provider.name = names[iIndex];
				providerList.add(provider);
				// The last matching entry wins, e.g. ranks [3, 0, 0] with preferred rank 0 pick
				// index 2.
				if (ranks[iIndex] == preferredRank) {
					preferredEntry = provider;
				}
			}
			// The sort uses ListEntry's natural ordering.
			Collections.sort(providerList);
			// move the preferred provider to the front
			if (providerList.remove(preferredEntry)) {
				providerList.add(0, preferredEntry);
			}
		} else {
			showDialog(context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle),
					context.getResources().getString(R.string.VCCBError_userAccountConnectionDown),
					new DialogRequest.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
		}
		// Received is set while CLock is still held, so getProviderList never sees a half-built
		// list as Received.
		setProviderListState(ReceiveState.Received);
		CLock.getInstance().myUnlock();
	}

	/**
	 * Same effect as a failed create, but the creation machine is updated before the failure is
	 * broadcast.
	 */
	@Override
	public void IUserAccountRegistrationFailed(int iError, int iErrorCode) {
		TraceGuard.logFormatted(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);

		DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IUserAccountRegistrationFailed");
		onCreationEvent(CreationEvent.create_failed);
		notifyRegistrationFailed(iError);
	}

	/**
	 * Only the result for the request started in getSipProviders is accepted; a stale reference is
	 * dropped. Clearing the id lets the next getSipProviders call start a new request.
	 */
	@Override
	public void IUserAccountSIPProviderListResult(int iSystemReference, String[] sProviderList) {
		if (this.sipProviderRequestId != null && this.sipProviderRequestId.intValue() == iSystemReference) {
			this.sipProviderRequestId = null;
			this.sipProviders = sProviderList;
			TraceLog.verbose("SIP", "[" + this.getClass().getName() + "] IUserAccountSIPProviderListResult > provider list: " + sipProviders + ")");
			updateSipProviderList();
		}
	}

	@Override
	public void IUserAccountSendFeedbackError(int iSystemReference, int iErrorCode) {
		feedbackSender.onFeedbackError(iSystemReference, iErrorCode);
	}

	@Override
	public void IUserAccountSendFeedbackOk(int iSystemReference) {
		feedbackSender.onFeedbackSent(iSystemReference);
	}

	/**
	 * On failure the message is passed as SMS text and no pattern is given.
	 */
	@Override
	public void IUserAccountSmsVerificationRequestFailed(int iSystemReference, String sSmsMessage, int iResultCode) {
		finishSmsVerification(iSystemReference, false, sSmsMessage, iResultCode, null);
		lastVerificationRequest = null;
	}

	/**
	 * On success the account layer's string becomes the pattern argument, not the SMS text; it
	 * later extracts the code from the incoming SMS.
	 */
	@Override
	public void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String sSmsMessage) {
		finishSmsVerification(iSystemReference, true, "", VerificationInfo.VerificationResultCode.rcSuccess.getCode(), sSmsMessage);
	}

	/**
	 * Balance update: texts are rebroadcast, the increase over the last known balance is checked,
	 * and the new balance becomes the reference for the next update.
	 */
	@Override
	public void IUserAccountUserBalanceInformationString(float fBalance, String sCurrency, String sBalanceInformation) {
		TraceGuard.logFormatted(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s", sBalanceInformation);

		DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, sBalanceInformation);
		// Low balance means below 2.01, so 2.00 is low and 2.01 is not.
		broadcastUserBalance(sBalanceInformation, fBalance < 2.01);

		Float previousBalance = userBalance.progress;
		// An increase of at least 0.01 counts as a purchase, e.g. 5.00 to 15.00. The first update
		// after start or logoff has no previous value and never counts.
		if (previousBalance != null && fBalance - previousBalance >= 0.01) {
			String strMsg = context.getResources().getString(R.string.AppUserControl_Credit_Increased);
			reportStatus(strMsg, Toast.LENGTH_LONG, Gravity.CENTER);
			// Which purchase action is tracked depends on whether an in-app purchase started since
			// the last balance update.
			if (buyCreditInProgress) {
				// user balance was updated as a result of in-app buycredit purchase
				MobileApplication instance = MobileApplication.instance;
				if (instance != null) {
					instance.getStatsTracker().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
							context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp),
							context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
							1L);
					String advertisingId = application.getAdvertisingId();
					MobileApplication.instance.getStatsTracker().logAttributedEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
							context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp), advertisingId);
				}
			} else {
				// user balance was updated as a result of web-based buycredit purchase
				MobileApplication instance = MobileApplication.instance;
				if (instance != null) {
					instance.getStatsTracker().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
							context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb),
							context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
							1L);
					String advertisingId = application.getAdvertisingId();
					MobileApplication.instance.getStatsTracker().logAttributedEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
							context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb), advertisingId);
				}
			}
		}

		// Stored after the comparison, so the next update compares against this value. The
		// in-progress flag is reset by every update, whether or not the balance rose.
		userBalance.progress = fBalance;
		buyCreditInProgress = false;
	}

	/**
	 * The connection type is recorded even when the state is unchanged. A repeated state returns
	 * early, so setCurrentUserState and the SIP machine see each state only once in a row.
	 */
	@Override
	public void IUserAccountUserLogonResult(IUserAccount.ConnectionType eConnectionType, IUserAccount.UserState iUserState, int iErrorCode, String sErrorMessage) {
		TraceGuard.logFormatted(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s (current=%s) iError=%d sError=%s", eConnectionType.toString(), iUserState.toString(), this.userState.toString(), iErrorCode, sErrorMessage);

		DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, String.format(Locale.US, "IUserAccountUserLogonResult for %s", eConnectionType.toString()));

		this.connectionType = eConnectionType;

		if (this.userState == iUserState) {
			TraceLog.verbose("UserControl", "[AppUserControl::IUserAccountUserLogonResult] - State is already set, state: " + iUserState + ", connectionType: " + eConnectionType + ", nothing to do -> return!!");
			return;
		}

		// Error 3007 adds a proxy-details toast before normal handling.
		if (iErrorCode == 3007)
			reportStatus("Invalid proxy details", Toast.LENGTH_LONG, Gravity.CENTER);

		String errorHeader = ErrorCode.getHeader(ErrorCode.fromCode(iErrorCode), context);
		setCurrentUserState(iUserState, iErrorCode, ErrorCode.getText(ErrorCode.fromCode(iErrorCode), context), errorHeader);
		// The SIP machine reads the control's userState, so it must run after setCurrentUserState
		// has stored the new value.
		if (applicationType == IConfigurationStorage.ApplicationType.SipGo)
			sipLoginStateMachine.userStateChanged();
		TraceLog.verbose("DF", String.format(Locale.US, "LogonResult = %s", iUserState.toString()));

		// On Connected, push messages are fetched only while BaseActivity.isActive() is false;
		// task errors are logged and not rethrown.
		if (iUserState == IUserAccount.UserState.Connected) {
			try {
				if (!BaseActivity.isActive()) {
					new PushMessagesTask(application).execute();
				} else {
					TraceLog.verbose("APPUSERCONTROL", "CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
				}
			} catch (Exception ex) {
				TraceLog.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] PushMessages Task error: " + ex.getMessage());
			}
		}

		// On LoggedOn the anonymous caller ID permission is queried. That goes through
		// cancelPendingRequests, so any verification in progress is cancelled at logon.
		if (iUserState == IUserAccount.UserState.LoggedOn) {
			requestAnonymousCallerId();

			TraceLog.verbose("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Starting Fingerprint Task");
			try {
				// Task errors are logged so the rest of the logon handling still runs.
				new FingerprintTask(application).execute();
			} catch (Exception ex) {
				TraceLog.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Fingerprint Task error: " + ex.getMessage());
			}

			TraceLog.verbose("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] (LoggedOn) Check for postponed DynamicTest Run.");

			// start a dynamic test run that was postponed while the app was not active
			String reason = configStorage.getString("PostponedDycoloTest", "");
			// An empty stored reason means no test was postponed.
			if (!reason.isEmpty()) {
				TraceLog.verbose("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Starting DynamicTest Run -> Reason: Postponed, app was not active. Original request: " + reason);
				MobileApplication.instance.startDynamicTestRun("Postponed " + reason, null, false, null);

				// clear for next time
				configStorage.setString("PostponedDycoloTest", "");
			}
		}
	}

	/**
	 * The three deprecated validation callbacks only log their arguments.
	 */
	@Override
	public void IUserAccountValidatePhoneNrVerificationCode(int iSystemReference, int iVerificationType, String sVerificationCode) {
		DebugTrace.instance.addEvent(DebugTrace.LogCategory.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCode %s", sVerificationCode));
	}

	@Override
	public void IUserAccountValidatePhoneNrVerificationCodeResult(int iSystemReference, String sPhoneNumber, boolean bVerified,
			int iVerificationErrorCode, String sVerificationErrorCode) {
		DebugTrace.instance.addEvent(DebugTrace.LogCategory.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s", Boolean.valueOf(bVerified), iVerificationErrorCode, sVerificationErrorCode));
	}

	@Override
	public void IUserAccountValidatePhoneNrVerificationError(int iSystemReference, String sPhoneNumber, int iErrorCode, String sErrorText) {
		DebugTrace.instance.addEvent(DebugTrace.LogCategory.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationError %d/%s", iErrorCode, sErrorText));
	}

	/**
	 * validation_wrong returns the creation machine to Asking_Validate_Code so another code can be
	 * entered.
	 */
	@Override
	public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType eConnectionType, boolean bSuccess, int iError, int iErrorCode) {
		TraceGuard.logFormatted(this, "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", eConnectionType.toString(), (bSuccess ? "true" : "false"), iError, iErrorCode);

		DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IUserAccountValidateVerificationCodeResult");

		if (bSuccess) {
			onCreationEvent(CreationEvent.validation_ok);
		} else {
			onCreationEvent(CreationEvent.validation_wrong);
		}
	}

	/**
	 * Completes the pending validation when its id matches. On this failure path the general slot
	 * is also set to null.
	 */
	@Override
	public void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int iResultCode) {
		finishValidateVerification(iSystemReference, false, iResultCode);
		lastVerificationRequest = null;
	}

	/**
	 * Success completes the pending validation only; the validation object stays in its slot.
	 */
	@Override
	public void IUserAccountVerificationValidationRequestSuccess(int iSystemReference) {
		finishValidateVerification(iSystemReference, true, VerificationInfo.VerificationResultCode.rcSuccess.getCode());
	}

	@Override
	public void IUserAccountVoipClientContact(String sPhoneNumber, String sMapLabel, String sSortString, String sName, int iLabel, String[] sLabels, int[] psTypes) {
		voipClient.addContact(sPhoneNumber, sMapLabel, sSortString, sName, iLabel, sLabels, psTypes);
	}

	/**
	 * Alerts and status texts from the account layer are only logged.
	 */
	@Override
	public void IUserAlertAlert(String sAlert) {
		TraceGuard.logFormatted(this, "IUserAlertAlert - %s", sAlert);
	}

	@Override
	public void IUserAlertStatus(String sStatus) {
		TraceGuard.logFormatted(this, "IUserAlertAlert - %s", sStatus);
	}

	/**
	 * The type is stored before the event, so the Asking_Validate_Code broadcast carries it.
	 */
	@Override
	public void IValidateVerificationCode(int _iVerificationType) {
		TraceGuard.logFormatted(this, "IValidateVerificationCode");

		DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "IValidateVerificationCode");
		this.verificationType = _iVerificationType;
		onCreationEvent(CreationEvent.ask_validation);
	}

	/////////////////////////////////// CALLBACKS ////////////////////////////////////

	public VerificationInfo getPendingValidation() {
		return pendingValidation;
	}

	/**
	 * Stores the request and broadcasts only its id; the receiving activity fetches the dialog
	 * with getAlertDialog. A newer dialog replaces the stored one, so an older id then gets null.
	 */
	@Override
	public void showDialog(String title, String text, DialogRequest.DialogButton positive, DialogRequest.DialogButton negative) {
		int id = ++this.alertId;
		currentAlertDialog = new DialogRequest(title, text, positive, negative);

		TraceLog.verbose("APPUSERCTRL", "[ShowAlertDialog] title: " + title.replace("%", "%%") + ", message: " + text.replace("%", "%%"));

		Intent intent = new Intent("solredor.MobileApplication.Value.ALERTDIALOG");
		intent.putExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", id);
		context.sendBroadcast(intent);
	}

	/**
	 * Passes received SMS text to the current SMS verification, if that is what the general slot
	 * holds; for any other request type the text is dropped. Runs under CLock.
	 */
	public void submitSmsMessage(String sSmsText) {
		CLock.getInstance().myLock();
		try {
			if (lastVerificationRequest != null && lastVerificationRequest instanceof SmsVerificationRequest) {
				((SmsVerificationRequest) lastVerificationRequest).submitSmsText(sSmsText);
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Shows a toast through the current activity, or the top activity when none is current; with
	 * neither, the message is only logged.
	 */
	@Override
	public void reportStatus(String msg, int iDuration, int iGravity) {
		TraceLog.info("CONTROL", "PopupToast - sText=\"" + msg + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");

		final Intent intent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
		intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", msg);
		intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
		intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);

		final BaseActivity activity = BaseActivity.currentActivity != null ? BaseActivity.currentActivity :
			(BaseActivity.topActivity != null ? BaseActivity.topActivity : null);
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The check runs on the UI thread because the activity may start finishing
					// between posting and running.
					if (!activity.isFinishing())
						activity.showPopupToast(intent);
				}
			});
		}
	}

	public VerificationInfo getLastVerificationRequest() {
		return lastVerificationRequest;
	}

	/**
	 * Returns the new request id, or -1 when the account layer refuses. The callback is registered
	 * under CLock, and results are routed under the same lock, so a result cannot arrive before
	 * its callback is registered.
	 */
	public int getMobileTopUpUrl(ResultHandler callback, String number) {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		int requestId;
		try {
			int[] ids = new int[1];
			if (number != null && UserAccount.getInstance().GetMobileTopUpUrl(number, ids) != 0) {
				requestId = -1;
			} else {
				topUpUrlCallbacks.put(ids[0], callback);
				requestId = ids[0];
			}
		} finally {
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
		return requestId;
	}

	public UserAccount.PhoneNumberInfo getPhoneNumberInfo() {
		return UserAccount.getInstance().GetPhoneNumberInfo();
	}

	/**
	 * Same contract as getMobileTopUpUrl: the id on success, -1 on refusal, and the callback is
	 * stored before the lock is released.
	 */
	public int getAutoLoginUrl(ResultHandler callback) {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		int requestId;
		try {
			int[] ids = new int[1];
			if (UserAccount.getInstance().GetAutoLoginUrl(ids) != 0) {
				requestId = -1;
			} else {
				autoLoginCallbacks.put(ids[0], callback);
				requestId = ids[0];
			}
		} finally {
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
		return requestId;
	}

	/**
	 * Starts a request from Idle or Received and moves to Receiving only if the account layer
	 * accepted it. While Receiving, returns 0 without a new request, so repeated polling does not
	 * stack requests.
	 */
	public int fetchProviderList() {
		CLock.getInstance().myLock();
		int result;
		switch (providerListState) {
		case Idle:
			result = UserAccount.getInstance().GetProviderList(providerListRequestId);
			if (result == 0) {
				setProviderListState(ReceiveState.Receiving);
			}
			break;

		case Received:
			result = UserAccount.getInstance().GetProviderList(providerListRequestId);
			if (result == 0) {
				setProviderListState(ReceiveState.Receiving);
			}
			break;

		default:
			result = 0;
			break;
		}
		CLock.getInstance().myUnlock();
		return result;
	}

	/**
	 * Snapshot of both flags taken under the monitor that broadcastRegistration writes under.
	 */
	public IUserAccount.RegistrationResult getRegistrationResult() {
		IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();
		synchronized (this) {
			result.mCreating = registrationCreating;
			result.mSuccess = registrationResult;
			return result;
		}
	}

	/**
	 * Returns the last list at once, null before the first result, and starts a request when none
	 * is outstanding; when the result arrives, the login screen is refreshed through
	 * updateSipProviderList.
	 */
	public String[] getSipProviders() {
		TraceGuard.logFormatted(this, "AppUserControl::GetSIPProviders() entry");
		try {
			CLock.getInstance().myLock();
			if (sipProviderRequestId == null) {
				int[] ids = new int[1];
				if (UserAccount.getInstance().GetSIPProviderList(ids) == 0) {
					sipProviderRequestId = ids[0];
				}
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
		String[] providers = sipProviders;
		TraceGuard.logFormatted(this, "AppUserControl::GetSIPProviders() exit: lastReceivedSIPProviders=%s", providers == null ? "null" : Integer.toString(providers.length));
		return sipProviders;
	}

	/**
	 * With a non-null message, a refusal fills it in instead of showing a dialog.
	 */
	public boolean checkPermission(AccountAction action, Credentials message) {
		return permissionChecker.checkPermissionDialog(action, message);
	}

	/*
	 * Gets called when verification is done using own callerId
	 */
	public void showOpenWebsiteMessage() {
		// Opens the website with the fixed own-caller-ID message as the toast text.
		openWebsite(context.getResources().getString(R.string.AppUserControl_OpenWebsiteMessage));
	}

	/*
	 * Opens the website
	 */
	public void openWebsite(String msg) {
		// Asks for an auto-login URL, which IUserAccountGetAutoLoginUrlResult opens when it
		// arrives. If the request cannot start, the product address opens at once. msg is shown in
		// both cases, while a second call during an outstanding request only shows the wait
		// message.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			if (autoLoginRequestIds == null) {
				autoLoginRequestIds = new int[1];
				if (UserAccount.getInstance().GetAutoLoginUrl(autoLoginRequestIds) != 0) {
					autoLoginRequestIds = null;
					openUrl(getProductUrl());
				}
				reportStatus(msg, Toast.LENGTH_SHORT, Gravity.CENTER);
			} else {
				String waitFor = context.getResources().getString(R.string.AppUserControl_OpenWebsiteWaitFor);
				reportStatus(waitFor, Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		} finally {
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * login request
	 */
	public void loginSipAccount(String _sUserName, String _sPassword, String _sSIPProviderName, String _sSIPServer, String _sSIPProxy, int _iPort) {
		// Credentials go to the SIP machine, which stores them and handles them as a userLogon
		// event in its current state.
		this.sipLoginStateMachine.requestLogin(_sUserName, _sPassword, _sSIPProviderName, _sSIPServer, _sSIPProxy, _iPort);
	}

	public int setCli(String cli, boolean enabled) {
		return UserAccount.getInstance().SetCli(cli, enabled);
	}

	/**
	 * Null provider, proxy or server become empty strings before storing. On success permission
	 * checks are unblocked; the stored account is used by the next sign-in.
	 */
	public boolean setChangedUserAccount(String sUsername, String sPassword, String sSIPProvider, String SIPProxy, int iSIPProxyPort, String sSIPServer, int iSIPServerPort) {
		DebugTrace.instance.addEvent(DebugTrace.LogCategory.User, "New account: " + sUsername);
		TraceGuard.logFormatted(this, "SetChangedUserAccount - sUsername=%s, sPassword=%s, SIPProvider=%s", sUsername, "****", sSIPProvider);

		CLock.getInstance().myLock();
		int iResult = UserAccount.getInstance().SetSIPUserAccount(sUsername, sPassword, (sSIPProvider == null) ? "" : sSIPProvider, (SIPProxy == null) ? "" : SIPProxy, iSIPProxyPort, (sSIPServer == null) ? "" : sSIPServer, iSIPServerPort);
		CLock.getInstance().myUnlock();

		if (iResult == 0) {
			permissionChecker.allowPermissionChecks();
			return true;
		}
		return false;
	}

	/**
	 * Central reaction to a new user state: decides on a dynamic test run, logs errors and
	 * analytics, updates permissions, creation state, reconnect retries, crash reporting and call
	 * blocking, then broadcasts the new and previous states.
	 */
	public void setCurrentUserState(IUserAccount.UserState _eCurrentUserState, int errorCode, String errorString, String errorHeader) {
		TraceLog.verbose("MobileVoip", "[AppUserControl::SetCurrentUserState] User is " + _eCurrentUserState);

		DebugTrace.instance.addEvent(DebugTrace.LogCategory.User, "User state: " + _eCurrentUserState.toString());

		// A repeated state only copies userState into previousUserState, so both then hold the
		// same value, and nothing is broadcast.
		if (userState == _eCurrentUserState) {
			TraceLog.verbose("MobileVoip", "[AppUserControl::SetCurrentUserState] UserState is already set to: " + _eCurrentUserState);
			previousUserState = userState;
			return;
		}

		boolean shouldStartTest = false;
		switch (_eCurrentUserState) {
		case LoggedOnFailed:
			// A failed logon starts a test unless the error header contains either of two
			// bracketed codes; a null header starts none.
			if (errorHeader != null && !errorHeader.contains("(133)") && !errorHeader.contains("(113)")) {
				shouldStartTest = true;
			}
			break;
		// Disconnected is tested unless it is a connection-lost error while the device has no
		// internet; either condition alone still starts a test.
		case Disconnected:
			// connection lost while there is no network is not tested
			if ((this.connections.getConnectionType() != app.calllog.ConnectionType.connectionTypeNoInternet) || (errorCode != ErrorCode.connectionLostError.getCode())) {
				shouldStartTest = true;
			}
			break;
		case NoInternet:
			// NoInternet is tested only when the connection type does not already report no
			// internet.
			if (this.connections.getConnectionType() != app.calllog.ConnectionType.connectionTypeNoInternet)
				shouldStartTest = true;
			break;
		default:
			TraceLog.verbose("MobileVoip", "Should we start dynamic test? -> eCurrentUserState: " + _eCurrentUserState);
			break;
		}
		if (shouldStartTest) {
			MobileApplication.instance.startDynamicTestRun("Connection Lost (" + _eCurrentUserState + ")", null, false, null);
		}

		if (_eCurrentUserState == IUserAccount.UserState.LoggedOnFailed
				|| _eCurrentUserState == IUserAccount.UserState.Disconnected
				|| _eCurrentUserState == IUserAccount.UserState.NoInternet) {
			DebugTrace.instance.addEvent(DebugTrace.LogCategory.User, "Error: " + errorHeader + " - " + errorString);
		}

		trackUserState(_eCurrentUserState);

		permissionChecker.updatePermissionState(_eCurrentUserState);

		// A disconnect also aborts an account creation in progress.
		if (_eCurrentUserState == IUserAccount.UserState.Disconnected) {
			onCreationEvent(CreationEvent.disconnected);
		}

		// try to connect again if there is no internet yet
		if (_eCurrentUserState == IUserAccount.UserState.NoInternet && noInternetRetries < 3L) {
			// Disconnects are forced while the count is 0, 1 or 2, so at most three retries happen
			// until a LoggedOn resets the count.
			connections.disconnect();
			noInternetRetries += 1L;
		}

		// On LoggedOn, the username goes to crash reports and any alert on the current activity is
		// dismissed.
		final String username = getUsername();
		if (username != null && _eCurrentUserState == IUserAccount.UserState.LoggedOn) {
			CrashReporter.setUsername(username);
			BaseActivity currentActivity = BaseActivity.currentActivity;
			if (currentActivity != null) {
				currentActivity.dismissAlert();
			}
		}

		previousUserState = userState;
		userState = _eCurrentUserState;

		TraceLog.verbose("MobileVoip", "[AppUserControl::SetCurrentUserState] >>>>>>>>>>>>>>>>>>>> Current User state: " + userState
				+ " , previous: " + previousUserState + " <<<<<<<<<<<<");

		// During shutdown the state is stored, but no broadcasts are sent and calls, balance and
		// contacts are left alone.
		if (MobileApplication.instance.isShuttingDown())
			return;

		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
		intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", _eCurrentUserState.getId());
		intent.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());
		intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", errorString);
		intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", errorHeader);
		context.sendBroadcast(intent);

		if (userState != previousUserState) {
			Intent stateChangedIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED");
			stateChangedIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", _eCurrentUserState.getId());
			stateChangedIntent.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());
			context.sendBroadcast(stateChangedIntent);
		} else {
			TraceLog.verbose("MobileVoip", "[AppUserControl::SetCurrentUserState] >>> BROADCASTID_CURRENT_USER_STATE_CHANGED -> SKIPPED State is not changed (" + _eCurrentUserState + ") !!<<<");
		}

		// LoggedOn unblocks calls. LoggedOff or Disconnected block calls, reset P2P and clear the
		// stored balance, the displayed balance and the VoIP contacts. Other states leave these
		// unchanged.
		if (_eCurrentUserState == IUserAccount.UserState.LoggedOn) {
			noInternetRetries = 0L;
			TraceLog.verbose("mv", "User was logged on");
			callSession.setCallBlocked(false);
		} else if (_eCurrentUserState == IUserAccount.UserState.LoggedOff || _eCurrentUserState == IUserAccount.UserState.Disconnected) {
			userBalance.progress = null;
			callSession.setCallBlocked(true);
			callSession.resetP2P();
			// clear the balance
			broadcastUserBalance("", false);
			voipClient.clear();
		}

		// The dialer is told only about moves into or out of LoggedOn, or the first move away from
		// Unknown.
		IUserAccount.UserState previous = previousUserState;
		if (previous == IUserAccount.UserState.LoggedOn
				|| userState == IUserAccount.UserState.LoggedOn
				|| previous == IUserAccount.UserState.Unknown) {
			DialerFragment.onUserStateChanged(MainActivity.instance, userState, previous);
		}
	}

	/**
	 * Asynchronous completion of ContactCache.load; it is forwarded only once the account layer
	 * has asked for contacts.
	 */
	@Override
	public void onLoaded(ContactList contactList) {
		if (this.contactListRequested) {
			ArrayList<String> names = new ArrayList<>();
			ArrayList<String> phones = new ArrayList<>();

			int nrOfContact = contactList.collectNumbers(names, phones);

			String[] nameArray = names.toArray(new String[nrOfContact]);
			String[] phoneArray = phones.toArray(new String[nrOfContact]);

			UserAccount.getInstance().SetContactList(nameArray, phoneArray, nrOfContact);
			DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "SetContactList (Async)");
		}
	}

	/**
	 * Must be called before callbacks arrive. It also reads the application type, which
	 * getProductUrl, logOut and IUserAccountUserLogonResult switch on.
	 */
	public void init(CallSession callSession, ConfigStore configStorage, NetworkConnections connections, WakeUpRequest wakeUp, ContactBook voipClient, NetworkMonitor cellInfo) {
		this.callSession = callSession;
		this.configStorage = configStorage;
		this.connections = connections;
		this.wakeUp = wakeUp;
		this.voipClient = voipClient;
		this.cellInfo = cellInfo;

		IConfigurationStorage.CApplicationInfo cApplicationInfo = new IConfigurationStorage.CApplicationInfo();
		this.configStorage.IConfigurationStorageGetApplicationInfo(cApplicationInfo);
		this.applicationType = cApplicationInfo.eApplicationType;
	}

	@Override
	public void onRegistrationResult(int iErrorCode, int iError, byte[] baServerResponse, int iServerResponseLength, String sCustomErrorResponse) {
		UserAccount.getInstance().RegistrationResult(iError, baServerResponse, iServerResponseLength);
	}

	public int setPhoneNumbers(UserAccount.PhoneInfo[] phoneInfo) {
		return setPhoneNrInfo(phoneInfo, false);
	}

	/**
	 * Remembers the number the user chose to verify next.
	 */
	public void setPendingPhoneNumber(String phoneNumber) {
		this.pendingPhoneNumber = phoneNumber;
	}

	@Override
	public IUserAccount.UserState getUserState() {
		return this.userState;
	}

	/**
	 * Splits the entries into parallel type-id and number arrays in input order. With
	 * skipServerUpdate nothing is sent and the no-error code is returned; an empty array sends an
	 * empty list with count 0.
	 */
	public int setPhoneNrInfo(UserAccount.PhoneInfo[] phoneInfos, boolean skipServerUpdate) {
		int noError = ErrorCode.eNoError.getCode();
		int[] phoneNrTypes = new int[phoneInfos.length];
		String[] phoneNrs = new String[phoneInfos.length];
		int index = 0;
		for (UserAccount.PhoneInfo info : phoneInfos) {
			phoneNrTypes[index] = info.phoneNrType.getId();
			phoneNrs[index] = info.phoneNr;
			index++;
		}
		return !skipServerUpdate ? UserAccount.getInstance().SetPhoneNrInfo(phoneInfos.length, phoneNrTypes, phoneNrs) : noError;
	}

	public VerificationInfo requestCancelAutoVerification(String phoneNumber) {
		return startCancelAutoVerificationRequest(phoneNumber, this.verificationCallback);
	}

	/**
	 * Proceeds only when the LogOut check passes; otherwise the generic permission dialog explains
	 * why.
	 */
	public void logOut() {
		TraceGuard.logFormatted(this, "SignOut");

		DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, "SignOut requested");

		if (performAction(AccountAction.LogOut)) {
			// Blocking makes login-based checks report shouldLogin until a later LoggedOn,
			// Connecting with credentials, sign-in or account change unblocks them.
			permissionChecker.blockPermissionChecks();

			// One application type logs off through the SIP machine so its UI state follows; all
			// others log off directly.
			switch (applicationType) {
			case SipGo:
				stopSipService();
				break;

			default:
				UserAccount.getInstance().LogOff();
				break;
			}
		}
	}

	/**
	 * Delivers a result to the general request only when the reference equals its id and it has
	 * the expected subclass. The slot is emptied in every case, and completeRequest also drops the
	 * request id.
	 */
	public void finishAutoVerification(int iSystemReference, boolean bSuccess, int iResultCode, String sVerifiedPhonenumber) {
		VerificationRequest request = lastVerificationRequest;
		if (request != null && request.getRequestId().intValue() == iSystemReference) {
			VerificationRequest current = lastVerificationRequest;
			if (current instanceof AutoVerificationRequest) {
				((AutoVerificationRequest) current).finishAutoVerification(bSuccess, VerificationInfo.VerificationResultCode.fromCode(iResultCode), sVerifiedPhonenumber);
			}
		}
		lastVerificationRequest = null;
	}

	public void stopSipService() {
		sipLoginStateMachine.requestLogoff();
	}

	public void finishCallEndVerification(int iSystemReference, boolean bSuccess, int iResultCode, String sVerifiedPhonenumber) {
		VerificationRequest request = lastVerificationRequest;
		if (request != null && request.getRequestId().intValue() == iSystemReference) {
			VerificationRequest current = lastVerificationRequest;
			if (current instanceof CallEndVerificationRequest) {
				((CallEndVerificationRequest) current).finishCallEndVerification(bSuccess, VerificationInfo.VerificationResultCode.fromCode(iResultCode), sVerifiedPhonenumber);
			}
		}
		lastVerificationRequest = null;
	}

	/**
	 * Only a Receiving request is cancelled, using the last stored id; the state then returns to
	 * Idle, which the registration screen is told about.
	 */
	public void cancelProviderListRequest() {
		CLock.getInstance().myLock();
		switch (providerListState) {
		case Receiving:
			UserAccount.getInstance().CancelGetProviderList(providerListRequestId[0]);
			setProviderListState(ReceiveState.Idle);
			break;

		default:
			break;
		}
		CLock.getInstance().myUnlock();
	}

	public VerificationInfo requestAutoVerification() {
		return startAutoVerificationRequest(this.verificationCallback);
	}

	public void finishCancelAutoVerification(int iSystemReference, boolean bSuccess, int iResultCode) {
		VerificationRequest request = lastVerificationRequest;
		if (request != null && request.getRequestId().intValue() == iSystemReference) {
			VerificationRequest current = lastVerificationRequest;
			if (current instanceof CancelAutoVerificationRequest) {
				((CancelAutoVerificationRequest) current).finishCancelRequest(bSuccess, VerificationInfo.VerificationResultCode.fromCode(iResultCode));
			}
		}
		lastVerificationRequest = null;
	}

	public VerificationInfo requestNarratorVerification(String narratorNumber) {
		return startNarratorVerificationRequest(narratorNumber, this.verificationCallback);
	}

	/**
	 * Stores the permission and completes the request when the reference matches; the slot is
	 * emptied either way.
	 */
	public void finishAnonymousCallerIdRequest(int iSystemReference, boolean bAllowed) {
		VerificationRequest request = lastVerificationRequest;
		if (request != null && request.getRequestId().intValue() == iSystemReference) {
			VerificationRequest current = lastVerificationRequest;
			if (current instanceof AllowedAnonymousCallerIdRequest) {
				((AllowedAnonymousCallerIdRequest) current).finishAnonymousCallerIdRequest(bAllowed);
			}
		}
		lastVerificationRequest = null;
		TraceLog.verbose("APPUSERCTRL", "[userAccountGetAllowedAnonymousCallerId] -> bAnonymousCallerIdAllowed: " + bAllowed + ", ref: " + iSystemReference);
	}

	/**
	 * Drops the callback from whichever map holds it and asks the account layer to cancel, even
	 * when neither map had the id.
	 */
	public void cancelUrlRequest(int requestId) {
		TraceGuard.enter();
		try {
			if (topUpUrlCallbacks.containsKey(requestId)) {
				topUpUrlCallbacks.remove(Integer.valueOf(requestId));
			}
			if (autoLoginCallbacks.containsKey(requestId)) {
				autoLoginCallbacks.remove(Integer.valueOf(requestId));
			}
			CrashReporter.log(this.getClass().getName() + ".CancelGetUrl() > use MobileTopUpUrlReferences: " + requestId);
			UserAccount.getInstance().CancelGetUrl(requestId);
		} finally {
			TraceGuard.exit();
		}
	}

	/**
	 * Starts the Play services SMS Retriever first and requests the SMS verification only once the
	 * retriever runs, so the incoming message can be received. If the retriever fails to start, no
	 * verification is requested.
	 */
	public void startSmsRetriever(final String sNumber) {
		Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
		task.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				TraceLog.verbose("CLI", "Successfully started retriever");
				AppUserControl.this.requestSmsVerification(sNumber);
			}
		});
		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				TraceLog.debug("CLI", "Failed to start retriever");
			}
		});
	}

	/**
	 * Stores the allowed types when the reference matches; the slot is emptied either way.
	 */
	public void finishAllowedVerificationTypes(int iSystemReference, int iAllowedTypesCount, VerificationType[] pctAllowedTypes) {
		VerificationRequest request = lastVerificationRequest;
		if (request != null && request.getRequestId().intValue() == iSystemReference) {
			VerificationRequest current = lastVerificationRequest;
			if (current instanceof AllowedVerificationTypesRequest) {
				((AllowedVerificationTypesRequest) current).finishAllowedTypesRequest(iAllowedTypesCount, pctAllowedTypes);
			}
		}
		lastVerificationRequest = null;
	}

	@Override
	public IConfigurationStorage.ApplicationType getApplicationType() {
		return applicationType;
	}

	/**
	 * A zero result unblocks permission checks, so actions can be checked again while the login
	 * proceeds.
	 */
	public int startSignIn(String sServerName) {
		TraceGuard.logFormatted(this, "StartSignIn - %s", sServerName);

		int result = UserAccount.getInstance().StartLogin(sServerName);

		if (result == 0)
			permissionChecker.allowPermissionChecks();

		DebugTrace.instance.addEvent(DebugTrace.LogCategory.VCCB, String.format(Locale.US, "StartSignIn for '%s' result=%d", sServerName, result));
		return result;
	}

	/**
	 * Narrator requests carry no extra data, so the base completeRequest is used with an empty
	 * number, which keeps the number given at start.
	 */
	public void finishNarratorVerification(int iSystemReference, boolean bSuccess, int iResultCode) {
		VerificationRequest request = lastVerificationRequest;
		if (request != null && request.getRequestId().intValue() == iSystemReference) {
			VerificationRequest current = lastVerificationRequest;
			if (current instanceof NarratorVerificationRequest) {
				current.completeRequest(bSuccess, "", VerificationInfo.VerificationResultCode.fromCode(iResultCode));
			}
		}
		lastVerificationRequest = null;
	}

	public VerificationInfo requestSmsVerification(String phoneNumber) {
		return startSmsVerificationRequest(phoneNumber, this.verificationCallback);
	}

	/**
	 * Hands the pattern and text to the SMS request when the reference matches, then empties the
	 * general slot.
	 */
	public void finishSmsVerification(int iSystemReference, boolean bSuccess, String sSmsText, int iResultCode, String sPattern) {
		VerificationRequest request = lastVerificationRequest;
		if (request != null && request.getRequestId().intValue() == iSystemReference) {
			VerificationRequest current = lastVerificationRequest;
			if (current instanceof SmsVerificationRequest) {
				((SmsVerificationRequest) current).finishSmsVerification(bSuccess, sSmsText, VerificationInfo.VerificationResultCode.fromCode(iResultCode), sPattern);
			}
		}
		lastVerificationRequest = null;
	}

	public VerificationInfo requestValidateVerification(String phoneNumber, String verificationCode) {
		return startValidateVerificationRequest(phoneNumber, verificationCode, this.verificationCallback);
	}

	public void finishValidateVerification(int iSystemReference, boolean bSuccess, int iResultCode) {
		ValidateVerificationRequest validation = pendingValidation;
		// Validation has its own slot, pendingValidation, which is separate from
		// lastVerificationRequest. A validation result never clears the other request. The finished
		// validation stays in its slot, for the code screen to read its outcome, until the next request.
		if (validation != null && validation.getRequestId().intValue() == iSystemReference) {
			pendingValidation.completeRequest(bSuccess, "", VerificationInfo.VerificationResultCode.fromCode(iResultCode));
		}
	}

	/**
	 * A new submission replaces any feedback still waiting for a response.
	 */
	public void sendFeedback(String name, String email, UserAccount.EIssueType issueType, String message) {
		feedbackSender.submit(name, email, issueType, message);
	}

	/**
	 * When the buy_credit permission is enabled, shows the buy-credit dialog and returns true;
	 * otherwise returns false without a dialog.
	 */
	@Override
	public boolean isLoggedIn() {
		if (application.permissionChecker.isEnabled(PermissionKeys.Permission.buy_credit)) {
			showDialog(
					ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle)),
					ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage)),
					new DialogRequest.DialogButton(
							context.getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// if user logged on then directly buy credit
									if (getUserState() == IUserAccount.UserState.LoggedOn) {
										// Inside the Buy button handler, which does something only
										// while logged on: any earlier purchase is cancelled under
										// CLock and replaced by a fresh object.
										if (buyCredit != null) {
											CLock.getInstance().myLock();
											buyCredit.cancel();
											CLock.getInstance().myUnlock();
										}
										buyCredit = new BuyCredit();
										// With in-app billing enabled, failPurchase sets Error
										// when billing is flagged available and
										// InAppBillingNotPossible otherwise, then the main
										// activity starts its buy-credit flow.
										if (buyCredit.state == BillingController.BillingState.Idle
												&& ((MobileApplication) context).permissionChecker.isEnabled(PermissionKeys.Permission.inapp_billing)) {
											buyCreditInProgress = true;
											buyCredit.failPurchase();
											MainActivity.instance.buyCreditRequest();
										}
									}
								}
							}),
					new DialogRequest.DialogButton(context.getResources().getString(R.string.close), null));
			return true;
		}
		return false;
	}

	/**
	 * Returns false only when username and password are both non-empty and the state is none of
	 * LoggedOff, LoggedOnFailed or NoInternet; e.g. valid credentials while LoggedOff still return
	 * true.
	 */
	public boolean isAccountInfoMissing() {
		IUserAccount.UserAccountInfo cAccountInfo = getAccountInfo();
		if (cAccountInfo != null) {
			if (cAccountInfo.sUserName != null && cAccountInfo.sUserName.compareToIgnoreCase("") != 0) {
				if (cAccountInfo.sPassword != null && cAccountInfo.sPassword.compareToIgnoreCase("") != 0) {
					IUserAccount.UserState state = userState;
					if (state != IUserAccount.UserState.LoggedOff
							&& state != IUserAccount.UserState.LoggedOnFailed
							&& state != IUserAccount.UserState.NoInternet) {
						return false;
					}
				}
			}
		}
		TraceGuard.logFormatted(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s", cAccountInfo, userState);
		return true;
	}

	/**
	 * Only logs the first resolved entry; an empty result is ignored.
	 */
	@Override
	public void onCallLogResolved(CallLogManager.ResolveRequest request, CallLogManager.CallLogEntry[] cles) {
		if (cles.length > 0) {
			TraceLog.verbose("AppUserControl", "[CallLogResolved] Total calls found: " + cles.length + ", last call: " + cles[0].name + ", number: " + cles[0].number + ", time: " + cles[0].date.getTime());
		}
	}

	public void createMvUser(int iConnectViaValue, int countryId, int currencyId, String userName, String lastName, int languageId, String email, String password) {
		CLock.getInstance().myLock();
		UserAccount.getInstance().CreateMVUser(iConnectViaValue, countryId, currencyId, userName, lastName, languageId, email, password);
		CLock.getInstance().myUnlock();
	}

	/**
	 * The stack trace is logged to show who asked to exit; a failure while logging is swallowed so
	 * exiting continues.
	 */
	public void exit() {
		try {
			TraceLog.verbose("APPUSERCTRL", "Exit() -> Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", ",\n"));
		} catch (Exception ex) {
			// logging only
		}
		CLock.getInstance().myLock();
		try {
			BaseActivity.setKeyboardShown(true);
			// When BaseActivity.isActive() is true, the call is hung up and the current contact
			// cleared before the application stops, all under CLock.
			if (BaseActivity.isActive()) {
				callSession.hangUp();
				callSession.setCurrentContact("", null);
			}
			application.stopApplication();
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Same delivery as reportStatus, with a title added to the toast intent.
	 */
	@Override
	public void showMessage(String title, String msg, int iDuration, int iGravity) {
		TraceLog.info("CONTROL", "PopupToast - sTitle=\"" + title + "\", sText=\"" + msg + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");

		final Intent intent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
		intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE", title);
		intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", msg);
		intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
		intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);

		final BaseActivity activity = BaseActivity.currentActivity != null ? BaseActivity.currentActivity :
			(BaseActivity.topActivity != null ? BaseActivity.topActivity : null);
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing())
						activity.showPopupToast(intent);
				}
			});
		}
	}

	/**
	 * Checks with a null message, so a refusal shows the generic permission dialog.
	 */
	@Override
	public boolean performAction(AccountAction action) {
		return permissionChecker.checkPermissionDialog(action, null);
	}

	/**
	 * Returns null when the account layer reports an error.
	 */
	@Override
	public IUserAccount.UserAccountInfo getAccountInfo() {
		TraceLog.verbose("UserControl", "[AppUserControl::GetCurrentAccountInfo]");
		IUserAccount.UserAccountInfo callDetails = new IUserAccount.UserAccountInfo();

		if (UserAccount.getInstance().GetSIPUserAccount(callDetails) == 0) {
			return callDetails;
		}
		return null;
	}

	/**
	 * Verified numbers of any type, preceded by the inbound VoIP number when there is one.
	 */
	@Override
	public ArrayList<String> getAccountNames() {
		return getPhoneNumbers(true, true, null);
	}

	public DialogRequest getAlertDialog(int id) {
		if (id == alertId) {
			return currentAlertDialog;
		}
		return null;
	}

	public VerificationInfo requestAnonymousCallerId() {
		return startAnonymousCallerIdRequest(this.verificationCallback);
	}

	public VerificationInfo requestAllowedVerificationTypes(String phoneNumber) {
		return startAllowedVerificationTypesRequest(phoneNumber, this.verificationCallback);
	}

	/**
	 * Rebuilds the full number list with the new number appended last and sends it, e.g. two
	 * stored numbers give a three-entry array with the new number at index 2. Duplicates are not
	 * checked, and getPhoneNumberInfo must return info here.
	 */
	public void addPhoneNumber(UserAccount.PhoneNumberType phoneNumberType, String sPhoneNumber) {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			UserAccount.PhoneNumberInfo phoneInfo = getPhoneNumberInfo();
			int iNumberOfPhoneNumbers = phoneInfo.phoneVerifyInfoList.size() + 1;
			UserAccount.PhoneInfo[] aPhoneInfo = new UserAccount.PhoneInfo[iNumberOfPhoneNumbers];
			for (int index = 0; index < iNumberOfPhoneNumbers; ++index) {
				if (index == (iNumberOfPhoneNumbers - 1)) {
					// add the new phone number
					aPhoneInfo[index] = new UserAccount.PhoneInfo(phoneNumberType, sPhoneNumber);
				} else {
					aPhoneInfo[index] = phoneInfo.phoneVerifyInfoList.get(index).phoneInfo;
				}
			}
			// The post-decrement logs the count and then leaves the variable as the new entry's
			// index, so the number shown is the one just added.
			TraceLog.verbose("USERCTRL", "[UserAccountControl::addPhoneNumber] call -> SetPhoneNumbers()[" + (iNumberOfPhoneNumbers--) + "], number[0]: " + aPhoneInfo[iNumberOfPhoneNumbers].phoneNr);
			setPhoneNrInfo(aPhoneInfo, false);
		} finally {
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Location requests are not supported: cancel does nothing and GetLocation reports false.
	 */
	@Override
	public void IUserAccountCancelGetLocation(int sessionId) {
	}

	@Override
	public boolean IUserAccountGetLocation(int sessionId, IUserAccount.LocationResult locationResult) {
		return false;
	}

	@Override
	public void IUserAccountNotificationConfirmation(String[] confirmations) {
	}

	@Override
	public void onCallLogDeleted(CallLogManager.DeleteRequest request, int deleteCount) {
	}

	/**
	 * Holds one banner at a time; each show or clear call replaces the kind and content completely
	 * and then broadcasts BANNER_CONTROL_UPDATE so the banner view reloads.
	 */
	private class BannerController {
		private ClientKind clientKind = ClientKind.None;
		private WebContent webContent = null;
		private HashMap<String, String> thirdPartyContent = new HashMap<>();

		private void broadcastUpdate() {
			AppUserControl.this.context.sendBroadcast(new Intent("solredor.MobileVoip.BANNER_CONTROL_UPDATE"));
		}

		public void clearBanner() {
			clientKind = ClientKind.None;
			webContent = null;
			thirdPartyContent.clear();
			broadcastUpdate();
		}

		public void showWebBanner(String value, String kind) {
			clientKind = ClientKind.WebClient;
			webContent = new WebContent(value, kind);
			thirdPartyContent.clear();
			broadcastUpdate();
		}

		public void showThirdPartyBanner(String[] keys, String[] values) {
			clientKind = ClientKind.ThirdParty;
			webContent = null;
			thirdPartyContent.clear();
			int index = 0;
			// Keys and values are paired by index, so values must be at least as long as keys; a
			// repeated key keeps its last value.
			for (String key : keys) {
				thirdPartyContent.put(key, values[index]);
				index++;
			}
			broadcastUpdate();
		}

		private class WebContent {
			private String value;
			private String kind;

			public WebContent(String value, String kind) {
				this.value = value;
				this.kind = kind;
			}
		}
	}

	/**
	 * Abstract implementation for a verification request handler.
	 */
	public abstract class VerificationRequest implements VerificationInfo {
		protected String number;
		protected String verifiedNumber;
		/**
		 * Set when the account layer accepts the start; null before that, after a refused start
		 * and after completion. Finish callbacks are matched against this id.
		 */
		protected Integer requestId = null;
		/**
		 * Starts as rcSuccess and is overwritten by every finish.
		 */
		protected VerificationResultCode resultCode = VerificationResultCode.rcSuccess;
		protected boolean verified = false;
		/**
		 * True until a start method clears it, so a request that was never started counts as
		 * complete and the cancel helpers skip it.
		 */
		protected boolean complete = true;
		protected ValidationListener callback;

		/**
		 * Create a pending verification request.
		 */
		public VerificationRequest(ValidationListener callback) {
			this.callback = callback;
		}

		@Override
		public boolean isComplete() {
			return complete;
		}

		@Override
		public String getNumber() {
			return number;
		}

		@Override
		public boolean isVerified() {
			return verified;
		}

		@Override
		public VerificationResultCode getResultCode() {
			return resultCode;
		}

		/**
		 * Finish this verification request with an error.
		 * @param callback True to callback listeners, false to not callback listeners.
		 * @param verified True if the request was verified successfully.
		 */
		protected void finishWithError(boolean callback, boolean verified) {
			// Finishes with rcUnknown and keeps the stored number.
			finishRequest(callback, verified, "", VerificationResultCode.rcUnknown);
		}

		/**
		 * Finish this verification request.
		 * @param callback True to callback listeners, false to not callback listeners.
		 * @param verified True if the request was verified successfully.
		 * @param number Phone number to verify.
		 * @param result Result of the verification.
		 */
		protected void finishRequest(boolean callback, boolean verified, String number, VerificationResultCode result) {
			// Records the outcome, marks the request complete and drops the id, so later callbacks
			// with the old reference no longer match. An empty number keeps the earlier one, e.g.
			// finishing with "" after starting with a number keeps that number for the result
			// broadcast.
			this.verified = verified;
			this.resultCode = result;
			this.complete = true;
			this.requestId = null;
			if (!number.isEmpty())
				this.number = number;

			// notify listeners
			if (callback) {
				// Only completeRequest passes true here; refused starts and cancels finish
				// silently.
				ValidationListener listener = this.callback;
				if (listener != null)
					listener.onResult(this);
			}
		}

		/**
		 * Get request id for this request.
		 * @return Request id.
		 */
		public Integer getRequestId() {
			return this.requestId;
		}

		/**
		 * Finish this verification request and notify listeners.
		 * @param verified True if the request was verified successfully.
		 * @param number Phone number to verify.
		 * @param result Result of the verification.
		 */
		public void completeRequest(boolean verified, String number, VerificationResultCode result) {
			// The normal path for results from the account layer; it always notifies the listener.
			finishRequest(true, verified, number, result);
		}

		/**
		 * Cancel this verification request.
		 */
		public abstract void cancelRequest();
	}

	/**
	 * Checks for anonymous CallerID status.
	 */
	private class AllowedAnonymousCallerIdRequest extends VerificationRequest {
		public AllowedAnonymousCallerIdRequest(ValidationListener callback) {
			super(callback);
		}

		/**
		 * Stores the anonymous CallerID result in shared preferences.
		 * @param bAnonymousCallerIdAllowed True if anonymous CallerID is available, false if not.
		 */
		private void storeAnonymousCallerIdResult(boolean bAnonymousCallerIdAllowed) {
			TraceLog.verbose("APPUSERCTRL", new StringBuilder()
					.append("[AppUserControl::AllowedAnonymousCallerIdRequest::storeResult] bAnonymousCallAllowed: ")
					.append(bAnonymousCallerIdAllowed ? "YES" : "NO").toString());

			// Stored under the key Allowed in the anonymous_callerid preferences; commit writes
			// synchronously, so readers see the value once this returns.
			SharedPreferences.Editor editor = context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE).edit();
			editor.putBoolean("Allowed", bAnonymousCallerIdAllowed);
			editor.commit();
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.Unspecified;
		}

		@Override
		public void cancelRequest() {
			// With an id, the account layer is only asked to cancel and the object stays
			// incomplete; without one, it finishes locally without notifying.
			if (requestId != null) {
				UserAccount.getInstance().cancelGetAllowedAnonymousCallerIdRequest(requestId);
			} else {
				finishWithError(false, false);
			}
		}

		public void startAnonymousCallerIdRequest() {
			this.complete = false;

			int[] result = new int[1];
			if (UserAccount.getInstance().startGetAllowedAnonymousCallerIdRequest(result) == 0) {
				this.requestId = result[0];
			} else {
				finishRequest(false, false, "", VerificationResultCode.rcSystemError);
			}
		}

		/**
		 * Finishes the request, notifying the user of results.
		 * @param bAllowed TRUE if the user is allowed to use Anonymous CallerID if needed.
		 */
		public void finishAnonymousCallerIdRequest(boolean bAllowed) {
			// The preference is written before listeners run; sendVerificationResult ignores this
			// type, so the preference is its only visible outcome.
			storeAnonymousCallerIdResult(bAllowed);
			super.completeRequest(true, "", VerificationResultCode.rcSuccess);
		}
	}

	/**
	 * Represents a verification request for getting the allowed verification types.
	 */
	private class AllowedVerificationTypesRequest extends VerificationRequest {
		public AllowedVerificationTypesRequest(ValidationListener callback) {
			super(callback);
		}

		/**
		 * Stores the allowed types in shared preferences.
		 * @param iAllowedTypesCount Number of allowed types returned.
		 * @param pctAllowedTypes List of allowed verification types.
		 */
		private void storeAllowedTypes(int iAllowedTypesCount, VerificationType[] pctAllowedTypes) {
			TraceLog.verbose("APPUSERCTRL", "[AppUserControl::AllowedVerificationTypesRequest::storeResult] iAllowedTypesCount: " + iAllowedTypesCount);

			SharedPreferences.Editor editor = context.getSharedPreferences("allowed_types", Context.MODE_PRIVATE).edit();
			// Only the first iAllowedTypesCount entries are read, and unknown types are skipped.
			// Each known type is saved as a boolean under its enum name, so a type not reported
			// keeps its earlier value.
			for (int iIndex = 0; iIndex < iAllowedTypesCount; ++iIndex) {
				VerificationType.VerifyType eVerifyType = VerificationType.VerifyType.parse(pctAllowedTypes[iIndex].eVerificationType);
				if (eVerifyType != VerificationType.VerifyType.tpUnknown) {
					editor.putBoolean(eVerifyType.toString(), pctAllowedTypes[iIndex].bAllowed);
				}
			}
			editor.commit();

			// Sent after commit, so receivers read the new values.
			Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BROADCASTID_VERIFY_TYPES_CHANGED");
			context.sendBroadcast(intent);
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.Unspecified;
		}

		/**
		 * With an id, the account layer is only asked to cancel; without one, the request finishes
		 * locally without notifying.
		 */
		@Override
		public void cancelRequest() {
			if (requestId != null) {
				UserAccount.getInstance().cancelGetAllowedVerificationTypesRequest(requestId);
			} else {
				finishWithError(false, false);
			}
		}

		public void startAllowedTypesRequest(String phoneNumber) {
			this.complete = false;

			int[] result = new int[1];
			this.number = phoneNumber;
			if (UserAccount.getInstance().startGetAllowedVerificationTypesRequest(result, phoneNumber) == 0) {
				this.requestId = result[0];
			} else {
				finishRequest(false, false, phoneNumber, VerificationResultCode.rcSystemError);
			}
		}

		public void finishAllowedTypesRequest(int iAllowedTypesCount, VerificationType[] pctAllowedTypes) {
			storeAllowedTypes(iAllowedTypesCount, pctAllowedTypes);
			super.completeRequest(true, "", VerificationResultCode.rcSuccess);
		}
	}

	/**
	 * Cancels verification for a number.
	 */
	private class CancelAutoVerificationRequest extends VerificationRequest {
		public CancelAutoVerificationRequest(ValidationListener callback) {
			super(callback);
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.Unspecified;
		}

		@Override
		public void cancelRequest() {
			if (requestId != null) {
				UserAccount.getInstance().cancelCancelAutoVerificationRequest(requestId);
			} else {
				finishWithError(false, false);
			}
		}

		public void startCancelRequest(String phoneNumber) {
			this.complete = false;

			int[] result = new int[1];
			// The number being cancelled is kept in verifiedNumber, not number, and is cleared
			// again when the request finishes.
			this.verifiedNumber = phoneNumber;
			if (UserAccount.getInstance().startCancelAutoVerificationRequest(result, phoneNumber) == 0) {
				this.requestId = result[0];
			} else {
				finishRequest(false, false, "", VerificationResultCode.rcSystemError);
			}
		}

		/**
		 * verifiedNumber is cleared before listeners run, and an empty number keeps number
		 * unchanged.
		 */
		public void finishCancelRequest(boolean bSuccess, VerificationResultCode iResultCode) {
			this.verifiedNumber = "";
			super.completeRequest(bSuccess, "", iResultCode);
		}
	}

	/**
	 * Represents a verification asking for a callback from the supplied phone number.
	 */
	private class CallEndVerificationRequest extends VerificationRequest {
		public CallEndVerificationRequest(ValidationListener callback) {
			super(callback);
		}

		/**
		 * Stores the autoverification result in shared preferences.
		 */
		private void storeAutoVerifyResult(boolean bSuccess, VerificationResultCode iResultCode, String sVerifiedPhonenumber) {
			// Writes the whole outcome to autoverify_prefs with Available set as a marker; the
			// number type is always Mobile.
			TraceLog.verbose("APPUSERCTRL", "[AppUserControl::storeResult] autoVerifyNumber: " + sVerifiedPhonenumber);

			SharedPreferences.Editor editor = context.getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE).edit();
			editor.putBoolean("Available", true);
			editor.putBoolean("Success", bSuccess);
			editor.putInt("ResultCode", iResultCode.getCode());
			editor.putString("AutoVerifyNumber", sVerifiedPhonenumber);
			UserAccount.PhoneNumberType eVerifiedPhonenumberType = UserAccount.PhoneNumberType.Mobile;
			editor.putInt("PhoneType", eVerifiedPhonenumberType.getId());
			int resId = context.getResources().getIdentifier("PhoneNumbersActivity_Errorcode_" + iResultCode.toString(), "string", context.getPackageName());
			String sAlert = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(resId));
			String sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
			editor.putString("Alert", sAlert);
			editor.putString("Title", sTitle);
			editor.commit();

			// Only rcSuccess or rcAlreadyVerified add the number, through addPhoneNumber, which
			// sends the extended list to the account layer.
			if (iResultCode == VerificationResultCode.rcSuccess || iResultCode == VerificationResultCode.rcAlreadyVerified) {
				// we only add the phone number if verified OK or if already verified
				AppUserControl.this.addPhoneNumber(eVerifiedPhonenumberType, sVerifiedPhonenumber);
			}
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.Unspecified;
		}

		/**
		 * Returns verifiedNumber, which is null until the result arrives.
		 */
		@Override
		public String getNumber() {
			return verifiedNumber;
		}

		/**
		 * With an id, the account layer is only asked to cancel; without one, the request finishes
		 * locally without notifying.
		 */
		@Override
		public void cancelRequest() {
			if (requestId != null) {
				UserAccount.getInstance().cancelCallEndAutoVerificationRequest(requestId);
			} else {
				finishWithError(false, false);
			}
		}

		/**
		 * Requests verification to be started.
		 * @param phoneNumber Phone number by which they will call them back.
		 */
		public void startCallEndVerificationRequest(String phoneNumber) {
			this.complete = false;

			int[] result = new int[1];
			if (UserAccount.getInstance().startCallEndAutoVerificationRequest(result, phoneNumber) == 0) {
				this.requestId = result[0];
			} else {
				finishRequest(false, false, phoneNumber, VerificationResultCode.rcSystemError);
			}
		}

		/**
		 * verifiedNumber is set first, so getNumber returns it while the listener runs in
		 * completeRequest; the preferences are written before listeners run as well.
		 */
		public void finishCallEndVerification(boolean bSuccess, VerificationResultCode iResultCode, String sVerifiedPhonenumber) {
			this.verifiedNumber = sVerifiedPhonenumber;
			storeAutoVerifyResult(bSuccess, iResultCode, sVerifiedPhonenumber);
			super.completeRequest(bSuccess, sVerifiedPhonenumber, iResultCode);
		}
	}

	/**
	 * Sets up an automatic verification.
	 */
	private class AutoVerificationRequest extends VerificationRequest {
		public AutoVerificationRequest(ValidationListener callback) {
			super(callback);
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.AutoVerify;
		}

		@Override
		public String getNumber() {
			// The number comes from the result, since an auto-verification starts without one.
			return verifiedNumber;
		}

		/**
		 * Always finishes locally after asking the account layer to cancel, so the request is
		 * complete at once.
		 */
		@Override
		public void cancelRequest() {
			if (requestId != null) {
				UserAccount.getInstance().cancelAutoVerificationRequest(requestId);
			}
			finishWithError(false, false);
		}

		public void startAutoVerificationRequest() {
			this.complete = false;

			int[] result = new int[1];
			if (UserAccount.getInstance().startAutoVerificationRequest(result) == 0) {
				this.requestId = result[0];
			} else {
				finishRequest(false, false, "", VerificationResultCode.rcSystemError);
			}
		}

		/**
		 * verifiedNumber is set before completeRequest, so listeners read the verified number.
		 */
		public void finishAutoVerification(boolean bSuccess, VerificationResultCode iResultCode, String sVerifiedPhonenumber) {
			this.verifiedNumber = sVerifiedPhonenumber;
			super.completeRequest(bSuccess, "", iResultCode);
		}
	}

	/**
	 * Represents a validation on phone number.
	 */
	private class ValidateVerificationRequest extends VerificationRequest {
		public ValidateVerificationRequest(ValidationListener callback) {
			super(callback);
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.Validate;
		}

		/**
		 * Like auto-verification, always finishes locally after asking to cancel.
		 */
		@Override
		public void cancelRequest() {
			if (requestId != null) {
				UserAccount.getInstance().cancelValidateVerificationRequest(requestId);
			}
			finishWithError(false, false);
		}

		/**
		 * The number is stored before the start, so even a refused start reports it.
		 */
		public void startValidateRequest(String phoneNumber, String verificationCode) {
			this.complete = false;
			this.number = phoneNumber;

			int[] result = new int[1];
			if (UserAccount.getInstance().startValidateVerificationRequest(result, phoneNumber, verificationCode) == 0) {
				this.requestId = result[0];
			} else {
				finishRequest(false, false, phoneNumber, VerificationResultCode.rcSystemError);
			}
		}
	}

	/**
	 * Requests verification for the specified number via SMS.
	 */
	private class SmsVerificationRequest extends VerificationRequest {
		/**
		 * Regular expression from the account layer; group 1 of its first match is the code.
		 */
		private String pattern = null;
		/**
		 * SMS text that arrived before the request completed, kept until finishSmsVerification
		 * supplies the pattern; a later text replaces an earlier one.
		 */
		private String pendingText = null;

		public SmsVerificationRequest(ValidationListener callback) {
			super(callback);
		}

		/**
		 * Parses the verification code out of an SMS text and validates it.
		 * @param sSmsText SMS text.
		 */
		private void parseSmsCode(String sSmsText) {
			// Without a pattern nothing happens. A failure compiling or matching is logged and
			// treated as no code. A found code starts a validation for this request's number,
			// which replaces this request in the general slot. Example: pattern "code (\d+)" and
			// text "your code 1234" give 1234.
			String regex = pattern;
			if (regex != null) {
				String code = null;
				try {
					Matcher match = Pattern.compile(regex).matcher(sSmsText);
					try {
						if (match.find()) {
							code = match.group(1);
						}
					} catch (IllegalStateException ex) {
						TraceLog.debug("Pattern matcher", ex.toString());
					}
				} catch (Throwable ex) {
					TraceLog.debug("parseSmsText", ex.toString());
				}
				if (code != null) {
					AppUserControl.this.startValidateVerificationRequest(number, code, AppUserControl.this.verificationCallback);
				}
			}
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.Text;
		}

		/**
		 * Always finishes locally after asking the account layer to cancel.
		 */
		@Override
		public void cancelRequest() {
			if (requestId != null) {
				UserAccount.getInstance().cancelSmsVerificationRequest(requestId);
			}
			finishWithError(false, false);
		}

		public void startSmsRequest(String phoneNumber) {
			this.complete = false;
			this.number = phoneNumber;

			int[] result = new int[1];
			if (UserAccount.getInstance().startSmsVerificationRequest(result, phoneNumber) == 0) {
				this.requestId = result[0];
			} else {
				finishRequest(false, false, phoneNumber, VerificationResultCode.rcSystemError);
			}
		}

		/**
		 * Finishes the request for verification via SMS.
		 * @param bSuccess Success flag.
		 * @param sSmsText SMS text received.
		 * @param iResultCode Result code as returned by VCCB.
		 * @param sPattern Pattern for extracting the code.
		 */
		public void finishSmsVerification(boolean bSuccess, String sSmsText, VerificationResultCode iResultCode, String sPattern) {
			// cache pattern and process pending text
			this.pattern = sPattern;
			// The pattern is stored before parsing because parseSmsCode reads it; pending text is
			// parsed before completeRequest, whatever bSuccess is.
			String text = pendingText;
			if (text != null) {
				parseSmsCode(text);
			}

			super.completeRequest(bSuccess, sSmsText, iResultCode);
		}

		/**
		 * Provide SMS text for processing.
		 * @param sSmsText SMS text.
		 */
		public void submitSmsText(String sSmsText) {
			// Null is ignored. Text arriving after completion is parsed only if the request
			// succeeded; before completion it is kept for finishSmsVerification.
			if (sSmsText != null) {
				if (isComplete()) {
					if (isVerified()) {
						parseSmsCode(sSmsText);
					}
				} else {
					pendingText = sSmsText;
				}
			}
		}
	}

	/**
	 * Requests verification for the specified number from the narrator.
	 */
	private class NarratorVerificationRequest extends VerificationRequest {
		public NarratorVerificationRequest(ValidationListener callback) {
			super(callback);
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.PhoneCall;
		}

		/**
		 * Always finishes locally after asking the account layer to cancel.
		 */
		@Override
		public void cancelRequest() {
			if (requestId != null) {
				UserAccount.getInstance().cancelNarratorVerificationRequest(requestId);
			}
			finishWithError(false, false);
		}

		public void startNarratorRequest(String phoneNumber) {
			this.complete = false;
			this.number = phoneNumber;

			int[] result = new int[1];
			if (UserAccount.getInstance().startNarratorVerificationRequest(result, phoneNumber) == 0) {
				this.requestId = result[0];
			} else {
				finishRequest(false, false, phoneNumber, VerificationResultCode.rcSystemError);
			}
		}
	}

	/**
	 * Six-state machine for SIP account login. Events come from user requests and from
	 * account-state changes through userStateChanged. Each handler may call the account layer and
	 * set a new state, and every event ends in calculateNewUiState, which refreshes uiDrawState
	 * and broadcasts UI_STATE. Busy states queue one user event and replay it when a final state
	 * arrives.
	 */
	public static class SipLoginStateMachine {
		/**
		 * What the login UI draws: screen, field values, busy and error texts, and flags; it is
		 * rewritten after every event.
		 */
		SipUiState uiDrawState = new SipUiState();
		private SipState loginState = SipState.loggedOff;
		/**
		 * Credentials from the latest requestLogin; the userLogon handler in loggedOff reads them,
		 * so they must be set before that event is sent.
		 */
		private SipAccount pendingLogin = null;
		/**
		 * At most one queued user event; a newer one replaces it.
		 */
		private PendingSipEvent pendingEvent = null;
		private Context context;
		private AppUserControl control;

		SipLoginStateMachine(Context context, AppUserControl control) {
			this.context = context;
			this.control = control;
		}

		private void requestLogin(String username, String password, String provider, String server, String proxy, int port) {
			DebugTrace.instance.addEvent(DebugTrace.LogCategory.User, "New account: " + username);
			TraceGuard.logFormatted("SIPUserLogin - username=%s, password=%s, SIPProviderName=%s, SIPServer=%s, SIPProxy=%s, SIPPort=%d", username, "****", provider, server, proxy, port);
			pendingLogin = new SipAccount(username, password, provider, server, proxy, port);
			stateMachine(SipEvent.userLogon);
		}

		private void requestLogoff() {
			stateMachine(SipEvent.userLogoff);
		}

		/**
		 * Reads the stored account on every call. The password is never exposed: only a five-space
		 * mask appears when one is stored.
		 */
		private void calculateNewUiState() {
			TraceLog.verbose("UserControl", "[AppUserControl::calculateNewUIState] mState: " + loginState + ", mUIDrawState: " + this.uiDrawState);

			IUserAccount.UserAccountInfo info = new IUserAccount.UserAccountInfo();
			UserAccount.getInstance().GetSIPUserAccount(info);

			this.uiDrawState.busyMessage = "";

			String username = info.sUserName;
			if (username == null)
				username = "";
			String passwordMask;
			if (info.sPassword == null || info.sPassword.compareTo("") == 0)
				passwordMask = "";
			else
				passwordMask = "     ";

			String provider = info.SIPProviderName;
			if (provider == null)
				provider = "";
			String server = info.RegistrarHost;
			if (server == null)
				server = "";
			String proxyHost = info.ProxyHost;
			if (proxyHost == null)
				proxyHost = "";
			String proxy = "";
			// The proxy is shown only when it differs from the server, ignoring case.
			if (server.compareToIgnoreCase(proxyHost) != 0)
				proxy = proxyHost;

			int port = info.ProxyPort;
			// A stored port of -1 is shown as 5060.
			if (port == -1)
				port = 5060;

			// Login-screen states fill every field; the two logged-on states only change the
			// screen and busy message.
			switch (loginState) {
			case loggedOff:
				this.uiDrawState.username = username;
				this.uiDrawState.passwordMask = passwordMask;
				this.uiDrawState.providerName = provider;
				this.uiDrawState.server = server;
				this.uiDrawState.proxy = proxy;
				this.uiDrawState.port = port;
				this.uiDrawState.screen = AppScreen.LoginScreen;
				break;

			case loggedOffBusy:
				this.uiDrawState.username = username;
				this.uiDrawState.passwordMask = passwordMask;
				this.uiDrawState.providerName = provider;
				this.uiDrawState.server = server;
				this.uiDrawState.proxy = proxy;
				this.uiDrawState.port = port;
				this.uiDrawState.screen = AppScreen.LoginScreen;
				this.uiDrawState.busyMessage = control.getUserState().toUserFriendlyString();
				break;

			case loggingOn:
				this.uiDrawState.username = username;
				this.uiDrawState.passwordMask = passwordMask;
				this.uiDrawState.providerName = provider;
				this.uiDrawState.server = server;
				this.uiDrawState.proxy = proxy;
				this.uiDrawState.port = port;
				this.uiDrawState.screen = AppScreen.LoginScreen;
				this.uiDrawState.busyMessage = control.getUserState().toUserFriendlyString();
				break;

			case loggedOn:
				this.uiDrawState.screen = AppScreen.FullApp;
				break;

			case loggedOnBusy:
				this.uiDrawState.screen = AppScreen.NotifyingInFullApp;
				this.uiDrawState.busyMessage = control.getUserState().toUserFriendlyString();
				break;

			case loggingOff:
				this.uiDrawState.username = username;
				this.uiDrawState.passwordMask = passwordMask;
				this.uiDrawState.providerName = provider;
				this.uiDrawState.server = server;
				this.uiDrawState.proxy = proxy;
				this.uiDrawState.port = port;
				this.uiDrawState.screen = AppScreen.LoginScreen;
				this.uiDrawState.busyMessage = control.getUserState().toUserFriendlyString();
				break;

			default:
				break;
			}

			Intent intent = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
			this.context.sendBroadcast(intent);
		}

		/**
		 * finalState is reset at the start of every handler and set again only by final
		 * transitions.
		 */
		void onLoggedOff(SipEvent event) {
			this.uiDrawState.finalState = false;

			switch (event) {
			case vccbFinalStateTransitionLoggedOn:
				setState(SipState.loggedOn);
				break;

			case vccbFinalStateTransitionLoggedOff:
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				break;

			case vccbFinalStateTransitionLogonFailed:
				this.uiDrawState.finalState = true;
				this.uiDrawState.errorMessage = "The given username or password was incorrect";
				setState(SipState.loggedOff);
				break;

			case vccbFinalStateTransitionNoInternet:
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				break;

			case vccbNonFinalStateTransition:
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOffBusy);
				break;

			// A password equal to the mask means the user kept the stored account, so StartLogin
			// uses it. Otherwise the new account is stored, with the proxy defaulting to the
			// server and the same port used for both.
			case userLogon:
				// a masked password means the stored account is used
				if (pendingLogin.password.compareTo("     ") == 0) {
					setState(SipState.loggingOn);
					if (UserAccount.getInstance().StartLogin(pendingLogin.username) != 0) {
						this.uiDrawState.finalState = true;
						setState(SipState.loggedOff);
						// The error message is set after setState. The UI_STATE broadcast from
						// setState fires before the message is set, and the message is picked up
						// by the broadcast from calculateNewUiState at the end of stateMachine.
						this.uiDrawState.errorMessage = "Invalid account settings";
					}
				} else {
					setState(SipState.loggingOn);
					String server = pendingLogin.server;
					if (server == null)
						server = "";
					String proxy = pendingLogin.proxy;
					if (proxy == null || proxy.contentEquals(""))
						proxy = server;
					if (UserAccount.getInstance().SetSIPUserAccount(
							pendingLogin.username == null ? "" : pendingLogin.username,
							pendingLogin.password == null ? "" : pendingLogin.password,
							pendingLogin.providerName == null ? "" : pendingLogin.providerName,
							proxy,
							pendingLogin.port,
							server,
							pendingLogin.port) != 0) {
						this.uiDrawState.finalState = true;
						setState(SipState.loggedOff);
						this.uiDrawState.errorMessage = "Invalid account settings";
					}
				}
				break;

			// A logoff while already logged off still calls LogOff and settles in loggedOff.
			case userLogoff:
				this.uiDrawState.finalState = true;
				UserAccount.getInstance().LogOff();
				setState(SipState.loggedOff);
				break;

			default:
				break;
			}
		}

		/**
		 * Final outcomes leave the busy state and then replay any queued user event against the
		 * new state.
		 */
		void onLoggedOffBusy(SipEvent event) {
			this.uiDrawState.finalState = false;
			switch (event) {
			case vccbFinalStateTransitionLoggedOn:
				setState(SipState.loggedOn);
				if (pendingEvent != null) {
					// The queued event is replayed before it is cleared, so the nested
					// stateMachine call runs against the new state.
					stateMachine(pendingEvent.getEvent());
					pendingEvent = null;
				}
				break;

			case vccbFinalStateTransitionLoggedOff:
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				if (pendingEvent != null) {
					stateMachine(pendingEvent.getEvent());
					pendingEvent = null;
				}
				break;

			case vccbFinalStateTransitionLogonFailed:
				this.uiDrawState.errorMessage = "The given username or password was incorrect";
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				if (pendingEvent != null) {
					stateMachine(pendingEvent.getEvent());
					pendingEvent = null;
				}
				break;

			case vccbFinalStateTransitionNoInternet:
				this.uiDrawState.errorMessage = "There is no connection possible, ensure unrestricted internet access";
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				if (pendingEvent != null) {
					stateMachine(pendingEvent.getEvent());
					pendingEvent = null;
				}
				break;

			case vccbNonFinalStateTransition:
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOffBusy);
				break;

			// A logon while busy is queued rather than acted on.
			case userLogon:
				pendingEvent = new PendingSipEvent(event);
				this.uiDrawState.finalState = false;
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOffBusy);
				break;

			default:
				break;
			}
		}

		/**
		 * A logoff moves to loggingOff before LogOff is called, so state reports that follow
		 * LogOff are handled by onLoggingOff.
		 */
		void onLoggedOn(SipEvent event) {
			this.uiDrawState.finalState = false;
			switch (event) {
			case vccbFinalStateTransitionLoggedOn:
				setState(SipState.loggedOn);
				break;

			case vccbFinalStateTransitionLoggedOff:
				this.uiDrawState.keepPending = true;
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				break;

			case vccbFinalStateTransitionLogonFailed:
				this.uiDrawState.keepPending = true;
				this.uiDrawState.errorMessage = "The given username or password was incorrect";
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				break;

			case vccbFinalStateTransitionNoInternet:
				this.uiDrawState.keepPending = true;
				this.uiDrawState.errorMessage = "There is no connection possible, ensure unrestricted internet access";
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				break;

			// A non-final report while logged on shows the busy notice inside the full app.
			case vccbNonFinalStateTransition:
				setState(SipState.loggedOnBusy);
				break;

			case userLogoff:
				setState(SipState.loggingOff);
				UserAccount.getInstance().LogOff();
				break;

			default:
				break;
			}
		}

		/**
		 * Same replay rule as onLoggedOffBusy.
		 */
		void onLoggedOnBusy(SipEvent event) {
			this.uiDrawState.finalState = false;
			switch (event) {
			case vccbFinalStateTransitionLoggedOn:
				setState(SipState.loggedOn);
				if (pendingEvent != null) {
					stateMachine(pendingEvent.getEvent());
					pendingEvent = null;
				}
				break;

			case vccbFinalStateTransitionLoggedOff:
				this.uiDrawState.keepPending = true;
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				if (pendingEvent != null) {
					stateMachine(pendingEvent.getEvent());
					pendingEvent = null;
				}
				break;

			case vccbFinalStateTransitionLogonFailed:
				this.uiDrawState.keepPending = true;
				this.uiDrawState.errorMessage = "The given username or password was incorrect";
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				if (pendingEvent != null) {
					stateMachine(pendingEvent.getEvent());
					pendingEvent = null;
				}
				break;

			case vccbFinalStateTransitionNoInternet:
				this.uiDrawState.keepPending = true;
				this.uiDrawState.errorMessage = "There is no connection possible, ensure unrestricted internet access";
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				if (pendingEvent != null) {
					stateMachine(pendingEvent.getEvent());
					pendingEvent = null;
				}
				break;

			case vccbNonFinalStateTransition:
				setState(SipState.loggedOnBusy);
				break;

			// A logoff while busy is queued and replayed once a final state arrives.
			case userLogoff:
				pendingEvent = new PendingSipEvent(event);
				setState(SipState.loggedOnBusy);
				break;

			default:
				break;
			}
		}

		/**
		 * User events are ignored while logging off; only account-state events move the machine.
		 */
		void onLoggingOff(SipEvent event) {
			this.uiDrawState.finalState = false;
			switch (event) {
			case vccbFinalStateTransitionLoggedOn:
				setState(SipState.loggedOn);
				break;

			case vccbFinalStateTransitionLoggedOff:
				this.uiDrawState.keepPending = true;
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				break;

			case vccbFinalStateTransitionLogonFailed:
				this.uiDrawState.keepPending = true;
				this.uiDrawState.errorMessage = "The given username or password was incorrect";
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				break;

			case vccbFinalStateTransitionNoInternet:
				this.uiDrawState.keepPending = true;
				this.uiDrawState.errorMessage = "There is no connection possible, ensure unrestricted internet access";
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				break;

			case vccbNonFinalStateTransition:
				this.uiDrawState.keepPending = true;
				setState(SipState.loggingOff);
				break;

			default:
				break;
			}
		}

		/**
		 * User events are ignored while logging on; the next account-state event decides the
		 * outcome.
		 */
		void onLoggingOn(SipEvent event) {
			this.uiDrawState.finalState = false;
			switch (event) {
			case vccbFinalStateTransitionLoggedOn:
				setState(SipState.loggedOn);
				break;

			case vccbFinalStateTransitionLoggedOff:
				this.uiDrawState.keepPending = true;
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				break;

			case vccbFinalStateTransitionLogonFailed:
				this.uiDrawState.keepPending = true;
				this.uiDrawState.errorMessage = "The given username or password was incorrect";
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				break;

			case vccbFinalStateTransitionNoInternet:
				this.uiDrawState.keepPending = true;
				this.uiDrawState.errorMessage = "There is no connection possible, ensure unrestricted internet access";
				this.uiDrawState.finalState = true;
				setState(SipState.loggedOff);
				break;

			case vccbNonFinalStateTransition:
				setState(SipState.loggingOn);
				break;

			default:
				break;
			}
		}

		/**
		 * Broadcasts only on a real change. stateMachine broadcasts again after
		 * calculateNewUiState, so a transition produces two UI_STATE broadcasts.
		 */
		void setState(SipState newLoginState) {
			TraceGuard.logFormatted(this, "SipLoginStateMachine::setState() statetransition from state{%s} to state{%s}", loginState.toString(), newLoginState.toString());
			if (loginState != newLoginState) {
				loginState = newLoginState;
				Intent intent = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
				context.sendBroadcast(intent);
			}
		}

		/**
		 * Dispatches the event to the handler for the current state, then always recomputes and
		 * broadcasts the UI state, even when the event was ignored.
		 */
		void stateMachine(SipEvent event) {
			TraceGuard.logFormatted(this, "SipLoginStateMachine::stateMachine() Received event{%s} in state{%s}", event.toString(), loginState.toString());
			switch (loginState) {
			case loggedOff:
				onLoggedOff(event);
				break;

			case loggedOffBusy:
				onLoggedOffBusy(event);
				break;

			case loggingOn:
				onLoggingOn(event);
				break;

			case loggedOn:
				onLoggedOn(event);
				break;

			case loggedOnBusy:
				onLoggedOnBusy(event);
				break;

			case loggingOff:
				onLoggingOff(event);
				break;

			default:
				break;
			}

			calculateNewUiState();
		}

		/**
		 * Maps the control's user state to events: LoggedOnFailed, NoInternet, LoggedOff and
		 * LoggedOn are final outcomes; Disconnected and the connecting phases are non-final; any
		 * other state is ignored.
		 */
		void userStateChanged() {
			TraceGuard.logFormatted(this, "SipLoginStateMachine::vccbUserStateChanged() VCCB->UserState{%s}", this.control.getUserState().toString());

			switch (this.control.getUserState()) {
			case LoggedOnFailed:
				stateMachine(SipEvent.vccbFinalStateTransitionLogonFailed);
				break;

			case Disconnected:
			case LoggingOn:
			case StartCalibrating:
			case ReadyCalibrating:
			case LogonRequest:
			case Connecting:
				stateMachine(SipEvent.vccbNonFinalStateTransition);
				break;

			case NoInternet:
				stateMachine(SipEvent.vccbFinalStateTransitionNoInternet);
				break;

			case LoggedOff:
				stateMachine(SipEvent.vccbFinalStateTransitionLoggedOff);
				break;

			case LoggedOn:
				stateMachine(SipEvent.vccbFinalStateTransitionLoggedOn);
				break;

			default:
				break;
			}
		}

		class PendingSipEvent {
			private SipEvent event;

			PendingSipEvent(SipEvent event) {
				this.event = event;
			}

			SipEvent getEvent() {
				return event;
			}
		}

		/**
		 * Plain holder for the credentials of one login request.
		 */
		private class SipAccount {
			public String username;
			public String password;
			public String providerName;
			public String server;
			public String proxy;
			public int port;

			SipAccount(String username, String password, String provider, String server, String proxy, int port) {
				this.username = username;
				this.password = password;
				this.providerName = provider;
				this.server = server;
				this.proxy = proxy;
				this.port = port;
			}
		}

		public enum SipEvent {
			vccbFinalStateTransitionLoggedOn,
			vccbFinalStateTransitionLoggedOff,
			vccbFinalStateTransitionLogonFailed,
			vccbFinalStateTransitionNoInternet,
			vccbNonFinalStateTransition,
			userLogon,
			userLogoff
		}

		/**
		 * Each state has its own handler in stateMachine.
		 */
		private enum SipState {
			loggedOff,
			loggedOffBusy,
			loggingOn,
			loggedOn,
			loggedOnBusy,
			loggingOff
		}

		/**
		 * Defaults match a logged-off login screen.
		 */
		private class SipUiState {
			public boolean keepPending = true;
			public AppScreen screen = AppScreen.LoginScreen;
			public String busyMessage = "";
			public String errorMessage = "";
			public boolean finalState = true;
			public String username = "";
			public String passwordMask = "";
			public String providerName = "";
			public String server = "";
			public String proxy = "";
			public int port = 5060;
		}
	}

	/**
	 * Handles one feedback submission at a time: submit cancels any submission still waiting and
	 * sends anew, and results count only when their id matches and the state is WaitResponse.
	 */
	private class FeedbackSender implements RequestController {
		private String name;
		private String email;
		private String message;
		private UserAccount.EIssueType issueType;
		private int requestId;
		private RequestState state = RequestState.Idle;
		/**
		 * State the UI last reported showing; every state change resets it to null, so wasNotified
		 * turns false until markNotified runs.
		 */
		private RequestState notifiedState = RequestState.Idle;

		/**
		 * Waits for a response when the account layer accepts the request; a refused request
		 * becomes Error at once.
		 */
		private void sendFeedbackRequest() {
			int[] result = new int[1];
			if (UserAccount.getInstance().SendFeedBack(result, name, email, issueType, message) == 0) {
				this.requestId = result[0];
				setFeedbackState(RequestState.WaitResponse);
			} else {
				setFeedbackState(RequestState.Error);
			}
		}

		private void broadcastFeedbackUpdate() {
			Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE");
			AppUserControl.this.context.sendBroadcast(intent);
		}

		private void setFeedbackState(RequestState state) {
			this.state = state;
			this.notifiedState = null;

			broadcastFeedbackUpdate();
		}

		/**
		 * Only a waiting request is cancelled in the account layer; the state goes back to Idle.
		 */
		@Override
		public void cancel() {
			if (this.state == RequestState.WaitResponse) {
				UserAccount.getInstance().CancelSendFeedback(requestId);
				setFeedbackState(RequestState.Idle);
			}
		}

		@Override
		public RequestState getState() {
			return this.state;
		}

		@Override
		public void markNotified() {
			this.notifiedState = this.state;
		}

		@Override
		public boolean wasNotified() {
			return (this.state == this.notifiedState);
		}

		/**
		 * Ignored unless waiting for this exact request, so a result for a replaced submission is
		 * dropped.
		 */
		public void onFeedbackSent(int iSystemReference) {
			if (this.state == RequestState.WaitResponse && this.requestId == iSystemReference) {
				setFeedbackState(RequestState.Submitted);
			}
		}

		public void onFeedbackError(int iSystemReference, int iErrorCode) {
			if (this.state == RequestState.WaitResponse && this.requestId == iSystemReference) {
				setFeedbackState(RequestState.Error);
			}
		}

		/**
		 * Fields are stored before sending, so sendFeedbackRequest reads the new submission.
		 */
		public void submit(String name, String email, UserAccount.EIssueType issueType, String message) {
			this.name = name;
			this.email = email;
			this.message = message;
			this.issueType = issueType;
			if (this.state == RequestState.WaitResponse) {
				UserAccount.getInstance().CancelSendFeedback(requestId);
			}
			sendFeedbackRequest();
		}
	}

	/**
	 * Read by failPurchase to choose between Error and InAppBillingNotPossible.
	 */
	private class BuyCreditFlags {
		boolean billingAvailable = false;
	}

	/**
	 * Purchase state holder. startPurchase moves from Idle to Error or InAppBillingNotPossible,
	 * and cancel ends in Cancelled from any state.
	 */
	private class BuyCredit implements BillingController {
		private Integer requestId = null;
		private AppUserControlApi.Product[] products = null;
		private String errorText = null;
		private BillingController.BillingState state;
		private AppUserControlApi.Product selectedProduct;
		private Long productId;
		/**
		 * Starts equal to the initial state, so a fresh object counts as already notified.
		 */
		private BillingController.BillingState mUserNotifiedState;

		private BuyCredit() {
			this.state = BillingController.BillingState.Idle;
			this.selectedProduct = null;
			this.productId = null;
			this.mUserNotifiedState = this.state;
		}

		private void setError(String message) {
			errorText = message;
			state = BillingController.BillingState.Error;
		}

		/**
		 * Sets Error with a fixed text when billing is flagged available, otherwise
		 * InAppBillingNotPossible.
		 */
		private void failPurchase() {
			if (AppUserControl.this.buyCreditFlags.billingAvailable) {
				setError(AppUserControl.this.context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
			} else {
				state = BillingController.BillingState.InAppBillingNotPossible;
			}
		}

		/**
		 * The request id is dropped only in the two request states; every state ends in Cancelled.
		 */
		public void cancel() {
			switch (state) {
			case RequestingProductsList:
			case CheckingProductAllowed:
				if (requestId != null) {
					requestId = null;
				}
				break;

			default:
				break;
			}
			state = BillingController.BillingState.Cancelled;
		}

		@Override
		public BillingController.BillingState getState() {
			return state;
		}

		@Override
		public void markNotified() {
			TraceLog.verbose("AppUserCtrl", "[BuyCredit::SetUserNotified] -> state: " + state);
			mUserNotifiedState = state;
		}

		@Override
		public boolean wasNotified() {
			TraceLog.verbose("AppUserCtrl", "[BuyCredit::WasUserNotified] -> state: " + state + ", notifiedState: " + mUserNotifiedState);
			return (state == mUserNotifiedState);
		}

		@Override
		public boolean isBillingNotPossible() {
			return state == BillingController.BillingState.InAppBillingNotPossible;
		}

		/**
		 * True only in the four request or resolving states.
		 */
		@Override
		public boolean isInProgress() {
			BillingController.BillingState current = state;
			return current == BillingController.BillingState.ResolvingBillingSupported
					|| current == BillingController.BillingState.RequestingProductsList
					|| current == BillingController.BillingState.CheckingProductAllowed
					|| current == BillingController.BillingState.RequestingPurchase;
		}

		@Override
		public String getErrorText() {
			return errorText;
		}

		@Override
		public boolean isCancelled() {
			return state == BillingController.BillingState.Cancelled;
		}

		/**
		 * Only acts in Idle. With the in-app billing permission, failPurchase sets the state and
		 * listeners get a credit update; without it the state becomes InAppBillingNotPossible and
		 * nothing is broadcast.
		 */
		public void startPurchase() {
			if (state == BillingController.BillingState.Idle) {
				if (((MobileApplication) AppUserControl.this.context).permissionChecker.isEnabled(PermissionKeys.Permission.inapp_billing)) {
					failPurchase();
					AppUserControl.this.broadcastCreditUpdate();
				} else {
					state = BillingController.BillingState.InAppBillingNotPossible;
				}
			}
		}
	}

	/**
	 * Maps each AccountAction to a PermissionState from the current user state and feature
	 * switches. A state with no message is allowed; the others carry texts that fill a Credentials
	 * object or build a dialog.
	 */
	private class PermissionChecker {
		/**
		 * While true, login-based checks report shouldLogin whatever the user state is.
		 */
		private boolean blocked = false;
		private Context context;
		private final PermissionState allowedState;
		private final PermissionState undefinedState;
		private final PermissionState shouldProvideCredentials;
		private final PermissionState shouldLogin;
		private final PermissionState shouldLogout;
		private final PermissionState notYetLoggedOut;
		private final PermissionState temporarilyNotAuthorised;
		private final PermissionState noInternet;
		private final PermissionState noPhoneCountry;
		private final PermissionState noMobileNetwork;
		private final PermissionState roaming;
		private final PermissionState notAllowed;
		private final PermissionState noCallerId;
		private final PermissionState noMobileNetwork2;
		private final String descBuyCredit;
		private final String descCallBack;
		private final String descCallVoip;
		private final String descCreateUser;
		private final String descForgotPassword;
		private final String descLocalAccess;
		private final String descLogIn;
		private final String descLogOut;
		private final String descManageCallerId;
		private final String descSendMessage;
		private final String descViewVoipContacts;
		private final String descInvitation;

		public PermissionChecker(Context context) {
			this.context = context;

			// States are built once from string resources, and resolve methods return these shared
			// instances, so identity checks such as state == allowedState are valid.
			this.allowedState = new PermissionState();
			this.undefinedState = new PermissionState(null,
					context.getResources().getString(R.string.AppUserControl_PermissionUndefinedReason),
					context.getResources().getString(R.string.AppUserControl_PermissionUndefinedSuggestion));
			this.shouldProvideCredentials = new PermissionState(null,
					context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsReason),
					context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsSuggestion));
			this.shouldLogin = new PermissionState(null,
					context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginReason),
					context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginSuggestion));
			this.shouldLogout = new PermissionState(null,
					context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutReason),
					context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutSuggestion));
			this.notYetLoggedOut = new PermissionState(context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutAction),
					context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutReason),
					context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion));
			this.temporarilyNotAuthorised = new PermissionState(context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction),
					context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason),
					context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedSuggestion));
			this.noInternet = new PermissionState(null,
					context.getResources().getString(R.string.AppUserControl_PermissionNoInternetReason),
					context.getResources().getString(R.string.AppUserControl_PermissionNoInternetSuggestion));
			this.noPhoneCountry = new PermissionState(null,
					context.getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason),
					null);
			this.noMobileNetwork = new PermissionState(null,
					context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason),
					null);
			this.roaming = new PermissionState(null,
					context.getResources().getString(R.string.AppUserControl_PermissionRoamingReason),
					null);
			this.notAllowed = new PermissionState(null,
					context.getResources().getString(R.string.AppUserControl_PermissionNotAllowedReason),
					null);
			this.noCallerId = new PermissionState(null,
					context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdReason),
					context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdSuggestion));
			this.noMobileNetwork2 = new PermissionState(null,
					context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason),
					null);

			this.descBuyCredit = context.getResources().getString(R.string.AppUserControl_DescriptionBuyCredit);
			this.descCallBack = context.getResources().getString(R.string.AppUserControl_DescriptionCallBack);
			this.descCallVoip = context.getResources().getString(R.string.AppUserControl_DescriptionCallVoip);
			this.descCreateUser = context.getResources().getString(R.string.AppUserControl_DescriptionCreateUser);
			this.descForgotPassword = context.getResources().getString(R.string.AppUserControl_DescriptionForgotPassword);
			this.descLocalAccess = context.getResources().getString(R.string.AppUserControl_DescriptionLocalAccess);
			this.descLogIn = context.getResources().getString(R.string.AppUserControl_DescriptionLogIn);
			this.descLogOut = context.getResources().getString(R.string.AppUserControl_DescriptionLogOut);
			this.descManageCallerId = context.getResources().getString(R.string.AppUserControl_DescriptionManangeCallerId);
			this.descSendMessage = context.getResources().getString(R.string.AppUserControl_DescriptionSendMessage);
			this.descViewVoipContacts = context.getResources().getString(R.string.AppUserControl_DescriptionViewVOIPContacts);
			this.descInvitation = context.getResources().getString(R.string.AppUserControl_DescriptionInvitation);
		}

		/**
		 * Login must be allowed and phone-to-phone calls permitted.
		 */
		private PermissionState resolveSignInPermission() {
			PermissionState state = resolveLoginPermission();
			if (state.isAllowed()) {
				if (!Phone2PhoneControl.getInstance().IsPhone2PhoneAllowed()) {
					return this.notAllowed;
				}
				state = this.allowedState;
			}
			return state;
		}

		/**
		 * Login must be allowed and the own caller ID number non-empty.
		 */
		private PermissionState resolveCallerIdPermission() {
			PermissionState state = resolveLoginPermission();
			if (state.isAllowed()) {
				String ownNumber = AppUserControl.this.getOwnNumber();
				if (ownNumber != null && ownNumber.length() != 0) {
					return this.allowedState;
				}
				state = this.noCallerId;
			}
			return state;
		}

		/**
		 * After login passes: local access must be allowed, a count of -1 from cellInfo gives
		 * noPhoneCountry, and no mobile network or no valid operator refuse; roaming and other
		 * states are allowed.
		 */
		private PermissionState resolveLocalAccessPermission() {
			PermissionState state = resolveLoginPermission();
			if (state.isAllowed()) {
				if (!LocalAccess.getInstance().IsLocalAccessAllowed()) {
					return this.notAllowed;
				}
				if (AppUserControl.this.cellInfo.getCount() == -1) {
					return this.noPhoneCountry;
				}
				switch (AppUserControl.this.cellInfo.getRoamingState()) {
				case roaming:
					state = this.allowedState;
					break;
				case no_mobile_network:
					return this.noMobileNetwork;
				case no_valid_Operator:
					return this.noMobileNetwork2;
				default:
					return this.allowedState;
				}
			}
			return state;
		}

		/**
		 * The block is checked first, then the user state; a state not listed depends on whether
		 * credentials are stored.
		 */
		private PermissionState resolveLoginPermission() {
			if (blocked) {
				return this.shouldLogin;
			}
			switch (AppUserControl.this.userState) {
			case LoggedOnFailed:
				return this.shouldProvideCredentials;
			case Disconnected:
			case LoggingOn:
			case Connected:
				return this.temporarilyNotAuthorised;
			case NoInternet:
				return this.noInternet;
			case LoggedOff:
				return this.shouldLogin;
			case LoggedOn:
				return this.allowedState;
			default:
				if (hasCredentials()) {
					return this.temporarilyNotAuthorised;
				}
				return this.shouldProvideCredentials;
			}
		}

		/**
		 * Allowed only when not logged on; LoggedOn asks the user to log out, and other states are
		 * still logging out.
		 */
		private PermissionState resolveLogoutPermission() {
			switch (AppUserControl.this.userState) {
			case LoggedOnFailed:
			case NoInternet:
			case LoggedOff:
				return this.allowedState;
			case LoggedOn:
				return this.shouldLogout;
			default:
				return this.notYetLoggedOut;
			}
		}

		/**
		 * Allowed when logged off or after a failed logon; e.g. LoggedOn returns shouldLogout.
		 */
		private PermissionState resolveCreateUserPermission() {
			switch (AppUserControl.this.userState) {
			case LoggedOnFailed:
			case LoggedOff:
				return this.allowedState;
			case NoInternet:
				return this.noInternet;
			case LoggedOn:
				return this.shouldLogout;
			default:
				return this.notYetLoggedOut;
			}
		}

		/**
		 * Requires LoggedOn and feature 6 enabled in the account layer.
		 */
		private PermissionState resolveTopUpPermission() {
			if (AppUserControl.this.userState == IUserAccount.UserState.LoggedOn && UserAccount.getInstance().IsFeatureEnabled(6)) {
				return this.allowedState;
			}
			return this.notAllowed;
		}

		private PermissionState resolveSmsPermission() {
			TraceGuard.enter();
			try {
				if (Sms.getInstance().IsSmsAllowed()) {
					TraceGuard.logFormatted(this, "Allowed");
					return this.allowedState;
				}
				TraceGuard.logFormatted(this, "Not Allowed");
				return this.notAllowed;
			} finally {
				TraceGuard.exit();
			}
		}

		/**
		 * The SMS switch is checked first, then login permission, all under CLock; the identity
		 * check works because resolveSmsPermission returns the shared allowedState.
		 */
		private PermissionState resolveSmsPermissionChecked() {
			CLock.getInstance().myLock();
			TraceGuard.enter();
			PermissionState state;
			try {
				state = resolveSmsPermission();
				if (state == this.allowedState) {
					TraceGuard.logFormatted(this, "Allowed");
					state = resolveLoginPermission();
				}
			} finally {
				TraceGuard.exit();
				CLock.getInstance().myUnlock();
			}
			return state;
		}

		/**
		 * Login must be allowed and VoIP calls permitted.
		 */
		private PermissionState resolveCallVoipPermission() {
			PermissionState state = resolveLoginPermission();
			return state.isAllowed() && !CallControl.getInstance().IsVoipCallAllowed() ? this.notAllowed : state;
		}

		/**
		 * True only when the stored account has a non-empty username and password.
		 */
		private boolean hasCredentials() {
			IUserAccount.UserAccountInfo info = AppUserControl.this.getAccountInfo();
			if (info != null) {
				if (info.sUserName != null && !info.sUserName.contentEquals("")) {
					if (info.sPassword != null && !info.sPassword.contentEquals("")) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Gets description string for a given action.
		 * @param action Action.
		 * @return Description for the given action.
		 */
		public String getActionDescription(AccountAction action) {
			// Actions without a text fall back to the enum name.
			switch (action) {
			case BuyCredit:
				return this.descBuyCredit;
			case CallBack:
				return this.descCallBack;
			case CallVoip:
				return this.descCallVoip;
			case CreateUser:
				return this.descCreateUser;
			case ForgotPassword:
				return this.descForgotPassword;
			case LocalAccess:
				return this.descLocalAccess;
			case LogIn:
				return this.descLogIn;
			case LogOut:
				return this.descLogOut;
			case ManageCallerId:
				return this.descManageCallerId;
			case SendMessage:
				return this.descSendMessage;
			case ViewVOIPContacts:
				return this.descViewVoipContacts;
			case SendInvitations:
				return this.descInvitation;
			default:
				return action.toString();
			}
		}

		/**
		 * Checks the user's permission for a given feature.
		 * @param action Feature to be checked.
		 * @return State of the action.
		 */
		public PermissionState resolvePermission(AccountAction action) {
			// Unlisted actions get undefinedState, which is never allowed.
			switch (action) {
			case BuyCredit:
			case LogOut:
			case ManageCallerId:
			case ViewVOIPContacts:
				return resolveLoginPermission();
			case CallBack:
				return resolveSignInPermission();
			case CallVoip:
				return resolveCallVoipPermission();
			case CreateUser:
			case LogIn:
				return resolveCreateUserPermission();
			case ForgotPassword:
			case ForgotUsername:
				return resolveLogoutPermission();
			case LocalAccess:
				return resolveLocalAccessPermission();
			case SendMessage:
				return resolveSmsPermissionChecked();
			case SendInvitations:
				return resolveCallerIdPermission();
			case MobileTopUp:
				return resolveTopUpPermission();
			default:
				return this.undefinedState;
			}
		}

		/**
		 * Checks the user's permission for a given feature.
		 * If the feature is not allowed, the message is filled in,
		 * or a generic dialog is shown when no message is given.
		 * @param action Feature to be checked.
		 * @param message Message to be filled in. May be null to show a generic dialog.
		 * @return True if the action is allowed.
		 */
		public boolean checkPermissionDialog(AccountAction action, Credentials message) {
			// A refusal either copies the state's texts into the caller's Credentials or shows a
			// dialog. In the dialog, token selects the action format, userName fills in the
			// reason, and password, when present, is appended as a suggestion.
			PermissionState state = resolvePermission(action);
			if (!state.isAllowed()) {
				if (message != null) {
					Credentials stateMessage = state.message;
					message.userName = stateMessage.userName;
					message.password = stateMessage.password;
					message.token = stateMessage.token;
				} else {
					String content;
					if (state.message.token != null) {
						content = String.format(Locale.US, context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageAction), context.getResources().getString(R.string.hello), state.message.token, getActionDescription(action), state.message.userName);
					} else {
						content = String.format(Locale.US, context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageReason), getActionDescription(action), state.message.userName);
					}
					String text = state.message.password != null
							? content + String.format(Locale.US, context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageSuggestion), state.message.password)
							: content;

					AppUserControl.this.showDialog(context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle),
							text,
							new DialogRequest.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk), null),
							null);
				}
				return false;
			}
			return true;
		}

		/**
		 * Allows permission checks again.
		 */
		public void allowPermissionChecks() {
			blocked = false;
		}

		/**
		 * Stop permission checks (for e.g. during login process).
		 */
		public void blockPermissionChecks() {
			blocked = true;
		}

		/**
		 * Updates the permission state based on server events.
		 * @param state State of the user account.
		 */
		public void updatePermissionState(IUserAccount.UserState state) {
			// Unblocks on LoggedOn, or on Connecting when credentials are stored; no user state
			// sets the block again.
			if (state == IUserAccount.UserState.LoggedOn) {
				blocked = false;
			} else if (state == IUserAccount.UserState.Connecting && hasCredentials()) {
				blocked = false;
			}
		}

		/**
		 * Message to be sent if a permission is not allowed.
		 */
		private class PermissionState {
			/**
			 * Null means allowed; otherwise the texts explaining the refusal.
			 */
			Credentials message;

			public PermissionState() {
				this.message = null;
			}

			public boolean isAllowed() {
				return message == null;
			}

			public PermissionState(String action, String reason, String suggestion) {
				this.message = new Credentials(action, reason, suggestion);
			}
		}
	}

	/**
	 * Events fed to onCreationEvent; each state reacts to only some of them.
	 */
	enum CreationEvent {
		disconnected,
		create_requested,
		create_failed,
		ask_validation,
		validation_requested,
		validation_ok,
		validation_wrong,
		validation_cancelled,
		request_new_validate_code,
		request_new_validate_code_result
	}

	/**
	 * Runs on its own thread started by IUserAccountGetPushToken and only logs the identifier.
	 */
	class WakeUpRunnable implements Runnable {
		IWakeUp.WakeUpIdentifier wakeUpId;

		public WakeUpRunnable(IWakeUp.WakeUpIdentifier wakeUpId) {
			this.wakeUpId = wakeUpId;
		}

		@Override
		public void run() {
			IWakeUp.WakeUpIdentifier id = wakeUpId;
			if (id != null) {
				TraceGuard.logFormatted(this, "wakeUpId=%s", id);
			}
		}
	}
}
