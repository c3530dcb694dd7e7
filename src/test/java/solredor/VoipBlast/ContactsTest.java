/*
 * Fills the Robolectric contacts and call-log providers with three contacts and two past calls,
 * then starts the app and checks what its screens show. The checks cover the dial pad's
 * suggestions, the history tab, the contacts list with its search and filters, the contact
 * details, and the intent a call from them starts. Screens.visibleTexts flattens a view into
 * "ClassName: text" strings, so most assertions compare those lists in display order. tab, tap,
 * search and tapRow each perform one user action and then let AppRun.idle run the work it posted
 * before the next check.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import GarleLin.UserAccount.IUserAccount.UserState;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.robolectric.shadows.ShadowApplication;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.PhoneProviders;

/**
 * The qualifier fixes a 411 × 891 dp screen, so the layout the assertions read, including the
 * detail pane, is the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
public class ContactsTest {
    private AppRun run;

    /**
     * Contacts and calls are written before AppRun starts, so the app's first load already
     * includes them.
     */
    @Before
    public void phoneWithContactsAndCalls() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.RECORD_AUDIO);
        PhoneProviders.install();
        // One starred contact, one with two mobile numbers and one plain contact. The two calls
        // are 1 h and 2 h old, so the outgoing call to the two-number contact is the newest.
        addContact("Anna Berg", true, "+31612345678");
        addContact("Bert Cools", false, "+32470111222", "+3221234567");
        addContact("Carla Dijk", false, "+4915112345");
        addCall("+32470111222", "Bert Cools", CallLog.Calls.OUTGOING_TYPE, 3_600_000);
        addCall("+4915112345", "Carla Dijk", CallLog.Calls.INCOMING_TYPE, 7_200_000);
        run = AppRun.withAccount("alice", "secret", 2_500_000);
    }

    @After
    public void stop() {
        run.close();
    }

    /**
     * Builds a contact the way the contacts provider stores it: a raw contact row carrying the
     * starred flag, then data rows that point at its id.
     */
    private static void addContact(String name, boolean starred, String... numbers) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.STARRED, starred ? 1 : 0);
        // The id parsed from the returned URI links each data row to this raw contact.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, row);
        // Each number gets its own phone row, all typed as mobile, which the details list shows as
        // "Mobile".
        for (String number : numbers) {
            row = new ContentValues();
            row.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, row);
        }
    }

    /**
     * ago is milliseconds before now; for example, 3_600_000 dates the call one hour back. Every
     * call lasts 60, and a null name leaves the app to find one.
     */
    private static void addCall(String number, String name, int type, long ago) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.CACHED_NAME, name);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis() - ago);
        call.put(CallLog.Calls.DURATION, 60);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /**
     * The visible texts under the view, in the order visibleTexts walks them.
     */
    private List<String> texts(int viewId) {
        List<String> out = new ArrayList<>();
        Screens.visibleTexts(run.main.findViewById(viewId), out);
        return out;
    }

    /**
     * Switches the bottom navigation tab as a tap would, then idles.
     */
    private void tab(int id) throws InterruptedException {
        ((BottomNavigationView) run.main.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        AppRun.idle();
    }

    private void tap(int id) throws InterruptedException {
        run.main.findViewById(id).performClick();
        AppRun.idle();
    }

    /**
     * Setting the text fires any text listener on the search field; idling lets the filtered list
     * rebuild.
     */
    private void search(String text) throws InterruptedException {
        ((EditText) run.main.findViewById(R.id.edittextsearchinput)).setText(text);
        AppRun.idle();
    }

    /** Taps the row of the list that shows the text. */
    private static void tapRow(ListView list, String text) throws InterruptedException {
        // Only rows currently laid out as children are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> shown = new ArrayList<>();
            Screens.visibleTexts(list.getChildAt(i), shown);
            // endsWith ignores the class prefix, so rows shown as "TextView: " and as
            // "MaterialTextView: " both match.
            if (shown.stream().anyMatch(t -> t.endsWith("TextView: " + text))) {
                // Child indexes count from the first visible row, so the adapter position adds
                // getFirstVisiblePosition; child 2 with first visible 5 is position 7.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    private void pickFilter(String name) throws InterruptedException {
        tap(R.id.imagebuttoncontactfilter);
        // The filter choices open in a popup window; its content view is the list tapped.
        tapRow((ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), name);
    }

    @Test
    public void dialPadSuggestsTheLastCallThenTheContactMatchingTheDigits() throws Exception {
        run.logOn("alice", "secret", UserState.LoggedOn);
        tap(R.id.fab_dialpad);
        // With no digits typed, the suggestion is the most recent call, the outgoing one an hour
        // ago, labelled "Last called".
        assertEquals(List.of("TextView: Bert Cools", "TextView: +32470111222", "TextView: Last called"), texts(R.id.predictive_contacts));

        // Among the four stored numbers, only +4915112345 contains 491, so typing 4, 9, 1 narrows
        // the suggestions to that contact.
        tap(R.id.imagebutton4);
        tap(R.id.imagebutton9);
        tap(R.id.imagebutton1);
        assertEquals(List.of("TextView: Carla Dijk", "TextView: +4915112345"), texts(R.id.predictive_contacts));
        ((EditText) run.main.findViewById(R.id.dialpad_edittext)).setText("+4915112345");
        tap(R.id.fab_start_call);
        // The call screen gets the contact's name in this extra, under the app's own key spelling,
        // even though the number was typed.
        assertEquals("Carla Dijk", Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("MobibleVoipCallActivity_Name"));
    }

    @Test
    public void historyListsThePastCallsNewestFirst() throws Exception {
        // The history tab is the one selected when the app starts.
        assertEquals(R.id.nav_history, ((BottomNavigationView) run.main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        List<String> rows = texts(R.id.ListViewHistory);
        // Three texts per call, two calls, six in all. The 1 h old call comes before the 2 h old
        // one.
        assertEquals(rows.toString(), 6, rows.size());
        assertEquals("TextView: Bert Cools", rows.get(0));
        assertEquals("TextView: +32470111222", rows.get(2));
        assertEquals("TextView: Carla Dijk", rows.get(3));
        assertEquals("TextView: +4915112345", rows.get(5));
    }

    @Test
    public void aCallFromANumberInTheAddressBookIsNamedAfterTheContact() throws Exception {
        // A call a minute old from the starred contact's number with no cached name, so the app
        // has to look the name up in the contacts.
        addCall("+31612345678", null, CallLog.Calls.INCOMING_TYPE, 60_000);
        // The log changed after startup, so the app is told to reload it.
        run.app.contactsHandler.refreshCallLog();
        assertTrue(AppRun.await(() -> texts(R.id.ListViewHistory).contains("TextView: Anna Berg")));
    }

    @Test
    public void contactDetailsShowTheNumbersAndCallOne() throws Exception {
        run.logOn("alice", "secret", UserState.LoggedOn);
        tab(R.id.nav_contacts);
        pickFilter("ALL Contacts");
        tapRow(run.main.findViewById(R.id.ListViewMultipleContact), "Bert Cools");

        ListView numbers = run.main.findViewById(R.id.ListViewPhoneList);
        List<String> shown = texts(R.id.ListViewPhoneList);
        // Both numbers of the two-number contact, each followed by its type, in the app's order,
        // which differs from the insertion order.
        assertEquals(List.of("MaterialTextView: +3221234567", "MaterialTextView: Mobile", "MaterialTextView: +32470111222", "MaterialTextView: Mobile"), shown);

        // Selects one number; the VOIP button in the detail pane then calls that number.
        tapRow(numbers, "+3221234567");
        run.main.findViewById(R.id.detail_pane).findViewById(R.id.fab_voip_type).performClick();
        Intent call = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The call screen's class and the number extra, under the app's own key spelling.
        assertEquals("solredor.MobileVoip.ui.activities.CallActivity", call.getComponent().getClassName());
        assertEquals("+3221234567", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
    }

    @Test
    public void searchAndFilterNarrowTheContactsAndAnEmptySearchShowsAll() throws Exception {
        tab(R.id.nav_contacts);
        pickFilter("ALL Contacts");
        List<String> all = texts(R.id.ListViewMultipleContact);
        // the starred contact heads the list under the favourites star, then stands under its letter
        assertEquals(List.of("TextView: Anna Berg", "TextView: A", "TextView: Anna Berg",
                "TextView: B", "TextView: Bert Cools", "TextView: C", "TextView: Carla Dijk"), all);
        // The favourites star image is shown in the list.
        assertEquals(View.VISIBLE, run.main.findViewById(R.id.ListViewMultipleContact).findViewById(R.id.ImageFavorite).getVisibility());

        tap(R.id.imagebuttonsearch);
        // Of the three names, only one contains "ert", and its letter header stays with it.
        search("ert");
        assertEquals(List.of("TextView: B", "TextView: Bert Cools"), texts(R.id.ListViewMultipleContact));
        // Clearing the search restores exactly the unfiltered list.
        search("");
        assertEquals(all, texts(R.id.ListViewMultipleContact));

        // Favorites keeps only the starred contact; VOIP Users then leaves it out.
        pickFilter("Favorites");
        assertEquals(List.of("TextView: A", "TextView: Anna Berg"), texts(R.id.ListViewMultipleContact));
        pickFilter("VOIP Users");
        assertFalse(texts(R.id.ListViewMultipleContact).contains("TextView: Anna Berg"));
    }

    @Test
    public void theContactsTabWorksAgainAfterTheDialPadOverItCloses() throws Exception {
        // A second provider account holding the starred contact's number.
        run.server.addAccount("bob", "pw").addNumber("+31612345678", true);
        run.logOn("alice", "secret", UserState.LoggedOn);
        tab(R.id.nav_contacts);
        pickFilter("ALL Contacts");
        // The account appears as its own row only once the app has fetched it, so the test waits
        // for it.
        assertTrue(AppRun.await(() -> texts(R.id.ListViewMultipleContact).contains("TextView: bob +31612345678 bob")));
        List<String> all = texts(R.id.ListViewMultipleContact);

        // Opens the dial pad over the contacts tab and types 4, which brings up a suggestion for
        // +4915112345.
        tap(R.id.fab_dialpad);
        tap(R.id.imagebutton4);
        assertTrue(texts(R.id.predictive_contacts).contains("TextView: +4915112345"));
        // Back closes the dial pad; the contacts list underneath must be unchanged.
        run.main.onBackPressed();
        AppRun.idle();
        assertEquals(all, texts(R.id.ListViewMultipleContact));

        // VOIP Users shows only the provider account's row, under its letter.
        pickFilter("VOIP Users");
        assertEquals(List.of("TextView: B", "TextView: bob +31612345678 bob"), texts(R.id.ListViewMultipleContact));
        tapRow(run.main.findViewById(R.id.ListViewMultipleContact), "bob +31612345678 bob");
        assertEquals("MaterialTextView: bob +31612345678 bob", texts(R.id.detail_pane).get(0));
        run.main.onBackPressed();
        AppRun.idle();
        // The Phone filter lists address-book contacts; the detail pane starts with the name, then
        // each number and its type.
        pickFilter("Phone");
        tapRow(run.main.findViewById(R.id.ListViewMultipleContact), "Bert Cools");
        assertEquals(List.of("MaterialTextView: Bert Cools", "MaterialTextView: +3221234567", "MaterialTextView: Mobile",
                "MaterialTextView: +32470111222", "MaterialTextView: Mobile"), texts(R.id.detail_pane).subList(0, 5));
        run.main.onBackPressed();
        AppRun.idle();
        pickFilter("ALL Contacts");
        // Leaving the tab and coming back keeps the ALL list as it was.
        tab(R.id.nav_history);
        tab(R.id.nav_contacts);
        assertEquals(all, texts(R.id.ListViewMultipleContact));
    }

    @Test
    public void theFiltersWorkAfterARecipientWasLookedUpWhileTheContactsWerePaused() throws Exception {
        // Visits contacts first so its screen exists, then leaves it paused while the messages tab
        // looks up a recipient.
        tab(R.id.nav_contacts);
        tab(R.id.nav_messages);
        tap(R.id.new_message_button);
        ((EditText) run.main.findViewById(R.id.layout_history_sms_edittext_recipient)).setText("Be");
        AppRun.idle();
        tab(R.id.nav_contacts);
        // Back on contacts, the Favorites filter must still narrow the list to the starred
        // contact.
        pickFilter("Favorites");
        assertEquals(List.of("TextView: A", "TextView: Anna Berg"), texts(R.id.ListViewMultipleContact));
    }

    @Test
    public void aFirstVoipCallFromContactDetailsWithoutTheMicrophonePermissionAsksForIt() throws Exception {
        // The microphone permission is denied, so the VOIP button has to ask for it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        run.logOn("alice", "secret", UserState.LoggedOn);
        tab(R.id.nav_contacts);
        pickFilter("ALL Contacts");
        tapRow(run.main.findViewById(R.id.ListViewMultipleContact), "Bert Cools");
        tapRow(run.main.findViewById(R.id.ListViewPhoneList), "+3221234567");
        run.main.findViewById(R.id.detail_pane).findViewById(R.id.fab_voip_type).performClick();
        AppRun.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(run.main).getLastRequestedPermission();
        assertTrue(asked != null && List.of(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    }
}
