/*
 * Listener contract through which a source object reports a changed message list, int, flag, or
 * flag paired with a time.
 */
package app.calllog;

import app.comms.SmsStorage;

import java.util.ArrayList;

public interface Callback
{
    void onListChanged(Object source, ArrayList<SmsStorage.SmsMessage> updates);

    void onIntChanged(Object source, int newValue);

    void onFlagChanged(Object source, boolean newFlag);

    void onTimedChanged(Object source, boolean newFlag, long newTime);
}
