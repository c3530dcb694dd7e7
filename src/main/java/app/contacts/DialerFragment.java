/*
 * Runs the dialer screen: a keypad edits a number field, the list below shows matching contacts or
 * recent calls, and calls are started with the type chosen in the call type menu. Key presses go
 * through appendDigits or deleteDigit, which push a cleaned filter to the app's contacts handler
 * and rebuild the list through updateContactView, which holds the global lock while updateContent
 * makes a new adapter. Calls start from the start button or a list row. On Android M and later the
 * permission the call type needs is checked first, and startCall dials only when the user is
 * logged on. onCreateView creates the views and the call type controller, so it has to run before
 * onResume and before any button or broadcast handler.
 */
package app.contacts;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapters.CallTypeAdapter;
import app.adapters.ContactsAdapter;
import app.calls.CallTypeItem;
import app.calls.CallTypeMenu;
import app.calls.CallTypeProvider;
import app.comms.AppPhoneDataControl;
import app.comms.CallManager;
import app.comms.NetworkMonitor.HistoryFilter;
import app.comms.NetworkMonitor.HistoryItem;
import app.comms.PermissionKeys;
import app.comms.ToneController;
import app.comms.AppUserControlApi;
import app.contactdetails.DebugSettingsFragment;
import app.contacts2.Contact;
import app.log.TraceLog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public class DialerFragment extends BaseFragment {
    private EditText numberInput;
    private ImageButton button1;
    private ImageButton button2;
    private ImageButton button3;
    private ImageButton button4;
    private ImageButton button5;
    private ImageButton button6;
    private ImageButton button7;
    private ImageButton button8;
    private ImageButton button9;
    private ImageButton button0;
    private ImageButton poundButton;
    private ImageButton starButton;
    private ImageButton deleteButton;
    /**
     * Static, so one adapter is shared by every instance of this fragment. It is rebuilt by
     * onUserStateChanged and is built on first view creation if it is still null.
     */
    private static CallTypeAdapter spinnerAdapter;

    /**
     * Set up in initCallTypeButton. Each call, resume and list click reads the current call type
     * back from it through loadCallType.
     */
    private CallTypeMenu callTypeController;

    /**
     * Flags for the long-press sequence on star then pound. A star long press followed by a pound
     * long press opens the debug settings screen.
     */
    private boolean starLongPressed;
    private boolean poundLongPressed;

    /**
     * Holds a call type view id such as R.id.fab_voip_type. It is compared against the fab ids to
     * decide which permission a call needs.
     */
    private int callType;
    /**
     * Static, so they last across fragment instances for the life of the process. Once a request
     * has been made and Android reports no rationale should be shown, the OK button opens the app
     * settings page instead of the system prompt.
     */
    private static boolean callPhoneRequested = false;
    private static boolean recordAudioRequested = false;

    /**
     * Set in onCreateView to the fragment whose view was created most recently.
     */
    public static DialerFragment instance;

    private ListView contactsList;

    private FloatingActionButton callTypeButton;

    private boolean pendingFlag = false;
    private ToneController pendingCall = null;

    /**
     * New dialers default to the VoIP call type. An empty arguments bundle is attached so
     * getArguments returns a bundle, not null.
     */
    public DialerFragment() {
        m_eTabFragmentType = TabFragmentType.Dialer;
        m_eBodyFragmentType = BodyFragmentType.Dialer;
        mTitle = "Dialer";
        callType = R.id.fab_voip_type;

        Bundle lArgs = new Bundle();
        setArguments(lArgs);
    }

    /**
     * The field still takes focus and shows a caret for cursor-based editing, but no on-screen
     * keyboard opens. Only the keypad buttons enter text.
     */
    private void disableSoftKeyboard(EditText et) {
        et.setShowSoftInputOnFocus(false);
    }

    /**
     * Keeps the first item seen for each distinct name and drops later ones, preserving the input
     * order. For example, entries named A, B, A give A (the first one) and B.
     */
    private ArrayList<HistoryItem> distinctByNumber(ArrayList<HistoryItem> items)
    {
        ArrayList<HistoryItem> ret = new ArrayList<HistoryItem>();
        Map<String, HistoryItem> numberSet = new HashMap<String, HistoryItem>();

        for (HistoryItem currentItem : items)
        {
            if (!numberSet.containsKey(currentItem.name))
            {
                numberSet.put(currentItem.name, currentItem);
                ret.add(currentItem);
            }
        }

        return ret;
    }

    /**
     * Removes the selected range, or the character before the caret when nothing is selected.
     * Without focus it acts at the end of the text.
     */
    private void deleteDigit(){
        int selectionStart;
        int selectionEnd;

        // Without focus the caret position is not used, so keypad deletes always apply to the end
        // of the number.
        if (numberInput.hasFocus()) {
            selectionStart = numberInput.getSelectionStart();
            selectionEnd = numberInput.getSelectionEnd();
        }else {
            selectionStart = numberInput.getText().length();
            selectionEnd = numberInput.getText().length();
        }

        // For "12345" with no focus, start and end are both 5, start drops to 4, and replace(4, 5)
        // leaves "1234" with the caret at 4. On empty text, or a caret at 0, start becomes -1 and
        // nothing is changed.
        if(selectionStart == selectionEnd) selectionStart--; // BackwardSpace

        if (selectionStart >= 0 && selectionEnd >= 0) {
            StringBuilder stringBuilder = new StringBuilder(numberInput.getText().toString());
            // Guards StringBuilder.replace against a selection that lies beyond the text.
            if(stringBuilder.length() > 0 && selectionStart < stringBuilder.length() && selectionEnd <= stringBuilder.length()) {
                stringBuilder.replace(selectionStart, selectionEnd, "");
                numberInput.setText(stringBuilder);
                numberInput.setSelection(selectionStart);

                // The list is only refiltered when it is shown. A hidden list keeps its old
                // adapter.
                if (contactsList != null && contactsList.getVisibility() == View.VISIBLE) {
                    // The regex keeps only digits, commas and plus signs, so "+1 (555) 01" becomes
                    // the filter "+155501".
                    getApp().contactsHandler.setFilter(numberInput.getText().toString().replaceAll("[^0-9,+]", ""), true);
                    getApp().contactsHandler.findContacts();
                }
            }
        }
    }

    /**
     * Rebuilds the shared call type adapter only when the state actually changed. The list comes
     * from CallTypeProvider for the given activity.
     */
    public static void onUserStateChanged(BaseActivity activity, IUserAccount.UserState previousState, IUserAccount.UserState currentState) {
        if (currentState != previousState) {
            ArrayList<CallTypeItem> callTypeItems = CallTypeProvider.getInstance().buildCallTypes(activity, true);
            final int callTypeCount = callTypeItems.size();

            // With no call types available, a single placeholder item carrying the "not logged in"
            // text is added, so the adapter is never empty.
            if (callTypeCount <= 0) {
                callTypeItems.add(new CallTypeItem(null, 0, activity.getString(R.string.not_loggedin_possible_call_types), null, null));
            }

            spinnerAdapter = new CallTypeAdapter(activity, android.R.layout.simple_spinner_item, callTypeItems);
        }
    }

    /**
     * Wires the main call button. It checks the runtime permission for the current call type, then
     * dials the number in the field.
     */
    private void initStartCallButton(View root) {
        FloatingActionButton startCallBtn = (FloatingActionButton) root.findViewById(R.id.fab_start_call);
        startCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set to true when a required permission is missing. In that case this click only
                // shows the permission dialog and does not start a call.
                boolean hasNeededPermissions = false;
                // Reloaded here because the user may have changed the type in the menu since the
                // last read.
                callType = callTypeController.loadCallType();
                // Runtime permissions exist only from Android M on. Older versions go straight to
                // the call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (callType == R.id.fab_voip_type) {
                        if (getBaseActivity() != null && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                            TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] onClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                            hasNeededPermissions = true;
                            getApp()
                                    .userAccountHandler
                                    .showDialog(getBaseResources().getString(R.string.Permission_Title),
                                                getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                                                    new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                final BaseActivity activity = getBaseActivity();
                                                                // When the activity is gone, or after an earlier
                                                                // request Android reports no rationale should be
                                                                // shown, the app settings page is opened instead
                                                                // of the system prompt.
                                                                if (activity == null
                                                                ||  (recordAudioRequested && !(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)))) {
                                                                    openAppInfoPage(); // Open app settings
                                                                }
                                                                else
                                                                {
                                                                    // Marks that the prompt has been shown once. It also
                                                                    // records this fragment on the activity as the
                                                                    // pending fragment before requesting RECORD_AUDIO.
                                                                    recordAudioRequested = true;
                                                                    activity.pendingFragment = DialerFragment.this;
                                                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                                                                }
                                                            }
                                                        }),
                                                new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel),
                                                        null)
                                );
                        }
                    }
                    else if (callType == R.id.fab_local_access_type) {
                        // Local access calls go through the phone, so they need CALL_PHONE instead
                        // of RECORD_AUDIO. Other call types need no check here.
                        if (getBaseActivity() != null && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                            TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");

                            hasNeededPermissions = true;
                            getApp()
                                    .userAccountHandler
                                    .showDialog(getBaseResources().getString(R.string.Permission_Title),
                                            getBaseResources().getString(R.string.Permission_Explanation_PhoneCall),
                                            new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            final BaseActivity activity = getBaseActivity();
                                                            // Same rule as for RECORD_AUDIO: open the settings
                                                            // page when the activity is gone, or when a request
                                                            // was already made and no rationale is to be shown.
                                                            if (activity == null
                                                                    ||  (callPhoneRequested && !(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)))) {
                                                                openAppInfoPage(); // Open app settings
                                                            }
                                                            else
                                                            {
                                                                callPhoneRequested = true;
                                                                activity.pendingFragment = DialerFragment.this;
                                                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                                                            }
                                                        }
                                                    }),
                                            new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel),
                                                    null)
                                    );
                        }
                    }
                }

                // An empty field does nothing. Otherwise a matching contact's sort name is passed
                // as the call title, or null when no contact matches.
                if (!hasNeededPermissions) {
                    Editable number = numberInput.getText();

                    if (number != null && !number.toString().isEmpty()) {
                        Contact contact = getApp().contactsHandler.findContactByNumber(number.toString());
                        startCall(contact != null ? contact.getSortName() : null);
                    }
                }
            }
        });
    }

    /**
     * Inserts the given characters at the caret, or replaces the selected range with them, then
     * refreshes the filtered list. Null or empty input is ignored.
     */
    private void appendDigits(String digits) {
        if (digits == null || digits.isEmpty()) return;

        // Without focus the caret is moved to the end, so keypad input appends.
        if(!numberInput.hasFocus()) numberInput.setSelection(numberInput.length());

        int selectionStart = numberInput.getSelectionStart();
        int selectionEnd = numberInput.getSelectionEnd();

        // A caret with no selection: for "123" with the caret at 1, inserting "9" gives "1923" and
        // the caret moves to 2.
        if (selectionStart == selectionEnd) {
            StringBuilder stringBuilder = new StringBuilder(numberInput.getText().toString());
            stringBuilder.insert(selectionStart, digits);
            numberInput.setText(stringBuilder);
            // The caret moves forward by one, which matches the single characters that every shown
            // caller passes.
            numberInput.setSelection(selectionStart + 1);

            if (contactsList != null && contactsList.getVisibility() == View.VISIBLE) {
                getApp().contactsHandler.setFilter(numberInput.getText().toString().replaceAll("[^0-9,+]", ""), true);
                getApp().contactsHandler.findContacts();
            }
        }else if (selectionStart >= 0 && selectionEnd >= 0) {
            StringBuilder stringBuilder = new StringBuilder(numberInput.getText().toString());
            if(stringBuilder.length() > 0 && selectionStart < stringBuilder.length() && selectionEnd <= stringBuilder.length()) {
                stringBuilder.replace(selectionStart, selectionEnd, digits);
                numberInput.setText(stringBuilder);
                numberInput.setSelection(selectionStart + 1);

                // Unlike the caret path, this refreshes through updateContactView whether or not
                // the list is visible.
                getApp().contactsHandler.setFilter(numberInput.getText().toString().replaceAll("[^0-9,+]", ""), true);
                updateContactView(false);
            }
        }
    }

    /**
     * The call type fab toggles the bottom sheet. The controller is created here and bound to the
     * fabs and sheet in the inflated view.
     */
    private void initCallTypeButton(View root) {
        callTypeButton = (FloatingActionButton)root.findViewById(R.id.fab_select_call_type);
        callTypeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                callTypeController.toggleSheet();
            }
        });
        callTypeController = new CallTypeMenu(this);
        callTypeController.bindFabs(root);
        callTypeController.bindBottomSheet(root);
    }

    /**
     * The close fab acts as a back press on the hosting activity.
     */
    private void initCloseButton(View root) {
        FloatingActionButton closeDigitsButton = (FloatingActionButton) root.findViewById(R.id.fab_close_dialpad);
        closeDigitsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * A tap deletes one character or the selection. A long press clears the whole field and resets
     * the filter to empty. The icon is tinted with the backspace color.
     */
    private void initDeleteButton(View root) {
        deleteButton = (ImageButton) root.findViewById(R.id.imagebuttondelete);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit();
            }
        });

        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numberInput.setText("");
                getApp().contactsHandler.setFilter(numberInput.getText().toString().replaceAll("[^0-9,+]", ""), true);
                updateContactView(false);
                return true;
            }
        });

        deleteButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ButtonBackspace));
    }

    /**
     * Reads the contacts handler's current content view and rebuilds the list from it. Any caller
     * changing the list goes through here, so the rebuild runs under the global lock.
     */
    private void updateContactView(boolean clearList) {
        TraceLog.verbose("DIALER", "[" + getClass().getName() + "] > updateContactView() -> clearList: " + clearList);

        // The global lock is held while the content view is read and the adapter is rebuilt. The
        // finally block always releases it, even if updateContent throws.
        CLock.getInstance().myLock();
        try {
            HistoryFilter contentView = getApp().contactsHandler.getContactView();
            updateContent(contentView, clearList);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Fills the list with predictive contacts while a number is typed, or with recent calls when
     * the field is empty. clearList only detaches the adapter.
     */
    private void updateContent(HistoryFilter contentView, boolean clearList) {
        Contact[] predictiveContacts = null;
        TraceLog.verbose("DIALER", "[" + getClass().getName() + "] > updateContent() -> contentView: " + contentView + ", clearList: " + clearList);

        if (clearList) {
            contactsList.setAdapter(null);
            return;
        }

        // INVISIBLE still counts, so a list that is laid out but hidden keeps getting rebuilt.
        // Only GONE skips the update.
        if (contactsList.getVisibility() != View.GONE) {
            ArrayList<Contact> historyItems = new ArrayList<>();

            if (numberInput.getText().toString() != null && !numberInput.getText().toString().isEmpty()) {
                // When contacts have not loaded yet, predictiveContacts stays null. The list then
                // gets an empty history adapter, because history is only read for an empty field.
                if (getApp().contactsHandler.hasLoadedContacts()) {
                    predictiveContacts = getApp().contactsHandler.getContacts();
                }
            }else{
                TraceLog.verbose("DIALER", "[" + getClass().getName() + "] > updateContent() -> getApp().mPhoneDataControl.GetHistorySequenceCalls()");
                ArrayList<HistoryItem> calls = getApp().contactsHandler.getHistorySequenceCalls();
                if (calls != null && calls.size() > 0) {
                    // Recent calls are deduplicated by name before entries are built, so each name
                    // appears once with its first call.
                    ArrayList<HistoryItem> distinctCalls = distinctByNumber(calls);

                    final int size = distinctCalls.size();
                    for (int i = 0; i < size; i++) {
                        // Calls without a number are skipped, because a row click dials the
                        // contact's first number.
                        if (distinctCalls.get(i).number != null && !distinctCalls.get(i).number.isEmpty()) {
                            Contact contact = new Contact();
                            contact.setSortName(distinctCalls.get(i).name);
                            contact.addNumber(distinctCalls.get(i).number);
                            // Marking history rows starred is what the row click uses to tell a
                            // "last called" tap from a predictive contact tap for analytics.
                            contact.setStarred(true);
                            // The row title shows the last-used time in medium date and short time
                            // format, in the default locale.
                            contact.setTitle(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(distinctCalls.get(i).lastUsed.getTime()));
                            contact.setThumbnail(distinctCalls.get(i).avatar);
                            historyItems.add(contact);
                            // Phones only show the most recent call
                            if (!getResources().getBoolean(R.bool.isTablet)) {
                                break;
                            }
                        }
                    }
                }
            }

            if(predictiveContacts != null) {
                BaseAdapter adapter = new ContactsAdapter(contentView, getApp(), R.layout.listview_row_dialer_predictivecontact_item, Arrays.asList(predictiveContacts), true);
                contactsList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }else{
                BaseAdapter adapter = new ContactsAdapter(contentView, getApp(), R.layout.listview_row_dialer_predictivecontact_item, historyItems, false);
                contactsList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            // When the caret sits at the end with nothing selected, focus is dropped. Later keypad
            // edits then act at the end through the unfocused paths.
            if (numberInput.getSelectionStart() == numberInput.getSelectionEnd()
            && numberInput.getText().length() == numberInput.getSelectionStart()){
                numberInput.clearFocus();
            }
        }
    }

    /**
     * Public entry point that rebuilds the list without clearing it.
     */
    public void refreshContacts() {
        updateContactView(false);
    }

    /**
     * Stores a type id, but each call and resume reloads it from the call type controller, which
     * overrides this value.
     */
    public void saveCallType(int id) {
        TraceLog.verbose("DIALER", "[saveCallType] > type: " + id);
        this.callType = id;
    }

    /**
     * Dials the number currently in the field, titled with a matching contact's name if any.
     * Unlike the start button, it does no permission check before calling startCall.
     */
    public void callEnteredNumber() {
        Editable number = numberInput.getText();

        if (number != null && !number.toString().isEmpty()) {
            Contact contact = getApp().contactsHandler.findContactByNumber(number.toString());
            startCall(contact != null ? contact.getSortName() : null);
        }
    }

    /**
     * Binds the twelve keypad keys. Each tap inserts its character, then calls onDialKey with 0 to
     * 9 for digits, 10 for star and 11 for pound.
     */
    private void initDigitButtons(View root) {
        button1 = (ImageButton)root.findViewById(R.id.imagebutton1);
        // The platform click sound is turned off on the digit keys.
        button1.setSoundEffectsEnabled(false);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigits("1");
                onDialKey(1);
            }
        });

        button2 = (ImageButton)root.findViewById(R.id.imagebutton2);
        button2.setSoundEffectsEnabled(false);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigits("2");
                onDialKey(2);
            }
        });

        button3 = (ImageButton)root.findViewById(R.id.imagebutton3);
        button3.setSoundEffectsEnabled(false);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigits("3");
                onDialKey(3);
            }
        });

        button4 = (ImageButton)root.findViewById(R.id.imagebutton4);
        button4.setSoundEffectsEnabled(false);
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigits("4");
                onDialKey(4);
            }
        });


        button5 = (ImageButton)root.findViewById(R.id.imagebutton5);
        button5.setSoundEffectsEnabled(false);
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigits("5");
                onDialKey(5);
            }
        });


        button6 = (ImageButton)root.findViewById(R.id.imagebutton6);
        button6.setSoundEffectsEnabled(false);
        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigits("6");
                onDialKey(6);
            }
        });


        button7 = (ImageButton)root.findViewById(R.id.imagebutton7);
        button7.setSoundEffectsEnabled(false);
        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigits("7");
                onDialKey(7);
            }
        });


        button8 = (ImageButton)root.findViewById(R.id.imagebutton8);
        button8.setSoundEffectsEnabled(false);
        button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigits("8");
                onDialKey(8);
            }
        });


        button9 = (ImageButton)root.findViewById(R.id.imagebutton9);
        button9.setSoundEffectsEnabled(false);
        button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigits("9");
                onDialKey(9);
            }
        });

        button0 = (ImageButton)root.findViewById(R.id.imagebutton0);
        button0.setSoundEffectsEnabled(false);
        button0.setLongClickable(true);
        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigits("0");
                onDialKey(0);
            }
        });
        // A long press on 0 inserts a plus sign for international numbers. It does not call
        // onDialKey.
        button0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                appendDigits("+");
                return true;
            }
        });

        poundButton = (ImageButton)root.findViewById(R.id.imagebuttonpound);
        poundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigits("#");
                onDialKey(11);
            }
        });
        // If star was long-pressed first and the custom test screen permission is enabled, this
        // opens the debug settings slide view and resets the star flag. Otherwise it records a
        // pound long press.
        poundButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press on star followed by long press on pound opens the test screen
                if (starLongPressed && getApp().permissionChecker.isEnabled(PermissionKeys.Permission.display_custom_testscreen)) {
                    starLongPressed = false;
                    try {
                        BaseActivity activity = getBaseActivity();
                        // Only MainActivity can show slide views, so other host activities ignore
                        // the gesture. Any error is logged rather than thrown.
                        if (activity instanceof MainActivity) {
                            ((MainActivity)activity).displaySlideView(DebugSettingsFragment.class);
                        }
                    } catch (Throwable e) {
                        TraceLog.debugWithCause("MobileVoip", "", e);
                    }
                } else {
                    poundLongPressed = true;
                }
                return true;
            }
        });

        starButton = (ImageButton)root.findViewById(R.id.imagebuttonstar);
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigits("*");
                onDialKey(10);
            }
        });
        starButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A star long press after a pound long press only cancels the pound flag, so the
                // order must be star first, then pound.
                if (poundLongPressed) {
                    poundLongPressed = false;
                } else {
                    starLongPressed = true;
                }
                return true;
            }
        });
    }

    /**
     * Starts a call to the number in the field with the given title, but only for a logged-on
     * user. Otherwise it shows the login popup.
     */
    private void startCall(String title) {
        TraceLog.verbose("DIALER", "[" + getClass().getName() + "] > ########## startCall() -> " + title);

        MobileVoipApplication application = (MobileVoipApplication)getBaseActivity().getApplication();
        if (application.userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
            Editable number = numberInput.getText();

            // The type is reloaded right before dialing, so the CallManager always gets the menu's
            // current choice.
            callType = callTypeController.loadCallType();

            CallManager.getInstance().startCall("Dialer", callType, number.toString(), title, getBaseActivity());

            // For local access, SMS and top-up types, the shared current contact and call status
            // are reset and the field is emptied. A VoIP call leaves the number in place.
            if (callType == R.id.fab_local_access_type || callType == R.id.fab_sms_type || callType == R.id.fab_topup_type) {
                MobileApplication.instance.callEvents.setCurrentContact("", null);
                MobileApplication.instance.callEvents.setCallStatus(0);

                numberInput.setText("");
            }
        } else {
            showLoginPopup();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TraceLog.verbose("VIEW", "Creating Dialer Fragment");
        // Registering a click listener on the root makes it clickable, so taps on empty parts of
        // the dialer are consumed here instead of reaching views behind it.
        View root = inflater.inflate(getLayoutIds(), container, false);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        instance = this;

        contactsList = (ListView) root.findViewById(R.id.predictive_contacts);

        // Row clicks, scrolling and the contacts handler's reverse match and empty filter are only
        // set up when the layout shows the predictive list.
        if (contactsList.getVisibility() == View.VISIBLE) {
            getApp().contactsHandler.setReverseMatch(true);
            getApp().contactsHandler.setFilter("", true);


            contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // clicking on a call entry will call the selected contact with chosen call-type
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Dials a tapped row. The row's first number is copied into the field, because
                    // startCall reads the number from there.
                    final Contact contact = (Contact) adapterView.getItemAtPosition(position);

                    // Reloaded so the permission check below uses the current type.
                    callType = callTypeController.loadCallType();

                    if (contact != null) {
                        ArrayList<String> contactNumbers = contact.getNumberStrings();
                        // Only the first number of a contact is dialled, and it is copied into the
                        // field first, because startCall reads the field.
                        if (contactNumbers.size() > 0) {
                            boolean pendingDueToPermission = false;

                            // Rows whose first number is null or empty do nothing.
                            if (contactNumbers.get(0) != null && !contactNumbers.get(0).isEmpty() && numberInput != null) {
                                numberInput.setText(contactNumbers.get(0));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // The same two permission dialogs as the start button. At most
                                    // one applies, because the type is either VoIP or local
                                    // access.
                                    if (getBaseActivity() != null && callType == R.id.fab_voip_type && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                                        TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                                        pendingDueToPermission = true;
                                        getApp()
                                                .userAccountHandler
                                                .showDialog(getBaseResources().getString(R.string.Permission_Title),
                                                            getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                                                                new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            final BaseActivity activity = getBaseActivity();
                                                                            if (activity == null
                                                                            ||  (recordAudioRequested && !(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)))) {
                                                                                openAppInfoPage(); // Open app settings
                                                                            }
                                                                            else
                                                                            {
                                                                                recordAudioRequested = true;
                                                                                activity.pendingFragment = DialerFragment.this;
                                                                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                                                                            }
                                                                        }
                                                                    }),
                                                            new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel),
                                                                    null)
                                                );
                                    }

                                    if (getBaseActivity() != null && callType == R.id.fab_local_access_type && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                                        TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");

                                        pendingDueToPermission = true;
                                        getApp()
                                                .userAccountHandler
                                                .showDialog(getBaseResources().getString(R.string.Permission_Title),
                                                        getBaseResources().getString(R.string.Permission_Explanation_PhoneCall),
                                                        new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        final BaseActivity activity = getBaseActivity();
                                                                        if (activity == null
                                                                                ||  (callPhoneRequested && !(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)))) {
                                                                            openAppInfoPage(); // Open app settings
                                                                        }
                                                                        else
                                                                        {
                                                                            callPhoneRequested = true;
                                                                            activity.pendingFragment = DialerFragment.this;
                                                                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                                                                        }
                                                                    }
                                                                }),
                                                        new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel),
                                                                null)
                                                );
                                    }
                                }

                                // The call starts only when no permission dialog was shown. After
                                // a dialog, the tap has no further effect.
                                if (!pendingDueToPermission) {
                                    // Starred rows come from the call history, so the event is
                                    // counted as a last-called tap. All other rows count as
                                    // predictive-contact taps.
                                    if (contact.getStarred()) {
                                        mTracker.trackEvent(
                                                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Dialer),
                                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LastCalledContact),
                                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                                    } else {
                                        mTracker.trackEvent(
                                                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Dialer),
                                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_PredictiveContact),
                                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                                    }

                                    startCall(contact.getSortName());
                                }
                            }
                        }
                    }
                }
            });

            contactsList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(final AbsListView view, int scrollState) {
                    // After scrolling stops, the list snaps so that one row lines up with the top.
                    if (scrollState == SCROLL_STATE_IDLE) {

                        if (view != null) {

                            // Posted so the child positions read below reflect the finished
                            // layout.
                            view.post(new Runnable() {

                                @Override
                                public void run() {

                                    View item = contactsList.getChildAt(0);
                                    int firstItem = contactsList.getFirstVisiblePosition();

                                    // Snap to the item that is mostly visible
                                    if (item != null) {
                                        // If more than half of the top row is scrolled off, the
                                        // next row is used. For a row 120 high with top -70, 70 >
                                        // 60, so the list snaps to the next position.
                                        if (-item.getTop() > item.getHeight() / 2) {

                                            firstItem = firstItem + 1;
                                        }
                                    }
                                    contactsList.smoothScrollToPosition(firstItem);

                                    if (item != null) {

                                        // The branch runs when a row is taller than two-thirds of
                                        // the list. For a 300 high row in a 400 high list, 4500 >
                                        // 4000, so the list also jumps straight to the position
                                        // after a short delay.
                                        int actualHeight = item.getHeight() * 15;
                                        int currentHeight = contactsList.getHeight() * 10;

                                        if (actualHeight > currentHeight) {
                                            final int index = firstItem;
                                            // smoothScrollBy(0, 0) stops any running smooth scroll
                                            // before setSelection jumps to the row.
                                            contactsList.postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    contactsList.smoothScrollBy(0, 0);
                                                    contactsList.setSelection(index);

                                                }
                                            }, 20L);
                                        }
                                    }
                                }

                            });
                        }
                    }

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int visibleItemCountHeight) {

                }

            });
        }

        // Assigned before the buttons are wired. The row click handler checks it for null, because
        // it is set after that listener.
        numberInput = (EditText) root.findViewById(R.id.dialpad_edittext);

        // non soft keyboard
        disableSoftKeyboard(numberInput);

        // initCallTypeButton creates callTypeController. The start button and row handlers read it
        // only when clicked, so this order works as long as no click arrives during view creation.
        initDigitButtons(root);

        initStartCallButton(root);

        initDeleteButton(root);

        initCallTypeButton(root);

        initCloseButton(root);

        // Passing Unknown and null always counts as a state change, so the shared adapter gets
        // built the first time any dialer view is created.
        if(spinnerAdapter == null){
            onUserStateChanged(getBaseActivity(), IUserAccount.UserState.Unknown, null);
        }

        return root;
    }

    /**
     * Static, so the layout id can be read without an instance.
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_dialer;
    }

    /**
     * Hides the call type bottom sheet before teardown, so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        if (callTypeController != null) {
            callTypeController.hideSheet();
        }

        super.onDestroy();
    }

    /**
     * Restores the default soft input mode set in onResume, drops focus and stops the contacts
     * handler while the screen is not shown.
     */
    @Override
    public void onPause() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        numberInput.clearFocus();
        getApp().contactsHandler.stop();
        super.onPause();
    }

    /**
     * Tells the contacts handler the dialer is on screen, reloads the call type and restores the
     * number and caret from the shared call events.
     */
    @Override
    public void onResume() {
        super.onResume();

        getApp().contactsHandler.setScreenKind(AppPhoneDataControl.ScreenKind.Dialer);
        callType = callTypeController.loadCallType();

        // The call status value from callEvents is used as the caret index to restore.
        String enteredNumber = getApp().callEvents.getCurrentPhoneNumber();
        int selectionIndex = getApp().callEvents.getCallStatus();

        // With a stored number, the filter is rebuilt from it. Without one, the list is refreshed
        // using the handler's existing filter.
        if (enteredNumber != null) {
            numberInput.setText(enteredNumber);
            getApp().contactsHandler.setFilter(enteredNumber.replaceAll("[^0-9,+]", ""), true);
            TraceLog.verbose("DIALER", "[" + getClass().getName() + "] > onResume() -> updateContactView() clearList: " + (enteredNumber.length() == 0));

            updateContactView(false);

            // The index is clamped to the text length. For "555" and a stored index of 7, the
            // caret goes to 3. A value of 0 or less leaves the caret where setText put it.
            if (selectionIndex > 0) {
                // Just for safety, if the length of the number is less than the selectionIndex, clamp it to the length
                int selection = numberInput.getText().length() < selectionIndex ? numberInput.getText().length() : selectionIndex;

                numberInput.setSelection(selection);
            }
        }
        else
        {
            updateContactView(false);
        }

        refreshPage(true);

        // Keeps the system keyboard hidden while the dialer is in front. onPause resets this mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Subscribes to app broadcasts. The filter-changed and call-log-changed events rebuild the
     * list.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        TraceLog.info("FRAGMENT", "[DailerFragment] - registerBroadcastReceivers: Register receivers");

        subscription.register( "solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR",
                            new BroadcastEvents.IntentReceiver() {
                                @Override
                                public void receive(Intent intent) {
                                    intent.getIntExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", R.id.fab_voip_type);
                                }
                            });

        subscription.register( "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",
                            new BroadcastEvents.IntentReceiver() {
                            @Override
                            public void receive(Intent intent) {
                                IUserAccount.UserState lastState = IUserAccount.UserState.Unknown;
                                IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", lastState.getId()));
                                IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", lastState.getId()));
                            }
                        });

        // Rebuilds the list when the contacts handler reports a new filter, but only while the
        // list is shown. The page is refreshed as well when the field has focus.
        subscription.register( "solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED",
                            new BroadcastEvents.IntentReceiver() {
                            @Override
                            public void receive(Intent intent) {
                                TraceLog.verbose("DIALER", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_DIALER_CONTACT_FILTER_CHANGED -> call updateContactView()");
                                if (contactsList != null && contactsList.getVisibility() == View.VISIBLE) {
                                    updateContactView(false);

                                    if (numberInput.hasFocus()) {
                                        refreshPage(true);
                                    }
                                }
                            }
        });

        // A changed call log rebuilds the list, so the recent calls shown for an empty field stay
        // current.
        subscription.register( "solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED",
                new BroadcastEvents.IntentReceiver() {
                    @Override
                    public void receive(Intent intent) {
                        TraceLog.verbose("CALLLOG", "DIALER -> Call Log Changed < BROADCASTID_CALL_LOG_CHANGED >");

                        getBaseActivity();

                        updateContactView(false);
                    }
                });
    }

    void onDialKey(int digit) {
    }
}
