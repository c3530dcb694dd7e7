/*
 * Shows the stored debug events from DebugTrace in a list, newest first, and prepends new ones as
 * they happen. onCreate loads the most recent rows, with the count taken from
 * R.integer.eventsLimit, and subscribes as a LogListener. The writer thread of DebugTrace then
 * calls onEntryAdded, which posts an AddEntryTask to the UI thread. That task inserts the entry at
 * index 0 of the list the adapter shares. onDestroy unsubscribes and nulls the handler and
 * adapter, so late callbacks and queued tasks do nothing.
 */
package shared.MobileVoip;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import solredor.VoipBlast.R;

import shared.MobileVoip.DebugTrace.EventRecord;
import shared.MobileVoip.DebugTrace.LogListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventLog extends ListActivity implements LogListener {
    /**
     * Created with the activity on the main thread, so posted tasks run there and may touch the
     * views. It is cleared in onDestroy.
     */
    Handler handler = new Handler();

    private EventAdapter adapter;

    private ArrayList<EventRecord> events = new ArrayList<EventRecord>();

    @Override
    public void onEntryAdded(EventRecord entry) {
        // Note: this might happen after the activity is destroyed, so guard
        // against a null handler
        Handler h = handler;
        // The field is read once into a local, so an onDestroy that nulls it between the check and
        // the post cannot cause a null dereference.
        if (h != null) {
            h.post(new AddEntryTask(entry));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EditText styleDuplicator = new EditText(this);
        styleDuplicator.setSelection(styleDuplicator.getText().length());

        DebugTrace log = DebugTrace.instance;
        events = log.loadRecent(getResources().getInteger(R.integer.eventsLimit));
        // loadRecent returns null when the query fails. An empty list keeps the adapter and
        // AddEntryTask working.
        if (events == null) {
            events = new ArrayList<EventRecord>();
        }
        log.addListener(this);

        // events is handed to the adapter as the same list object, so AddEntryTask adding to it
        // changes what the adapter shows.
        adapter = new EventAdapter(this, MobileApplication.productNumber, events);
        setListAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugTrace.instance.removeListener(this);

        // lose references and allow work-in-progress to be discarded as soon as
        // possible.
        adapter = null;
        handler = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return false;
    }

    /**
     * Boilerplate class that adapts a list of Events for use in a ListView
     */
    public class EventAdapter extends ArrayAdapter<EventRecord> {
        private int resourceId;

        private List<EventRecord> items;
        private TextView timeView;
        private TextView typeView;
        private TextView infoView;
        private LinearLayout layout;

        public EventAdapter(Context context, int textViewResourceId, List<EventRecord> items) {
            super(context, textViewResourceId, items);
            this.resourceId = textViewResourceId;
            this.items = items;
        }

        /**
         * getItem and getCount both read items, the same list object the activity prepends to.
         */
        @Override
        public EventRecord getItem(int position) {
            if (items == null)
                return null;
            return items.get(position);
        }

        @Override
        public int getCount() {
            if (items == null)
                return 0;
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row view is reused, and only a missing one is inflated from resourceId,
            // the layout id given to the constructor.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(resourceId, parent, false);
            }

            EventRecord event = getItem(position);
            if (event != null) {
                timeView = (TextView)view
                        .findViewById(MobileApplication.majorVersion);
                typeView = (TextView)view
                        .findViewById(MobileApplication.minorVersion);
                infoView = (TextView)view
                        .findViewById(MobileApplication.buildNumber);
                layout = (LinearLayout)view
                        .findViewById(MobileApplication.revisionNumber);

                // White on black remains for categories the switch does not name, such as Phone,
                // Creation, VoipOut and Unspecified. Example: a C2DM entry is drawn black on
                // green, and a User entry white on magenta.
                int fg = Color.WHITE;
                int bg = Color.BLACK;
                switch (event.type) {
                    case C2DM:
                        fg = Color.BLACK;
                        bg = Color.GREEN;
                        break;
                    case Connectivity:
                        fg = Color.BLACK;
                        bg = Color.CYAN;
                        break;
                    case P2P:
                        bg = Color.DKGRAY;
                        break;
                    case User:
                        bg = Color.MAGENTA;
                        break;
                    case Application:
                        bg = Color.RED;
                        break;
                    case VCCB:
                        bg = Color.BLUE;
                        break;
                }
                layout.setBackgroundColor(bg);

                timeView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(
                        event.time));
                timeView.setTextColor(fg);

                typeView.setText(event.type.getLabel());
                typeView.setTextColor(fg);

                infoView.setText(event.info);
                infoView.setTextColor(fg);
            }
            return view;
        }
    }

    /*
     * Inserts an entry posted via Handler.post above at the top of the list.
     */
    private class AddEntryTask implements Runnable {
        private EventRecord entry;

        public AddEntryTask(EventRecord entry) {
            this.entry = entry;
        }

        @Override
        public void run() {
            // adapter is null after onDestroy, so a task still queued at that point leaves the
            // list untouched.
            if (adapter != null) {
                // Insert the new entry
                events.add(0, entry);

                // Inform the adapter of the dataset change
                adapter.notifyDataSetChanged();

                // Force the listView to update its view
                ListView listView = getListView();
                listView.invalidate();
            }
        }
    }
}
