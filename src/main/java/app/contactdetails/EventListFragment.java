/*
 * Shows either the state-change log or the debug event log in one list, depending on a ListType
 * integer read from the saved state or, failing that, from the fragment arguments. onCreate
 * resolves the type, and onCreateView then builds the matching log object and adapter and attaches
 * it to the list view. onPause and onSaveInstanceState write the type back, so a recreated
 * fragment shows the same list. State-change rows get a background colour per group name from a
 * rotating palette, while event rows are coloured by event type.
 */
package app.contactdetails;

import GarleLin.Overview.StateView;

import android.content.Context;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.log.TraceLog;
import solredor.MobileVoip.NonWidgets.EventLog;
import solredor.MobileVoip.NonWidgets.StateChangeLog;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.VoipBlast.R;
import shared.MobileVoip.DebugTrace;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The settings tab and EventList body type are set in the constructor, and the list type starts as
 * Unknown until onCreate reads it.
 */
public class EventListFragment extends BaseFragment
{

    // ***** Global declarations ***************************************************************************************

    // Events
    private ListView listView = null;
    /**
     * Only one of the two log/adapter pairs is filled, the one matching listType, and the other
     * pair stays null.
     */
    private StateChangeLog stateLog = null;
    private StateChangeAdapter stateAdapter = null;
    private EventLog eventLog = null;
    private EventAdapter eventAdapter = null;

    /**
     * While this is Unknown, onCreateView attaches no adapter, so the list stays empty.
     */
    private EventListType listType;   // Type


    // ***** Constructor ***********************************************************************************************

    public EventListFragment()
    {
        m_eTabFragmentType = TabFragmentType.Settings;
        m_eBodyFragmentType = BodyFragmentType.EventList;
        listType = EventListType.Unknown;
    }


    // ***** Methods ***************************************************************************************************

    public void refresh()
    {

        // Only the event adapter is checked here, so for a StateChanges list, or before
        // onCreateView has run, this call does nothing.
        if ((eventAdapter != null) && (listView != null))
        {
            // Let listview refresh
            eventAdapter.notifyDataSetChanged();
            listView.invalidate();
        }
    }


    // ***** ActivityLifecycle *****************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A first creation has no saved state, so the arguments bundle is used instead, which is
        // where the opener and onPause put ListType.
        if (savedInstanceState == null)
        {
            savedInstanceState = getArguments();
        }
        // Load type if available
        this.listType = EventListType.Unknown;
        if ((savedInstanceState != null) && (savedInstanceState.containsKey("ListType")))
        {
            // The stored int is used as an index into the enum's declaration order, so a value
            // outside that range throws ArrayIndexOutOfBoundsException.
            this.listType = EventListType.values()[savedInstanceState.getInt("ListType")];  // Type
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        TraceLog.verbose("FAGMENT", "Creating EventListDetail Fragment");

        View convertView = null;

        // Load layout
        convertView = inflater.inflate(getLayoutIds(), container, false);

        // Load UI controls
        this.listView = (ListView) convertView.findViewById(R.id.ListViewEventRows);

        // Load events
        switch (listType)
        {
            case StateChanges:
                this.stateLog = new StateChangeLog();
                // A new StateChangeLog is built on each view creation, and the list it returns is
                // handed to the adapter, which reads it by index.
                this.stateAdapter = new StateChangeAdapter(getActivity(), R.layout.listview_row_events_item, this.stateLog.getStateChanges(200));
                this.listView.setAdapter(this.stateAdapter);
                break;
            case Events:
                this.eventLog = new EventLog(this);
                // The EventLog is given this fragment as its argument, and the entries it loads
                // back the adapter.
                this.eventAdapter = new EventAdapter(getActivity(), R.layout.listview_row_events_item, this.eventLog.loadEntries(200));
                this.listView.setAdapter(this.eventAdapter);
                break;
            default:
                break;
        }

        // Return view
        return (convertView);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            // Writing the type into the arguments bundle lets onCreate recover it through its
            // getArguments fallback when there is no saved instance state.
            bundle.putInt("ListType", this.listType.m_iValue);     // Type
        }
        else
        {
            TraceLog.warn("FRAGMENT", "[" + this.getClass().getName() + "] >  onPause() > No bundle available!!");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The same key is written as in onPause, so onCreate finds it whichever bundle it ends up
        // reading.
        savedInstanceState.putInt("ListType", this.listType.m_iValue);     // Type
    }

    // ***** Layout ****************************************************************************************************

    public static int getLayoutIds()
    {
        return (R.layout.detail_fragment_eventlist);
    }


    // **** Adapter ***************************************************************************************************

    public class StateChangeAdapter extends ArrayAdapter<StateView.StateChange>
    {
        /**
         * The list is kept here so getItem and getCount can cope with a null list, returning null
         * and 0.
         */
        private List<StateView.StateChange> changes;
        private TextView whenText;
        private TextView typeText;
        private TextView infoText;
        private LinearLayout rowLayout;
        private int layoutResId;
        private int backgroundColor = Color.DKGRAY;
        /**
         * Maps a group name to the colour it got the first time it was drawn, so every row of one
         * group keeps one colour while the adapter lives.
         */
        private HashMap<String, Integer> colorsByGroup = new HashMap<String, Integer>();

        /**
         * A group name seen for the first time takes the next colour from cycleColor and keeps it,
         * so the first group gets BLUE and the second RED.
         */
        private int colorForGroup(String gr)
        {
            if (this.colorsByGroup.containsKey(gr))
            {
                return (this.colorsByGroup.get(gr));
            }
            else
            {
                int ret = this.cycleColor();
                this.colorsByGroup.put(gr, ret);
                return (ret);
            }
        }

        /**
         * Steps through DKGRAY, BLUE, RED, MAGENTA, BLACK and back to DKGRAY, returning the new
         * colour. The sixth distinct group therefore shares DKGRAY with none, and the seventh
         * repeats BLUE.
         */
        private int cycleColor()
        {
            switch (this.backgroundColor)
            {
                case Color.DKGRAY:
                    this.backgroundColor = Color.BLUE;
                    break;
                case Color.BLUE:
                    this.backgroundColor = Color.RED;
                    break;
                case Color.RED:
                    this.backgroundColor = Color.MAGENTA;
                    break;
                case Color.MAGENTA:
                    this.backgroundColor = Color.BLACK;
                    break;
                case Color.BLACK:
                    this.backgroundColor = Color.DKGRAY;
                    break;
            }
            return (this.backgroundColor);
        }

        /**
         * layoutResId is kept so getView can inflate new rows itself with the enclosing fragment's
         * inflater.
         */
        public StateChangeAdapter(Context context, int layoutResourceId, List<StateView.StateChange> entries)
        {
            super(context, layoutResourceId, entries);
            this.layoutResId = layoutResourceId;
            this.changes = entries;
        }

        @Override
        public StateView.StateChange getItem(int i)
        {
            if (changes == null)
                return null;
            return changes.get(i);
        }

        /**
         * A null list counts as empty, so getView then returns the convertView it was given, which
         * may be null.
         */
        public int getCount()
        {
            if (changes == null)
            {
                return 0;
            }
            else
            {
                return changes.size();
            }
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (this.getCount() > 0)
            {
                if (convertView == null)
                {
                    // Rows are inflated only when the list has no recycled view to offer, and a
                    // recycled view keeps its inflated layout.
                    convertView = getLayoutInflater(null).inflate(this.layoutResId, parent, false);
                }

                StateView.StateChange item = this.getItem(position);

                // The four view lookups run on each bind and overwrite the shared fields, so these
                // fields always refer to the row bound last.
                if (item != null)
                {   // Load UI control if possible
                    this.whenText = (TextView) convertView.findViewById(R.id.event_when);
                    this.typeText = (TextView) convertView.findViewById(R.id.event_type);
                    this.infoText = (TextView) convertView.findViewById(R.id.event_info);
                    this.rowLayout = (LinearLayout) convertView.findViewById(R.id.event_row);

                    // Get color
                    int color = this.colorForGroup(item.groupName);
                    // Because colours come from colorsByGroup, a row's colour depends on the order
                    // in which groups were first drawn, not on the group name itself.
                    this.rowLayout.setBackgroundColor(color);

                    String sText = "";

                    // Define whentext
                    try
                    {
                        // The single "s" pattern letter leaves seconds unpadded, so seven seconds
                        // shows as ":7", and with no Locale given, the month name follows the
                        // device default.
                        SimpleDateFormat df = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
                        sText = df.format(item.pointOfTime);
                    }
                    catch (ParseException e)
                    {
                        throw new IllegalArgumentException();
                    }
                    // Update UI
                    this.whenText.setText(sText);
                    this.whenText.setTextColor(Color.WHITE);
                    this.typeText.setText(item.groupName);
                    this.typeText.setTextColor(Color.WHITE);
                    // Locale.US keeps the key=value text independent of device locale, so a key
                    // "Mode" with value "On" reads "Mode=On".
                    this.infoText.setText(String.format(Locale.US, "%s=%s", item.key, item.value));
                    this.infoText.setTextColor(Color.WHITE);
                }
            }
            // Return view
            return (convertView);
        }
    }

    public class EventAdapter extends ArrayAdapter<DebugTrace.EventRecord>
    {
        /**
         * This mirrors StateChangeAdapter: null entries give a count of 0 and a null item.
         */
        private List<DebugTrace.EventRecord> items;
        private TextView whenText;
        private TextView typeText;
        private TextView infoText;
        private LinearLayout rowLayout;
        private int layoutResId;

        public EventAdapter(Context context, int layoutResourceId, List<DebugTrace.EventRecord> entries)
        {
            super(context, layoutResourceId, entries);
            this.layoutResId = layoutResourceId;
            this.items = entries;
        }

        @Override
        public DebugTrace.EventRecord getItem(int i)
        {
            if (items == null)
                return null;
            return items.get(i);
        }

        /**
         * With a count of 0, getView skips binding and returns the convertView unchanged.
         */
        public int getCount()
        {
            if (items == null)
            {
                return 0;
            }
            else
            {
                return items.size();
            }
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (this.getCount() > 0)
            {
                if (convertView == null)
                {
                    convertView = getLayoutInflater(null).inflate(this.layoutResId, parent, false);
                }
                DebugTrace.EventRecord item = this.getItem(position);

                if (item != null)
                {   // Load UI control if possible
                    this.whenText = (TextView) convertView.findViewById(R.id.event_when);
                    this.typeText = (TextView) convertView.findViewById(R.id.event_type);
                    this.infoText = (TextView) convertView.findViewById(R.id.event_info);
                    this.rowLayout = (LinearLayout) convertView.findViewById(R.id.event_row);

                    // Get color
                    int color = Color.BLACK;
                    int textcolor = Color.WHITE;
                    // Types not listed here keep a BLACK background with WHITE text.
                    switch (item.type)
                    {
                        case Application:
                            color = Color.RED;
                            break;
                        case C2DM:
                            color = Color.GREEN;
                            // The light GREEN and CYAN backgrounds are paired with BLACK text, and
                            // every other listed type uses WHITE text.
                            textcolor = Color.BLACK;
                            break;
                        case Connectivity:
                            color = Color.CYAN;
                            textcolor = Color.BLACK;
                            break;
                        case P2P:
                            color = Color.DKGRAY;
                            break;
                        case User:
                            color = Color.MAGENTA;
                            break;
                        case VCCB:
                            color = Color.BLUE;
                            break;
                    }
                    this.rowLayout.setBackgroundColor(color);

                    String sText = "";

                    // Define whentext
                    try
                    {
                        // The time format here matches the state-change rows, so both lists show
                        // timestamps the same way.
                        SimpleDateFormat df = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
                        sText = df.format(item.time);
                    }
                    catch (ParseException e)
                    {
                        throw new IllegalArgumentException();
                    }
                    // Update UI
                    this.whenText.setText(sText);
                    this.whenText.setTextColor(textcolor);
                    this.typeText.setText(item.type.getLabel());
                    this.typeText.setTextColor(textcolor);
                    this.infoText.setText(item.info);
                    this.infoText.setTextColor(textcolor);
                }
            }
            // Return view
            return (convertView);
        }
    }
}
