/*
 * Fetches the Firebase instance ID token whenever this IntentService handles an intent, and stores
 * it. onHandleIntent only starts the asynchronous request. Its completion listener either logs the
 * failure or, under the tag lock, stores the token and calls subscribeTopics, which only logs.
 * storePushToken saves the token in UserAccount for this package and in config storage under
 * "PushToken", while holding the shared CLock.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.IntentService;
import android.content.Intent;

import app.log.TraceLog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import shared.MobileVoip.MobileApplication;

public class NotificationRegistration extends IntentService {

    private static final String PushNotificationTag = "RegIntentService";
    private static final String[] topics = {"global", "url"};

    public NotificationRegistration() {
        super(PushNotificationTag);
    }

    private void registerToken()  {
        // Initialise REGISTRATION
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            TraceLog.warnWithCause(PushNotificationTag, "getInstanceId failed", task.getException());
                            return;
                        }
                        try {
                            // Locking on the constant tag serialises token handling with
                            // onHandleIntent. Because string literals are interned, any other code
                            // that locks the same literal shares this monitor.
                            synchronized (PushNotificationTag) {
                                // Get new Instance ID token
                                String newToken = task.getResult().getToken();

                                TraceLog.verbose(PushNotificationTag, "GCM Registration Token: " + newToken);

                                storePushToken(newToken);
                                subscribeTopics(newToken);
                            }
                        } catch (Exception ex){
                            TraceLog.verboseWithCause(PushNotificationTag, "Failed to get the PushToken. Exception: ", ex);
                        }

                    }
                });
    }

    private void storePushToken(String pushToken) {
        TraceLog.verbose(PushNotificationTag, "Store the PushToken: " + pushToken);

        final String appPackageName = getApplication().getPackageName();

        // CLock is taken before UserAccount is touched and released in finally, so an exception
        // while saving cannot leave it held.
        CLock.getInstance().myLock();
        try {
            if (pushToken != null) {
                UserAccount.getInstance().SetPushToken(appPackageName, pushToken, 0);
                MobileApplication.instance.configStorage.putString("PushToken", pushToken);
            }else {
                TraceLog.verbose(PushNotificationTag, "Unable to Store the PushToken, Token: " + pushToken);
            }

        }catch (Exception e){
            TraceLog.verbose(PushNotificationTag, "Unable to Store the PushToken, Token: " + pushToken);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private void subscribeTopics(String token) {
        TraceLog.verbose(PushNotificationTag, "Subscribe Topics, Token: " + token);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TraceLog.verbose(PushNotificationTag, "[onHandleIntent]");
        try {
            // This lock covers only starting the request; the completion listener may run after
            // onHandleIntent has returned.
            synchronized (PushNotificationTag) {
                registerToken();
            }
        } catch (Exception e) {
            TraceLog.verboseWithCause(PushNotificationTag, "Failed to get the PushToken", e);
            e.getLocalizedMessage();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TraceLog.verbose(PushNotificationTag,"SERVICE STARTING!!");
        return super.onStartCommand(intent,flags,startId);
    }
}
