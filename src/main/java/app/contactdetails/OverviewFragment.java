package app.contactdetails;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;
import GarleLin.Overview.StateView;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.log.TraceLog;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

/*
 * Displays overview of registered states
 *
 */
public class OverviewFragment extends BaseFragment
{

    // ***** Global declarations ***************************************************************************************
    private ListView groupList;
    private Button refreshButton;
    private Button changesButton;


    public OverviewFragment()
    {
        m_eTabFragmentType = TabFragmentType.Settings;
        m_eBodyFragmentType = BodyFragmentType.Overview;
    }

    // ***** Methods ***************************************************************************************************

    private void loadGroups()
    {
        // Retrieve groups
        CLock.getInstance().myLock();
        // The lock is held only while reading the groups; the adapter is built afterwards from the
        // returned array.
        StateView.Group[] groups;
        try
        {
            groups = StateView.instance.GetGroups();
        }
        finally
        {
            // Released in finally so an exception in GetGroups does not leave the lock held.
            CLock.getInstance().myUnlock();
        }
        // Transform to Custom List
        GroupAdapter adapter = new GroupAdapter(this.getActivity(), groups);
        // Load adapter
        this.groupList.setAdapter(adapter);
    }

    //region ****** ActivityLifecycle **************************************************************************************

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host activity must implement both listener interfaces; attaching to any other
        // context fails at once with ClassCastException.
        if (context instanceof BaseFragment.OnDetailChangeListener)
        {
            m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) context;
        }
        else
        {
            throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnDetailChangeListener");
        }

        if (context instanceof BaseFragment.OnDisplayDetailFragmentListener)
        {
            m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
        }
        else
        {
            throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        TraceLog.verbose("VIEW", "Creating DetailOverview Fragment");

        View convertView = null;
        // Load layout
        convertView = inflater.inflate(OverviewFragment.getLayoutIds(), container, false);
        this.groupList = (ListView) convertView.findViewById(R.id.ListViewOverviewGroups);
        this.refreshButton = (Button) convertView.findViewById(R.id.ButtonOverviewRefresh);
        this.changesButton = (Button) convertView.findViewById(R.id.ButtonOverviewChanges);
        // Attach Click Listeners to make correct selection
        this.refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OverviewFragment.this.loadGroups();
            }
        });
        // Attach Click Listeners to make correct selection
        this.changesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Bundle bundle = new Bundle();
                    // Tells the new EventListFragment to show state changes; it reads this key in
                    // onCreate.
                    bundle.putInt("ListType", EventListType.StateChanges.m_iValue);
                    m_onItemSelectedListener.onDisplayDetailFragment(bundle, OverviewFragment.this, new EventListFragment(), DebugSettingsFragment.class, false);
                }
                catch (Throwable e) {TraceLog.debugWithCause("MobileVoip", "", e);}
            }
        });

        // Update states
        try
        {
            // The phone values are written under the same lock used for reading, so loadGroups
            // sees them consistently; a failure is logged and the list still loads.
            CLock.getInstance().myLock();
            // SIM card information
            StateRegister.instance.Set("Phone", "CountryCode", this.getApp().phoneInfo.getCountryCode());
            StateRegister.instance.Set("Phone", "CountryCodeOperator", this.getApp().phoneInfo.getOperatorCountryCode());
            StateRegister.instance.Set("Phone", "OperatorCode", this.getApp().phoneInfo.getOperatorCode());
            StateRegister.instance.Set("Phone", "IsoCountry", this.getApp().phoneInfo.getIsoCountry());
        }
        catch (Throwable th)
        {
            TraceLog.errorCause("mv", th);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
        // Loaded after the Phone values are set so the first display already includes them.
        this.loadGroups();

        // Return view
        return (convertView);
    }

    @Override
    public void onDestroy()
    {
        // Tells the host this detail is no longer shown, before the base teardown; requires the
        // listener set in onAttach, which onDetach clears later.
        super.m_onDetailChangeListener.onDetailChanged(false, this);
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.m_onItemSelectedListener = null;
        this.m_onDetailChangeListener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Counterpart of onDestroy: marks this detail as shown each time it resumes.
        super.m_onDetailChangeListener.onDetailChanged(true, this);


    }

//endregion

    // ***** Layout ****************************************************************************************************
    public static int getLayoutIds()
    {
        return (R.layout.detail_fragment_overview);
    }

    //region ****** Views ***********************************************************************************************

    //region ****** Adapters ********************************************************************************************
    public class GroupAdapter extends BaseAdapter
    {
        private Context context;
        private StateView.Group[] groups;

        public GroupAdapter(Context context, StateView.Group[] groups)
        {
            this.context = context;
            this.groups = groups;
        }

        public int getCount()
        {
            // Assumes GetGroups returned a non-null array; null would throw here.
            return this.groups.length;
        }

        public Object getItem(int position)
        {
            return this.groups[position];
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            if (rowView == null)
            {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.listview_row_overview_group_item, parent, false);
            }
            // get current group
            StateView.Group group = this.groups[position];
            // Set texts for rows in list
            TextView groupName = (TextView) rowView.findViewById(R.id.textViewOverviewGroupRowGroupName);
            groupName.setText(group.name);
            // Set Table content
            TableLayout content = (TableLayout) rowView.findViewById(R.id.tableOverviewGroupRow);
            // Recycled rows still hold the previous group's rows, so they are cleared before
            // adding the current key/value pairs.
            content.removeAllViews();
            for (StateView.KeyValue kv : group.keyValues)
            {
                TableRow r = new TableRow(context);
                TextView t1 = new TextView(context);
                t1.setText(kv.key + ":");
                TextView t1a = new TextView(context);
                // A single-space column separates key and value.
                t1a.setText(" ");
                TextView t2 = new TextView(context);
                t2.setText(kv.value);
                r.addView(t1);
                r.addView(t1a);
                r.addView(t2);
                content.addView(r, new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            }
            return rowView;
        }
    }
//endregion

    //endregion

}
