/*
 * Wizard fragment for local access setup. onCreateView inflates a ViewFlipper of step pages and
 * wires each button to FlipperNavigator.showStep, and onResume fills the receiver, SIM country and
 * calling country fields and decides whether the start button shows. savePhoneNumberInput stores
 * the typed own number and copies it to a summary view, which addPhoneNumber later reads to append
 * the number to the account while holding CLock. Both the finish button and the call image run
 * finishWizard. It dials the receiver passed in the "phonenumber" argument, first asking for
 * CALL_PHONE when that is needed.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.comms.ConfigStore;
import app.comms.AppUserControlApi;

import app.log.TraceGuard;
import app.log.TraceLog;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.security.InvalidParameterException;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;

public class LocalAccessFragment extends BaseFragment
{
    /**
     * Static helper so that click listeners move the wizard by naming a SetupStep instead of a
     * child index.
     */
    public static class FlipperNavigator
    {
        /**
         * This is static, so it holds whichever flipper onCreateView set last. Every showStep call
         * acts on that view, not on a particular fragment instance.
         */
        static ViewFlipper mFlipper;

        /**
         * Must run before the first showStep; until then mFlipper is null and showStep throws
         * NullPointerException.
         */
        static void setFlipper(ViewFlipper v)
        {
            mFlipper = v;
        }
        
        /**
         * Moves the flipper one child at a time from the shown step to the target. Going from step
         * 6 back to 2 calls showPrevious four times, so any flipper animation plays for each step
         * passed.
         */
        public static void showStep(SetupStep which_step)
        {
            // Ignore steps the flipper has no child for.
            if(which_step.getIndex() >= mFlipper.getChildCount())
            {
                return;
            }
            
            // This throws InvalidParameterException if the flipper shows a child at index 7 or
            // more, because fromIndex maps only 0 to 6.
            SetupStep pm_step_current = SetupStep.fromIndex(mFlipper.getDisplayedChild());
            // A positive count means forward. Example: from the number page (2) to Step2 (3),
            // count is 1 and showNext runs once. From there back to the intro, count is -3 and
            // showPrevious runs three times.
            int count = which_step.getIndex() - pm_step_current.getIndex();
            
            // Equal indices leave count at 0, so the flipper is not touched.
            if(count < 0) { while (count < 0) { count++; mFlipper.showPrevious(); } }
            else if(count > 0) { while (count > 0) { count--; mFlipper.showNext(); } }
        }
    
        /**
         * Each index must match the child order in the flipper layout. fromIndex must list the
         * same values, or navigation lands on the wrong page.
         */
        private enum SetupStep
        {
            LocalAccessSetupIntro(0),
            LocalAccessExplained(1),
            LocalAccessSetupStep1(2),
            LocalAccessSetupStep2(3),
            LocalAccessSetupStep3(4),
            LocalAccessSetupStep4(5),
            LocalAccessOverview(6);
    
            private final int stepIndex;
    
            SetupStep(int value)
            {
                stepIndex = value;
            }
    
            public static SetupStep fromIndex(int value)
            {
                switch (value)
                {
                case 0: return LocalAccessSetupIntro;
                case 1: return LocalAccessExplained;
                case 2: return LocalAccessSetupStep1;
                case 3: return LocalAccessSetupStep2;
                case 4: return LocalAccessSetupStep3;
                case 5: return LocalAccessSetupStep4;
                case 6: return LocalAccessOverview;
                default: throw new InvalidParameterException();
                }
            }
    
            public int getIndex()
            {
                return stepIndex;
            }
        }
    }


    /**
     * Root of the inflated wizard layout, which onCreateView returns.
     */
    View v;

    RelativeLayout mHeaderLayout1;
    RelativeLayout mHeaderLayout2;
    RelativeLayout mHeaderLayout3;
    RelativeLayout mHeaderLayout4;
    RelativeLayout mHeaderLayout5;
    RelativeLayout mHeaderLayout6;


    /**
     * Instance reference to the same flipper that FlipperNavigator holds; all navigation goes
     * through the static reference.
     */
    ViewFlipper mFlipper;

    Button mGetStartedButton;
    TextView mMoreInfoText;

    Button mBackDoneButton;

    Button mBackF3Button;
    Button mNextF3Button;

    Button mBackF4Button;
    Button mNextF4Button;

    Button mBackF5Button;
    Button mNextF5Button;
    Button mBackF6Button;
    Button mFinishF5Button;
    
    /**
     * Shown only when a receiver number was passed. Tapping it finishes the wizard the same way
     * the finish button does.
     */
    ImageView mCallImage;

    TextView mSimCountryText;
    TextView mCallingCountryText;

    /**
     * Holds the "phonenumber" argument, or empty text. finishWizard and dialReceiver both dial
     * whatever it shows.
     */
    TextView mReceiverText;
    TextView mReceiverTitleText;

    /**
     * Written only by savePhoneNumberInput in this class.
     */
    TextView phoneNumber_valueText;
    /**
     * These two are refilled on every resume, from the config store entry or from the fallback
     * code.
     */
    TextView simCountry_valueText;
    TextView callCountry_valueText;

    TextView mWhatDescriptionText;
    ImageView mExplainedImage;
    /**
     * Own-number input; prefillPhoneNumber writes it and savePhoneNumberInput reads it.
     */
    EditText mPhoneNumberEditText;

    TextView mHowDescription;
    /**
     * Boxed flag reset to false on every onResume. It is set to true once prefillPhoneNumber has
     * offered or applied the SIM number.
     */
    Boolean simPromptShown;

    /**
     * Android recreates fragments through a public no-argument constructor, so all setup here
     * works without parameters.
     */
    public LocalAccessFragment()
    {
        super();

        // onResume puts this title on the action bar.
        mTitle = "Local Access";
      
        // Arguments must be set before the fragment is attached. An empty bundle means
        // getArguments is not null when onResume reads "phonenumber" from it.
        if(getArguments() == null)
        {
            setArguments(new Bundle()); // Act as if it takes arguments.
        }
    }

    /**
     * Handler behind the number page's next button. Example: "12" has length 2 and is refused,
     * while "123" is passed to callEvents.setOwnNumber. Apart from the length, the text is not
     * checked.
     */
    private boolean savePhoneNumberInput()
    {           
        // The input must have at least three characters. Shorter input shows a toast and returns
        // false, which keeps the wizard on the same step.
        if(mPhoneNumberEditText.getText().length() > 2)
        {
            // The number goes to callEvents as soon as the step is accepted, not when the wizard
            // finishes.
            getApp().callEvents.setOwnNumber(mPhoneNumberEditText.getText().toString());
            // The overview page shows this value, and addPhoneNumber later reads it back from
            // there. The stored number and the added number therefore both come from the text
            // accepted here.
            phoneNumber_valueText.setText(mPhoneNumberEditText.getText());
            return true;
        }
        
        Toast.makeText(getActivity().getApplicationContext(), R.string.LocalAccessActivity_AskForValidPhoneNumberWizard, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Builds a phone list one entry longer than the stored list and hands it to setPhoneNrInfo.
     * This private method is called only from finishWizard.
     */
    private void addPhoneNumber()
    {
        String number = phoneNumber_valueText.getText().toString();
        if(number.isEmpty())
            return;
        
        // The lock is taken only after the empty check, so an empty number never touches it. The
        // finally block releases it on every exit, including the early return for a duplicate.
        CLock.getInstance().myLock();
        // TraceGuard.enter and exit pair up inside the locked region, so exit runs before the
        // unlock.
        TraceGuard.enter();
        try
        {
            // Read while holding CLock, as every call into the core must be.
            UserAccount.PhoneNumberInfo pninfo = getApp().userAccountHandler.getPhoneNumberInfo();
            
            // We're adding a new number entry to the system
            int newSize = pninfo.phoneVerifyInfoList.size() + 1;
            // With no stored numbers, newSize is 1 and the loop writes only the new number, at
            // index 0.
            UserAccount.PhoneInfo[] new_phoneinfo_array = new UserAccount.PhoneInfo[newSize];
            
            // Existing entries fill slots 0 to newSize-2 and the new number goes last. With two
            // stored numbers, newSize is 3 and the new one lands at index 2.
            for(int i = 0; i < newSize; i++)
            {
                if(i == newSize - 1)
                {
                    // Add the new number
                    new_phoneinfo_array[i] = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, number);
                }
                else
                {
                    // Copy existing entries
                    if(number.equals(pninfo.phoneVerifyInfoList.get(i).phoneInfo.phoneNr))
                        return; // Number is already registered
                    
                    // If a stored entry matches the number, the method leaves before
                    // setPhoneNumbers. A duplicate therefore leaves the account list unchanged,
                    // and the partly filled array is dropped.
                    new_phoneinfo_array[i] = pninfo.phoneVerifyInfoList.get(i).phoneInfo;
                }
            }
            
            int last = newSize - 1;
            // The last slot always holds the new number here, because a duplicate would have
            // returned earlier.
            TraceLog.verbose("LOCALACCESS", "[LocalAccessFragment::addPhoneNumber]  getApp().mUserControl.SetPhoneNumbers()[" + newSize + "], number[" + last + "]: " + new_phoneinfo_array[last].phoneNr);
            
            // The whole list is sent, old entries plus the new one, so the call replaces the
            // account's phone numbers rather than appending to them.
            getApp().userAccountHandler.setPhoneNrInfo(new_phoneinfo_array, false);
        }
        finally
        {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }
    
    /**
     * Static, so the layout id can be read without an instance; onCreateView inflates this layout.
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_localaccess_wizard;
    }
    
    /**
     * Both listeners in this class pass true, so whether a call starts depends on the receiver
     * text being non-empty. The steps run in a fixed order: hide the keyboard, add the number,
     * report the thanks status, mark the wizard completed, send the analytics event, then dial or
     * ask for permission, and finally pop the back stack.
     */
    private void finishWizard(boolean initiate_call)
    {
        // Make sure even if we didn't lose focus, the keyboard is gone.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPhoneNumberEditText.getWindowToken(), 0);

        // The number is added before completeSetup and before any dialing, so it is stored even
        // when the call is deferred by the permission request.
        addPhoneNumber();

        getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.LocalAccessActivity_ThankLocalAccessWizard), 1, 0);
        getApp().callEvents.setWizardCompleted();

        // One analytics count is sent per finish, even when the call then waits on the permission
        // answer.
        mTracker.sendEvent(  getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessEndWizard),
                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                1L  );


        // Initiate call if requested.
        if(initiate_call == true && mReceiverText.getText().toString().isEmpty() == false)
        {
            BaseActivity b = getBaseActivity();
            // Runtime permissions exist only from API 23 (M); below that, CALL_PHONE is granted at
            // install and the else branch dials directly.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && b != null
                    && ContextCompat.checkSelfPermission(b, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
            {
                TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] wizardFinished() -> We've not " +
                        "been granted the CALL_PHONE permission  -> requestPermissions()");

                // When the CALL_PHONE permission is still needed, the wizard stops here. The
                // number is already added and setup already completed, and the fragment stays on
                // screen. pendingFragment lets the activity find this fragment when the answer for
                // request code 7 arrives.
                b.pendingFragment = this;
                ActivityCompat.requestPermissions(b, new String[]{ Manifest.permission.CALL_PHONE }, 7);
                return;
            }
            else
            {
                // We own the permission we need.
                getApp().callEvents.startLocalAccess(getBaseActivity(), mReceiverText.getText().toString(), "");
            }
        }

        // Remove the fragment once the wizard is done.
        TraceLog.verbose("FRAGMENT", String.format( Locale.US, "Removing LocalAccessFragment with tag %s", getFragmentTag()));
        // Pops the back stack back to this fragment's tag to close the wizard. This runs only when
        // no permission request is pending.
        getBaseActivity().popBackStackToAny(this.getFragmentTag());
    }




    /**
     * Looks up every view and attaches every listener once per view creation. onResume,
     * finishWizard and prefillPhoneNumber use these fields, and the fragment lifecycle runs this
     * before onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // initialize return value
        v = inflater.inflate(getLayoutIds(), container, false);
        
        // Consuming the click here stops taps on the wizard card from reaching views behind it.
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Intentionally left blank. All clicks on the background (inner)
                // won't do anything and they will not fall through and "outside" the card.
            }
        });

        // initialize flipper
        mFlipper = (ViewFlipper) v.findViewById(R.id.layout_local_access_view_flipper);
        FlipperNavigator.setFlipper(mFlipper);

        Drawable drawable;

        drawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_back_white_36dp);
        drawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        // next
        drawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_forward_white_36dp);
        drawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        mWhatDescriptionText = (TextView) v.findViewById(R.id.layout_local_access_text_view_what_description_f2);
        String country = getApp().getCountryName();
        String descriptionText = getResources().getString(R.string.LayoutLocalAccess_MoreInfoExplained);
        // The description resource has a format placeholder that takes the app's country name.
        // Locale.US keeps the formatting independent of the device locale.
        String newDescritionText =  String.format(Locale.US, descriptionText.toString(), country);
        mWhatDescriptionText.setText(newDescritionText);

        mExplainedImage = (ImageView) v.findViewById(R.id.layout_local_access_image_view_explained_f2);
        mExplainedImage.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        mHeaderLayout1 = (RelativeLayout) v.findViewById(R.id.layout_local_access_relative_layout_header_f1);
        mHeaderLayout2 = (RelativeLayout) v.findViewById(R.id.layout_local_access_relative_layout_header_f2);
        mHeaderLayout3 = (RelativeLayout) v.findViewById(R.id.layout_local_access_relative_layout_header_f3);
        mHeaderLayout4 = (RelativeLayout) v.findViewById(R.id.layout_local_access_relative_layout_header_f4);
        mHeaderLayout5 = (RelativeLayout) v.findViewById(R.id.layout_local_access_relative_layout_header_f5);
        mHeaderLayout6 = (RelativeLayout) v.findViewById(R.id.layout_local_access_relative_layout_header_f6);


        // get started
        mGetStartedButton = (Button) v.findViewById(R.id.layout_local_access_button_get_started_f1);
        mGetStartedButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The wizard moves on only when performAction allows LocalAccess. Otherwise the
                // button does nothing and the intro stays shown.
                if(getApp().userAccountHandler.performAction(AppUserControlApi.AccountAction.LocalAccess))
                {
                    mTracker.sendEvent(  getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessStart),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L  );


                    // Prefilling runs before the number-entry step appears, so the field already
                    // holds the stored number or the SIM number.
                    prefillPhoneNumber();

                    FlipperNavigator.showStep(FlipperNavigator.SetupStep.LocalAccessSetupStep1);
                }
            }
        });


        mMoreInfoText = (TextView) v.findViewById(R.id.layout_local_access_text_view_more_information_f1);
        // More info jumps to the explanation page, whose back button returns to the intro.
        mMoreInfoText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessMoreInfo),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);

                FlipperNavigator.showStep(FlipperNavigator.SetupStep.LocalAccessExplained);
            }
        });

        // back
        mBackDoneButton = (Button) v.findViewById(R.id.layout_local_access_button_back_f2);
        mBackDoneButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FlipperNavigator.showStep(FlipperNavigator.SetupStep.LocalAccessSetupIntro);
            }
        });


        // back
        mBackF3Button = (Button) v.findViewById(R.id.layout_local_access_button_previous_f3);
        // Back from the number page skips the explanation and returns to the intro.
        mBackF3Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FlipperNavigator.showStep(FlipperNavigator.SetupStep.LocalAccessSetupIntro);
            }
        });


        // save and continue
        mNextF3Button = (Button) v.findViewById(R.id.layout_local_access_button_next_f3);
        mNextF3Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (savePhoneNumberInput())
                {
                    FlipperNavigator.showStep(FlipperNavigator.SetupStep.LocalAccessSetupStep2);
                }
            }
        });


        // edittext
        mPhoneNumberEditText = (EditText) v.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3);
        mPhoneNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    // Adjust-pan keeps the field visible above the keyboard while it has focus.
                    // The mode is reset when focus leaves the field.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mPhoneNumberEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    // ADJUST_UNSPECIFIED returns the window to its default resize behavior once
                    // the field loses focus.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);

                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mPhoneNumberEditText.getWindowToken(), 0);
                }
            }
        });


        mBackF4Button = (Button) v.findViewById(R.id.layout_local_access_button_previous_f4);
        mBackF4Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Going back to number entry prefills again. simPromptShown stops the SIM dialog
                // from appearing a second time during the same resume.
                prefillPhoneNumber();
                FlipperNavigator.showStep(FlipperNavigator.SetupStep.LocalAccessSetupStep1);
            }
        });


        // The pages after the number page only display values that onResume fills. Their next and
        // back buttons each move one step.
        mNextF4Button = (Button) v.findViewById(R.id.layout_local_access_button_next_f4);
        mNextF4Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FlipperNavigator.showStep(FlipperNavigator.SetupStep.LocalAccessSetupStep3);
            }
        });

        // The SIM country and calling country labels are only bound here; onResume sets their
        // text.
        mSimCountryText = (TextView) v.findViewById(R.id.layout_local_access_text_view_simcard_country_f4);

        mBackF5Button = (Button) v.findViewById(R.id.layout_local_access_button_previous_f5);
        mBackF5Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FlipperNavigator.showStep(FlipperNavigator.SetupStep.LocalAccessSetupStep2);
            }
        });

        mNextF5Button = (Button) v.findViewById(R.id.layout_local_access_button_next_f5);
        mNextF5Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FlipperNavigator.showStep(FlipperNavigator.SetupStep.LocalAccessSetupStep4);
            }
        });
        
        mCallingCountryText = (TextView) v.findViewById(R.id.layout_local_access_text_view_calling_country_f5);


        mBackF6Button = (Button) v.findViewById(R.id.layout_local_access_button_previous_f6);
        mBackF6Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FlipperNavigator.showStep(FlipperNavigator.SetupStep.LocalAccessSetupStep3);
            }
        });


        // Finishes without checking which page is shown; finishWizard decides whether to dial from
        // the receiver text.
        mFinishF5Button = (Button) v.findViewById(R.id.layout_local_access_button_finish_f5);
        mFinishF5Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finishWizard(true);
            }
        });

        mCallImage = (ImageView) v.findViewById(R.id.layout_local_access_image_view_call_f6);
        mCallImage.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finishWizard(true);
                    }
                });

        // finishWizard, addPhoneNumber and dialReceiver read these summary views, so they must be
        // bound before any finish click.
        mReceiverText = (TextView) v.findViewById(R.id.layout_local_access_text_view_receiver_value_f6);
        mReceiverTitleText = (TextView) v.findViewById(R.id.layout_local_access_text_view_receiver_f6);
        phoneNumber_valueText = (TextView) v.findViewById(R.id.layout_local_access_text_view_phonenumber_value_f6);
        simCountry_valueText = (TextView) v.findViewById(R.id.layout_local_access_text_view_simcountry_value_f6);
        callCountry_valueText = (TextView) v.findViewById(R.id.layout_local_access_text_view_callcountry_value_f6);

        mHowDescription = (TextView) v.findViewById(R.id.layout_local_access_text_view_how_description_f1);

        //register our closing listener on the close button
        FloatingActionButton closeSubview = v.findViewById(R.id.close_subview);
        closeSubview.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Closing is routed through the activity's back handling, the same path as
                        // the system back button.
                        getActivity().onBackPressed();
                    }
                });

        return v;
    }

    
    /**
     * Runs on every return to the foreground and rebuilds everything that depends on the
     * arguments, the countries and the account permission. It does not touch the flipper, so the
     * page shown stays where it was.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // The reset happens on every resume, so after the fragment returns to the foreground the
        // SIM-number dialog may be offered once more.
        simPromptShown = false;

        // Always use the arguments bundle
        if(getArguments() != null)
        {
            // A "phonenumber" argument turns on the receiver row and the call image. Without one
            // they are hidden, and finishWizard does not dial because the receiver text is empty.
            if(getArguments().getString("phonenumber") != null)
            {
                mReceiverText.setText(getArguments().getString("phonenumber"));
                mReceiverText.setVisibility(View.VISIBLE);
                mCallImage.setVisibility(View.VISIBLE);
                mReceiverTitleText.setVisibility(View.VISIBLE);
            }
            else
            {
                // empty string
                mReceiverText.setText("");
                mReceiverText.setVisibility(View.GONE);
                mCallImage.setVisibility(View.GONE);
                mReceiverTitleText.setVisibility(View.GONE);
            }
        }
        else
        {
                // Reached only when no arguments bundle is set; the constructor normally sets one.
                mReceiverText.setText("");
                mReceiverText.setVisibility(View.GONE);
                mCallImage.setVisibility(View.GONE);
                mReceiverTitleText.setVisibility(View.GONE);
        }

        // SIM Country
        TelephonyManager tm = (TelephonyManager)getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM and network ISO codes are looked up in the config store. If there is no entry,
        // the phone service's fallback country name is shown instead.
        ConfigStore.StoredEntry entry = getApp().configStorage.findEntry(tm.getSimCountryIso());
        // entry.key is the country text shown, both on the SIM page and in the summary.
        if(entry != null)
        {
            mSimCountryText.setText(entry.key);
            simCountry_valueText.setText(entry.key);
        }
        else
        {
            // Fallback country
            mSimCountryText.setText(getApp().callEvents.getSimCountryCode());
            simCountry_valueText.setText(getApp().callEvents.getSimCountryCode());
        }

        // Calling Country
        entry = getApp().configStorage.findEntry(tm.getNetworkCountryIso());
        // The network country is where the phone is registered, so when roaming it can differ from
        // the SIM country shown above.
        if(entry != null)
        {
            mCallingCountryText.setText(entry.key);
            callCountry_valueText.setText(entry.key);
        }
        else
        {
            // Fallback country
            mCallingCountryText.setText(getApp().callEvents.getCallCountryCode());
            callCountry_valueText.setText(getApp().callEvents.getCallCountryCode());
        }


        // A fresh, empty Credentials object on every resume, so no denial text from an earlier
        // resume is carried over.
        AppUserControlApi.Credentials credentials = new AppUserControlApi.Credentials();

        // checkPermission fills credentials. On denial, the userName field carries the reason text
        // that is compared below.
        if(getApp().userAccountHandler.checkPermission(AppUserControlApi.AccountAction.LocalAccess, credentials) == false)
        {
            // The denial reason can only be told apart by its text.
            if(getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason).equals(credentials.userName))
            {
                mHowDescription.setText(R.string.LayoutLocalAccess_HowMessageNoSim);
            }
            else
            {
                mHowDescription.setText(R.string.LayoutLocalAccess_HowMessageSorry);
            }

            // When the permission is denied, the start button is hidden. The intro page then
            // offers only the more-info link and the explanatory text.
            mGetStartedButton.setVisibility(View.GONE); // Hide the start button
        }
        else
        {
            mHowDescription.setText(R.string.LayoutLocalAccess_HowMessage);
        }

        // Reapplied on every resume, so the action bar shows mTitle whenever this fragment
        // returns.
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    
    @Override
    public void onStart() 
    {
        super.onStart();
    }
    

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Adds a trace line and otherwise registers only what the base class registers.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastManager)
    {
        TraceLog.info("FRAGMENT", "[LocalAccessFragment] - registerBroadcastReceivers: Register receivers");
        super.registerBroadcastReceivers(broadcastManager);
    }
    
    /**
     * Fills the number field from the stored own number when it has more than one character, and
     * otherwise from the SIM line number. When both exist and differ, it asks once per resume
     * whether to use the SIM number. Any failure is caught and logged, and the wizard goes on with
     * whatever the field holds.
     */
    protected void prefillPhoneNumber()
    {
        try
        {
            // SIM card number
            String sim_phone_nr = null;
            
            // The SIM line number is read only on API 23 or newer with READ_PHONE_STATE granted.
            // Otherwise it stays null and only the stored number is used.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && getBaseActivity() != null
                    && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                TelephonyManager telephonyManager = (TelephonyManager)this.getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);
                try
                {
                    // getLine1Number can return null or an empty string when the SIM holds no
                    // number; both count as no SIM number below.
                    sim_phone_nr = telephonyManager.getLine1Number();
                }
                catch (SecurityException e)
                {
                    TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + "] prefillPhoneNumber() -> Line number not readable");
                }
            }

            // Prefer the stored phone number
            if(getApp().callEvents.GetOwnNumber().length() > 1)
            {
                // A stored number of two or more characters wins. For example, "5" counts as none
                // and falls through to the SIM branch.
                mPhoneNumberEditText.setText(getApp().callEvents.GetOwnNumber());

                // Offer the SIM number once if it differs from the stored one
                if(sim_phone_nr != null && sim_phone_nr.length() > 0 && getApp().callEvents.GetOwnNumber().compareTo(sim_phone_nr) != 0
                   && simPromptShown == false)
                {
                    // Set before the dialog appears, so a second prefill during this resume skips
                    // it whatever the answer.
                    simPromptShown = true;

                    // A final copy, so the anonymous listener can capture it.
                    final String simNumber = sim_phone_nr;

                    AppUserControlApi.DialogRequest.DialogButton snoozeYes = new AppUserControlApi.DialogRequest.DialogButton(
                            getResources().getString(R.string.Global_ButtonTextYes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Only Yes changes the field. No has a null listener and leaves the
                            // stored number shown.
                            mPhoneNumberEditText.setText(simNumber);
                        }
                    });

                    AppUserControlApi.DialogRequest.DialogButton snoozeNo = new AppUserControlApi.DialogRequest.DialogButton(
                            getResources().getString(R.string.Global_ButtonTextNo), null
                    );

                    // The help text resource takes the SIM number as its format argument.
                    getApp().userAccountHandler.showDialog(getResources().getString(R.string.LocalAccessActivity_UseSimPhoneNumber),
                            String.format(Locale.US, getResources().getString(R.string.LocalAccessActivity_HelpText), sim_phone_nr), snoozeYes, snoozeNo);
                }
            }
            else
            {
                // We only want SIM card number if there is one for the convenience of the user.
                if(sim_phone_nr != null && sim_phone_nr.length() > 0)
                {
                    // The flag is set even though no dialog is shown here. Later prefills in the
                    // same resume then skip the SIM prompt.
                    simPromptShown = true;
                    mPhoneNumberEditText.setText(sim_phone_nr);
                }
            }
        }
        catch (Throwable e)
        {
            // Because Throwable is caught, errors from the dialog path end here too, as a single
            // debug log line.
            TraceLog.debug("FRAGMENT", "Unable to get phone number, error: " + e.toString());
        }
    }
    
    /**
     * Dials the receiver shown on the overview page with its current text. No permission check is
     * made here.
     */
    public void dialReceiver()
    {
        // An empty receiver text is passed on as it is; only finishWizard checks for empty text
        // before dialing.
        getApp().callEvents.startLocalAccess(getBaseActivity(), mReceiverText.getText().toString(), "");
    }
}
