/*
 * Offers automatic verification of one known number and processes its outcome. The proceed button,
 * and each VERIFICATION_REQUEST_UPDATE broadcast, start an auto-verify call for autoVerifyNumber.
 * The "other number" button swaps in AddCallerIdFragment without prefill. The call's outcome is
 * not handled here directly; it is read from the "autoverify_prefs" shared preferences on every
 * resume, acted on, and then deleted. A success adds the number to the account's list and
 * broadcasts VERIFICATION_DONE, while handled failure codes broadcast VERIFICATION_DONE with flags
 * telling listeners how to treat the back stack and the number.
 */
package app.callerid.verification;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.comms.AppUserControlApi;

import app.log.TraceGuard;
import app.log.TraceLog;

import app.contactdetails.VerificationWizardDetailFragment;

import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public class AutoVerifyCallerIdFragment extends BaseFragment {
    private String param1;
    private String param2;
    private Button proceedButton;
    private Button otherNumberButton;
    private TextView infoText;
    private VerificationWizardDetailFragment parentCallback = null;
    /**
     * Must be set through setAutoVerifyNumber before onCreateView, because both the info text and
     * requestVerification use it.
     */
    private String autoVerifyNumber;

    /**
     * Assigned in onCreate. Every load and clear of the stored result goes through it, so neither
     * may run earlier.
     */
    SharedPreferences prefs;
    /**
     * These fields mirror the preference keys "Available", "Success", "ResultCode",
     * "AutoVerifyNumber", "PhoneType", "Alert" and "Title", and are refreshed by loadStoredResult.
     */
    Boolean verificationAvailable;
    Boolean verifySuccess;
    AppUserControlApi.VerificationInfo.VerificationResultCode verifyResultCode;
    String verifiedNumber;
    int phoneNumberType;
    String alertText;
    String alertTitle;

    public AutoVerifyCallerIdFragment() {
    }

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_autoverify_callerid;
    }

    /**
     * Rebuilds the account's phone list as an array one slot longer. Existing entries are copied
     * in their current order, and the verified number goes last. With two stored numbers, pip has
     * length 3 and pip[2] is the new entry. The whole array is then passed to setPhoneNrInfo.
     */
    private void addPhoneNumber() {
        CLock.getInstance().myLock();
        TraceGuard.enter();
        try {
            // build arrays
            UserAccount.PhoneNumberInfo currentPNList = getApp().userAccountHandler.getPhoneNumberInfo();
            int pnLen = currentPNList.phoneVerifyInfoList.size();
            int newLen = pnLen + 1;
            UserAccount.PhoneInfo[] pip = new UserAccount.PhoneInfo[newLen];
            for (int i = 0; i < newLen; i++) {
                if (i == (newLen - 1)) {
                    pip[i] = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.parse(phoneNumberType), verifiedNumber);
                } else {
                    pip[i] = currentPNList.phoneVerifyInfoList.get(i).phoneInfo;
                }
            }
            // pip[0] always exists, because newLen is at least 1.
            TraceLog.verbose("PHONENUMBERS", "[AutoVerifyCallerIdFragment::addPhoneNumber] call -> " + "getApp().mUserControl.SetPhoneNumbers()[" + newLen + "], number[0]: " + pip[0].phoneNr);
            getApp().userAccountHandler.setPhoneNrInfo(pip, false);
            
        } finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * commit() writes the removals synchronously, so a later resume cannot see the same result
     * again. alertText and alertTitle are not reset here, but the next loadStoredResult reads them
     * back as empty strings.
     */
    private void clearStoredResult() {
        prefs.edit()
                .remove("Available")
                .remove("Success")
                .remove("ResultCode")
                .remove("AutoVerifyNumber")
                .remove("PhoneType")
                .remove("Alert")
                .remove("Title")
                .commit();

        verificationAvailable = verifySuccess = false;
        verifyResultCode = AppUserControlApi.VerificationInfo.VerificationResultCode.rcUnknown;
        verifiedNumber = "";
        phoneNumberType = 0;

    }

    /**
     * Missing keys give false, result code 0, empty strings and type 0, so verificationAvailable
     * is false when nothing has been stored.
     */
    private void loadStoredResult() {
        verificationAvailable = prefs.getBoolean("Available", false);
        verifySuccess = prefs.getBoolean("Success", false);
        verifyResultCode = AppUserControlApi.VerificationInfo.VerificationResultCode.fromCode(prefs.getInt("ResultCode", 0));
        verifiedNumber = prefs.getString("AutoVerifyNumber", "");
        phoneNumberType = prefs.getInt("PhoneType", 0);
        alertText = prefs.getString("Alert", "");
        alertTitle = prefs.getString("Title", "");
    }

    /**
     * Acts only when a last request exists and reports isVerified. A complete request adds the
     * number and broadcasts success, while an incomplete one broadcasts a failure carrying the
     * request's own code and number.
     */
    private void handleVerifyResult() {
        // is in verified state?
        CLock.getInstance().myLock();
        TraceGuard.enter();
        try {
            AppUserControlApi.VerificationInfo vi = getApp().userAccountHandler.getLastVerificationRequest();
            if (vi != null && vi.isVerified()) {
                if (vi.isComplete()) {
                    // Verification complete
                    broadcastSuccess();
                } else {
                    // Verification failed
                    broadcastFailure(vi.getResultCode(), vi.getNumber());
                }
            }
        } finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * rcValidateInvalidCode and rcAccountLockVelocityExceeded return without broadcasting. The
     * three codes that break broadcast with cleanBackstack true and removeNumber false. Every
     * other code first navigates back to the number entry step and then broadcasts with
     * cleanBackstack false and removeNumber true.
     */
    private void broadcastFailure(AppUserControlApi.VerificationInfo.VerificationResultCode code, String number) {
        boolean cleanBackstack = true;
        boolean removeNumber = false;
        switch (code) {
            case rcValidateInvalidCode:
            case rcAccountLockVelocityExceeded:
                return;
            case rcAlreadyVerified:
            case rcAccountUsernameVelocityExceeded:
            case rcAccountCliVelocityExceeded:
                break;
            default:
                try {
                    FragmentManager fm = this.parentCallback.getChildFragmentManager();
                    // An AddCallerIdFragment already on the stack is returned to and kept (flag
                    // 0). Otherwise, when the method-selection step is present, it is popped
                    // together with everything above it and a prefilled entry step is shown.
                    if (fm.findFragmentByTag(AddCallerIdFragment.class.getName()) != null)
                        fm.popBackStack(AddCallerIdFragment.class.getName(), 0);

                    else if (fm.findFragmentByTag(VerificationSelectMethodFragment.class.getName()) != null) {
                        fm.popBackStack(VerificationSelectMethodFragment.class.getName(), 1); // pop SelectMethodFragment back to AddCallerIdFragment
                        this.parentCallback.showAddCallerIdFragment(true);
                    }
                } catch (Exception e) {
                    // Navigation errors are only logged, and the failure broadcast is still sent.
                    TraceLog.debug("VERIFY", "Error: " + e.getMessage());
                }
                removeNumber = true;
                cleanBackstack = false;
                break;
        }

        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", cleanBackstack);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", removeNumber);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", number);
        // phoneNumberType is the field value, which is why the dialog path restores it before
        // calling here.
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneNumberType);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", code.getCode());
        getBaseActivity().sendBroadcast(intent);
    }

    /**
     * Creates a new entry step, wires it to the same parent, and replaces the wizard container
     * with it. The class-name tag is what broadcastFailure searches for.
     */
    public void showAddCallerIdFragment(boolean prefillAutoVerifyNumber) {
        AddCallerIdFragment nextFragment = new AddCallerIdFragment();
        parentCallback.setVerificationState(VerificationState.addCallerId);
        nextFragment.setParentCallback(parentCallback);
        nextFragment.setPrefillNumber(prefillAutoVerifyNumber);

        // Add fragment to child manager store
        FragmentManager fragmentManager = parentCallback.getChildFragmentManager();
        fragmentManager.getFragments();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.verification_wizard, nextFragment, AddCallerIdFragment.class.getName());
        transaction.addToBackStack(nextFragment.getTag());
        transaction.commit();
    }

    public void setAutoVerifyNumber(String autoVerifyNumber) {
        this.autoVerifyNumber = autoVerifyNumber;
    }

    /**
     * Called by the proceed button and on each VERIFICATION_REQUEST_UPDATE. The result does not
     * come back here; it arrives through the stored preferences read in onResume.
     */
    public void requestVerification() {
        getApp().callEvents.startAutoVerifyCall(autoVerifyNumber);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent must be a VerificationWizardDetailFragment, or the cast throws
        // ClassCastException.
        parentCallback = (VerificationWizardDetailFragment) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
        // A private preferences file holds the last auto-verify result between this fragment's
        // resumes.
        prefs = getContext().getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        infoText = (TextView) view.findViewById(R.id.textView);
        // The mask drops the alpha byte, leaving six hex digits. For example, color 0xFF336699
        // becomes "#336699".
        String hexColor = String.format(Locale.US, "#%06X", (0xFFFFFF & getResources().getColor(R.color.COLOR16)));
        // The format string takes five arguments in this order: color, color, number, color,
        // color. The number is the third.
        String text = String.format(Locale.US, getResources().getString(R.string.LayoutCurphone_InfoText1), hexColor, hexColor, autoVerifyNumber, hexColor, hexColor);
        infoText.setText(Html.fromHtml(text));

        proceedButton = (Button) view.findViewById(R.id.button_proceed);
        otherNumberButton = (Button) view.findViewById(R.id.button_other_number);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerification();
            }
        });
        otherNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddCallerIdFragment(false);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored result is read on every resume, so an outcome recorded while the fragment was
        // paused is handled when it returns.
        loadStoredResult();
        // validate result
        if (verificationAvailable) {
            TraceLog.verbose("AUTOVERIFY", "New Verified number available: " + verifiedNumber + ", success: " + verifySuccess + " , mVerifyResultCode: " + verifyResultCode);

            // rcSuccess and rcAlreadyVerified are still checked against the last request before
            // anything is added. Of the other codes, only the username-velocity limit gets a
            // dialog, and the rest are just logged and cleared.
            if ((verifyResultCode == AppUserControlApi.VerificationInfo.VerificationResultCode.rcSuccess)
                    || (verifyResultCode == AppUserControlApi.VerificationInfo.VerificationResultCode.rcAlreadyVerified)) {
                handleVerifyResult();
            } else {
                TraceLog.verbose("AUTOVERIFY", "Verification FAILED, success: " + verifySuccess + "\n , mVerifyResultCode: " + verifyResultCode + "\n , mVerificationAvailable: " + verificationAvailable);
                // The code, number and type are captured here because clearStoredResult below
                // resets the fields before the user can press OK.
                final AppUserControlApi.VerificationInfo.VerificationResultCode code = verifyResultCode;
                if (code == AppUserControlApi.VerificationInfo.VerificationResultCode.rcAccountUsernameVelocityExceeded) {
                    final String number = verifiedNumber;
                    final int type = phoneNumberType;
                    // report error as dialog
                    getApp().userAccountHandler.showDialog(alertTitle, alertText, new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialogInterface, int i) {
                            // Restores the type that clearStoredResult zeroed, so the failure
                            // broadcast carries the original phone number type.
                            phoneNumberType = type;
                            broadcastFailure(code, number);
                        }
                    }), null);
                }
            }
            // Clearing after handling makes each stored result take effect only once.
            clearStoredResult();
        } else {
            TraceLog.verbose("AUTOVERIFY", "NO Verified number available, success: " + verifySuccess + "\n , mVerifyResultCode: " + verifyResultCode + "\n , mVerificationAvailable: " + verificationAvailable);
        }
    }
    
    public void broadcastSuccess() {
        // The number is added to the account before the broadcast, so listeners already see the
        // updated list.
        addPhoneNumber();
        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", verifiedNumber);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneNumberType);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", verifyResultCode.getCode());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", alertText);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", alertTitle);
        getBaseActivity().sendBroadcast(intent);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        subscription.register("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // Both extras are used only for the log line. The new request always uses the
                // fragment's own autoVerifyNumber.
                String sAutoVerifyNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                int sIndex = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1);

                TraceLog.verbose("AUTOVERIFY", "[AutoVerifyCallerIdFragment:Receive] ==> BROADCASTID_VERIFICATION_REQUEST_UPDATE" + ", mAutoVerifyNumber: " + autoVerifyNumber + " (sAutoVerifyNumber: " + sAutoVerifyNumber + ", type: " + sIndex + ")");

                requestVerification();
            }
        });
        // The superclass registers its own receivers after this one.
        super.registerBroadcastReceivers(subscription);
    }

}
