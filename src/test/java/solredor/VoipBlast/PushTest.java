/*
 * Simulates push delivery by starting the app's messaging service with a Bundle. The tests then
 * check the provider's account, the notification manager, the toolbar badge, the inbox fragment
 * and the dialogs and intents the app opens. Each test builds its own AppRun in
 * try-with-resources, so close runs even when an assertion fails. Background behaviour is reached
 * by pausing and stopping the main activity through its Robolectric controller; in the foreground,
 * a push raises a dialog instead. The helpers read the badge text, the inbox adapter's message ids
 * and the fragment in a pane, and await polls them while the app finishes handling each push.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.Vtp.Proxy;
import app.adapters.NotiboxAdapter;
import app.callerid.NotiboxFragment;
import app.contacts.ContactsFragment;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push: the token reaches the provider after log-on; a pushed message lands in the inbox, where the
 * user reads and deletes it; other view types open their screen or update the proxies silently.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Delivers a push message as Firebase does: the app's messaging service started with its Bundle. */
    private static void push(AppRun run, String... keyValues) throws Exception {
        // keyValues alternates keys and values, so ("viewtype", "7") puts viewtype=7; the fixed
        // "from" entry goes in first.
        Bundle data = new Bundle();
        data.putString("from", "1234");
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        // setPackage makes the intent explicit to this app, so its own messaging service receives
        // it.
        run.app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(run.app.getPackageName()).putExtras(data));
        // Runs the started service through AppRun, so the push is handled before push returns.
        run.runStartedServices();
    }

    private static TextView badge(AppRun run) {
        // The badge is the action view of the notifications menu item in the main toolbar, and its
        // text is the unread count.
        return (TextView) ((Toolbar) run.main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.nav_notifications).getActionView();
    }

    /** The message ids the inbox shows, in order. */
    private static List<Integer> inbox(ExpandableListView list) {
        List<Integer> ids = new ArrayList<>();
        // Reads the adapter's message list directly, in display order.
        for (NotiboxMessage m : ((NotiboxAdapter) list.getExpandableListAdapter()).messages) ids.add(m.m_MessageSatusID);
        return ids;
    }

    private static Fragment shown(AppRun run, int pane) {
        // The fragment currently placed in that container id, or null.
        return ((FragmentActivity) run.main).getSupportFragmentManager().findFragmentById(pane);
    }

    @Test
    public void tokenIsRegisteredAndAPushLandsInTheInboxWhereItIsReadAndDeleted() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            run.logOn("alice", "secret", UserState.LoggedOn);
            // The token the Firebase instance id hands out; the provider account must end up
            // holding it.
            String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
            assertTrue(AppRun.await(() -> {
                // Each poll runs the started services again; the checked ClassNotFoundException is
                // wrapped to fit the lambda.
                try { run.runStartedServices(); } catch (ClassNotFoundException e) { throw new AssertionError(e); }
                return token.equals(run.server.account("alice").pushToken);
            }));

            // In the background the push becomes a system notification and the badge counts it.
            ActivityController<?> mainScreen = ReflectionHelpers.getField(shadowOf(run.main), "controller");
            mainScreen.pause().stop();
            // View type 7 in the background: exactly one system notification titled by the push.
            push(run, "viewtype", "7", "title", "Welcome", "content", "Calls to Spain are cheaper now",
                    "messagestatusid", "42", "messagestatuscreated", "1700000000000", "username", "Alice");
            NotificationManager notifications = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> posted = shadowOf(notifications).getAllNotifications();
            assertEquals(1, posted.size());
            assertEquals("Welcome", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
            assertTrue(AppRun.await(() -> "1".contentEquals(badge(run).getText())));

            // The user comes back and opens the inbox from the badge.
            mainScreen.start().resume();
            // Tapping the badge opens the inbox in the main pane.
            badge(run).performClick();
            assertTrue(AppRun.await(() -> shown(run, R.id.main_pane) instanceof NotiboxFragment));
            ExpandableListView list = run.main.findViewById(R.id.notibox_list);
            assertTrue(AppRun.await(() -> inbox(list).contains(42)));

            // Expanding the message marks it read, so the badge drops to 0.
            list.expandGroup(inbox(list).indexOf(42));
            assertTrue(AppRun.await(() -> "0".contentEquals(badge(run).getText())));

            // The long-click listener takes a flat list position, so message 42's group index is
            // converted through its packed position.
            int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(inbox(list).indexOf(42)));
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
            AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Confirming the delete dialog removes the message from the adapter.
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppRun.await(() -> !inbox(list).contains(42)));
        }
    }

    @Test
    public void messagesTheProviderHoldsAreFetchedAtLogOnInTheBackgroundOnceEach() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            // Two messages held on the provider before log-on, with increasing creation times.
            run.server.account("alice").addMessage(51, 1700000000000L, "Rates", "Calls to Spain are cheaper now")
                    .addMessage(52, 1700000100000L, "Tip", "Top up by card");
            ActivityController<?> mainScreen = ReflectionHelpers.getField(shadowOf(run.main), "controller");
            mainScreen.pause().stop();
            // Log-on happens in the background, and the fetch raises the badge to 2.
            run.logOn("alice", "secret", UserState.LoggedOn);
            assertTrue(AppRun.await(() -> "2".contentEquals(badge(run).getText())));

            // The link comes back: the second fetch adds the new message and none twice.
            run.server.account("alice").addMessage(53, 1700000200000L, "News", "Calls to Peru too");
            // Dropping the provider's connections makes the app reconnect and fetch again. A badge
            // of 3, not 5, shows the two known messages were not added twice.
            run.server.dropConnections();
            assertTrue(AppRun.await(() -> "3".contentEquals(badge(run).getText())));
            mainScreen.start().resume();
            badge(run).performClick();
            assertTrue(AppRun.await(() -> shown(run, R.id.main_pane) instanceof NotiboxFragment));
            ExpandableListView list = run.main.findViewById(R.id.notibox_list);
            // Newest first: 53 has the latest creation time, then 52, then 51.
            assertTrue(AppRun.await(() -> inbox(list).equals(List.of(53, 52, 51))));
        }
    }

    @Test
    public void viewTypesOpenTheirScreenProxiesAreStoredSilentlyAndUnknownTypesGoToTheInbox() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            run.logOn("alice", "secret", UserState.LoggedOn);

            // In the foreground a push asks first; OK opens the screen it names.
            push(run, "viewtype", "8", "title", "New friends", "content", "Two of your contacts joined", "messagestatusid", "7");
            // In the foreground the push shows a dialog instead of a notification, and its
            // positive button opens view type 8's screen.
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        // View type 8 puts the contacts fragment in fragment_container.
                        assertTrue(AppRun.await(() -> shown(run, R.id.fragment_container) instanceof ContactsFragment));

            // A proxy push shows nothing and updates the stored proxies.
            Object before = ShadowAlertDialog.getLatestDialog();
            // View type 50 carries a JSON list of proxies, each with an address, a service name
            // and a port.
            push(run, "viewtype", "50", "proxies", "[{\"ipaddress\":\"127.0.0.2\",\"servicename\":\"proxy.example\",\"port\":8443}]");
            List<Proxy> stored = new ArrayList<>();
            // LoadProxies fills the given list from storage; the list is cleared on each poll so
            // retries do not pile up.
            assertTrue(AppRun.await(() -> { stored.clear(); run.app.LoadProxies(stored); return stored.size() == 1; }));
            assertEquals("127.0.0.2", stored.get(0).getIPAddress());
            assertEquals(8443, stored.get(0).getPort());
            assertEquals(before, ShadowAlertDialog.getLatestDialog());

            // A link push opens its link as it is, escapes and all.
            push(run, "viewtype", "12", "title", "Rates", "content", "New rates", "url", "https://example.com/rates?to=Costa%20Rica", "messagestatusid", "9");
            ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.idle();
            Intent opened = null;
            // Drains every started activity and keeps the last one, the activity the dialog's OK
            // opened.
            for (Intent next; (next = shadowOf(run.app).getNextStartedActivity()) != null; ) opened = next;
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            // The URL keeps its percent escape and is not decoded to a space.
            assertEquals("https://example.com/rates?to=Costa%20Rica", opened.getDataString());

            // A view type the app does not know is kept in the inbox, which OK opens.
            push(run, "viewtype", "99", "title", "Later", "content", "Something new", "messagestatusid", "8");
            // An unknown view type still asks first, and OK opens the inbox that holds the
            // message.
            dialog = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // If the wait fails, the message argument prints the fragment that was found.
            assertTrue(String.valueOf(shown(run, R.id.main_pane)), AppRun.await(() -> shown(run, R.id.main_pane) instanceof NotiboxFragment));
        }
    }

    @Test
    public void aNotificationPushWithoutTagOrDataShowsNothingAndDoesNotCrash() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            run.logOn("alice", "secret", UserState.LoggedOn);
            // The only entry is a notification body under gcm.notification.body; none of the data
            // keys, such as viewtype, appear at the top level.
            push(run, "gcm.notification.body", "{\"viewtype\":\"7\",\"title\":\"Welcome\"}");
            NotificationManager notifications = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Nothing is posted, and handling the push must not throw.
            assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        }
    }

    @Test
    public void tappingTheSecondPushNotificationOpensTheSecondMessage() throws Exception {
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            run.logOn("alice", "secret", UserState.LoggedOn);
            ActivityController<?> mainScreen = ReflectionHelpers.getField(shadowOf(run.main), "controller");
            // Both pushes arrive while the activity is in the background.
            mainScreen.pause().stop();
            push(run, "viewtype", "7", "title", "Welcome", "content", "First", "messagestatusid", "42",
                    "messagestatuscreated", "1700000000000", "username", "Alice");
            push(run, "viewtype", "7", "title", "Rates", "content", "Second", "messagestatusid", "43",
                    "messagestatuscreated", "1700000100000", "username", "Alice");
            NotificationManager notifications = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The first notification the manager lists carries the second push's title, and its
            // tap intent carries the second message's Title extra.
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Rates", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Rates", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("Title"));
        }
    }
}
