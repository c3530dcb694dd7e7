/*
 * Exercises the messages tab on a fixed screen size, with the user logged on against the local
 * provider server at a chosen balance. Helpers play the user's part: startLoggedOn opens the tab,
 * compose fills recipients and text, send clicks send, and each runs the main looper afterwards so
 * the UI has caught up. listed reads the conversations from the history list's adapter, and
 * toastText joins all texts of the latest toast, so the tests can check both what the server
 * received and what the user sees.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import GarleLin.UserAccount.IUserAccount.UserState;
import app.comms.CallSession;
import app.comms.ConversationManager;
import app.comms.SmsStorage;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import solredor.MobileVoip.ui.widgets.ContactsTextView;

/**
 * Messages through the service: the compose screen's counter, sending to several recipients through
 * the core to the provider, the conversation list with the delivery status, and the refusals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MessagesTest {
    /**
     * Set in startLoggedOn, which each test calls first, and closed in stop.
     */
    private AppRun run;

    @After
    public void stop() {
        run.close();
    }

    private void startLoggedOn(long balance) throws Exception {
        // The balance decides whether a send can succeed: the second test passes 0 to see a send
        // fail.
        run = AppRun.withAccount("alice", "secret", balance);
        run.logOn("alice", "secret", UserState.LoggedOn);
        ((BottomNavigationView) run.main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_messages);
        AppRun.idle();
    }

    /** Opens a new message, picks the recipients and types the text, as the user does. */
    private void compose(String text, String... recipients) throws InterruptedException {
        run.main.findViewById(R.id.new_message_button).performClick();
        AppRun.idle();
        ContactsTextView to = run.main.findViewById(R.id.layout_history_sms_edittext_recipient);
        // Each recipient is added as a NamedNumber with the number as both name and number.
        for (String number : recipients) to.addObject(new CallSession.NamedNumber(number, number, null));
        ((EditText) run.main.findViewById(R.id.layout_history_sms_edittext_text)).setText(text);
        AppRun.idle();
    }

    private void send() throws InterruptedException {
        run.main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppRun.idle();
    }

    private String counter() {
        return ((TextView) run.main.findViewById(R.id.layout_history_sms_textview_counter)).getText().toString();
    }

    private ArrayList<ConversationManager.Conversation> listed() {
        ListView list = run.main.findViewById(R.id.ListViewHistory);
        ArrayList<ConversationManager.Conversation> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            out.add((ConversationManager.Conversation) list.getAdapter().getItem(i));
        return out;
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        List<String> out = new ArrayList<>();
        collect(toast.getView(), out);
        return String.join(" ", out);
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void messageToTwoNumbersReachesBothIsListedDeliveredAndItsConversationDeletes() throws Exception {
        startLoggedOn(2_500_000);
        compose("Hello there", "+31612345678", "+32470111222");
        // "11/160": the 11 characters of "Hello there" fit in one message of 160.
        assertEquals("11/160", counter());
        ((EditText) run.main.findViewById(R.id.layout_history_sms_edittext_text)).setText("x".repeat(170));
        // 170 characters no longer fit in one message: they fill one part of 153 and leave 17 for
        // the next, shown as 17/153.
        assertEquals("17/153", counter());
        ((EditText) run.main.findViewById(R.id.layout_history_sms_edittext_text)).setText("Hello there");

        send();
        // Waits for the second recipient, then checks that each number received exactly the one
        // text.
        assertTrue(AppRun.await(() -> run.server.messagesTo("+32470111222").size() == 1));
        assertEquals(List.of("Hello there"), run.server.messagesTo("+31612345678"));
        assertEquals(List.of("Hello there"), run.server.messagesTo("+32470111222"));
        // A successful send clears the text field.
        assertEquals("", ((EditText) run.main.findViewById(R.id.layout_history_sms_edittext_text)).getText().toString());

        // Back leaves the compose screen for the conversation list, with its new-message button
        // and title.
        run.main.onBackPressed();
        assertEquals(View.VISIBLE, run.main.findViewById(R.id.new_message_button).getVisibility());
        assertEquals("Message", ((AppCompatActivity) run.main).getSupportActionBar().getTitle());
        // One conversation per recipient, each listed with its last message in status
        // sendResponseSuccess once the provider confirms.
        assertTrue(AppRun.await(() -> listed().size() == 2 && listed().stream().allMatch(
                c -> c.getLastMessage().status == SmsStorage.SmsMessage.Status.sendResponseSuccess)));
        List<String> rows = new ArrayList<>();
        Screens.visibleTexts(run.main.findViewById(R.id.ListViewHistory), rows);
        // Screens.visibleTexts prefixes each text with its view's class name, as the expected
        // strings show.
        assertTrue(rows.toString(), rows.contains("MaterialTextView: +31612345678") && rows.contains("MaterialTextView: Hello there"));

        // Deleting by the last message's address removes that whole conversation, leaving one.
        run.app.contactsHandler.deleteSms(listed().get(0).getLastMessage().address);
        assertTrue(AppRun.await(() -> listed().size() == 1));
    }

    @Test
    public void noRecipientNoTextOrNoBalanceSendsNothing() throws Exception {
        // A zero balance lets the last send of this test be stored but fail.
        startLoggedOn(0);
        compose("Hello there");
        send();
        // toastText joins texts with spaces, so trim removes the padding left by empty views.
        assertEquals(run.main.getString(R.string.HistoryDetailsSmsActivity_NoRecipient), toastText().trim());

        // With a recipient but no text, the refusal is the no-message one.
        compose("", "+31612345678");
        send();
        assertEquals(run.main.getString(R.string.HistoryDetailsSmsActivity_NoMessage), toastText().trim());

        ((EditText) run.main.findViewById(R.id.layout_history_sms_edittext_text)).setText("Hello there");
        // With both recipient and text present the message is sent on, and the zero balance makes
        // it fail.
        send();
        run.main.onBackPressed();
        // The failed message still appears in the list, with status sendResponseFailed.
        assertTrue(AppRun.await(() -> listed().size() == 1
                && listed().get(0).getLastMessage().status == SmsStorage.SmsMessage.Status.sendResponseFailed));
        // Nothing reached the server.
        assertEquals(List.of(), run.server.messagesTo("+31612345678"));
    }
}
