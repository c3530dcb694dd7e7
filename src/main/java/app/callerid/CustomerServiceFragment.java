/*
 * Collects a username, an optional email, an issue type and feedback text, and sends them through
 * the app's user account handler. The issue spinner is filled in onViewCreated from every
 * EIssueType constant, each label looked up as a string resource named after the constant.
 * Progress lives in the handler's shared feedback request controller. handleSubmitState reads it
 * under the CLock lock on every resume and on each SUBMIT_FEEDBACK_UPDATE broadcast, then shows or
 * dismisses a progress dialog, thanks the user and leaves, or offers a retry. The chosen spinner
 * position is kept in the fragment's arguments across pause and resume.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.comms.AppUserControlApi;
import app.log.TraceLog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Screen for sending feedback, with its own progress and error handling driven by the feedback
 * request controller's state.
 */
public class CustomerServiceFragment extends BaseFragment {

    /*
        Private Members
     */
    private EditText                        usernameInput;
    private EditText                        emailInput;
    private EditText                        feedbackInput;
    private Button                          submitButton;
    private TextView                        feedbackCounter;

    /**
     * Null whenever no dialog is open; dismissProgressDialog resets it so the next
     * showProgressDialog builds a fresh dialog.
     */
    private ProgressDialog                  progressDialog;

    private Spinner                         issueSpinner;
    private ArrayAdapter<IssueTypeItem>     issueAdapter;
    /**
     * One item per EIssueType constant in values() order; spinner positions index into this list,
     * which is how the retry handler turns a position back into an issue type.
     */
    private ArrayList<IssueTypeItem>        issueTypes;

    /*
        Constants
     */
    final        int maxFeedbackLength  = 250;

    /*
        Class Definition
     */
    public class IssueTypeItem
    {
        /**
         * String resource id found by getIdentifier in onViewCreated; getIdentifier yields 0 when
         * no resource has the built name.
         */
        private int                     resourceId;
        private UserAccount.EIssueType  issueType;

        public IssueTypeItem(UserAccount.EIssueType Type, int ResourceId)
        {
            resourceId = ResourceId;
            issueType  = Type;
        }

        public UserAccount.EIssueType getIssueType()
        {
            return issueType;
        }

        /**
         * ArrayAdapter renders each row from toString, so this localized label is the text the
         * spinner shows.
         */
        public String toString()
        {
            return getBaseResources().getString(resourceId);
        }
    }

    /*
        public static method, returns resource id for layout
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_feedback;
    }

    /**
     * An empty arguments Bundle is set here so onPause has somewhere to store the spinner position
     * and onResume can read it back.
     */
    public CustomerServiceFragment()
    {
        super();
        mTitle = "Customer Service";
        setArguments(new Bundle());
    }

    /*
        dismiss the progress dialog
     */
    private void dismissProgressDialog()
    {
        // Clearing the field, not only hiding the dialog, makes the next showProgressDialog build
        // and configure a new instance.
        if (progressDialog != null)
        {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /*
        show the progress dialog
     */
    private void showProgressDialog()
    {
        // The dialog is built once per in-flight request; cancelling it, by the back key since
        // outside touches are ignored, cancels the pending feedback request under the same lock
        // used around sendFeedback.
        if (progressDialog == null) {
            this.progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
            this.progressDialog.setTitle(getBaseResources().getString(R.string.FeedbackActivity_ProgressTitle));
            this.progressDialog.setMessage(getBaseResources().getString(R.string.FeedbackActivity_ProgressMessage));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        CLock.getInstance().myLock();
                        getApp().userAccountHandler.getFeedback().cancel();
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                }
            });
            this.progressDialog.show();
        }

        // Covers a dialog that still exists but has been hidden, so a repeated WaitResponse brings
        // it back instead of stacking a second one.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // The message is reset on every call, whether the dialog was just built or reused.
        this.progressDialog.setMessage(getBaseResources().getString(R.string.FeedbackActivity_ProgressMessage));
    }

    /*
        handle the state of the submission submit progress
     */
    private void handleSubmitState()
    {
        // The controller is read, acted on and marked notified while holding the CLock lock, the
        // same lock this fragment takes around sendFeedback and cancel.
        try {
            CLock.getInstance().myLock();

            AppUserControlApi.RequestController requestController = getApp().userAccountHandler.getFeedback();

            // A state already shown changes nothing here; a later SUBMIT_FEEDBACK_UPDATE
            // broadcast or onResume calls back in once it changes.
            if (!requestController.wasNotified()) {
                switch (requestController.getState()) {

                    // No request in flight, so any leftover progress dialog is closed.
                    case Idle: {
                        dismissProgressDialog();
                        break;
                    }

                    // A request is pending: the progress dialog is shown, or reused if it already
                    // exists.
                    case WaitResponse: {
                        showProgressDialog();
                        break;
                    }

                    // Success closes the dialog, shows a long thank-you toast, then leaves through
                    // popBackStackToAny with this fragment's tag.
                    case Submitted: {
                        dismissProgressDialog();
                        getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.FeedbackActivity_ThankYou), Toast.LENGTH_LONG, 0);
                        getBaseActivity().popBackStackToAny(getFragmentTag());
                        break;
                    }

                    // Failure replaces the progress dialog with a two-button dialog shown through
                    // the user account handler: retry, or back, which has no listener of its own.
                    case Error: {
                        dismissProgressDialog();

                        AppUserControlApi.DialogRequest.DialogButton[] dialogButtons = new AppUserControlApi.DialogRequest.DialogButton[2];

                        dialogButtons[0] = new AppUserControlApi.DialogRequest.DialogButton(getBaseResources().getString(R.string.FeedbackActivity_ProgressRetry),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            CLock.getInstance().myLock();
                                            // Retry reads the fields and spinner position as they
                                            // are when clicked, not as they were for the failed
                                            // attempt.
                                            getApp().userAccountHandler.sendFeedback(usernameInput.getText().toString(),
                                                    emailInput.getText().toString(),
                                                    issueTypes.get(issueSpinner.getSelectedItemPosition()).getIssueType(),
                                                    feedbackInput.getText().toString());
                                        } finally {
                                            CLock.getInstance().myUnlock();
                                        }
                                    }
                                });
                        dialogButtons[1] = new AppUserControlApi.DialogRequest.DialogButton(getBaseResources().getString(R.string.FeedbackActivity_ProgressBack), null);

                        getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.FeedbackActivity_ProgressTitle),
                                getBaseResources().getString(R.string.FeedbackActivity_ProgressError),
                                dialogButtons[0], dialogButtons[1]);
                        break;
                    }
                }

                // Each state is marked as notified once it has been handled, so a
                // Submitted or Error result is acted on once. A later resume or broadcast then
                // does not repeat the toast, the fragment removal or the error dialog.
                requestController.markNotified();
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /*
        update the feedback counter
     */
    private void updateCounter(int max)
    {
        // Remaining count is max minus current length, e.g. 250 and a 12-character text give
        // "238"; Locale.US keeps the digits ASCII whatever the device locale.
        feedbackCounter.setText(String.format(Locale.US,"%d", max - feedbackInput.getText().toString().length()));
    }

    /*
        ########################################################################################################################
        LIFECYCLE CALLBACKS
        ########################################################################################################################
     */

    /*
        On create view(s)
     */

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views and listeners are wired here; the spinner adapter is only attached later in
        // onViewCreated, and field contents and filters in onResume.
        View rootView = inflater.inflate(CustomerServiceFragment.getLayoutIds(), container, false);

        // selector
        this.issueSpinner = (Spinner)rootView.findViewById(R.id.issue_spinner);
        // Tints the spinner's background drawable with the ContentImage colour via SRC_ATOP.
        this.issueSpinner.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
        this.issueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The first selection is reported while the spinner is measured, before it has a
                // row view.
                if (view != null)
                    TraceLog.debug("FRAGMENT", "Height = " + Integer.toString(view.getHeight()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // username
        usernameInput = (EditText)rootView.findViewById(R.id.Input_Username);
        // Opens the soft keyboard when the field gains focus and hides it when focus leaves; the
        // email field does the same.
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    ((InputMethodManager) getActivity().getSystemService("input_method")).showSoftInput(usernameInput, 1);
                }
                else
                {
                    ((InputMethodManager) getActivity().getSystemService("input_method")).hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
                }
            }
        });

        // email
        emailInput= (EditText)rootView.findViewById(R.id.Input_Email);
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    ((InputMethodManager) getActivity().getSystemService("input_method")).showSoftInput(emailInput, 1);
                }
                else
                {
                    ((InputMethodManager) getActivity().getSystemService("input_method")).hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                }
            }
        });

        // feedback
        feedbackInput = (EditText)rootView.findViewById(R.id.Input_Feedback);
        feedbackInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {}
        });
        feedbackInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The counter only changes after an edit, and each edit recomputes it from the
                // full current text.
                updateCounter(maxFeedbackLength);
            }
        });

        // Submit button
        submitButton = (Button) rootView.findViewById(R.id.Button_SubmitFeedback);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                          // Username and feedback must be non-empty and an issue selected; the
                          // email field is not checked and may be empty.
                          if (!usernameInput.getText().toString().equals("") &&
                              !feedbackInput.getText().toString().equals("") &&
                              issueSpinner.getSelectedItem() != null)
                          {
                              // Two analytics events tagged with the issue type are sent, then the
                              // request is started; progress is then read from the handler's
                              // request controller by handleSubmitState.
                              CLock.getInstance().myLock();
                              try {
                                  mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Feedback), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendFeedback) + " [ " + ((IssueTypeItem) issueSpinner.getSelectedItem()).getIssueType().toString() + " ]", getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                                  mTracker.logEvent(getBaseActivity().getResources().getString(R.string.FirebaseAnalyticsEvent_Customer_Service), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendFeedback) + " [ " + ((IssueTypeItem) issueSpinner.getSelectedItem()).getIssueType().toString() + " ]");
                                  getApp().userAccountHandler.sendFeedback(usernameInput.getText().toString(), emailInput.getText().toString(), ((IssueTypeItem)issueSpinner.getSelectedItem()).getIssueType(), feedbackInput.getText().toString());
                              }  finally {
                                  CLock.getInstance().myUnlock();
                              }
                          } else {

                              // Failure cases are checked in the same order as the condition, so
                              // the first empty field gets focus; the not-selected message appears
                              // only when both texts are filled.
                              if (usernameInput.getText().toString().equals("")) {
                                  usernameInput.requestFocus();
                                  getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.FeedbackActivity_MissingFields), Toast.LENGTH_LONG, 0);
                              } else if (feedbackInput.getText().toString().equals("")) {
                                  feedbackInput.requestFocus();
                                  getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.FeedbackActivity_MissingFields), Toast.LENGTH_LONG, 0);
                              }  else {
                                  getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.FeedbackActivity_Spinner_notSelected), Toast.LENGTH_LONG, 0);
                              }
                          }
            }
        });

        feedbackCounter = (TextView)rootView.findViewById(R.id.Feedback_counter);

        FloatingActionButton btn_close = (FloatingActionButton)rootView.findViewById(R.id.close_subview);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View Button) {
                // The close button behaves exactly like the system back action.
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Arguments outlive the view, so the position saved here is what onResume uses to reselect
        // the issue type.
        Bundle args = getArguments();

        if (args != null)
        {
            // Same key that onResume reads back.
            args.putInt("IssueTypePos", issueSpinner.getSelectedItemPosition());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Run first so any state change that arrived while paused is handled before the fields are
        // refreshed.
        handleSubmitState();

        Bundle args = getArguments();

        // When no position was stored, the default is issueTypeNotListed's id, used directly as a
        // spinner position.
        UserAccount.EIssueType nType = UserAccount.EIssueType.issueTypeNotListed;

        int defaultPos = nType.getId();

        if (args != null)
        {
            defaultPos = args.getInt("IssueTypePos", nType.getId());

            if (issueSpinner != null)
            {
                issueSpinner.setSelection(defaultPos);
            }
        }

        try {
            CLock.getInstance().myLock();

            // A logged-on user's name is filled in and locked, with null becoming an empty string;
            // otherwise the field is cleared and editable.
            if ( getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
                String username = getApp().userAccountHandler.getUsername();
                usernameInput.setText(username != null ? username : "");
                usernameInput.setEnabled(false);
            } else {
                usernameInput.setText("");
                usernameInput.setEnabled(true);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Usernames are capped at 40 characters; the same array slot is then set to the feedback
        // limit for the feedback field.
        InputFilter[] usernameInputFilter = new InputFilter[1];
        usernameInputFilter[0] = new InputFilter.LengthFilter(40);
        usernameInput.setFilters(usernameInputFilter);

        usernameInputFilter[0] = new InputFilter.LengthFilter(maxFeedbackLength);
        feedbackInput.setFilters(usernameInputFilter);

        // The action bar title is set on every resume, so it is correct again after returning from
        // another screen.
        this.getBaseActivity().getSupportActionBar().setTitle(this.mTitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the same key to the saved state as onPause writes to the arguments.
        outState.putInt("IssueTypePos", issueSpinner.getSelectedItemPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        // The list is rebuilt from scratch each time the view is created, in values() order.
        issueTypes = new ArrayList<CustomerServiceFragment.IssueTypeItem>();
        for (UserAccount.EIssueType t : UserAccount.EIssueType.values()){
            // The label resource name is the prefix plus the constant name, e.g.
            // issueTypeNotListed looks up FeedbackActivity_Enum_issueTypeNotListed.
            IssueTypeItem item = new IssueTypeItem(t,
                    getBaseResources().getIdentifier("FeedbackActivity_Enum_" + t.name(),"string", getPackageName()));
            issueTypes.add(item);
        }

        // Each row uses the dropdown_item layout, with its text taken from IssueTypeItem.toString.
        issueAdapter = new ArrayAdapter<IssueTypeItem>(getActivity(), R.layout.dropdown_item, issueTypes);
        issueSpinner.setAdapter(issueAdapter);
        issueAdapter.notifyDataSetChanged();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription sub)
    {
        // Each submit-progress broadcast re-runs handleSubmitState, which acts only on a state not
        // yet marked notified.
        sub.register("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE", new BroadcastEvents.IntentReceiver()
        {
            @Override
            public void receive(Intent intent) {
                handleSubmitState();
            }
        });
    }
}
