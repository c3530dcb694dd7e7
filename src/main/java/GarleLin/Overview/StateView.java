/*
 * Read side over StateRegister. Each call locks the register's monitor, copies the current data
 * into new arrays and returns them, so callers hold snapshots that later Set calls do not change.
 * Group and KeyValue mirror the nested maps, and StateChange is the log entry that StateRegister
 * creates through the package-private constructor.
 */
package GarleLin.Overview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Read side of the StateRegister: snapshots of the groups and of the latest changes.
 */
public class StateView
{
    public static final StateView instance = new StateView();

    /**
     * Immutable log entry: the group, the key, the new string value, and the time Set recorded it.
     */
    public static class StateChange
    {
        public final String groupName;
        public final String key;
        public final String value;
        public final Date pointOfTime;

        StateChange( String groupName, String key, String value, Date pointOfTime )
        {
            this.groupName = groupName;
            this.key = key;
            this.value = value;
            this.pointOfTime = pointOfTime;
        }
    }

    public static class KeyValue
    {
        public final String key;
        public final String value;

        KeyValue( String key, String value )
        {
            this.key = key;
            this.value = value;
        }
    }

    public static class Group
    {
        public final String name;
        public final KeyValue[] keyValues;

        Group( String name, KeyValue[] keyValues )
        {
            this.name = name;
            this.keyValues = keyValues;
        }
    }

    private StateView()
    {
    }

    public Group[] GetGroups()
    {
        StateRegister register = StateRegister.instance;
        synchronized ( register )
        {
            List<Group> result = new ArrayList<Group>();
            // Groups, and the keys within each group, come out in the order they were first set.
            for ( Map.Entry<String, ? extends Map<String, String>> group : register.groups.entrySet() )
            {
                List<KeyValue> keyValues = new ArrayList<KeyValue>();
                for ( Map.Entry<String, String> kv : group.getValue().entrySet() )
                {
                    keyValues.add( new KeyValue( kv.getKey(), kv.getValue() ) );
                }
                result.add( new Group( group.getKey(), keyValues.toArray( new KeyValue[0] ) ) );
            }
            return result.toArray( new Group[0] );
        }
    }

    /**
     * The latest iCount changes, oldest first.
     */
    public StateChange[] GetStateChanges( int iCount )
    {
        StateRegister register = StateRegister.instance;
        synchronized ( register )
        {
            // Example: with 500 logged changes and iCount 20, from is 480 and entries 480 to 499
            // are returned. An iCount of 0 gives an empty array, and an iCount above the size
            // starts at 0. A negative iCount makes from exceed the size, and subList then throws
            // IndexOutOfBoundsException.
            int from = Math.max( 0, register.changes.size() - iCount );
            // toArray copies the entries, so the returned array stays unchanged after the lock is
            // released and the log is trimmed.
            return register.changes.subList( from, register.changes.size() ).toArray( new StateChange[0] );
        }
    }
}
