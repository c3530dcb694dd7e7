package app.contactdetails;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.comms.AppUserControlApi;
import app.log.TraceGuard;
import app.log.TraceLog;
import app.callerid.verification.AddCallerIdFragment;
import app.callerid.verification.AutoVerifyCallerIdFragment;
import app.callerid.verification.VerificationCodeFragment;
import app.callerid.verification.VerificationSelectMethodFragment;

import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * Hosts the caller-id verification wizard: child fragments are swapped into
 * R.id.verification_wizard, and the current step is kept in verificationState so it can be rebuilt
 * after recreation.
 */
public class VerificationWizardDetailFragment extends BaseFragment {

	/**
	 * Set only once the view is inflated. The show* methods that check it do nothing before
	 * onCreateView has run.
	 */
	private FrameLayout wizardContainer;


	private UserAccount.PhoneNumberType phoneNumberType;
	private String phoneNumber;
	private String phonePrefix;
	private String autoVerifyNumber;
	private AppUserControlApi.VerificationInfo.VerificationMethod verificationType;

	private VerificationState verificationState;

	public VerificationWizardDetailFragment() {
		mTitle = "Verification";
		phoneNumberType = UserAccount.PhoneNumberType.Unspecified;
		phoneNumber = null;
		// Kept non-null because updateSelectedPhoneNumber takes its length. An empty prefix there
		// makes the suffix the whole stored number.
		phonePrefix = "";
		verificationType = AppUserControlApi.VerificationInfo.VerificationMethod.Unspecified;
		autoVerifyNumber = null;
		verificationState = VerificationState.unknown;
	}

	public void showAddCallerId() {
		showAddCallerIdFragment(false);
	}

	/**
	 * Records the state before committing, so onSaveInstanceState stores addCallerId even if the
	 * transaction has not run yet.
	 */
	public void showAddCallerIdFragment(boolean prefillNumber) {
		if(wizardContainer != null) {
			final AddCallerIdFragment fragment = new AddCallerIdFragment();
			setVerificationState(VerificationState.addCallerId);
			fragment.setPrefillNumber(prefillNumber);
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.verification_wizard, fragment, AddCallerIdFragment.class.getName());
			ft.addToBackStack(fragment.getTag());
			ft.commit();
		}
	}

	/**
	 * Builds the full list again, with the pending number appended last. For example, with two
	 * stored numbers, newNumCount is 3 and index 2 holds (phoneNumberType, phoneNumber). The whole
	 * array is then handed to setPhoneNumbers.
	 */
	public void savePhoneNumbers() {
		final String METHOD_NAME = "[VerificationWizardDetailFragment::addPhoneNumber]";
		// The lock is taken before the read and released in finally, so the count and the copied
		// entries come from one consistent snapshot of the account.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			final UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().userAccountHandler.getPhoneNumberInfo();
			final int newNumCount = phoneNumberInfo.phoneVerifyInfoList.size() + 1;
			final UserAccount.PhoneInfo[] phoneInfo = new UserAccount.PhoneInfo[newNumCount];
			for (int i = 0; i < newNumCount; i++) {
				if (i == (newNumCount - 1)) {
					phoneInfo[i] = new UserAccount.PhoneInfo(this.phoneNumberType, this.phoneNumber);
				} else {
					phoneInfo[i] = phoneNumberInfo.phoneVerifyInfoList.get(i).phoneInfo;
				}
			}
			TraceLog.verbose("PHONENUMBERS", METHOD_NAME + " call -> getApp().mUserControl.SetPhoneNumbers()[" + newNumCount + "], number[0]: " + phoneInfo[0].phoneNr);
			getApp().userAccountHandler.setPhoneNumbers(phoneInfo, false);
		} finally {
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	/**
	 * Keeps only the numbers that are verified and are not the one being added, then writes that
	 * list back. This drops the unfinished entry that savePhoneNumbers appended. It does nothing
	 * when no number was entered.
	 */
	public void cleanUpVerifiedNumbers() {
		final String METHOD_NAME = "[cleanUpVerifiedNumbers]";
		TraceLog.verbose("VerificationWIZ", METHOD_NAME + " m_sPhoneNumber: " + this.phoneNumber + ", m_sAutoVerifyNumber: " + autoVerifyNumber);
		if(this.phoneNumber == null || this.phoneNumber.isEmpty()) {
			return;
		}
		// Unlike the other locked sections, this unlock is not in a finally block, so an exception
		// between here and myUnlock leaves the lock held.
		CLock.getInstance().myLock();
		final UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().userAccountHandler.getPhoneNumberInfo();

		ArrayList<UserAccount.PhoneInfo> singleNumbers = new ArrayList<>();
		for(UserAccount.PhoneVerifyInfo phoneVerifyInfo : phoneNumberInfo.phoneVerifyInfoList) {
			// compareTo == 0 is an exact string match, so a stored number that differs only in
			// formatting is kept.
			if(phoneVerifyInfo.phoneInfo.phoneNr.compareTo(this.phoneNumber) == 0 || !phoneVerifyInfo.verified) {
				continue;
			}
			singleNumbers.add(phoneVerifyInfo.phoneInfo);
		}
		getApp().userAccountHandler.setPhoneNumbers(singleNumbers.toArray(new UserAccount.PhoneInfo[0]));
		CLock.getInstance().myUnlock();
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public UserAccount.PhoneNumberType getPhoneNumberType() {
		return this.phoneNumberType;
	}

	public AppUserControlApi.VerificationInfo.VerificationMethod getVerificationType() { return  this.verificationType; }

	public void setPhoneNumber(final String phoneNumber, final String prefix) {
		this.phoneNumber = phoneNumber;
		this.phonePrefix = prefix;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			m_onDetailChangeListener = (OnDetailChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + this.getClass().getName() + ".OnDetailChangeListener");
		}
	}

	/**
	 * Returns true only when a child step was popped. With one entry or none, the back press is
	 * left to the host, which closes the wizard.
	 */
	@Override
	public boolean onBackPressed() {
		Boolean replay = false;

		try {
			FragmentManager fm = getChildFragmentManager();
			int iBackStackCount = fm.getBackStackEntryCount();
			if (iBackStackCount > 0) {
				Fragment currentFragment = null;
				// The last non-null fragment in the list is taken as the step on screen.
				List<Fragment> lFragments = getChildFragmentManager().getFragments();
				if (lFragments != null) {
					for (Fragment fm1 : lFragments) {
						if (fm1 != null) {
							currentFragment = fm1;
						}
					}
				}
				// Leaving the auto-verify step cancels the outstanding request for the number
				// received by broadcast. The cancel toast is shown even when no number was
				// received.
				if (currentFragment != null && currentFragment instanceof AutoVerifyCallerIdFragment) {
					if (this.autoVerifyNumber != null) {
						TraceLog.verbose("VerificationWIZ", ">>>> Cancel the Auto Verify Request.");

						CLock.getInstance().myLock();
						try {
							getApp().userAccountHandler.requestCancelAutoVerification(this.autoVerifyNumber);
						} finally {
							CLock.getInstance().myUnlock();
						}
					}
					final Resources rsApp = MobileApplication.instance.getResources();
					getApp().userAccountHandler.reportStatus(rsApp.getString(R.string.LayoutCurphone_CancelAutoVerifyInfo), Toast.LENGTH_SHORT, Gravity.CENTER);
				} else if (currentFragment != null &&
					(currentFragment instanceof VerificationSelectMethodFragment || currentFragment instanceof AddCallerIdFragment || currentFragment instanceof VerificationCodeFragment)) {
					// Backing out of a manual step removes the not-yet-verified number from the
					// account.
					cleanUpVerifiedNumbers();
				}
				if (iBackStackCount > 1) {
					FragmentManager nestedfragmentManager = getChildFragmentManager();
					nestedfragmentManager.popBackStack();
					replay = true;
				}
			}
		} catch (Exception e) {
			TraceLog.debug("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
		}

		return replay;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to the creation arguments, so the wizard can be opened at a given step with a
		// given number. The keys are the same ones onSaveInstanceState writes.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			final VerificationState defaultState = VerificationState.unknown;
			final int state_id = savedInstanceState.getInt("MobibleVoipApplication_Broadcast_Verification_Value_State", defaultState.getValue());
			verificationState = VerificationState.valueOf(state_id);
			this.phoneNumber = savedInstanceState.getString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
			this.phoneNumberType = UserAccount.PhoneNumberType.parse(savedInstanceState.getInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", UserAccount.PhoneNumberType.Unspecified.getId()));
			this.verificationType = AppUserControlApi.VerificationInfo.VerificationMethod.fromCode(savedInstanceState.getInt("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", AppUserControlApi.VerificationInfo.VerificationMethod.Unspecified.getCode()));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(getLayoutIds(), container, false);

		this.wizardContainer = v.findViewById(R.id.verification_wizard);

		return v;
	}

	@Override
	public void onDestroy() {
		// Assumes onAttach has set the listener. onDetach nulls it, and that runs after this call.
		m_onDetailChangeListener.onDetailChanged(false, this);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		m_onDetailChangeListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		m_onDetailChangeListener.onDetailChanged(true, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", verificationState.getValue());
		outState.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", this.phoneNumber);
		outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", this.phoneNumberType.getId());
		outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", this.verificationType.getCode());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FragmentManager fm = getChildFragmentManager();
		int iBackStackCount = fm.getBackStackEntryCount();
		// Only an empty child back stack starts a step. After recreation the restored back stack
		// already holds the step, and adding another would duplicate it.
		if (iBackStackCount < 1) {
			switch (this.verificationState) {
				case addCallerId:
					this.showAddCallerId();
					break;
				case verificationSelectMethod:
					this.showSelectMethodFragment();
					break;
				case verificationEnterCode:
					this.showEnterCodeFragment();
					break;
				// No fragment is pushed here. The resumed request is expected to send
				// VERIFICATION_REQUEST_UPDATE, whose receiver shows the auto-verify step.
				case verificationAutoVerify:
					CLock.getInstance().myLock();
					try {
						getApp().userAccountHandler.requestAutoVerification();
					} finally {
						CLock.getInstance().myUnlock();
					}
					break;
			}
		}
	}

	public void setPhoneNumberType(UserAccount.PhoneNumberType type) {
		this.phoneNumberType = type;
	}

	public void setVerificationState(VerificationState state) {
		this.verificationState = state;
	}

	public void setVerificationType(AppUserControlApi.VerificationInfo.VerificationMethod type) {
		this.verificationType = type;
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		subscription.register("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new BroadcastEvents.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// The number from each update is stored before the step is shown, because
				// showAutoVerifyFragment passes it to the new fragment and onBackPressed cancels
				// with it.
				VerificationWizardDetailFragment.this.autoVerifyNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
				int verificationType = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", -1);
				intent.getIntExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", -1);
				if(verificationType == AppUserControlApi.VerificationInfo.VerificationMethod.AutoVerify.getCode()) {
					showAutoVerify();
				}
			}
		});

		subscription.register("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", new BroadcastEvents.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				VerificationWizardDetailFragment.this.autoVerifyNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
				intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1);
			}
		});
		super.registerBroadcastReceivers(subscription);
	}

	public void showEnterCodeFragment() {

		final VerificationCodeFragment fragment = new VerificationCodeFragment();
		setVerificationState(VerificationState.verificationEnterCode);
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.verification_wizard, fragment, VerificationCodeFragment.class.getName());
		ft.addToBackStack(fragment.getTag());
		ft.commit();

	}

	/**
	 * Replaces the typed number with a stored one that begins with phonePrefix and whose remainder
	 * appears inside the typed number. For example, with prefix "+31", a stored "+31612345678" has
	 * the remainder "612345678", which matches a typed "0612345678". Only the first match is
	 * taken.
	 */
	public void updateSelectedPhoneNumber(final UserAccount.PhoneNumberInfo phoneNumberInfo) {
		List<Fragment> lFragments = getChildFragmentManager().getFragments();
		VerificationSelectMethodFragment selectedFragment = null;
		if(lFragments != null) {
			for (Fragment f : lFragments) {
				if (f instanceof VerificationSelectMethodFragment) {
					selectedFragment = (VerificationSelectMethodFragment) f;
					break;
				}
			}
		}
		if(selectedFragment != null) {
			// Take over the stored number that starts with the prefix and whose remainder is part of the entered number
			for (UserAccount.PhoneVerifyInfo verify : phoneNumberInfo.phoneVerifyInfoList) {
				int len = this.phonePrefix.length();
				// substring is taken before the startsWith check, so a stored number shorter than
				// the prefix throws here.
				String suffix = verify.phoneInfo.phoneNr.substring(len);
				if (verify.phoneInfo.phoneNr.startsWith(this.phonePrefix) && this.phoneNumber.contains(suffix)) {
					this.phoneNumber = verify.phoneInfo.phoneNr;
					selectedFragment.setPhoneNumber(this.phoneNumber);
					return;
				}
			}
		}
	}

	public void showAutoVerify() {
		showAutoVerifyFragment(false);
	}

	/**
	 * When doAdd is true, nothing is shown and the wizard only steps back, as if the back key had
	 * been pressed.
	 */
	public void showAutoVerifyFragment(boolean doAdd) {
		if(doAdd) {
			onBackPressed();
		} else {
			if(wizardContainer != null) {
				final AutoVerifyCallerIdFragment fragment = new AutoVerifyCallerIdFragment();
				setVerificationState(VerificationState.verificationAutoVerify);
				fragment.setAutoVerifyNumber(this.autoVerifyNumber);
				FragmentManager fragmentManager = getChildFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.replace(R.id.verification_wizard, fragment, AutoVerifyCallerIdFragment.class.getName());
				ft.addToBackStack(fragment.getTag());
				ft.commit();
			}
		}
	}

	public void showSelectMethodFragment() {

		final VerificationSelectMethodFragment fragment = new VerificationSelectMethodFragment();
		setVerificationState(VerificationState.verificationSelectMethod);
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.verification_wizard, fragment, VerificationSelectMethodFragment.class.getName());
		ft.addToBackStack(fragment.getTag());
		ft.commit();
	}

	public static int getLayoutIds() {
		return R.layout.detail_fragment_verification_wizard;
	}
}
