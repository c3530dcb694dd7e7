/*
 * Store of state values as strings, grouped by name, plus a bounded log of changes. Set holds the
 * singleton's monitor, and StateView locks the same object before it reads the package-private
 * collections, so readers and writers never overlap. Only new or changed values enter the log.
 */
package GarleLin.Overview;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Current state values by group and key, and the log of their changes, as shown by StateView.
 */
public class StateRegister
{
    public static final StateRegister instance = new StateRegister();

    /** Number of changes the log keeps. */
    private static final int MAX_CHANGES = 500;

    /**
     * LinkedHashMaps keep groups and keys in first-insertion order, which is the order GetGroups
     * reports. Overwriting a key does not move it.
     */
    final LinkedHashMap<String, LinkedHashMap<String, String>> groups = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    final ArrayList<StateView.StateChange> changes = new ArrayList<StateView.StateChange>();

    private StateRegister()
    {
    }

    /**
     * Sets the value of key in group; a new or different value is logged as a state change.
     */
    public synchronized void Set( String sGroup, String sKey, Object value )
    {
        LinkedHashMap<String, String> group = groups.get( sGroup );
        if ( group == null )
        {
            group = new LinkedHashMap<String, String>();
            groups.put( sGroup, group );
        }
        // String.valueOf turns null into "null", so a null value is stored and compared as that
        // text.
        String sValue = String.valueOf( value );
        // put returns the previous value, or null for a new key, so a first insert always differs
        // and is logged. Example: setting "x" twice logs once, and then setting "y" logs again.
        if ( !sValue.equals( group.put( sKey, sValue ) ) )
        {
            changes.add( new StateView.StateChange( sGroup, sKey, sValue, new Date() ) );
            if ( changes.size() > MAX_CHANGES )
            {
                // Dropping index 0 removes the oldest entry, keeping the log at no more than 500
                // entries.
                changes.remove( 0 );
            }
        }
    }
}
