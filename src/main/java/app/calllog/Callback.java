package app.calllog;

import app.comms.SmsRecords;

import java.util.ArrayList;

/**
 * Change notifications. source identifies the object whose value changed.
 */
public interface Callback
{
    void onListChanged(Object source, ArrayList<SmsRecords.SettingsUpdate> updates);

    void onIntChanged(Object source, int newValue);

    void onFlagChanged(Object source, boolean newFlag);

    void onTimedChanged(Object source, boolean newFlag, long newTime);
}
