/*
 * Stores settings in Android SharedPreferences under the given name, private to the app. Reads
 * return the default on a type mismatch, and string reads also accept a stored int. Every write
 * and removal is logged and committed at once. importAll copies a map's String and Integer values
 * in, one committed write per entry.
 */
package app.calllog;

import GarleLin.CLock;

import android.content.Context;
import android.content.SharedPreferences;

import app.log.TraceGuard;

import java.util.Map;

public class PreferencesSettings extends BaseSettings
{
    private SharedPreferences prefs;
    
    public PreferencesSettings(String name, Context context) {
        super(name, context);

        this.prefs = context.getSharedPreferences( name, Context.MODE_PRIVATE );
}

    @Override
    public Boolean contains(String key) {
        return this.prefs.contains(key);
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, ?> result = this.prefs.getAll();

        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted( this, "(%s).GetAll - result=%s\n", this.name, result.toString() );
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        return result;
    }

    @Override
    public int getInt(String key, int defValue) {
        // A key stored with another type makes getInt throw ClassCastException; the default is
        // returned then.
        int result = defValue;

        CLock.getInstance().myLock();
        try {
            result = this.prefs.getInt(key, defValue);
        } catch( ClassCastException ex ) {
            TraceGuard.logFormatted( this, "GetInt - Key[%s] - %s", key, ex.getMessage() );
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        return result;
    }

    @Override
    public String getStringOrDefault(String key, String defValue) {
        String result = defValue;

        CLock.getInstance().myLock();
        try {
            result = this.prefs.getString(key, defValue);
        } catch( ClassCastException ex ) {
            // The key may hold an int; read it as one and convert it to a string
            TraceGuard.logFormatted( this, "GetString - Key[%s] - %s", key, ex.getMessage() );
            try {
                // Example: a key written with putInt(5) reads back as "5"; if it holds neither
                // type the result stays defValue.
                int x = this.prefs.getInt(key, 0);
                result = Integer.toString(x);
            } catch( ClassCastException ex2 ) {
                TraceGuard.logFormatted( this, "GetInt - Key[%s] - %s", key, ex2.getMessage() );
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }


        return result;
    }

    @Override
    public void remove(String key) {
        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted( this, "(%s).Remove - key=%s\n", this.name, key);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        SharedPreferences.Editor prefsEditor = this.prefs.edit();
        prefsEditor.remove( key );
        // commit writes to disk before returning, unlike apply, so the change is persisted once
        // remove returns.
        prefsEditor.commit();
    }

    @Override
    public void putInt(String key, int value) {
        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted( this, "(%s).Set - key=%s, value=%d\n", this.name, key, value );
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        SharedPreferences.Editor prefsEditor = this.prefs.edit();
        prefsEditor.putInt( key, value );
        prefsEditor.commit();
    }

    @Override
    public void putString(String key, String value) {
        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted( this, "(%s).Set - key=%s, value=%s\n", this.name, key, value );
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        SharedPreferences.Editor prefsEditor = this.prefs.edit();
        prefsEditor.putString( key, value );
        prefsEditor.commit();
    }

    /**
     * Values of other types, such as Boolean, Long or Float, are skipped; each copied entry is
     * committed separately through putString or putInt.
     */
    public void importAll(Map<String, ?> map)
    {
        for (Map.Entry<String, ?> entry : map.entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String)
            {
                this.putString(key, (String) value);
            }
            else if (value instanceof Integer)
            {
                this.putInt(key, (Integer) value);
            }
        }
    }

}
