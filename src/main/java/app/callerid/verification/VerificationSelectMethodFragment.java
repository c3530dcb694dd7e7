/*
 * Lets the user choose how the phone number held by the parent verification wizard gets verified:
 * text message, phone call, an existing code, or SIM-based auto verification. The parent fragment
 * is picked up in onAttach; it supplies the number, saves it and receives the chosen method.
 * onCreateView wires the option rows and asks the account handler for the allowed types. onResume
 * and the types-changed broadcast both reload the allowed-type flags from the "allowed_types"
 * preferences and show or hide each row from them. A click saves the numbers, records an analytics
 * event and hands the method to the parent; every row except have-code first sends a server
 * request under the CLock lock.
 */
package app.callerid.verification;

import GarleLin.CLock;
import GarleLin.UserAccount.VerificationType;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.contactdetails.VerificationWizardDetailFragment;

import app.log.TraceLog;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.HashMap;

import app.comms.AppUserControlApi.VerificationInfo;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public class VerificationSelectMethodFragment extends BaseFragment {

    /* Class variables */
    private static HashMap<String, Boolean> storedResults;

    /* Class instance variables */
    private TextView phoneNumberText, smsLabel, phoneCallLabel, haveCodeLabel, simLabel;
    private ImageView textOptionButton, phoneCallButton, haveCodeButton;
    private RelativeLayout textOptionLayout, phoneCallLayout, haveCodeLayout, simLayout;
    private VerificationWizardDetailFragment host = null;
    private SharedPreferences prefs;
    /**
     * Becomes true once loadStoredResults finds the preferences; updateVisibility hides all four
     * option rows when it is false.
     */
    private Boolean hasStoredResults;

    /**
     * Only records the method on the parent; the SIM handler uses it, so SIM verification does not
     * move on to the code-entry screen.
     */
    private void dispatchVerifyType(VerificationInfo.VerificationMethod type) {
        host.setVerificationType(type);
    }

    /**
     * Records the method before moving the parent to code entry, so the type is already set when
     * that screen appears.
     */
    private void dispatchVerifyTypeAndFinish(VerificationInfo.VerificationMethod type) {
        host.setVerificationType(type);
        host.showEnterCodeFragment();
    }

    /**
     * Rebuilds the flags from the preferences, then forces have-code on, and the SIM option too
     * when a SIM is present; if prefs is null it changes nothing.
     */
    private void loadStoredResults() {
        if (prefs != null) {
            hasStoredResults = true;
            // The map is static, so it is replaced for every instance of this fragment, and it
            // holds every stored preference entry keyed by type name.
            this.storedResults = (HashMap<String, Boolean>) prefs.getAll();
            if (isSimPresent(getContext())) {
                storedResults.put(VerificationType.VerifyType.tpAutoVerify.toString(), true);
            }
            // Have-code is always offered once preferences exist, whatever was stored for it.
            storedResults.put(VerificationType.VerifyType.tpHaveCode.toString(), true);
            TraceLog.verbose("VERIFYFRAGM",
                    "[VerificationSelectMethodFragment:getStoredResult] total types: " + storedResults.size()
                            + ", SIM supported: " + isSimPresent(getContext()));
        }
    }

    /**
     * Reports a SIM as present in every state other than absent, so states such as unknown or
     * locked still enable the SIM option.
     */
    public static boolean isSimPresent(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return !(telMgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT);
    }

    /**
     * Each row and its label are shown only when the map holds true for that type name. A missing
     * key makes get return null, and unboxing that null throws, so the catch hides the row. For
     * example, a map holding only tpSms=true plus the forced tpHaveCode shows the text and
     * have-code rows and hides phone call.
     */
    private void updateVisibility() {
        if (hasStoredResults) {
            try {
                if (storedResults.get(VerificationType.VerifyType.tpSms.toString())) {
                    textOptionLayout.setVisibility(View.VISIBLE);
                    smsLabel.setVisibility(View.VISIBLE);
                } else {
                    textOptionLayout.setVisibility(View.GONE);
                    smsLabel.setVisibility(View.GONE);
                }
            } catch (Throwable t) {
                textOptionLayout.setVisibility(View.GONE);
                smsLabel.setVisibility(View.GONE);
            }
            try {
                if (storedResults.get(VerificationType.VerifyType.tpNarrator.toString())) {
                    phoneCallLayout.setVisibility(View.VISIBLE);
                    phoneCallLabel.setVisibility(View.VISIBLE);
                } else {
                    phoneCallLayout.setVisibility(View.GONE);
                    phoneCallLabel.setVisibility(View.GONE);
                }
            } catch (Throwable t) {
                phoneCallLayout.setVisibility(View.GONE);
                phoneCallLabel.setVisibility(View.GONE);
            }
            try {
                if (storedResults.get(VerificationType.VerifyType.tpHaveCode.toString())) {
                    haveCodeLayout.setVisibility(View.VISIBLE);
                    haveCodeLabel.setVisibility(View.VISIBLE);
                } else {
                    haveCodeLayout.setVisibility(View.GONE);
                    haveCodeLabel.setVisibility(View.GONE);
                }
            } catch (Throwable t) {
                haveCodeLayout.setVisibility(View.GONE);
                haveCodeLabel.setVisibility(View.GONE);
            }
            try {
                if (storedResults.get(VerificationType.VerifyType.tpAutoVerify.toString())) {
                    simLayout.setVisibility(View.VISIBLE);
                    simLabel.setVisibility(View.VISIBLE);
                } else {
                    simLayout.setVisibility(View.GONE);
                    simLabel.setVisibility(View.GONE);
                }
            } catch (Throwable t) {
                simLayout.setVisibility(View.GONE);
                simLabel.setVisibility(View.GONE);
            }
        } else {
            // Before any preferences are loaded all four rows are hidden.
            textOptionLayout.setVisibility(View.GONE);
            phoneCallLayout.setVisibility(View.GONE);
            haveCodeLayout.setVisibility(View.GONE);
            simLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until onCreateView has found the number text view; the number is appended to
     * the label after two spaces.
     */
    public void setPhoneNumber(String number) {
        if (phoneNumberText != null) {
            phoneNumberText.setText(getBaseResources().getString(
                    R.string.VerificationTypeSelectionActivity_NumberToVerify) + "  " + number);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent must be a VerificationWizardDetailFragment, because every click handler,
        // onCreateView and onResume dereference this host.
        this.host = (VerificationWizardDetailFragment)getParentFragment();
    }

    /**
     * Static, so the layout id is available without an instance; onCreateView inflates this
     * layout.
     */
    public static int getLayoutIds() {
        return R.layout.wizard_fragment_verification_selectmethod;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        this.textOptionLayout = (RelativeLayout)view.findViewById(R.id.RelLayoutVerificationTypeSelectionText);
        this.phoneCallLayout = (RelativeLayout)view.findViewById(R.id.RelLayoutVerificationTypeSelectionPhonecall);
        this.haveCodeLayout = (RelativeLayout)view.findViewById(R.id.RelLayoutVerificationTypeSelectionHavecode);
        this.simLayout = (RelativeLayout)view.findViewById(R.id.RelLayoutVerificationTypeSelectionSIM);
        this.smsLabel = (TextView)view.findViewById(R.id.txtSMS);
        this.phoneCallLabel = (TextView)view.findViewById(R.id.txtPhonecall);
        this.haveCodeLabel = (TextView)view.findViewById(R.id.txtHaveCode);
        this.simLabel = (TextView)view.findViewById(R.id.txtSIM);

        phoneNumberText = (TextView)view.findViewById(R.id.TextViewPhoneNumberToVerify);
        this.textOptionButton = (ImageView)view.findViewById(R.id.ButtonVerificationTypeSelectionText);
        // Tints the three button images with the content image colour; no button image is looked
        // up for the SIM row.
        this.textOptionButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
        this.phoneCallButton = (ImageView)view.findViewById(R.id.ButtonVerificationTypeSelectionPhonecall);
        this.phoneCallButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
        this.haveCodeButton = (ImageView)view.findViewById(R.id.ButtonVerificationTypeSelectionHaveCode);
        this.haveCodeButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        textOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler does nothing while the parent has no number.
                if (host.getPhoneNumber() != null) {
                    host.savePhoneNumbers();
                    // The SMS request runs while holding the CLock lock, which the finally block
                    // releases even if the request throws.
                    CLock.getInstance().myLock();
                    try {
                        getApp().userAccountHandler.requestSmsVerification(host.getPhoneNumber());
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    mTracker.trackEvent(getBaseActivity().getResources()
                            .getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources()
                            .getString(R.string.AnalyticsEventAction_CallerIdActVerifyText), getBaseActivity().getResources()
                            .getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    // Text, phone call and have-code all go on to the code-entry screen; only the
                    // SIM handler stays on this screen.
                    dispatchVerifyTypeAndFinish(VerificationInfo.VerificationMethod.Text);
                }
            }
        });
        phoneCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host.getPhoneNumber() != null) {
                    CLock.getInstance().myLock();
                    try {
                        // Save phone numbers
                        host.savePhoneNumbers();
                        // Start phone call verification
                        getApp().userAccountHandler.requestNarratorVerification(host.getPhoneNumber());
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    mTracker.trackEvent(getBaseActivity().getResources()
                            .getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources()
                            .getString(R.string.AnalyticsEventAction_CallerIdActVerifyPhone), getBaseActivity().getResources()
                            .getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    dispatchVerifyTypeAndFinish(VerificationInfo.VerificationMethod.PhoneCall);
                }
            }
        });
        haveCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host.getPhoneNumber() != null) {
                    host.savePhoneNumbers();
                    mTracker.trackEvent(getBaseActivity().getResources()
                            .getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources()
                            .getString(R.string.AnalyticsEventAction_CallerIdActVerifyCode), getBaseActivity().getResources()
                            .getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    // Entering an existing code needs no server request, so this handler takes no
                    // lock and only saves the numbers and records the event.
                    dispatchVerifyTypeAndFinish(VerificationInfo.VerificationMethod.Validate);
                }
            }
        });
        simLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host.getPhoneNumber() != null) {
                    // Numbers are saved before auto verification is requested; unlike the SMS and
                    // call requests, this one is sent without the phone number.
                    host.savePhoneNumbers();
                    CLock.getInstance().myLock();
                    try {
                        getApp().userAccountHandler.requestAutoVerification();
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    mTracker.trackEvent(getBaseActivity().getResources()
                            .getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources()
                            .getString(R.string.AnalyticsEventAction_CallerIdActVerifySIM), getBaseActivity().getResources()
                            .getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    dispatchVerifyType(VerificationInfo.VerificationMethod.AutoVerify);
                }
            }
        });
        // The types request is sent after prefs is set, so that when its result arrives the
        // broadcast handler can read the preferences.
        prefs = getContext().getSharedPreferences("allowed_types", Context.MODE_PRIVATE);
        // The allowed types are requested for the parent's current number each time the view is
        // created. The VERIFY_TYPES_CHANGED receiver registered in registerBroadcastReceivers
        // applies the result.
        getApp().userAccountHandler.requestAllowedVerificationTypes(host.getPhoneNumber());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the parent reference, so a detached fragment no longer reaches the wizard.
        this.host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The number is written only when it is non-empty; otherwise the text set by
        // setPhoneNumber or the layout stays. The flags are then reloaded and the rows refreshed,
        // so the screen matches the stored preferences on every return.
        String phoneNumber = host.getPhoneNumber();
        if ((phoneNumber != null) && (!phoneNumber.isEmpty())) {
            phoneNumberText.setText(getBaseResources().getString(
                    R.string.VerificationTypeSelectionActivity_NumberToVerify) + "  " + phoneNumber);
        }
        loadStoredResults();
        updateVisibility();
    }
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // When the allowed verification types change, the flags are reloaded from preferences and
        // the rows refreshed, the same two steps onResume runs.
        subscription.register("solredor.MobileVoip.BroadCastId.BROADCASTID_VERIFY_TYPES_CHANGED",
                new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                loadStoredResults();
                updateVisibility();
            }
        });
    }

}
