/*
 * Builder for one statistics message. Create fixes the category, and each Add appends to two
 * parallel lists, so the key and value at the same index form one pair. Send passes both lists as
 * arrays to the native SendMessage. Send does not clear the lists, so a second Send resends every
 * pair unless Release runs in between.
 */
package GarleLin.KeyValueDataMessageBuilder;

import java.util.ArrayList;

/**
 * Collects the key/value pairs of one statistics message of a category; Send hands them to the
 * core, which uploads them.
 */
public class KeyValueDataMessageBuilder
{
    private final String category;
    private final ArrayList<String> keys = new ArrayList<String>();
    private final ArrayList<String> values = new ArrayList<String>();

    private KeyValueDataMessageBuilder( String sCategory )
    {
        category = sCategory;
    }

    public static KeyValueDataMessageBuilder Create( String sCategory )
    {
        return new KeyValueDataMessageBuilder( sCategory );
    }

    public void Add( String sKey, String sValue )
    {
        // Duplicate keys are kept; both pairs are sent in the order they were added.
        keys.add( sKey );
        values.add( sValue );
    }

    /**
     * Integers are stored as decimal text; for example 42 becomes "42".
     */
    public void Add( String sKey, int iValue )
    {
        Add( sKey, Integer.toString( iValue ) );
    }

    public void Send()
    {
        SendMessage( category, keys.toArray( new String[0] ), values.toArray( new String[0] ) );
    }

    /** Drops the collected pairs. */
    public void Release()
    {
        keys.clear();
        values.clear();
    }

    private native void SendMessage( String sCategory, String[] arrKeys, String[] arrValues );
}
