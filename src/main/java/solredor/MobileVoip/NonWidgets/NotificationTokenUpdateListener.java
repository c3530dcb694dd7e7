/*
 * Logs each new Firebase push token and starts NotificationRegistration, which fetches and stores
 * the current token itself. The token passed in here is not forwarded to it.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Intent;

import app.log.TraceLog;

import com.google.firebase.messaging.FirebaseMessagingService;

public class NotificationTokenUpdateListener extends FirebaseMessagingService {

    // Receives a new push token and starts the registration service.
    @Override
    public void onNewToken(String s){
        super.onNewToken(s);

        TraceLog.verbose("NEW_TOKEN", s);

        try{
            Intent intent = new Intent(this, NotificationRegistration.class);
            startService(intent);
        }
        catch (Exception e){
            TraceLog.debug("Connectivity", "Exception occured: " + e.getMessage());
        }
    }
}
