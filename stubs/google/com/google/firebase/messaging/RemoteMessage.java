// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, not served by any
// registry): a push message as its Bundle arrives, with only the members the app calls.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message read from the Bundle it is delivered in: "from" is the sender, keys starting with
 * "gcm.notification." are the notification's fields (tag, body), keys starting with "gcm." or
 * "google." are transport fields, every other key is a data pair.
 */
public class RemoteMessage {

    private static final String NotificationPrefix = "gcm.notification.";

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<String, String>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Unlike the real class, this keeps collapse_key and message_type in the data, and
                // keeps non-string values through toString where the real one drops them.
                if (value != null && !key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                    data.put(key, value.toString());
                }
            }
        }
        return data;
    }

    /** Null when the message carries no notification fields. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NotificationPrefix)) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    public static class Notification {

        private final String tag;
        private final String body;

        Notification(Bundle bundle) {
            tag = bundle.getString(NotificationPrefix + "tag");
            body = bundle.getString(NotificationPrefix + "body");
        }

        public String getTag() {
            return tag;
        }

        public String getBody() {
            return body;
        }
    }
}
