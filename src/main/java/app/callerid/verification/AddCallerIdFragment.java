/*
 * Collects a caller ID number for the verification wizard and passes it to the parent wizard
 * fragment. Choosing a country token writes "+code" into the prefix field. The verify button
 * checks the input, joins prefix and national number, and hands the number and its type to the
 * parent, which then shows the method-selection step. On resume the fields can be prefilled from
 * the parent's stored number, and a default country is picked from the SIM or the account when
 * none is selected. Each edit of the country text sends a COUNTRY_CHANGED broadcast, which this
 * fragment's own receiver answers by refreshing the country view.
 */
package app.callerid.verification;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import app.comms.ConfigStore;
import app.comms.AppUserControlApi;

import app.log.TraceLog;

import app.contactdetails.VerificationWizardDetailFragment;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public class AddCallerIdFragment extends BaseFragment implements TokenCompleteTextView.TokenListener<ConfigStore.StoredEntry> {
    private Button moreInfoButton;
    private Spinner callerIdTypeSpinner;
    private CountryTextView countryView;
    /**
     * Set only by onTokenAdded, and only to an entry whose value is non-null. Null means no
     * country is chosen, and the verify button refuses to continue while it is null.
     */
    private ConfigStore.StoredEntry selectedCountry;
    private EditText phoneNumberInput;
    private EditText prefixInput;
    private Button verifyButton;
    private ArrayAdapter<CharSequence> typeAdapter;

    /**
     * Either injected through setParentCallback or taken from the parent fragment in onAttach, and
     * cleared in onDetach, so it is usable only while attached.
     */
    private VerificationWizardDetailFragment parentCallback = null;
    /**
     * Outputs of prefillCountry. Both stay null when the parent has no number or no country code
     * is a prefix of it.
     */
    private String nationalNumber = null;
    private ConfigStore.StoredEntry matchedCountry = null;
    /**
     * Read only in onResume to decide whether prefillCountry runs.
     */
    private boolean prefillNumber = false;

    /**
     * Splits the parent's stored number into a country entry and the national rest by taking the
     * longest country value that prefixes the digits. With entries "1" and "1242", the number
     * "+12425551234" becomes "12425551234". Both entries match, "1242" wins, and nationalNumber
     * becomes "5551234".
     */
    private void prefillCountry() {
        if (parentCallback != null)
            if (parentCallback.getPhoneNumber() != null
                    && !parentCallback.getPhoneNumber().isEmpty()) {
                String phoneNumber = parentCallback.getPhoneNumber();

                // The plus sign is removed and the number normalized so that startsWith compares
                // against the bare country values.
                phoneNumber = PhoneNumberUtils.normalizeNumber(phoneNumber.replace("+", ""));

                ArrayList<ConfigStore.StoredEntry> countries = (ArrayList<ConfigStore.StoredEntry>) getApp().configStorage.getAllEntries();

                ConfigStore.StoredEntry bestMatch = null;
                for (ConfigStore.StoredEntry country : countries) {
                    if (phoneNumber.startsWith(country.value)) {
                        if (bestMatch == null || bestMatch.value.length() < country.value.length()) { // find most specific country code /w longest length
                            bestMatch = country;
                        }
                    }
                }
                if (bestMatch != null) {
                    // Everything after the matched country code is the national part that goes
                    // into the number field.
                    nationalNumber = phoneNumber.substring(bestMatch.value.length());
                    matchedCountry = bestMatch;
                }
            }
    }

    @Override
    public void onTokenAdded(ConfigStore.StoredEntry ce) {
        // A token whose value is null is dropped again, so the prefix keeps its old text and
        // verify still asks for a country.
        selectedCountry = ce;
        if (selectedCountry.value != null) {
            // The prefix keeps the leading "+", and verify concatenates this text directly with
            // the national number.
            prefixInput.setText("+" + selectedCountry.value);
            countryView.clearFocus();
        } else {
            selectedCountry = null;
        }
    }

    @Override
    public void onTokenRemoved(ConfigStore.StoredEntry ce) {
        // Clearing the prefix prevents a removed country's code from being prepended at verify
        // time.
        selectedCountry = null;
        prefixInput.setText("");
    }

    public AddCallerIdFragment() {
    }

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_add_callerid_enterinformation;
    }

    public void setParentCallback(VerificationWizardDetailFragment aParent) {
        parentCallback = aParent;
    }

    public void setPrefillNumber(boolean prefill) {
        prefillNumber = prefill;
    }

    @Override
    public void onAttach(Context aContext) {
        super.onAttach(aContext);
        // A parent already injected through setParentCallback is kept. Otherwise the parent
        // fragment must be a VerificationWizardDetailFragment, or the cast throws
        // ClassCastException.
        if (parentCallback == null) {
            parentCallback = (VerificationWizardDetailFragment) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        phoneNumberInput = (EditText) view.findViewById(R.id.phone_number);
        prefixInput = (EditText) view.findViewById(R.id.CallerIDPhoneNumberPrefix);
        verifyButton = (Button) view.findViewById(R.id.button_verify);
        moreInfoButton = (Button) view.findViewById(R.id.button_moreinfo);

        callerIdTypeSpinner = (Spinner) view.findViewById(R.id.spinner_callerid_type);
        countryView = (CountryTextView) view.findViewById(R.id.textview_callerid_country);
        phoneNumberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        typeAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.type_array, R.layout.dropdown_item);
        callerIdTypeSpinner.setAdapter(typeAdapter);

        callerIdTypeSpinner.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);

        // With a limit of one token and no duplicates, at most one country is selected at a time.
        // Threshold 1 means suggestions start after the first typed character.
        countryView.allowCollapse(true);
        countryView.allowDuplicates(false);
        countryView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        countryView.setTokenLimit(1);
        countryView.setTokenListener(this);
        countryView.setThreshold(1);

        // Each text change sends COUNTRY_CHANGED, and registerBroadcastReceivers below answers it
        // by refreshing countryView.
        countryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
                getBaseActivity().sendBroadcast(intent);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order: country chosen, number non-empty, not already
                // verified, type chosen. The first failure reports its message and stops.
                if (selectedCountry == null) {
                    getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.RegistrationActivity_SelectYourbeforeVerification), 1, 17);
                } else {
                    String centralnr = phoneNumberInput.getText().toString();

                    if (centralnr == null || centralnr.isEmpty()) {
                        getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForPhoneNumber), 1, 17);
                    } else {
                        UserAccount.PhoneNumberType pnt = UserAccount.PhoneNumberType.Unspecified;
                        // For example, prefix "+49" and input "301234" give "+49301234", which is
                        // the form compared against the account's list.
                        String phoneNr = prefixInput.getText().toString() + centralnr;
                        UserAccount.PhoneNumberInfo currentPNList = getApp().userAccountHandler.getPhoneNumberInfo();
                        boolean isDuplicatePhoneNr = false;
                        for (UserAccount.PhoneVerifyInfo check : currentPNList.phoneVerifyInfoList) {
                            // Only an exact string match that is also verified counts as a
                            // duplicate, so an unverified entry with the same number can be
                            // verified again.
                            if (0 == check.phoneInfo.phoneNr.compareTo(phoneNr) && check.verified) {
                                isDuplicatePhoneNr = true;
                                break;
                            }
                        }
                        if (isDuplicatePhoneNr) {

                            getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersDuplicatePhoneNumber), 1, 17);
                        } else {
                            if (callerIdTypeSpinner.getSelectedItem() != null) {
                                // valueOf needs the spinner text to equal an enum constant name
                                // exactly, otherwise it throws IllegalArgumentException.
                                pnt = UserAccount.PhoneNumberType.valueOf(callerIdTypeSpinner.getSelectedItem().toString());
                                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerify),
                                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                        1L);
                                
                                // The full number and its prefix go to the parent before the type,
                                // and only then is the next wizard step shown.
                                parentCallback.setPhoneNumber(phoneNr, prefixInput.getText().toString());
                                parentCallback.setPhoneNumberType(pnt);
                                parentCallback.showSelectMethodFragment();
                            } else {
                                getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersSelectAType), 1, 17);
                            }
                        }
                    }
                }
            }
        });
        moreInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActInfo),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
                // The finally block releases the lock even if building or showing the dialog
                // throws.
                CLock.getInstance().myLock();
                try {
                    // The long format string is filled with the account's user name, and the OK
                    // button's listener does nothing beyond closing.
                    getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.RegistrationActivity_Moreinfo), String.format(Locale.US, getBaseResources().getString(R.string.CruPhoneActivity_PhonenumberFormatLong), getApp().userAccountHandler.getAccountInfo().sUserName), new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialogInterface, int i) {
                        }
                    }), null);
                } finally {
                    CLock.getInstance().myUnlock();
                }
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
        // A prefill is applied only when a national number and a country were both found and the
        // parent already holds a number type.
        if (prefillNumber) {
            prefillCountry();
            if (nationalNumber != null && !nationalNumber.isEmpty() && matchedCountry != null && parentCallback.getPhoneNumberType() != null) {
                // Moves the spinner to the index getSpinnerItemIndex returns for the parent's
                // stored type name.
                callerIdTypeSpinner.setSelection(getSpinnerItemIndex(callerIdTypeSpinner, parentCallback.getPhoneNumberType().toString()));
                phoneNumberInput.setText(nationalNumber);
                countryView.addObject(matchedCountry);
            }
        }

        try {
            TelephonyManager tm = (TelephonyManager) MobileApplication.instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Get ISO Code
                if (this.selectedCountry == null) {
                    String countryCode = tm.getSimCountryIso();

                    // An empty or null SIM ISO code falls back to the account's current country
                    // code, which is read while holding CLock.
                    if (countryCode == null || countryCode.contentEquals("")) { // no SIM
                        CLock.getInstance().myLock();
                        int currentCountryCode = UserAccount.getInstance().GetCurrentCountryCode();
                        CLock.getInstance().myUnlock();

                        selectedCountry = getApp().configStorage.getEntry(currentCountryCode);
                    } else
                        selectedCountry = getApp().configStorage.findEntry(countryCode);

                    if (selectedCountry != null) {
                        // onTokenAdded is also called directly, which fills the prefix and applies
                        // the null-value check.
                        countryView.addObject(selectedCountry);
                        this.onTokenAdded(selectedCountry);
                    }
                }
            }

        } catch (Throwable t) {
            // Any failure while picking a default country is logged and swallowed, so the fragment
            // still resumes without a preset country.
            TraceLog.debugWithCause("mobilevoip", "onCreate - Exception caught", t);
        }

    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        // Completes the loop started by the text watcher: each COUNTRY_CHANGED broadcast refreshes
        // the country view.
        subscription.register("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                countryView.refresh();
            }
        });
    }

}
