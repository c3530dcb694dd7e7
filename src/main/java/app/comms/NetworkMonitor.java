/*
 * Declares the monitor's own operations next to the two listener contracts it extends: SMS insert
 * and update, a count, an active switch, a refresh, an integer state and a roaming state. It also
 * declares enums for roaming, history filtering and resolving, and a history entry type.
 */
package app.comms;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import app.calllog.CallLogManager;

import java.util.Calendar;

/**
 * Receives call-log changes and contact-load results, and stores sent SMS and their results.
 */
public interface NetworkMonitor extends CallLogManager.CallLogListener, ContactBook.ContactsLoadCallback {
    void insertSms(SmsStorage.SmsMessage sms);
     int getCount();

    void setActive(boolean active);

    void refresh();

    int getState();

    RoamingState getRoamingState();

    void updateSms(SmsStorage.SmsMessage sms);

    enum RoamingState {
        roaming,
        not_roaming,
        no_mobile_network,
        no_valid_Operator;
    }

    enum  HistoryFilter {
        Favorites,
        Phone,
        Voip,
        All
    }

    enum ResolveState {

        Idle(0),
        Resolving(1),
        Resolved(2);

        private final int code;

        ResolveState(int code) {
            this.code = code;
        }
    }

    class HistoryItem {
        public String name;
        public String number;
        public Calendar date;
        public Bitmap avatar;

        public SparseIntArray counts;
        public int type;
        public Calendar lastUsed;

        /**
         * Starts an entry with lastUsed equal to date, type 1 and the given count stored under key
         * 1. The count is unboxed, so a null count throws NullPointerException.
         */
        HistoryItem(String name, String number, Calendar date, Integer count, Bitmap avatar) {
            this.counts = new SparseIntArray();

            this.name = name;
            this.number = number;
            this.date = date;
            this.lastUsed = date;
            this.type = 1;
            this.counts.put(1, count);
            this.avatar = avatar;
        }
    }
}
