/*
 * Binds the application to the active-call service and tells the call screen when the binding is
 * live. It also picks the application type from the app name at startup. CallActivity asks for a
 * binding through bindCallService. The connection callback then stores the service, sets the bound
 * flag and calls startCall on the current CallActivity. The service reference and the bound flag
 * are shared state, and every binding path reads and writes them while holding the CallLock lock.
 */
package solredor.MobileVoip.application;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import GarleLin.ConfigurationStorage.IConfigurationStorage.Platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.log.TraceGuard;
import app.log.TraceLog;

import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;
import solredor.VoipBlast.R;

import shared.MobileVoip.MobileApplication;

public class MobileVoipApplication extends MobileApplication {
	/**
	 * Set only by onServiceConnected and cleared by onServiceDisconnected; isServiceBound treats
	 * null here as not bound.
	 */
	private ActiveCallService 	callService;
	private boolean 			serviceBound = false;

	// Call back for service binding, passed to bindService()
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			CLock.getInstance().myLock();
			TraceGuard.enter();
			try {
				// A callback that arrives while the application is shutting down stores nothing
				// and starts no call; the lock is still released in finally.
				if (isShuttingDown() == false) {
					// receiving call back to say we're connected
					// put service in a useable form
					ActiveCallService.LocalBinder binder = (ActiveCallService.LocalBinder) service;
					callService = binder.getService();
					serviceBound = true;
					// Binding completes asynchronously, so the call screen waits until this point
					// to start the call.
					CallActivity.instance.startCall();
				}
			}
			finally {
				TraceGuard.exit();
				CLock.getInstance().myUnlock();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			CLock.getInstance().myLock();
			TraceGuard.enter();
			try {
				callService = null;
				serviceBound = false;
			}
			finally {
				TraceGuard.exit();
				CLock.getInstance().myUnlock();
			}
		}
	};

	public MobileVoipApplication() {
		TraceLog.verbose("MOBILEVOIPAPPLICATION", "[" + getClass().getName() + "] Constructing MobileVoipApplication");
	}

	public void bindCallService() {
		 CLock.getInstance().myLock();
		 TraceGuard.enter();
		 try {
			 // Checking the flag keeps a second bindService from being issued for the same
			 // connection; BIND_AUTO_CREATE creates the service if it is not already running.
			 if (serviceBound == false) {
				 TraceLog.info("APPLICATION", "Bind service");
				 bindService(new Intent(this, ActiveCallService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			 }
			 else {
				 TraceLog.debug("APPLICATION", "Service already bound");
			 }
		 }
		 finally {
			 TraceGuard.exit();
			 CLock.getInstance().myUnlock();
		 }
	}
	public void unbindCallService() {
		 CLock.getInstance().myLock();
		 TraceGuard.enter();
		 try {
			 TraceLog.info("APPLICATION", "Unbind service");
			 // isServiceBound first clears the flag when no service reference is held, so
			 // unbindService is only called after a connection has delivered a service.
			 if (isServiceBound() == true) {
				 unbindService(serviceConnection);
				 serviceBound = false;
			 }
		 }
		 finally {
			 TraceGuard.exit();
			 CLock.getInstance().myUnlock();
		 }
	}
	
	public String getAppName() {
		return getResources().getString(R.string.app_name);
	}

	@Override
	protected void onInitApplication() {
		 // The type defaults to MobileVoip. The lower-cased app_name is tested against a fixed
		 // list of prefixes in order and the first match wins, so a null name, or one matching no
		 // prefix, keeps the default.
		 ApplicationType theType = ApplicationType.MobileVoip;
		 String theAppName = getAppName();
		 if (theAppName != null) {
			 if (theAppName.toLowerCase().startsWith("sipgo")) {
				 theType = ApplicationType.SipGo;
			 }
			 else if (theAppName.toLowerCase().startsWith("yourdialer")) {
				 theType = ApplicationType.YourDialer;
			 }
			 else if (theAppName.toLowerCase().startsWith("softdialer")) {
				 theType = ApplicationType.SoftDialer;
			 }
			 else if (theAppName.toLowerCase().startsWith("mobicalls")) {
				 theType = ApplicationType.MobiCalls;
			 }
            else if (theAppName.toLowerCase().startsWith("callmi")) {
                theType = ApplicationType.Callmi;
            }
		 }
		 
		 TraceLog.verbose("MV_APPLICATION", "[" + getClass().getName() + "] init()");
		 setupConfiguration(0,
				 				theType,
				 				Platform.platformAndroid,
				 				theAppName,
				 				theAppName,
								MainActivity.class,
								
								-1,
								-1,
								-1,
								-1,
								-1,
								-1,
								-1,
								-1,
								R.string.app_name,
								R.drawable.icon,
                                SplashScreenActivity.class
								);										
	}

	public ActiveCallService getCallService() {
		return callService;
	}

	public boolean isServiceBound() {
		// Reading the flag here also corrects it: with no service reference, the flag is forced to
		// false before it is returned.
		if (callService == null) { 
			serviceBound = false;
		}

		return serviceBound;
	}

}
