/*
 * Header bar for the contacts container, holding a search button with a text input, an add-contact
 * button and a filter button. Each refreshPage call, made from onCreateView and onResume, builds
 * an intent with all three visibility flags set and passes it to showActionBarButtons, which puts
 * the saved search text back into the input. Typing stores the text in the static searchText and
 * broadcasts a filter-changed intent carrying it, so the text outlives any single instance of this
 * fragment. The filter button clears the search and opens a popup placed beside the button, and
 * onPause dismisses that popup.
 */
package app.contacts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import app.contactfilter.ContactFilterPopup;
import app.log.TraceLog;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

public class ContainerHeaderFragment extends BaseFragment {

    // Last entered search text, shared by all instances
    private static String searchText = null;
    private ImageButton searchButton;
    private EditText searchInput;
    private ImageButton addContactButton;
    private ImageButton filterContactButton;
    /**
     * Set in onCreateView, so onPause, which dismisses it, relies on the view having been created
     * first.
     */
    private ContactFilterPopup filterPopup;

    public ContainerHeaderFragment() {
        TraceLog.verbose("CONTAINER", "Constructor Container Footer Fragment");
    }

    /**
     * Only logs and calls the no-argument constructor, so no arguments bundle is attached.
     */
    public static final ContainerHeaderFragment newInstance() {
        TraceLog.verbose("CONTAINER", "ContainerHeaderFragment > newInstance");
        return new ContainerHeaderFragment();
    }

    /**
     * Shows or hides the action bar buttons as requested by the intent extras.
     */
    private void showActionBarButtons(Intent intent) {
        // A null intent leaves every button and the input exactly as they were.
        if (intent == null) {
            TraceLog.debug("MobileVOIP", "Missing intent for showing ActionBar Buttons");
            return;
        }
        // A missing extra reads as false, which hides the matching button.
        Boolean bShowSearch = intent.getBooleanExtra("SearchButtonVisible", false);
        Boolean bShowAddContact = intent.getBooleanExtra("AddContactButtonVisible", false);
        Boolean bShowFilterContact = intent.getBooleanExtra("FilterContactButtonVisible", false);

        // The input starts hidden and is shown again below only when search is enabled and saved
        // text exists.
        searchInput.setVisibility(View.GONE);

        TraceLog.verbose("CONTAINER", "[" + this.getClass().getName() + "] > showActionBarButtons() > " +
                "search: " + Boolean.toString(bShowSearch) +
                ", add contact: " + Boolean.toString(bShowAddContact) +
                ", filter contact: " + Boolean.toString(bShowFilterContact));

        if (bShowSearch) {
            searchButton.setVisibility(View.VISIBLE);
            String newSearchText = searchText;
            TraceLog.warn("SEARCH", "SearchText: " + newSearchText);
            // Example: saved text "ann" is written into the field and the field is shown, while
            // null or "" keeps it hidden with only the search button visible. Writing the text
            // runs the text watcher, which broadcasts a filter change when it differs from what
            // the field held.
            if ((newSearchText == null) || (newSearchText.length() == 0)) {
                searchInput.setVisibility(View.GONE);
            } else {
                // show search input and set value
                searchInput.setText(newSearchText);
                searchInput.setVisibility(View.VISIBLE);
            }
        } else {
            // With search turned off, the contacts handler's filter is set to the empty string
            // before the button is hidden.
            getApp().contactsHandler.setFilter("");
            searchButton.setVisibility(View.GONE);
        }
        if (bShowAddContact) {
            addContactButton.setVisibility(View.VISIBLE);
        } else {
            addContactButton.setVisibility(View.GONE);
        }
        if (bShowFilterContact) {
            filterContactButton.setVisibility(View.VISIBLE);
        } else {
            filterContactButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the text now in the input field; the local searchText shadows the static field, so the
     * saved value plays no part. A missing input view or null text counts as empty and gives
     * false.
     */
    public boolean hasSearchText() {
        Editable text;
        String searchText = "";
        if (searchInput != null) {
            text = searchInput.getText();
            if (text != null) {
                searchText = text.toString();
            }
        }
        return !searchText.isEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the returned view is attached by
        // the fragment manager.
        View thisView = inflater.inflate(R.layout.fragment_container_header, container, false);

        // init Search button and input field
        searchButton = thisView.findViewById(R.id.imagebuttonsearch);
        searchButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        searchInput = thisView.findViewById(R.id.edittextsearchinput);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TraceLog.verbose("CONTAINER", "[" + this.getClass().getName() + "] > onClick() -> Search Contact");
                // Showing and focusing the input triggers the focus listener, which opens the soft
                // keyboard; one analytics click is then recorded.
                searchInput.setVisibility(View.VISIBLE);
                searchInput.requestFocus();
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SearchContact),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus leaves, an empty field is hidden again, leaving only the button,
                // while non-empty text stays visible so the active filter is still shown. The
                // keyboard is closed in both cases using the input's window token.
                if (!hasFocus) {
                    searchInput.clearFocus();
                    if ((searchInput.getText() == null) || (searchInput.getText().length() == 0)) {
                        searchInput.setVisibility(View.GONE);
                    }
                    // Hide software keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                } else {
                    // Show software keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, InputMethod.SHOW_EXPLICIT);
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            // Text as it was before the current edit, captured in beforeTextChanged and compared
            // in afterTextChanged.
            String previousText = "";

            @Override
            public void afterTextChanged(Editable s) {
                TraceLog.verbose("CONTAINER", "[" + this.getClass().getName() + "] > afterTextChanged() -> old: '" + previousText + "', new: '" + s.toString() + "'");
                // The static value is updated on every change, even when the text is the same, so
                // showActionBarButtons restores the latest text.
                searchText = s.toString();
                // Broadcasts only on a real change. Example: "an" becoming "ann" sends SearchText
                // "ann" with UpdateContacts true, while setting the same text again sends nothing.
                if (previousText.compareTo(s.toString()) != 0) {
                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED");
                    intent.putExtra("UpdateContacts", true);
                    intent.putExtra("SearchText", s.toString());
                    getBaseActivity().sendBroadcast(intent);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before the edit is applied, so this records the old text.
                previousText = s.toString();
                TraceLog.verbose("CONTAINER", "[" + this.getClass().getName() + "] > beforeTextChanged() -> s: '" + s + "' count: " + count + ", after: " + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TraceLog.verbose("CONTAINER", "[" + this.getClass().getName() + "] > onTextChanged() -> s: '" + s + "' before: " + before + ", count: " + count);
            }
        });

        /**
         *  Add new contact button
         */
        addContactButton = thisView.findViewById(R.id.imagebuttoncontactadd);
        addContactButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TraceLog.verbose("CONTAINER", "[" + this.getClass().getName() + "] > onClick() -> Add Contact");
                // ACTION_INSERT on the contacts content URI asks the system for a new-contact
                // editor.
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                // A handling activity is checked for first, and the try still catches
                // ActivityNotFoundException if starting fails anyway. Both failures report the
                // same status message, with 1 as the second argument after the exception and 0
                // when no handler exists.
                if (BaseActivity.isIntentSupported(getBaseActivity(), intent)) {
                    try {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_AddContact),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
                        getBaseActivity().startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), 1, 0);
                    }
                } else {
                    getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), 0, 0);
                }
            }
        });

        /**
         *  Filter contact selection button
         */
        filterPopup = ContactFilterPopup.getInstance(getBaseActivity());
        filterContactButton = thisView.findViewById(R.id.imagebuttoncontactfilter);
        filterContactButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
        filterContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TraceLog.verbose("CONTAINER", "[" + this.getClass().getName() + "] > onClick() -> Filter Contact");
                // Clearing the field runs the text watcher, which broadcasts an empty SearchText
                // if the field held text, and the input is hidden before the popup opens.
                searchInput.setText("");
                searchInput.setVisibility(View.GONE);
                /**
                 * Show the filter popup positioned relative to the clicked filter button.
                 */
                int[] location = new int[2];
                int statusBarHeight = getStatusBarHeight();
                // Fills location with the button's top-left corner in screen coordinates.
                v.getLocationOnScreen(location);
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ContactsFilter),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
                // Example: a 48 by 48 button at screen (600, 80) with a 24 pixel status bar gives
                // show(56, 648, 48, navigation bar height); the first value is the button top less
                // the status bar and the second is its right edge.
                filterPopup.show(location[1] - statusBarHeight,
                        location[0] + v.getWidth(),
                        v.getHeight(),
                        getNavigationBarHeight());
            }
        });
        // Applies the button visibility now that every view exists; showActionBarButtons
        // dereferences them, so refreshPage must not run before this point.
        refreshPage(true);
        return thisView;
    }

    @Override
    public void onPause() {
        super.onPause();
        TraceLog.verbose("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() > ");
        // Closes the popup so it is not left open while the fragment is paused.
        filterPopup.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        TraceLog.verbose("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() > ");
        refreshPage(true);
    }

    @Override
    public void refreshPage(boolean bVisible) {
        // A hidden page is left untouched, and super is not called either.
        if (!bVisible)
            return;
        super.refreshPage(bVisible);
        // The intent is never started and serves only as a carrier of flags; showActionBarButtons
        // reads just the three Visible extras.
        Intent intent = new Intent();
        intent.putExtra("ShowActionBarButtons", true);
        intent.putExtra("SearchButtonVisible", true);
        intent.putExtra("AddContactButtonVisible", true);
        intent.putExtra("FilterContactButtonVisible", true);
        showActionBarButtons(intent);
    }

    /**
     * Same layout resource that onCreateView inflates.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_container_header;
    }
}
