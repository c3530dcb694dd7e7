/*
 * Lets the user write an SMS to one or more recipients and shows the stored conversation with them
 * in a list. Recipients are tokens in a ContactsTextView, filled from the bundle in onCreateView,
 * from contact suggestions that the recipients text watcher reloads, or from plain typed text that
 * sendMessage and the SMSBNR_LOADED receiver split on ';'. Token changes, focus changes and
 * onResume call updateHistory, while the broadcast receiver rebuilds the message list and shows it
 * through SmsLogAdapter. The draft text and token numbers go into the arguments bundle on pause
 * and into the saved state, and onCreate reads them back before onCreateView applies them. Every
 * method that touches the views relies on onCreateView having run first.
 */
package app.contactdetails;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.comms.CallSession;
import app.comms.ConversationManager;
import app.comms.SmsStorage;
import app.comms.AppUserControlApi;

import app.calllog.ErrorCode;
import app.calllog.PhoneNumber;
import app.contacts.ContainerFragment;
import app.contacts2.Contact;
import app.log.TraceLog;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipBlast.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * Implements the token listener so that adding or removing a recipient token reloads the history
 * for the new recipient set.
 */
public class ComposeMessageFragment extends BaseFragment implements TokenCompleteTextView.TokenListener<CallSession.NamedNumber> {
    // Define variables
    private static final CallSession.CallStats smsCounterInfo = new CallSession.CallStats();
    /**
     * Length limit last applied to messageInput. Because it starts at 0, the first updateCounter
     * installs a LengthFilter unless dialCount is also 0.
     */
    private int maxLength = 0;
    /**
     * Set on the first send attempt and kept afterwards, because every send path only assigns it
     * while it is still null.
     */
    private Date lastSendDate;
    /**
     * Set in onCreateView for screens at or below DENSITY_TV. The message box focus listener reads
     * it to choose pan mode over unspecified.
     */
    private boolean isSmallScreen = false;
    /**
     * Comma-separated numbers from the bundle's "number" entry. onCreate reads it only when the
     * bundle's "new" flag is true.
     */
    private String recipientsArg = null;
    /**
     * Draft text from the bundle's "msg" entry. onCreateView copies it into messageInput when it
     * is non-empty.
     */
    private String messageArg = null;
    /**
     * Last loaded history. updateHistory and the SMSBNR_LOADED receiver both write it, but only
     * the receiver passes it to fillView.
     */
    private ArrayList<SmsStorage.SmsMessage> messages;

    // Define views
    private ListView messageList;
    /**
     * Holds CallSession.NamedNumber tokens. getRecipients and hasRecipients read its object list
     * rather than its raw text.
     */
    private ContactsTextView recipientsView;
    /**
     * Its text changes drive updateCounter, and its length filter is replaced whenever the counter
     * reports a new limit.
     */
    private EditText messageInput;
    /**
     * Shows the pair of numbers that updateCounter formats as "a/b".
     */
    private TextView counterView;

    // Set defaults
    public ComposeMessageFragment() {
        // Stores the title field that the base class keeps in mTitle.
        mTitle = "Compose Message";

        // Make sure there's always a bundle to work with
        if (getArguments() == null) {
            // A newly built fragment has no arguments, so an empty bundle is attached here.
            // onCreate can then read from it and onPause always has a bundle for saveDraft.
            setArguments(new Bundle());
        }
    }

    /*
     * PRIVATE METHODS
     */
    private void addRecipient(String name, String number) {
        // The label is null here, unlike suggestions, which carry the phone label.
        CallSession.NamedNumber namedNumber = new CallSession.NamedNumber(name, number, null);
        // Adds a token to the view. Because onCreateView sets the token listener before adding
        // recipients from the bundle, this leads to onTokenAdded and a history reload.
        recipientsView.addObject(namedNumber);
    }

    /**
     * Binds the given list to messageList through a new SmsLogAdapter, or clears the list when the
     * argument is null.
     */
    private void fillView(final ArrayList<SmsStorage.SmsMessage> messages) {
        // Logs a count of 0 when no list was given.
        TraceLog.verbose("MESSAGE", "[" + getClass().getName() + "] > fillView() -> messages: " + ((messages != null) ? messages.size() : 0));
        SmsLogAdapter arrayAdapter = null;

        if (messages != null)
            arrayAdapter = new SmsLogAdapter(getActivity(), R.layout.listview_row_composemessage_message, messages);
        // Setting a null adapter empties the ListView instead of keeping old rows.
        messageList.setAdapter(arrayAdapter);
    }

    /**
     * Looks the number up in the contacts handler. If no contact matches, the number itself is
     * returned, so "555" with no match displays as "555".
     */
    private String resolveDisplayName(String number) {
        Contact entry = getApp().contactsHandler.findContactByNumber(number);
        return (entry != null) ? entry.getSortName() : number;
    }

    /**
     * Copies the view's tokens into a fresh typed list on every call. Callers may append to the
     * result, as the plain-text path in sendMessage does, without changing the view.
     */
    private ArrayList<CallSession.NamedNumber> getRecipients() {
        ArrayList<CallSession.NamedNumber> namedNumbers = new ArrayList<>();

        // Each object is cast to NamedNumber. The shown code only adds NamedNumber objects to the
        // view.
        for (Object object : recipientsView.getObjects())
            namedNumbers.add((CallSession.NamedNumber) object);

        return namedNumbers;
    }

    /**
     * True only when at least one token exists. Text typed but not yet turned into a token does
     * not count.
     */
    private boolean hasRecipients() {
        return recipientsView.getObjects().size() > 0;
    }

    // Save our draft message
    private void saveDraft(final Bundle bundle) {
        // Store message body
        if (messageInput != null && messageInput.getText() != null)
            bundle.putString("msg", messageInput.getText().toString());

        // Store recipients
        if (recipientsView != null && recipientsView.getText() != null && hasRecipients()) {
            // Joins the token numbers with a trailing comma. Two tokens "123" and "456" give
            // "123,456,"; the split(",") in onCreateView drops the trailing empty piece, so it
            // yields just "123" and "456".
            StringBuilder numberBuilder = new StringBuilder();

            for (CallSession.NamedNumber number : getRecipients()) {
                numberBuilder.append(number.number);
                numberBuilder.append(',');
            }

            // Written only when tokens exist, so a draft with no tokens leaves any earlier
            // "number" entry in place.
            bundle.putString("number", numberBuilder.toString());
        }

        // Overwrite this, if it was set before
        bundle.putBoolean("new", false);
    }

    /**
     * Sends the typed text to the current recipients. It first requires a logged-on user, then the
     * account handler's permission for SendMessage, then a non-empty message.
     */
    private void sendMessage() {
        // When the user is not logged on, nothing is sent and the login popup is shown instead.
        if (((MobileVoipApplication)getBaseActivity().getApplication()).userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
            // If the account handler refuses the action, nothing is sent and no status is
            // reported, but the keyboard is still hidden below.
            if (getApp().userAccountHandler.performAction(AppUserControlApi.AccountAction.SendMessage)) {
                String message = messageInput.getText().toString();

                // An empty message is reported through the status toast with the NoMessage string.
                if (message.length() > 0) {
                    ArrayList<CallSession.NamedNumber> numbers = getRecipients();

                    // First path: the recipients are already tokens, so they are sent as they are.
                    if (numbers.size() > 0) {
                        // Records the time of the first send only.
                        if (lastSendDate == null)
                            lastSendDate = new java.util.Date();

                        // The base activity is passed along with the recipients and text to the
                        // call events handler.
                        ErrorCode result = getApp().callEvents.sendSms(numbers, message, getBaseActivity());

                        // The input is cleared only on eNoError, so the text stays in the box for
                        // a retry after any other result.
                        if (result == ErrorCode.eNoError) {
                            messageInput.setText("");
                        }
                    } else {
                        // Check if sms is send to an individual recipient
                        String recipient = recipientsView.getText().toString();

                        if (recipient != null && !recipient.isEmpty()) {
                            // Remove focus from the recipients view, to make sure that the data returned
                            // is of the latest recipient
                            recipientsView.clearFocus();

                            // Send the sms
                            numbers = getRecipients();

                            // If tokens now exist, they are sent the same way as in the first
                            // path.
                            if (numbers.size() > 0) {
                                if (lastSendDate == null)
                                    lastSendDate = new java.util.Date();

                                ErrorCode result = getApp().callEvents.sendSms(numbers, message, getBaseActivity());

                                if (result == ErrorCode.eNoError) {
                                    messageInput.setText("");
                                }
                            } else if (!recipient.isEmpty()) {
                                // Otherwise the raw text is parsed: commas are removed, then it is
                                // split on ';' and each piece is trimmed. "123, ; 456" becomes
                                // "123 ; 456", then the numbers "123" and "456".
                                recipient = recipient.replaceAll(",", "");
                                recipient = recipient.trim();
                                String[] recipients = recipient.split(";");

                                for (String nr : recipients) {
                                    nr = nr.trim();
                                    // The raw number doubles as the display name, and the label is
                                    // an empty string.
                                    numbers.add(new CallSession.NamedNumber(nr, nr, ""));
                                }

                                if (lastSendDate == null)
                                    lastSendDate = new java.util.Date();

                                ErrorCode result = getApp().callEvents.sendSms(numbers, message, getBaseActivity());

                                if (result == ErrorCode.eNoError) {
                                    messageInput.setText("");
                                }
                            }
                        } else {
                            // Neither tokens nor typed text exist, so the NoRecipient status is
                            // shown.
                            getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoRecipient), 1, Gravity.CENTER);
                        }
                    }
                } else {
                    getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoMessage), 1, Gravity.CENTER);
                }
            }

            // Hide the keyboard on send
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        } else {
            // Runs only when the account state is not LoggedOn.
            showLoginPopup();
        }
    }

    /**
     * Rebuilds the recipients view's suggestion adapter from the contacts that getForcedContacts
     * returns. If that call returns null, the current adapter is left in place.
     */
    private void loadContactSuggestions() {
        // Get the contacts
        Contact[] contacts = getApp().contactsHandler.getForcedContacts();

        if (contacts != null) {
            // Twice the contact count is only a starting capacity, and the list grows past it if
            // contacts have more numbers.
            ArrayList<CallSession.NamedNumber> recipients = new ArrayList<>(contacts.length * 2);

            // Create the collection of items
            for (Contact contact : contacts) {
                // Adds one suggestion per phone number, so a contact with three numbers yields
                // three entries that share a name but differ in number and label.
                for (Contact.ContactPhone phone : contact.getNumbers())
                    recipients.add(new CallSession.NamedNumber(contact.getSortName(), phone.number, phone.label));
            }

            // Create an adapter for the recipients
            ContactSuggestionAdapter arrayAdapter =
                new ContactSuggestionAdapter(getApp(), R.layout.listview_row_dialer_predictivecontact_item, recipients);

            // Set the adapter to the recipient view
            recipientsView.setAdapter(arrayAdapter);
        }
    }

    /**
     * Recomputes the counter for the current text through fillSmsInfo and updates the input's
     * length limit, with the whole step bracketed by CLock's myLock and myUnlock.
     */
    private void updateCounter() {
        CLock.getInstance().myLock();

        String smsText = messageInput.getText().toString();
        // Fills the static smsCounterInfo, which is shared by every instance of this fragment, so
        // its fields are read right after this call.
        getApp().callEvents.fillSmsInfo(smsText, smsText.length(), smsCounterInfo);
        // The first figure is failCount minus missedCount and the second is answerCount. Locale.US
        // keeps the digits in ASCII whatever the device locale.
        counterView.setText(String.format(Locale.US, "%d/%d", smsCounterInfo.failCount - smsCounterInfo.missedCount, smsCounterInfo.answerCount));

        // Filters are replaced only when the limit changes. For example, if dialCount goes from
        // 100 to 50, a 50-character LengthFilter replaces the old one; setFilters drops any other
        // filter on the input.
        if (maxLength != smsCounterInfo.dialCount) {
            maxLength = smsCounterInfo.dialCount;
            messageInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }

        CLock.getInstance().myUnlock();
    }

    /**
     * Loads the SMS history into messages for a single recipient, taken from a token or from the
     * raw box text. It returns without loading when there is no recipient, or when tokens hold
     * more than one.
     */
    private void updateHistory() {
        if (hasRecipients()) {
            // Fill the list of recipients
            ArrayList<PhoneNumber> recipients = new ArrayList<>();

            for (CallSession.NamedNumber number : getRecipients())
                recipients.add(new PhoneNumber(number.number));

            // History is requested only for exactly one token and an existing handler. With one
            // recipient, the ternary passes null as the date.
            if (recipients.size() == 1 && getApp() != null && getApp().contactsHandler != null) {
                TraceLog.verbose("MESSAGE", "[" + getClass().getName() + "] > updateView() -> getApp().mPhoneDataControl.getSmsHistory()");
                messages = getApp().contactsHandler.getSmsHistory((recipients.size() > 1) ? lastSendDate : null, recipients);
            }
        } else {
            // Check if sms is send to an individual recipient
            ArrayList<PhoneNumber> recipients = new ArrayList<>();
            // With no tokens, the whole box text is treated as one phone number, with no
            // splitting.
            String phone = recipientsView.getText().toString();

            if (phone != null && !phone.isEmpty()) {
                recipients.add(new PhoneNumber(phone));

                if (recipients.size() == 1) {
                    TraceLog.verbose("MESSAGE", "[" + getClass().getName() + "] > updateView() -> getApp().mPhoneDataControl.getSmsHistory()");
                    messages = getApp().contactsHandler.getSmsHistory((recipients.size() > 1) ? lastSendDate : null, recipients);
                }
            }
            // Logs the raw box text whether or not a history was loaded.
            TraceLog.verbose("MESSAGE", "[" + getClass().getName() + "] > updateView() -> recipients: " + recipientsView.getText());
        }
    }

    /*
     * PUBLIC METHODS
     */
    // Layout resource of this fragment
    public static int getLayoutIds() {
        // Also used by onCreateView to pick the layout to inflate.
        return R.layout.detail_fragment_compose_message;
    }

    // Override the default functionality when an object is added
    @Override
    public void onTokenAdded(CallSession.NamedNumber token) {
        // Reloads the history whenever a token is added.
        updateHistory();
    }

    // Override the default functionality when an object is removed
    @Override
    public void onTokenRemoved(CallSession.NamedNumber token) {
        // Reloads the history whenever a token is removed.
        updateHistory();
    }

    /*
     * OVERRIDES
     */
    @Override
    public void onAttach(Context context) {
        // Requires the host context to implement both listener interfaces. onDestroy, onResume,
        // onPause and onKeyboardVisibilityChanged call them without null checks.
        super.onAttach(context);

        // Attach the listener to this view
        if (context instanceof BaseFragment.OnDetailChangeListener) {
            // Kept until onDetach clears it.
            m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener)context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnDetailChangeListener");
        }

        // Attach the footer visibility listener to this view
        if (context instanceof BaseFragment.OnFooterVisibilityListener) {
            // Kept until onDetach clears it.
            m_onFooterVisibilityListener = (BaseFragment.OnFooterVisibilityListener)context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnFooterVisibilityListener");
        }
    }

    // Read the arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize the base class
        super.onCreate(savedInstanceState);

        // Get the bundle
        Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getArguments();

        // Fill the arguments
        if (bundle != null) {
            // Store recipients
            if (bundle.getBoolean("new"))
                recipientsArg = bundle.getString("number");

            // The draft text is read whether or not "new" is set. The saved state wins over the
            // arguments when both exist.
            messageArg = bundle.getString("msg");
        }
    }

    // Show the context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The row tag is the SmsMessage that SmsLogAdapter.getView stored on that row.
        final SmsStorage.SmsMessage entry = (SmsStorage.SmsMessage) v.getTag();

        // Add copy text
        menu.add(Menu.NONE, 1, 1, R.string.context_menu_copy_text).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Copies the message body to the clipboard under the label "SMS".
                setClipboardString("SMS", entry.body);
                return true;
            }
        });

        // Add delete message
        menu.add(Menu.NONE, 2, 1, R.string.context_menu_remove_message).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Deletes through the static application instance by the message's address and id,
                // and does nothing when there is no instance.
                MobileApplication application = MobileApplication.instance;
                if (application != null) {
                    application.contactsHandler.deleteSmsAt(entry.address, entry.id);
                }
                return true;
            }
        });

        // Add resend option
        menu.add(Menu.NONE, 3, 1, R.string.context_menu_resend_message).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Replaces any draft with the old body and runs the normal send path, so it goes
                // to the recipients currently in the box, not to the message's own address.
                messageInput.setText(entry.body);
                sendMessage();
                return true;
            }
        });

        // Create the default context menu
        super.onCreateContextMenu(menu, v, menuInfo);

        // Loop through all the items and set the colors
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());

            if (menuItem.getItemId() == 2) {
                spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), 0);
            } else {
                spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
            }

            menuItem.setTitle(spanString);
        }
    }

    // Layout the auto complete view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets up the views, their listeners and the draft from the bundle. Listener order
        // matters: the counter watcher must exist before the draft text is set so the counter
        // reflects it.
        View rootView = null;
        TraceLog.verbose("VIEW", "Creating ComposeMessage Fragment");
        // Clears reverse matching and the contact filter so suggestions start out unfiltered.
        getApp().contactsHandler.setReverseMatch(false);
        getApp().contactsHandler.setFilter("");

        // Inflate layout
        rootView = inflater.inflate(ComposeMessageFragment.getLayoutIds(), container, false);

        // Check if it is a lower density device
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // DENSITY_TV is 213 dpi, so any device at or below that density counts as a small screen
        // here.
        isSmallScreen = metrics.densityDpi <= DisplayMetrics.DENSITY_TV;

        // Initialize views variables
        messageList = (ListView) rootView.findViewById(R.id.layout_history_sms_listview_sms);
        // The layout must supply a ContactsTextView under this id, or the cast fails.
        recipientsView = (ContactsTextView) rootView.findViewById(R.id.layout_history_sms_edittext_recipient);
        messageInput = (EditText) rootView.findViewById(R.id.layout_history_sms_edittext_text);
        counterView = (TextView) rootView.findViewById(R.id.layout_history_sms_textview_counter);

        // Set the token tokenizer
        recipientsView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // With collapse turned off, every token stays visible.
        recipientsView.allowCollapse(false);
        // Adding a number that is already a token is refused.
        recipientsView.allowDuplicates(false);

        // Load contacts into auto complete view
        recipientsView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newFilter = s.toString();
                // For "Ann, Bo", lastIndexOf returns 3, plus 2 gives 5, so the filter is "Bo".
                // Without a comma, the index is 0 and the whole text is used.
                int commaIndex = newFilter.lastIndexOf(',');
                commaIndex = (commaIndex == -1) ? 0 : commaIndex + 2;
                // When the text ends in a comma, as in "Ann,", the index (5) is past the length
                // (4). The substring is skipped and the whole text stays the filter.
                if (commaIndex <= newFilter.length()) {
                    newFilter = newFilter.substring(commaIndex, newFilter.length());
                }

                // An empty filter leaves the handler and the current suggestions unchanged.
                if (newFilter != null && !newFilter.isEmpty()) {
                    getApp().contactsHandler.setFilter(newFilter, true);
                    loadContactSuggestions();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Update history whenever the recipients box focus changes
        recipientsView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                messageInput.setVisibility(View.VISIBLE);
                counterView.setVisibility(View.VISIBLE);
                recipientsView.setVisibility(View.VISIBLE);

                // Update the sms view
                TraceLog.verbose("MESSAGE", "[" + getClass().getName() + "] > onFocusChange() -> hasFocus: " + hasFocus);
                updateHistory();
            }
        });
        // Registered before the bundle's recipients are added below, so those tokens also trigger
        // a history reload.
        recipientsView.setTokenListener(this);

        // Adjust the soft input mode when the message box focus changes
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                messageInput.setVisibility(View.VISIBLE);
                counterView.setVisibility(View.VISIBLE);
                recipientsView.setVisibility(View.VISIBLE);

                if (hasFocus) {
                    if (isSmallScreen) {
                        TraceLog.verbose("SoftInputMode", "Setting pan");
                        ComposeMessageFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    } else {
                        TraceLog.verbose("SoftInputMode", "Setting unspecified (focus)");
                        ComposeMessageFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                    }
                } else {
                    if (isSmallScreen) {
                        TraceLog.verbose("SoftInputMode", "Setting pan");
                        ComposeMessageFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    } else {
                        TraceLog.verbose("SoftInputMode", "Setting unspecified");
                        ComposeMessageFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                    }
                }
            }
        });

        // Send the request to the engine for count information
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCounter();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Attach the click event listener to the Send button
        FloatingActionButton sendButton = (FloatingActionButton) rootView.findViewById(R.id.layout_history_sms_button_send);
        // Sends, then records one analytics click whatever the result of the send.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();

                // Send the analytics event
                mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages),
                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendMessage), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        });

        // Set the view behaviour
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messageList.setStackFromBottom(true);

        // Select the given recipient
        if (recipientsArg != null && !recipientsArg.isEmpty()) {
            // Clear the recipients list
            recipientsView.clear();

            // Make sure the list of recipients is valid
            if (recipientsArg != null && !recipientsArg.isEmpty()) {
                // Split the different phone numbers
                String[] recipients = recipientsArg.split(",");

                // Add them one by one
                for (String recipient : recipients) {
                    addRecipient(resolveDisplayName(recipient), recipient);
                }
            }
        }

        // Fill the message box
        if (messageArg != null && !messageArg.isEmpty()) {
            messageInput.setText(messageArg);
        }

        // Return the view
        return rootView;
    }

    // Notify the listener that the detail view goes away
    @Override
    public void onDestroy() {
        // Reports false to the detail listener, the counterpart of the true sent from onResume. It
        // runs before onDetach clears the listener.
        Boolean isNew = Boolean.FALSE;

        // Notify the listeners that the detail view changed
        m_onDetailChangeListener.onDetailChanged(isNew, this);

        // Let the base class clean up
        super.onDestroy();
    }

    // Detach the listener
    @Override
    public void onDetach() {
        // Clearing both listeners here pairs with their assignment in onAttach.
        super.onDetach();

        // Detach the listener
        m_onDetailChangeListener = null;
        m_onFooterVisibilityListener = null;
    }

    // Initialize keyboard handling
    @Override
    public boolean onKeyboardVisibilityChanged(boolean shown) {
        // Make sure forms are collapsed on keyboard popups
        boolean isRefreshVisible = false;
        // Walks up the parent fragments to the first ContainerFragment and uses its refresh
        // visibility. With no container, nothing is adjusted and false is returned.
        Fragment fragment = getParentFragment();

        // Check if we are in a container
        if (fragment != null) {
            do {
                if (fragment instanceof ContainerFragment) {
                    // The first container found decides, and the loop stops there.
                    isRefreshVisible = ((ContainerFragment)fragment).isRefreshVisible();
                    break;
                } else {
                    fragment = fragment.getParentFragment();
                }
            } while (fragment != null);
        }

        // Only adjust the layout when the container reports it
        if (isRefreshVisible) {
            // Get the display
            Display display = getActivity().getWindowManager().getDefaultDisplay();

            // Get the size
            Point size = new Point();
            display.getSize(size);
            // Converts the display height from pixels to dp, so 1920 px at density 3.0 gives 640.
            // The small screen dimension is converted the same way before comparing.
            int height = (int) (size.y / getResources().getDisplayMetrics().density);

            // Check if the keyboard was invoked
            if (!shown) {
                // Show the footer, since there's space now
                m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment)getParentFragment(), View.VISIBLE);

                // Check for smaller screens
                if (height <= (int)(getResources().getDimension(R.dimen.small_screen_height) / getResources().getDisplayMetrics().density)) {
                    messageInput.setVisibility(View.VISIBLE);
                    counterView.setVisibility(View.VISIBLE);
                    recipientsView.setVisibility(View.VISIBLE);
                }
            } else if (recipientsView.hasFocus()) {
                // Hide the footer, since there's not enough space
                m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment)getParentFragment(), View.GONE);

                // Check for smaller screens
                if (height <= (int)(getResources().getDimension(R.dimen.small_screen_height) / getResources().getDisplayMetrics().density)) {
                    messageInput.setVisibility(View.GONE);
                    counterView.setVisibility(View.GONE);
                }
            } else if (messageInput.hasFocus()) {
                // Check for smaller screens
                if (height <= (int)(getResources().getDimension(R.dimen.small_screen_height) / getResources().getDisplayMetrics().density)) {
                    recipientsView.setVisibility(View.GONE);
                }

                // Hide the footer, since there's not enough space
                m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment)getParentFragment(), View.GONE);
            }

            // True tells the caller this fragment handled the change; false is returned when no
            // container reports a visible refresh.
            return true;
        }

        return false;
    }

    // Restore the layout and keep the draft
    @Override
    public void onPause() {
        // Restores the footer and all three views so the layout is not left shrunk by the keyboard
        // handling.
        super.onPause();

        // Show the footer again
        m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment)getParentFragment(), View.VISIBLE);
        messageInput.setVisibility(View.VISIBLE);
        counterView.setVisibility(View.VISIBLE);
        recipientsView.setVisibility(View.VISIBLE);

        // Store the draft in the arguments
        Bundle bundle = getArguments();
        // Writes the draft into the arguments, which onCreate reads if the fragment is created
        // again.
        if (bundle != null) {
            saveDraft(bundle);
        }
    }

    // Notify the listener and refresh the history
    @Override
    public void onResume() {
        // Reports true to the detail listener, then reloads the history.
        TraceLog.verbose("MESSAGE", "[" + getClass().getName() + "] > onResume()");
        super.onResume();

        Boolean isNew = Boolean.TRUE;

        // Notify the listeners that the detail view changed
        m_onDetailChangeListener.onDetailChanged(isNew, this);

        // updateHistory runs on a new thread rather than on the thread calling onResume.
        Thread contentUpdateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                updateHistory();
            }
        });

        contentUpdateThread.start();
    }

    // Store the bundle state
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Save the state of the base class
        super.onSaveInstanceState(bundle);

        // Save the draft
        saveDraft(bundle);
    }

    // Register broadcast receivers to handle incoming events
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // Register the handler to show the new messages as they are received
        subscription.register("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(android.content.Intent intent) {
                TraceLog.verbose("MESSAGE", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_SMSBNR_LOADED ");

                // Parse the intent provided parameters
                ArrayList<PhoneNumber> recipients = new ArrayList<>();
                // Holds the previous number, so only repeats next to each other are skipped:
                // "1","1","2","1" gives "1","2","1".
                String last = "";

                if (hasRecipients()) {
                    for (CallSession.NamedNumber number : getRecipients()) {
                        if (!number.number.contentEquals(last)) {
                            recipients.add(new PhoneNumber(number.number));
                            last = number.number;
                        }
                    }
                } else {
                    // Parses the raw box text as sendMessage does: commas are removed, then it is
                    // split on ';' and each piece is trimmed.
                    if (recipientsView.getText() != null && !recipientsView.getText().toString().isEmpty()) {
                        String phone = recipientsView.getText().toString().replaceAll(",", "").trim();
                        String[] numbers = phone.split(";");

                        for (String nr : numbers) {
                            nr = nr.trim();
                            if (!nr.contentEquals(last)) {
                                recipients.add(new PhoneNumber(nr));
                                last = nr;
                            }
                        }
                    } else {
                        TraceLog.verbose("MESSAGE", "[" + getClass().getName() + "] > receive(): No Recipient(s) found -> skip update");
                        // With no recipients at all, the list is left as it is.
                        return;
                    }
                }

                // Check if we have datasource to match from
                TraceLog.verbose("MESSAGE", "[" + getClass().getName() + "] > receive() -> call getApp().mPhoneDataControl.getSmsHistory() for nr: " + last + " (" + recipients.size() + ")");
                ArrayList<ConversationManager.Conversation> convs = getApp().contactsHandler.getSmsConversations();
                // Keyed by date, so messages come out in ascending date order, and messages
                // sharing a date share one list.
                TreeMap<Date, ArrayList<SmsStorage.SmsMessage> > map = new TreeMap<>();
                if (convs != null && convs.size() > 0) {
                    // Collect the messages of the matching conversations, ordered by date
                    for (ConversationManager.Conversation conv : convs) {
                        // A conversation matches if it contains any one of the recipients.
                        Boolean containsAddress = false;
                        for (PhoneNumber number : recipients) {
                            if (conv.containsAddress(number)) {
                                containsAddress = true;
                            }
                        }
                        if (containsAddress) {
                            // Add all messages to the collection
                            ArrayList<SmsStorage.SmsMessage> coll = null;
                            for (SmsStorage.SmsMessage msg : conv.getMessages()) {
                                coll = map.get(msg.date);
                                if (coll == null) {
                                    coll = new ArrayList<>();
                                    map.put(msg.date, coll);
                                }

                                coll.add(msg);
                            }
                        }
                    }

                    // Put the messages in an arraylist
                    ArrayList<SmsStorage.SmsMessage> sortedMsgs = new ArrayList<>();

                    // Fill in the data
                    for (ArrayList<SmsStorage.SmsMessage> dates : map.values()) {
                        for (SmsStorage.SmsMessage msgs : dates)
                            sortedMsgs.add(msgs);
                    }

                    // Set the adapter
                    messages = sortedMsgs;
                }

                // Update the messages
                fillView(messages);
            }
        });

        // Register the handler to reload the contacts in the recipients view
        subscription.register("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(android.content.Intent intent) {
                // Reloads the suggestions after the handler's contact filter changes.
                TraceLog.verbose("MESSAGE", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_MESSSAGE_CONTACTS_FILTER_CHANGED -> call updateContactList()");

                // Load the contacts in the view
                loadContactSuggestions();
            }
        });

        // Send the message again on the no caller id broadcast
        subscription.register("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(android.content.Intent intent) {
                // Runs the full send path again with the current input and recipients.
                sendMessage();
            }
        });

        // Call the base class
        super.registerBroadcastReceivers(subscription);
    }

    // Custom adapter for showing SMS items in the list
    private class SmsLogAdapter extends ArrayAdapter<SmsStorage.SmsMessage> {
        /**
         * Context used to resolve colours for each row.
         */
        private Context context;
        private int layoutResId;
        private List<SmsStorage.SmsMessage> items;
        /**
         * Fades alpha from 0.4 to 1.0 over 500 ms, reversing forever. One instance is shared by
         * every pending-send icon.
         */
        private Animation pulseAnimation;

        // UI references
        private TextView textView;
        /**
         * These row view fields are overwritten on each getView and only refer to the row being
         * bound.
         */
        private TextView dateView;
        private ImageView statusIcon;

        /**
         * Passes the same list to the base adapter and to items, so both see the same messages.
         */
        public SmsLogAdapter(Context context, int layoutResourceId, List<SmsStorage.SmsMessage> objects) {
            super(context, layoutResourceId, objects);
            this.context = context;
            this.layoutResId = layoutResourceId;
            this.items = objects;

            // Create the animations
            pulseAnimation = new AlphaAnimation(0.4f, 1.0f);
            pulseAnimation.setDuration(500);
            pulseAnimation.setInterpolator(new AccelerateInterpolator());
            pulseAnimation.setRepeatMode(Animation.REVERSE);
            pulseAnimation.setRepeatCount(Animation.INFINITE);
        }

        @Override
        public SmsStorage.SmsMessage getItem(int position) {
            // A null list makes the adapter report no items.
            if (items == null)
                return null;
            return this.items.get(position);
        }

        @Override
        public int getCount() {
            if (items == null)
                return 0;
            return this.items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when there is one and inflates a new row only when needed.
            View row = convertView;

            if (row == null)
                row = getLayoutInflater(null).inflate(layoutResId, parent, false);

            // Grab the result
            SmsStorage.SmsMessage item = getItem(position);
            // For a null item, the row keeps its old contents but is tagged with null.
            if (item != null) {
                // Get UI references
                textView = (TextView) row.findViewById(R.id.history_details_sms_row_textview_text);
                dateView = (TextView) row.findViewById(R.id.history_details_sms_row_textview_date);
                statusIcon = (ImageView) row.findViewById(R.id.history_details_sms_row_imageview_status);

                // Update the layout
                textView.setGravity(Gravity.START);
                dateView.setGravity(Gravity.START);
                dateView.setTextColor(ContextCompat.getColor(context, R.color.ContentSubText));
                textView.setBackgroundResource(R.drawable.sms_cloud_send);
                textView.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.SMSSendBackground), PorterDuff.Mode.SRC_ATOP);
                textView.setTextColor(ContextCompat.getColor(context, R.color.SMSSendText));
                textView.setLinkTextColor(ContextCompat.getColor(context, R.color.ContentTextLink));

                TraceLog.verbose("SmsLogAdapter", "SmsLogAdapter.getView(), position: " + position + ", sms: " + item.body + ", result: " + item.status);
                // The delivery status picks the icon and, for received messages, switches the
                // bubble to the received style.
                switch (item.status) {
                    // A send request that succeeded shows the success icon pulsing.
                    case sendRequestSuccess:
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        statusIcon.setAnimation(pulseAnimation);
                        break;
                    // Once the response succeeds, the same icon stays still.
                    case sendResponseSuccess:
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        statusIcon.setAnimation(null);
                        break;
                    // Both failure states share the error icon.
                    case sendRequestFailed:
                    case sendResponseFailed:
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        statusIcon.setAnimation(null);
                        break;
                    // A received message is aligned to the end, drawn with the receive bubble and
                    // its colours, and shown without a status icon.
                    case receiveSuccess:
                        // Update the layout
                        textView.setGravity(Gravity.END);
                        dateView.setGravity(Gravity.END);
                        textView.setBackgroundResource(R.drawable.sms_cloud_receive);
                        textView.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.SMSReceivedBackground), PorterDuff.Mode.SRC_ATOP);

                        // Hide the icon, since it's a received sms
                        statusIcon.setVisibility(View.GONE);
                        statusIcon.setAnimation(null);

                        // Update the colors
                        textView.setTextColor(ContextCompat.getColor(context, R.color.SMSReceivedText));
                        textView.setLinkTextColor(ContextCompat.getColor(context, R.color.ContentTextLink));
                        break;
                    // An unknown status is shown with the error icon.
                    case unknown:
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        statusIcon.setAnimation(null);
                        break;
                }

                // Fill the views
                textView.setAutoLinkMask(Linkify.ALL);
                textView.setText(item.body);
                // Uses a medium date and time format in the default locale.
                dateView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(item.date));
            }

            // Store the tag
            row.setTag(item);

            // Support context menu
            registerForContextMenu(row);

            // Return the row we just updated
            return row;
        }
    }

    // Custom adapters for showing predictive contacts in the auto complete view
    private class ContactSuggestionAdapter extends FilteredArrayAdapter<CallSession.NamedNumber> {
        /**
         * The resource passed here is not used in getView, which inflates its own row layout.
         */
        public ContactSuggestionAdapter(Context context, int resource, List<CallSession.NamedNumber> objects) {
            super(context, resource, objects);
        }

        @Override
        protected boolean keepObject(CallSession.NamedNumber obj, String mask) {
            // A match on the lower-cased name is enough.
            mask = mask.toLowerCase();

            // Compare the alpha values
            if (obj.name.toLowerCase().contains(mask))
                return true;

            // Compare the numeric values
            String number = obj.number.toLowerCase();
            // Then only the digits are compared: mask "12-3" becomes "123", and number "+1 (123)
            // 456" becomes "1123456", which contains it.
            mask = mask.replaceAll("[^0-9]", "");
            number = number.replaceAll("[^0-9]", "");

            // Requiring at least one digit stops a mask with no digits from matching every number,
            // since every string contains the empty string.
            if (mask.length() > 0 && number.contains(mask)) {
                return true;
            }

            // Nothing matched the mask
            return false;
        }

        // Stylizes the view
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_row_dialer_predictivemessagecontact_item, parent, false);
            }

            CallSession.NamedNumber contact = getItem(position);
            TextView contactNameText = (TextView) convertView.findViewById(R.id.TextViewContactName);
            TextView contactNumberText = (TextView) convertView.findViewById(R.id.TextViewPhoneNumber);

            // Fill the text and labels
            if (contact.label != null) {
                contactNameText.setText(contact.name);
                contactNumberText.setText(String.format(Locale.US, "%s: %s", contact.label, contact.number));
            } else {
                contactNameText.setText(contact.name);
                contactNumberText.setText(contact.number);
            }

            return convertView;
        }
    }
}
