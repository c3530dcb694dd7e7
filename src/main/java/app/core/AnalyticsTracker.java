/*
 * Sends app analytics to two backends, a Google Analytics Tracker and Firebase Analytics, both set
 * up by the constructor. The category/action track methods send a GA event and also log a Firebase
 * event named after the category. trackScreen sends a GA screen view plus a Firebase view_item
 * event. sendEvent reaches GA only, while the logEvent family, logAttributedEvent and the
 * Firebase-named aliases go only to Firebase through logFirebaseEvent. Each path checks its own
 * client for null, so a missing backend silently drops that half of the hit.
 */
package app.core;

import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import solredor.VoipBlast.R;

import app.log.TraceLog;

import shared.MobileVoip.MobileApplication;

public class AnalyticsTracker
{
    private MobileApplication app;

    /**
     * Calls initialize before returning, so both clients are set up before any track or log call
     * on this instance.
     */
    public AnalyticsTracker(MobileApplication app)
    {
        TraceLog.verbose("ANALYTICSTRACKER", "["+getClass().getName()+"] Constructing AnalyticTracker Support");
        this.app = app;
        initialize();
    }

    /**
     * Each client is created only while its field is still null, so running this again keeps the
     * existing ones. setDryRun(false) lets GA actually dispatch hits. Auto activity tracking and
     * exception reporting make GA record activity views and uncaught exceptions without explicit
     * calls.
     */
    synchronized private void initialize()
    {
        TraceLog.verbose("ANALYTICSTRACKER", "["+getClass().getName()+"] Client is ALLOWED to start AnalyticsTracker");

        if (tracker == null)
        {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
                analytics.setDryRun(false);

                tracker = analytics.newTracker("UA-XXXXXXXX-X");
                tracker.enableAutoActivityTracking(true);
                tracker.enableExceptionReporting(true);
        }


        if (firebaseAnalytics == null)
        {
            firebaseAnalytics = FirebaseAnalytics.getInstance(app);
        }

        if(firebaseAnalytics != null)
        {
            TraceLog.verbose("ANALYTICSTRACKER", "["+getClass().getName()+"] >>>>>>> mFirebaseAnalytics Initialized");
        }
        else
        {
            TraceLog.debug("ANALYTICSTRACKER", "["+getClass().getName()+"] >>>>>>> mFirebaseAnalytics NOT Initialized");
        }
    }

    private Tracker tracker;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * GA receives category and action as such; Firebase uses the category itself as the event
     * name, with the action as its only parameter.
     */
    public void trackEvent(String category, String action)
    {
        if (tracker != null)
        {
            TraceLog.verbose("ANALYTICSTRACKER", "category: "+category+", action: "+action);
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setAction(action).setCategory(category);
            tracker.send(builder.build());
        }

        if (firebaseAnalytics != null)
        {
            String resource = app.getResources().getString(R.string.hello);

            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("action", action);
            firebaseAnalytics.logEvent(category, analyticsBundle);
        }
    }

    public void trackEventWithLabel(String category, String action, String label)
    {
        if (tracker != null)
        {
            TraceLog.verbose("ANALYTICSTRACKER", "category: "+category+", action: "+action+", label: "+label);
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setAction(action).setCategory(category).setLabel(label);
            tracker.send(builder.build());
        }

        if (firebaseAnalytics != null)
        {
            String resource = app.getResources().getString(R.string.hello);

            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("action", action);
            analyticsBundle.putString("label", label);
            firebaseAnalytics.logEvent(category, analyticsBundle);
        }
    }

    /**
     * value must not be null: it is unboxed for both setValue and putLong, and a null would throw
     * NullPointerException.
     */
    public void trackEventWithValue(String category, String action, String label, Long value)
    {
        if (tracker != null)
        {
            TraceLog.verbose("ANALYTICSTRACKER", "category: "+category+", action: "+action+", label: "+label+", value: "+value);
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setAction(action).setCategory(category).setLabel(label).setValue(value);
            tracker.send(builder.build());
        }


        if (firebaseAnalytics != null)
        {
            String resource = app.getResources().getString(R.string.hello);

            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("action", action);
            analyticsBundle.putString("label", label);
            analyticsBundle.putLong("value", value);
            firebaseAnalytics.logEvent(category, analyticsBundle);
        }
    }

    /**
     * setScreenName stays on the tracker, so later GA hits from this tracker also carry this
     * screen name until it is set again.
     */
    public void trackScreen(String screenName)
    {
        if (tracker != null)
        {
            TraceLog.verbose("ANALYTICSTRACKER", "screenName: "+screenName);
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        if (firebaseAnalytics != null)
        {
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("item_category", "screen");
            analyticsBundle.putString("item_name", screenName);
            firebaseAnalytics.logEvent("view_item", analyticsBundle);
        }
    }

    /**
     * The primitive long is boxed here, so this path never hands trackEventWithValue a null value.
     */
    public void trackEvent(String category, String action, String label, long value)
    {
        trackEventWithValue(category, action, label, value);
    }

    public void trackScreenView(String screenName)
    {
        trackScreen(screenName);
    }

    /**
     * Google Analytics only; the callers log their Firebase event on their own.
     */
    public void sendEvent(String category, String action, String label, long value)
    {
        // Builds the same GA hit as trackEventWithValue, but the primitive value cannot be null.
        if (tracker != null)
        {
            TraceLog.verbose("ANALYTICSTRACKER", "category: "+category+", action: "+action+", label: "+label+", value: "+value);
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setAction(action).setCategory(category).setLabel(label).setValue(value);
            tracker.send(builder.build());
        }
    }

    /**
     * Firebase Analytics only, like the other log, send and track methods with Firebase in the
     * name: the event name, with the action as parameter.
     */
    public void logEvent(String event, String action)
    {
        // Unlike trackEvent, the Firebase event name is passed in directly rather than taken from
        // a category, and the bundle holds only the action.
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("action", action);
        logFirebaseEvent(event, analyticsBundle);
    }

    public void logEvent(String event, String action, String label)
    {
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("action", action);
        analyticsBundle.putString("label", label);
        logFirebaseEvent(event, analyticsBundle);
    }

    public void logEventWithValue(String event, String action, String label, long value)
    {
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("action", action);
        analyticsBundle.putString("label", label);
        analyticsBundle.putLong("value", value);
        logFirebaseEvent(event, analyticsBundle);
    }

    /**
     * Carries the advertising id, so that the event can be attributed to the campaign the user
     * came from.
     */
    public void logAttributedEvent(String event, String action, String advertisingId)
    {
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("action", action);
        // Bundle.putString accepts null, so a null ID is logged as an absent value rather than
        // throwing.
        analyticsBundle.putString("advertising_id", advertisingId);
        logFirebaseEvent(event, analyticsBundle);
    }

    /**
     * Alias of logEvent(event, action); trackFirebaseEvent below is identical.
     */
    public void sendFirebaseEvent(String event, String action)
    {
        logEvent(event, action);
    }

    public void trackFirebaseEvent(String event, String action)
    {
        logEvent(event, action);
    }

    /**
     * Single Firebase exit for the log methods; when Firebase is not initialized, the event is
     * dropped without any trace log.
     */
    private void logFirebaseEvent(String event, Bundle analyticsBundle)
    {
        if (firebaseAnalytics != null)
        {
            TraceLog.verbose("ANALYTICSTRACKER", "event: "+event+", params: "+analyticsBundle);
            firebaseAnalytics.logEvent(event, analyticsBundle);
        }
    }

}
