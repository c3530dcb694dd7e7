// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, not served by any
// registry). No network: the push token is a random one generated on this device, kept per install in
// the app's shared preferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final Application application;

    private FirebaseInstanceId(Application application) {
        this.application = application;
    }

    /** Bound to the running application, as the real one is to the default app. */
    public static synchronized FirebaseInstanceId getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseInstanceId(current);
        }
        return instance;
    }

    /**
     * Answers this install's token. The first call of an install generates it and starts the app's
     * messaging service with FirebaseMessagingService.ACTION_NEW_TOKEN, as a new token is announced.
     */
    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<InstanceIdResult>();
        if (application == null) {
            source.setException(new IllegalStateException("FirebaseInstanceId: no application is running"));
            return source.getTask();
        }
        final String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = application.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
            String stored = preferences.getString("token", null);
            if (stored == null) {
                byte[] random = new byte[64];
                new SecureRandom().nextBytes(random);
                stored = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                preferences.edit().putString("token", stored).commit();
                application.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                        .setPackage(application.getPackageName())
                        .putExtra(FirebaseMessagingService.EXTRA_TOKEN, stored));
            }
            token = stored;
        }
        // The task is already complete when it is returned, so listeners run at once; the real
        // call completes later, after a round trip to the server.
        source.setResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
        return source.getTask();
    }
}
