package solredor.MobileVoip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that keeps a call alive. LocalBinder hands out the service object itself, so only
 * clients in the same process can use it.
 */
public class ActiveCallService extends Service {

	 // Binder given to clients
	 private final IBinder binder = new LocalBinder();

	// Class used for the client Binder.
	public class LocalBinder extends Binder {
		public ActiveCallService getService() {
	        // Return this instance so clients can call public methods
	        return ActiveCallService.this;
	    }
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the process is killed, the system recreates the service and may pass a null intent.
		return START_STICKY; // Run until explicitly stopped.
	}

}
