package app.callerid.verification;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.comms.AppUserControlApi.VerificationInfo;
import app.comms.AppUserControlApi.VerificationInfo.VerificationResultCode;
import app.log.TraceGuard;
import app.log.TraceLog;
import app.contactdetails.VerificationWizardDetailFragment;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

/**
 * A fragment to enter the code received via phone call or SMS. 
 */
public class VerificationCodeFragment extends BaseFragment {
	
	/**
	 * The host fragment. 
	 */
    private VerificationWizardDetailFragment host = null; 		
    private EditText codeInput; 				// input for code provided through text message / phone 
    private TextView topInfoView;				// control to display infos 
    private TextView extraInfoView;				// control to display additional infos, 
    
    private Button resendButton;				// button to resend the SMS 
    private Button redialButton;				// button to redial via phone 
    private Button submitButton; 				// button to submit code 
    private ProgressDialog progressDialog; 		// progress dialog, while waiting for SMS
    
    private CountDownTimer countDownTimer; 		// count down to enable to resend SMS / redial 
    private long smsTimerMillis = 0; 			// time for milliseconds for count down / SMS 
    private long phoneTimerMillis = 0; 			// time for milliseconds for count down / phone 
    
    // texts used when the string resources cannot be loaded 
    private static final String REDIAL_INFO_FALLBACK = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
    private static final String RESEND_INFO_FALLBACK = "Still no text message (SMS)? Please use the \\\u2018resend\\\u2019 button after %d seconds to request another verification code by text message (SMS).";
    
	/**
	 * Contains the last status 
	 */
	private VerificationInfo lastStatus;
	
    /**
     * Default constructor to ensure arguments property is valid 
     */
    public VerificationCodeFragment() {
    	
    	// ensure arguments are there 
    	if (getArguments() == null) {
    		// Guarantees a bundle exists so that onPause can always store the timer remainders in
    		// the arguments.
    		setArguments(new Bundle());
    	}
    }
    
	/**
	 * Closes the progress dialog 
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) 
				progressDialog.dismiss();
			// Cleared so that showProgressDialog builds a fresh dialog next time instead of
			// reusing a dismissed one.
			progressDialog = null;
		}
	}
    
    /**
     * Save the current countdown timer values in the passed bundle.
     * @param bundle		Bundle to save current timer values.
     */
    private void saveTimers(Bundle bundle){
    	if (bundle != null) {
    		bundle.putLong("SmsTimerValue", smsTimerMillis);
			bundle.putLong("PhoneTimerValue", phoneTimerMillis);
		}
    }
    
    /**
     * Shows the progress dialog until SMS is received or timed out, if not existing, yet, this will be created. 
     */
    private void showProgressDialog() {
    	// The dialog is created at most once while it exists. A repeated call only shows it again
    	// if it is hidden.
    	if (progressDialog == null) {
    		progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom); 
    		progressDialog.setTitle(getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressTitle));
    		progressDialog.setMessage(String.format(Locale.US, 
    				getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressMessage), host.getPhoneNumber()));
    		progressDialog.setIndeterminate(true);
    		// Back can close the dialog while the SMS timer keeps running. A tap outside the
    		// dialog cannot close it.
    		progressDialog.setCancelable(true);
    		progressDialog.setCanceledOnTouchOutside(false);
       		progressDialog.show();
    	}
    	if (progressDialog != null && !progressDialog.isShowing()) {
    		progressDialog.show();
    	}
    }
    
    /**
     * Starts the phone call timer 
     * @param	millis		Milliseconds to start the timer with. 
     */
    private void startPhoneCallTimer(long millis) {
    	    	
    	// start the count down timer 
    	countDownTimer =new CountDownTimer(millis, 1000){
    		@Override
			public void onFinish() {
				// Timer callbacks run on the main thread while the service may change shared
				// state, so the global lock is held for the whole update. It is released in
				// finally even if the resources cannot be read.
				CLock.getInstance().myLock();
				String tt = REDIAL_INFO_FALLBACK;
				try {
					// release the timer 
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					
					// enable the redial button to perform a new request 
					redialButton.setEnabled(true);
					// Resetting the remainder here means a later restore sees zero and treats the
					// wait as finished.
					phoneTimerMillis = 0;
					
					// load the info text 
					tt = getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo); 
				} catch (Exception ex) {
					TraceLog.debug("VERIFY", "Error: " + ex.getMessage());
				} finally {
					// set the info 
					extraInfoView.setText(String.format(Locale.US, tt, phoneTimerMillis));	
					CLock.getInstance().myUnlock();
				}
            }

			@Override
            public void onTick(long millisUntilFinished) {
				String tt;
				
				// update milliseconds 
				phoneTimerMillis = millisUntilFinished; 
				
				// load the info text 
				try {
					tt = getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);
				} catch (Exception ex) {
					TraceLog.debug("VERIFY", "Error: " + ex.getMessage());
					tt = REDIAL_INFO_FALLBACK; 
				}
				
				// set the label 
				extraInfoView.setText(String.format(Locale.US, tt, phoneTimerMillis / 1000));
            }
    	}.start();
    }

    /**
     * Starts the SMS timer 
     * @param	millis		Milliseconds to start the timer with. 
     */
    private void startSmsTimer(long millis) {

    	// start the count down timer 
    	countDownTimer = new CountDownTimer(millis, 1000){
    		@Override
			public void onFinish() {
				CLock.getInstance().myLock();
				String tx = RESEND_INFO_FALLBACK;
				try {
					// release the timer 
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					
					// enable the resend button to perform a new request 
					resendButton.setEnabled(true);
					// Once the SMS wait has elapsed, the dialog is closed and resending is
					// allowed.
					smsTimerMillis = 0;
					
					// load the info text 
					tx = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo); 
					
					// close the progress dialog 
					dismissProgressDialog();
				} catch (Exception ex) {
					TraceLog.debug("VERIFY", "Error: " + ex.getMessage());
				} finally {
					// set the info 
					extraInfoView.setText(String.format(Locale.US, tx, smsTimerMillis));	
					CLock.getInstance().myUnlock();
				}
				
				// close the progress dialog 
				dismissProgressDialog();
            }

			@Override
            public void onTick(long millisUntilFinished) {
				String tx;
				
				// update milliseconds 
				smsTimerMillis = millisUntilFinished; 
				
				// load the info text 
				try {
					tx = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
				} catch (Exception ex) {
					TraceLog.debug("VERIFY", "Error: " + ex.getMessage());
					tx = RESEND_INFO_FALLBACK; 
				}
				
				// set the label 
				extraInfoView.setText(String.format(Locale.US, tx, smsTimerMillis / 1000));		
            }
    	}.start();		
    }
    
    /**
     * Submits the code entered in {@link #codeInput} to the account service. 
     */
    private void submitCode() {
    	// validate parameter 
    	if (codeInput.getText().toString().length() == 0 || host.getPhoneNumber() == null) {
    		// the user did not enter all required fields 
    		getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.EnterVerificationCodeActivity_MissingFields),
    												 1, 
    												 17); 
    		// An empty code is rejected locally and the service is not called.
    		codeInput.requestFocus();
    	} else {
    		// hide the keyboard to provide the message box 

    		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before submitting so the result message is not covered.
			imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

			// submit to the account manager 
    		CLock.getInstance().myLock();
    		try {
    			// Clearing the last status makes any result that follows this submission count as
    			// new, even if the service returns the same object.
    			lastStatus = null;
        		getApp().userAccountHandler.requestValidateVerification(host.getPhoneNumber(), codeInput.getText().toString().toString()); 
    		} finally {
    			CLock.getInstance().myUnlock();
    		}
    	}
    }
    
    
    /**
     * Refreshes the current verification status in case verification is done. 
     */
    private void refreshVerificationStatus() {
		
		CLock.getInstance().myLock();
		// get pending and current verification 
		TraceGuard.enter(); try {

    		VerificationInfo pending = getApp().userAccountHandler.getLastVerificationRequest(); 
    		VerificationInfo verification = getApp().userAccountHandler.getPendingValidation();

    		// check status of current verification 
			if (verification != null && (lastStatus == null || lastStatus != verification)) {
				if (verification.isVerified()) {
					lastStatus = verification;
					dismissProgressDialog();
					if (verification.isComplete()) 
						completeVerification(verification.getResultCode());
					else 
						sendVerificationBroadcast(verification.getResultCode(), verification.getNumber());
				} 
			} 

			// get information about pending verification 
			if (pending != null) {
				// A pending verification only produces the failure broadcast. It never completes
				// the flow, because completion is reserved for the current verification above.
				if (pending.isVerified() && !pending.isComplete())
					sendVerificationBroadcast(pending.getResultCode(), pending.getNumber()); 
			}
		
    	} finally {
			TraceGuard.exit(); 
    		CLock.getInstance().myUnlock();
    	}
    }
    
    
    /**
     * Performs broadcast for completed verification with errors. 
     */
    private void sendVerificationBroadcast(VerificationResultCode resultCode, String number) {
    	
    	// test whether we can just get this one off the stack 
    	if (resultCode != VerificationResultCode.rcValidateInvalidCode &&
    		resultCode != VerificationResultCode.rcAccountLockVelocityExceeded) {
        	
    		// set forward defaults 
    		boolean cleanBackstack = false;
    		boolean removeNumber = false; 
    		
    		// check type of result 
    		if (resultCode == VerificationResultCode.rcAlreadyVerified ||
    			resultCode == VerificationResultCode.rcAccountUsernameVelocityExceeded ||
    			resultCode == VerificationResultCode.rcAccountCliVelocityExceeded) {
    			
    			// clean the back stack, keep the number 
    			cleanBackstack = true;
    		} else {
    			// For every other result code the back stack is unwound to the earlier wizard
    			// step, and the number is marked for removal. Any exception while unwinding is
    			// only logged, so the broadcast is still sent.
    			try {
    				FragmentManager fm = host.getChildFragmentManager();
    				
    				// determine back origin 
    				if (fm.findFragmentByTag(AddCallerIdFragment.class.getName()) != null) {
    					fm.popBackStack(AddCallerIdFragment.class.getName(), 0);
    				} else if (fm.findFragmentByTag(VerificationSelectMethodFragment.class.getName()) != null) {
    					fm.popBackStack(VerificationSelectMethodFragment.class.getName(), 1);
		    			host.showAddCallerIdFragment(true);
		    		}		    		
    			} catch (Exception ex) {
    				TraceLog.debug("VERIFY", "Error: " + ex.getMessage());
    			}
    			
    			// remove the number 
    			removeNumber = true;
    		}
    		
    		// announce the failed verification 
    		Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done"); 
    		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success",  false);
    		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack",  cleanBackstack);
    		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number",  removeNumber);
    		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", host.getPhoneNumber());
    		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", host.getPhoneNumberType().getId());
    		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code",  resultCode.getCode());				
    		getBaseActivity().sendBroadcast(intent); 
        }
    }

    /**
     * Completes the verification. 
     */
	public void completeVerification(VerificationResultCode resultCode) {
        
		// save the phone numbers into the account service 
		CLock.getInstance().myLock();
        try {
        	// The last entry of the verify list is taken as the number just verified and receives
        	// the type chosen in the host. If the list is empty, n is 0, nothing is tagged and an
        	// empty array is sent.
        	UserAccount.PhoneNumberInfo pni = getApp().userAccountHandler.getPhoneNumberInfo();
        	
        	// get the phone infos 
        	int n = pni.phoneVerifyInfoList.size(); 
        	UserAccount.PhoneInfo[] pInfo = new UserAccount.PhoneInfo[n]; 
        	for (int i = 0; i < n; i++) {
        		pInfo[i] = pni.phoneVerifyInfoList.get(i).phoneInfo;
        		
        		// set last verified number's type 
        		if (i == n - 1) 
        			pInfo[i].phoneNrType = host.getPhoneNumberType(); 
        	}

        	// update account 
    		getApp().userAccountHandler.setPhoneNrInfo(pInfo, true);
        } finally {
        	CLock.getInstance().myUnlock();
        }
		
		// announce the successful verification 
		Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done"); 
		// The success broadcast carries no back stack or remove flags, unlike the failure
		// broadcast.
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success",  true);
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", host.getPhoneNumber());
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", host.getPhoneNumberType().getId());
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code",  resultCode.getCode());				
		getBaseActivity().sendBroadcast(intent); 
	}
    
    @Override
    public void onAttach(Context context) {
    	super.onAttach(context);
    	// The host must be a VerificationWizardDetailFragment. Any other parent fails with a
    	// ClassCastException during attach.
    	host = (VerificationWizardDetailFragment) getParentFragment();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// inflate the view 
        View view = inflater.inflate(getLayoutIds(), container, false); 
        // Cleared so that the first status seen after the view is rebuilt is always treated as a
        // change.
        lastStatus = null; 
        
        // cast the subviews
        topInfoView = (TextView) view.findViewById(R.id.TextView_TopInfo);
        extraInfoView = (TextView) view.findViewById(R.id.TextView_ExtraInfo);
        codeInput = (EditText) view.findViewById(R.id.Input_VerifyCode);
        resendButton = (Button) view.findViewById(R.id.Button_Resend);
        redialButton = (Button) view.findViewById(R.id.Button_Redial);
        submitButton = (Button) view.findViewById(R.id.Button_SubmitVerifyCode);

        // determine the saved instance 
        if (savedInstanceState == null) 
        	savedInstanceState = getArguments();
        
        // try to load timers to avoid restarting waiting 
        if (savedInstanceState != null) {
			// Without saved timer values a fresh fragment starts with a 20 second SMS wait and a
			// 30 second phone wait. The keys must match those written by saveTimers, or a restored
			// fragment restarts the full wait.
			smsTimerMillis = savedInstanceState.getLong("SmsTimerValue", 20 * 1000);
			phoneTimerMillis = savedInstanceState.getLong("PhoneTimerValue", 30 * 1000);
        }
        
        // configure view according to verification method 
        switch (host.getVerificationType()) {
		case PhoneCall: {
			topInfoView.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoPhone));
			extraInfoView.setVisibility(View.VISIBLE);
			redialButton.setVisibility(View.VISIBLE);

			redialButton.setEnabled(false);
			// Which timer runs in call mode is decided by the SMS remainder, not the phone
			// remainder. When it is zero, the resend button is enabled, not the redial button.
			if (smsTimerMillis > 0) 
				startPhoneCallTimer(phoneTimerMillis);
			else 
				resendButton.setEnabled(true);
			
			extraInfoView.setText(String.format(Locale.US, getResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo), phoneTimerMillis));
    		
			// get the current status to track changes of it 
			CLock.getInstance().myLock();
    		// The status present when the screen opens is stored so that refreshVerificationStatus
    		// ignores it and reacts only to newer results.
    		lastStatus = getApp().userAccountHandler.getPendingValidation();
			CLock.getInstance().myUnlock();
			
			break;
		}
		case Text: {
			topInfoView.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoSMS));
			extraInfoView.setVisibility(View.VISIBLE);
			resendButton.setEnabled(false);
			resendButton.setVisibility(View.VISIBLE);
			
			// A remaining SMS time above zero means a request is still pending. The progress
			// dialog is shown again and the countdown resumes from the remaining milliseconds
			// instead of restarting at 20 seconds.
			if (smsTimerMillis > 0) {
				showProgressDialog();
				startSmsTimer(smsTimerMillis);
			} else {
				resendButton.setEnabled(true);
			}
			
			extraInfoView.setText(String.format(
					Locale.US, 
					getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo), 
					smsTimerMillis));
    		
			break;
		}
        case Validate: {
        	// extra info is not used 
			topInfoView.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoAlreadyCode));

			// get the current status to track changes of it 
			CLock.getInstance().myLock();
    		lastStatus = getApp().userAccountHandler.getPendingValidation();
			CLock.getInstance().myUnlock();

        	break; 
        }
		}
		
        // watch user clicking on submit button (activity is locked during call) 
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				CLock.getInstance().myLock();
				try {
    				// report to analytics 
		            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), 
		            		   getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActCode), 
		            		   getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
		            		   1L);					
		            
    				// submit the code 					
    				submitCode(); 
				} finally {
					CLock.getInstance().myUnlock();
				}
			}
		});
        
        // watch user clicking on redial button (activity is locked during call) 
        redialButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				CLock.getInstance().myLock();
				try {
    				// report to analytics 
		            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), 
		            		   getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActRedial), 
		            		   getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
		            		   1L);					
		            
		            // request another phone call 
		            getApp().userAccountHandler.requestNarratorVerification(host.getPhoneNumber());
					redialButton.setEnabled(false);
					// A new redial restarts the full 30 second wait. The previous timer reference
					// is overwritten, not cancelled.
					startPhoneCallTimer(30000L);
				} finally {
					CLock.getInstance().myUnlock();
				}
			}
		});
        
        // watch user clicking on resend button (activity is locked during call) 
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				CLock.getInstance().myLock();
				try {
    				// report to analytics 
		            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), 
		            		   getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActResend), 
		            		   getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
		            		   1L);					
					
		            // request the SMS 
		            getApp().userAccountHandler.requestSmsVerification(host.getPhoneNumber());
					resendButton.setEnabled(false);
					showProgressDialog();
					// A resend restarts the full 20 second wait and shows the waiting dialog until
					// an SMS result or the timeout arrives.
					startSmsTimer(20000L);
				} finally {
					CLock.getInstance().myUnlock();
				}
			}
		});
        
        // return the view 
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		CLock.getInstance().myLock();
		try {
			// If no timer was ever started, countDownTimer is null. The resulting exception is
			// swallowed on purpose.
			countDownTimer.cancel();
		} catch (Throwable tt) {
			// no timer running 
		} finally {
			CLock.getInstance().myUnlock(); 
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Released so the detached fragment no longer refers to its parent. Host-dependent methods
		// must not run after detach.
		host = null; 
	}

	@Override
	public void onPause() {
		// Remainders are written into the arguments bundle so they survive a view recreation
		// without a saved state. onCreateView reads from this bundle when savedInstanceState is
		// null.
		saveTimers(getArguments());
		// The dialog is bound to this fragment's context and must not outlive the pause. It is
		// recreated when the SMS timer resumes.
		dismissProgressDialog();
		super.onPause();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		saveTimers(outState);
    }

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscr) {

		// handle VERIFICATION_REQUEST_UPDATE intents from account service 
		subscr.register("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE",
			     (BroadcastEvents.IntentReceiver) (intent) -> refreshVerificationStatus());
		
		// handle VALIDATION_REQUEST_UPDATE intents from account service 
		subscr.register("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE",
			     (BroadcastEvents.IntentReceiver) (intent) -> refreshVerificationStatus());
		
		// register broadcasts from base class again 
		super.registerBroadcastReceivers(subscr);
	}

	/**
	 * @return The layout ID for this fragment 
	 */
	public static int getLayoutIds() {
		return R.layout.wizard_fragment_verification_entercode;
	}
}
