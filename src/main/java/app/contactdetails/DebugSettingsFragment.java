/*
 * Shows the core's three test override records in a form, lets the user edit them, and writes them
 * back to the core. onCreateView binds the sixteen widgets and then calls loadSettings, which
 * copies every field from Connections into them. The Save button runs saveSettings, which copies
 * the widgets back into each record, stores it and asks for a reconnect. Both copies run while
 * CLock's lock is held. The Overview and Events buttons open detail screens through the listener
 * the host activity supplies in onAttach; onDetach clears that listener.
 */
package app.contactdetails;

import GarleLin.CLock;
import GarleLin.Connections.Connections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import app.log.TraceLog;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

/**
 * Test screen: shows and edits the core's test overrides for the connection server, the VoIP
 * gateway and the service processor, and opens the state overview and the event log. Saving
 * makes the core reconnect, so the new server is used at once.
 */
public class DebugSettingsFragment extends BaseFragment
{
    /**
     * Widget fields are null until onCreateView binds them, so loadSettings and saveSettings only
     * work once the view exists. Each overrule_* checkbox sits beside the value it applies to.
     */
    private CheckBox serverCustom;
    private EditText serverAddress;
    private CheckBox serverOverruleAddress;
    private EditText serverPort;
    private CheckBox serverOverrulePort;
    private EditText serverVtpProxy;
    private CheckBox serverOverruleVtpProxy;
    private CheckBox serverSsl;
    private CheckBox serverVtp;
    private CheckBox serverOverruleSslVtp;
    private CheckBox gatewayCustom;
    private EditText gatewayAddress;
    private CheckBox gatewayOverruleAddress;
    private CheckBox processorCustom;
    private EditText processorAddress;
    private CheckBox processorOverruleAddress;

    /**
     * Sets the title and tab type inherited from BaseFragment before the fragment is shown.
     */
    public DebugSettingsFragment()
    {
        mTitle = "Debug Settings";
        m_eTabFragmentType = TabFragmentType.Settings;
    }

    /**
     * Copies each record's fields into the matching widgets, one by one. The int port is turned
     * into text, so a stored 0 shows as "0".
     */
    private void loadSettings()
    {
        // The lock is held while the three records are read. The finally block releases it even if
        // a widget call throws.
        CLock.getInstance().myLock();
        try
        {
            Connections connections = Connections.getInstance();
            Connections.TestConnectionServer server = connections.GetTestConnectionServer();
            serverCustom.setChecked(server.use_custom_settings);
            serverAddress.setText(server.address);
            serverOverruleAddress.setChecked(server.overrule_address);
            serverPort.setText(Integer.toString(server.port));
            serverOverrulePort.setChecked(server.overrule_port);
            serverVtpProxy.setText(server.vtpProxy);
            serverOverruleVtpProxy.setChecked(server.overrule_vtpProxy);
            serverSsl.setChecked(server.ssl);
            serverVtp.setChecked(server.vtp);
            serverOverruleSslVtp.setChecked(server.overrule_ssl_vtp);

            Connections.TestVoipGateway gateway = connections.GetTestVoipGateway();
            gatewayCustom.setChecked(gateway.use_custom_settings);
            gatewayAddress.setText(gateway.address);
            gatewayOverruleAddress.setChecked(gateway.overrule_address);

            Connections.TestServiceProcessor processor = connections.GetTestServiceProcessor();
            processorCustom.setChecked(processor.use_custom_settings);
            processorAddress.setText(processor.address);
            processorOverruleAddress.setChecked(processor.overrule_address);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * An empty or invalid port is stored as 0.
     */
    private void saveSettings()
    {
        // Each record is fetched, overwritten from the widgets and handed back through its setter.
        // Text fields are trimmed, so leading or trailing spaces typed into an address are not
        // stored.
        CLock.getInstance().myLock();
        try
        {
            Connections connections = Connections.getInstance();
            Connections.TestConnectionServer server = connections.GetTestConnectionServer();
            server.use_custom_settings = serverCustom.isChecked();
            server.address = serverAddress.getText().toString().trim();
            server.overrule_address = serverOverruleAddress.isChecked();
            try
            {
                // Example: " 5061 " trims to "5061" and parses to 5061. Text like "50a1", or a
                // number too large for an int such as "99999999999", throws and falls to the catch
                // below.
                server.port = Integer.parseInt(serverPort.getText().toString().trim());
            }
            catch (NumberFormatException e)
            {
                server.port = 0;
            }
            server.overrule_port = serverOverrulePort.isChecked();
            server.vtpProxy = serverVtpProxy.getText().toString().trim();
            server.overrule_vtpProxy = serverOverruleVtpProxy.isChecked();
            server.ssl = serverSsl.isChecked();
            server.vtp = serverVtp.isChecked();
            server.overrule_ssl_vtp = serverOverruleSslVtp.isChecked();
            // The server record is written back before the gateway and processor records are read,
            // so all three setters have run by the time of the reconnect request.
            connections.SetTestConnectionServer(server);

            Connections.TestVoipGateway gateway = connections.GetTestVoipGateway();
            gateway.use_custom_settings = gatewayCustom.isChecked();
            gateway.address = gatewayAddress.getText().toString().trim();
            gateway.overrule_address = gatewayOverruleAddress.isChecked();
            connections.SetTestVoipGateway(gateway);

            Connections.TestServiceProcessor processor = connections.GetTestServiceProcessor();
            processor.use_custom_settings = processorCustom.isChecked();
            processor.address = processorAddress.getText().toString().trim();
            processor.overrule_address = processorOverruleAddress.isChecked();
            connections.SetTestServiceProcessor(processor);

            // Requested inside the same lock, after all three setters, so the reconnect starts
            // from the complete new set of values.
            connections.ReconnectRequest();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
        // Reached only when the locked block finished without throwing; an exception there skips
        // the toast and propagates to the click handler.
        Toast.makeText(getActivity(), R.string.DebugSettings_Saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts the optional list type into a Bundle under "ListType" as its int value and asks the
     * host to display the detail, with this fragment as the source.
     */
    private void showDetail(BaseFragment detail, EventListType listType)
    {
        try
        {
            Bundle bundle = new Bundle();
            // The Overview button passes null, so its bundle stays empty.
            if (listType != null)
            {
                bundle.putInt("ListType", listType.m_iValue);
            }
            // The listener is null after onDetach. A call at that point throws
            // NullPointerException, which the catch below turns into a log entry, so this screen
            // stays as it is.
            m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, detail, DebugSettingsFragment.class, false);
        }
        catch (Throwable e) {TraceLog.debugWithCause("MobileVoip", "", e);}
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host activity must implement the listener; any other host makes attaching fail at
        // once with ClassCastException.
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
        TraceLog.verbose("VIEW", "Creating DebugSettings Fragment");

        // Inflated with attachToRoot false, since the fragment framework adds the returned view to
        // the container itself.
        View convertView = inflater.inflate(getLayoutIds(), container, false);
        // Each findViewById result is cast to the field's type. The layout must contain every one
        // of these ids, or that field stays null and loadSettings fails on it.
        serverCustom = convertView.findViewById(R.id.debug_server_custom);
        serverAddress = convertView.findViewById(R.id.debug_server_address);
        serverOverruleAddress = convertView.findViewById(R.id.debug_server_overrule_address);
        serverPort = convertView.findViewById(R.id.debug_server_port);
        serverOverrulePort = convertView.findViewById(R.id.debug_server_overrule_port);
        serverVtpProxy = convertView.findViewById(R.id.debug_server_vtpproxy);
        serverOverruleVtpProxy = convertView.findViewById(R.id.debug_server_overrule_vtpproxy);
        serverSsl = convertView.findViewById(R.id.debug_server_ssl);
        serverVtp = convertView.findViewById(R.id.debug_server_vtp);
        serverOverruleSslVtp = convertView.findViewById(R.id.debug_server_overrule_sslvtp);
        gatewayCustom = convertView.findViewById(R.id.debug_gateway_custom);
        gatewayAddress = convertView.findViewById(R.id.debug_gateway_address);
        gatewayOverruleAddress = convertView.findViewById(R.id.debug_gateway_overrule_address);
        processorCustom = convertView.findViewById(R.id.debug_processor_custom);
        processorAddress = convertView.findViewById(R.id.debug_processor_address);
        processorOverruleAddress = convertView.findViewById(R.id.debug_processor_overrule_address);

        ((Button) convertView.findViewById(R.id.debug_save)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saves directly on the click thread, under the core lock.
                saveSettings();
            }
        });
        ((Button) convertView.findViewById(R.id.debug_overview)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Overview takes no list type, so it receives an empty bundle.
                showDetail(new OverviewFragment(), null);
            }
        });
        ((Button) convertView.findViewById(R.id.debug_events)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The event list opens with the Events list type in its bundle.
                showDetail(new EventListFragment(), EventListType.Events);
            }
        });

        // Runs after every widget is bound, because it writes to all of them. The view is rebuilt
        // on each recreation, so edits that were not saved are replaced by the core's current
        // values.
        loadSettings();
        return convertView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropped so the fragment no longer holds the activity; a later showDetail then ends in
        // its catch.
        this.m_onItemSelectedListener = null;
    }

    /**
     * Static, so the layout id can be read without an instance.
     */
    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_debugsettings;
    }
}
