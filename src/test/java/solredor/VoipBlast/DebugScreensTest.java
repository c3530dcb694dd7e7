/*
 * Drives the app's debug screens under Robolectric after a real log-on against the local provider
 * server that AppRun starts. The single test follows one path through the detail pane: the dial
 * pad, long-presses on its star and pound keys, the debug settings, the overview and its change
 * list, then Back and into the event log. Every screen switch is asynchronous, so each step waits
 * with AppRun.await for the expected fragment type before it reads that fragment's views. The
 * helpers rows and collect flatten a list's adapter rows into plain strings, so the assertions can
 * look for labels and check their order.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import app.contactdetails.DebugSettingsFragment;
import app.contactdetails.EventListFragment;
import app.contactdetails.OverviewFragment;
import GarleLin.UserAccount.IUserAccount.UserState;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import solredor.MobileVoip.ui.activities.MainActivity;

/** The debug screens, reached from the dial pad: test-server settings, state overview, event and state logs. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {
    @Test
    public void dialPadOpensTheOverviewAndTheEventListAfterALogOn() throws Exception {
        // The account starts with a balance of 2_500_000, and try-with-resources closes the run
        // even when an assertion fails partway.
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            run.logOn("alice", "secret", UserState.LoggedOn);
            MainActivity main = (MainActivity) run.main;
            FragmentManager fragments = main.getSupportFragmentManager();

            // the dial pad: long-press * then #
            fragments.findFragmentById(R.id.fragment_container).getView().findViewById(R.id.fab_dialpad).performClick();
            // The click above adds the pad, so its keys can only be looked up once it is on
            // screen; an earlier lookup would return null.
            AppRun.await(() -> main.findViewById(R.id.imagebuttonstar) != null);
            main.findViewById(R.id.imagebuttonstar).performLongClick();
            main.findViewById(R.id.imagebuttonpound).performLongClick();
            assertTrue(AppRun.await(() -> fragments.findFragmentById(R.id.detail_pane) instanceof DebugSettingsFragment));
            // it shows the core's test-server setting, the provider stand-in the run set
            View settings = fragments.findFragmentById(R.id.detail_pane).getView();
            // The port field must show the port of the server this run started, so the debug
            // screen is shown to reflect the setting the app is actually using.
            assertEquals(String.valueOf(run.server.port()), ((TextView) settings.findViewById(R.id.debug_server_port)).getText().toString());

            settings.findViewById(R.id.debug_overview).performClick();
            assertTrue(AppRun.await(() -> fragments.findFragmentById(R.id.detail_pane) instanceof OverviewFragment));
            // rows reads an OverviewFragment through its ListViewOverviewGroups list, so group
            // names and values such as Phone and IsoCountry: come back as separate strings.
            List<String> overview = rows(fragments.findFragmentById(R.id.detail_pane));
            assertTrue(overview.toString(), overview.contains("Phone") && overview.contains("IsoCountry:"));
            assertTrue(overview.toString(), overview.contains("UserAccount") && overview.contains("LoggedOn"));

            fragments.findFragmentById(R.id.detail_pane).getView().findViewById(R.id.ButtonOverviewChanges).performClick();
            assertTrue(AppRun.await(() -> fragments.findFragmentById(R.id.detail_pane) instanceof EventListFragment));
            List<String> changes = rows(fragments.findFragmentById(R.id.detail_pane));
            // The change list must hold both the intermediate LoggingOn state and the final
            // LoggedOn, showing that the log-on passed through both.
            assertTrue(changes.toString(), changes.contains("State=LoggingOn") && changes.contains("State=LoggedOn"));

            // Back returns to the debug settings, which open the event log: newest first
            main.onBackPressed();
            assertTrue(AppRun.await(() -> fragments.findFragmentById(R.id.detail_pane) instanceof DebugSettingsFragment));
            fragments.findFragmentById(R.id.detail_pane).getView().findViewById(R.id.debug_events).performClick();
            assertTrue(AppRun.await(() -> fragments.findFragmentById(R.id.detail_pane) instanceof EventListFragment));
            // The log can fill after its fragment appears, so the test waits for the LoggedOn row
            // before it takes a snapshot of all rows.
            assertTrue(AppRun.await(() -> rows(fragments.findFragmentById(R.id.detail_pane)).contains("User state: LoggedOn")));
            List<String> events = rows(fragments.findFragmentById(R.id.detail_pane));
            // Newest first: LoggedOn happened after LoggingOn, so its index must be smaller; the
            // await above guarantees the LoggedOn row exists, so indexOf cannot return -1 for it.
            assertTrue(events.toString(), events.indexOf("User state: LoggedOn") < events.indexOf("User state: LoggingOn"));
            // The voip base started before the log-on finished, so in a newest-first list its row
            // sits below the LoggedOn row.
            assertTrue(events.toString(), events.indexOf("Voip base is Started") > events.indexOf("User state: LoggedOn"));
        }
    }

    /** The texts of the list's rows as its adapter draws them, top row first. */
    private static List<String> rows(Fragment fragment) {
        // The list id is chosen by fragment type: the overview uses ListViewOverviewGroups, and
        // every other fragment passed here is expected to hold ListViewEventRows.
        ListView list = fragment.getView().findViewById(fragment instanceof OverviewFragment ? R.id.ListViewOverviewGroups : R.id.ListViewEventRows);
        List<String> out = new ArrayList<>();
        // A null adapter yields an empty list instead of an exception, which lets await poll this
        // helper before the list is filled.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh row for each
            // position, so each row is read as drawn, without recycling.
            collect(list.getAdapter().getView(i, null, list), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Only non-empty TextViews are kept, and the walk is depth-first, so a row holding the
        // label UserAccount and the value LoggedOn yields those two strings in layout order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
