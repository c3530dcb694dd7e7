/*
 * Thin static wrapper over the FirebaseCrashlytics singleton for enabling collection, breadcrumb
 * logs, the user ID and string custom keys.
 */
package app.core;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class CrashReporter
{
    public static void enable(Context context)
    {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
    }

    /**
     * The key is prefixed with epoch milliseconds, so repeated calls with one key create separate
     * entries instead of overwriting each other; at time 5000, key "login" becomes "5000_login". A
     * new SimpleDateFormat is made on each call, so that non-thread-safe formatter is never shared
     * between threads.
     */
    public static void addTimestampedKey(String key, String value)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long time = System.currentTimeMillis();
        String actualKey = Long.toString(time) + "_" + key;
        String actualValue = dateFormat.format(new Date(time)) + " " + value;
        CrashReporter.setString(actualKey, actualValue);
    }

    public static void log(String value)
    {
        getInstance().log("D/CrashLytics: " + value);
    }

    public static void setUserId(String id)
    {
        getInstance().setUserId(id);
    }

    public static void setUsername(String username)
    {
        setString("Username", username);
    }

    public static void setEmail(String email)
    {
        setString("Email", email);
    }

    // Private utility methods
    private static void setString(String key, String value)
    {
        getInstance().setCustomKey(key, value);
    }

    private static FirebaseCrashlytics getInstance()
    {
        return FirebaseCrashlytics.getInstance();
    }
}
