/*
 * Shows a splash screen, fixes its orientation, then moves to the next startup screen after a
 * short wait or a touch. Each resume starts a thread that waits 500 ms on itself. A touch-down
 * calls notifyAll on that same thread object to end the wait early, and onPause interrupts it so a
 * screen that was left launches nothing. When the wait ends, the thread picks the target screen.
 * Builds whose app name contains callmi go to MainActivity, and a pending policy goes to
 * GetStartedActivity. Pending permissions go to PermissionsActivity on Android 6.0+, and
 * everything else goes to MainActivity.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.log.TraceLog;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.VoipBlast.R;

public class SplashScreenActivity extends BaseActivity {
	/**
	 * Replaced on every onResume; onPause and onTouchEvent act on the latest thread.
	 */
	private Thread splashThread;
    public static SplashScreenActivity current = null;
    /**
     * With its initial false value, onCreate locks orientation by device type instead of following
     * the current orientation.
     */
    boolean allowRotation = false;

    /**
     * The new activity starts with FLAG_ACTIVITY_NEW_TASK and gets every extra of the intent that
     * opened the splash, so launch data passes through. This runs on the splash thread, not the UI
     * thread.
     */
    private void launchActivity(SplashScreenActivity parent, Class<?> activity) {

        // Launch the new activity
        Intent intent = new Intent(parent, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtras(this.getIntent());

        startActivity(intent);
        // And close ourselves.
        finish();
    }

    /**
     * Case-insensitive substring test on app_name, e.g. an app named MyCallmiApp matches.
     */
    private boolean isCallmiBuild() {

        return (getString(R.string.app_name).toLowerCase().contains("callmi"));
    }

    @Override
    public void finish() {
        SplashScreenActivity.current = null;
        super.finish();
    }

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
        TraceLog.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
		super.onCreate(savedInstanceState);

        SplashScreenActivity.current = this;
		
		setContentView(R.layout.activity_splash);

        MobileVoipApplication mobileVoipApplication = (MobileVoipApplication) getApplication();

        // The splash title is hidden only for the Callmi application type.
        if (mobileVoipApplication.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            TextView titleView = (TextView) findViewById(R.id.splashscreen_title);
            titleView.setVisibility(View.GONE);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Dividing pixels by density gives dp, e.g. 1080 px at density 3.0 is 360 dp; the values
        // feed only the log line.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;

        TraceLog.warn("METRICS", "Width: dp" + dpWidth + " Height: " + dpHeight + "dp");

        if (allowRotation) {
            final Configuration config = this.getResources().getConfiguration();

            switch (config.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_SQUARE:
                    break;
                case Configuration.ORIENTATION_UNDEFINED:
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                default:
                    break;
            }
        }
        else {
            // Phones are fixed to portrait, while devices whose isTablet resource is true follow
            // the sensor.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
	}

	@Override
	public void onResume() {
        TraceLog.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
		super.onResume();

        final SplashScreenActivity current = this;
		
		// Wait given period of time or exit on touch
		splashThread = new Thread(){
			@Override
			public void run() {
				try {
					// The monitor is the thread object itself, the same object onTouchEvent
					// notifies, so a tap wakes this wait early.
					synchronized(this){
						wait(500);
					}
				} catch (InterruptedException ex){
					// Interrupted by onPause: the screen was left, so the resume that follows starts a new wait
					return;
				}

                Class<?> targetActivity = null;

                // Order matters: the callmi check comes first and skips both first-run screens.
                if (isCallmiBuild()) {
                    targetActivity = MainActivity.class;
                    launchActivity(current, targetActivity);
                }
                else if (isFirstTimePolicy()) {
                    targetActivity = GetStartedActivity.class;
                    launchActivity(current, targetActivity);
                }
                else if (isFirstTimePermission()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        targetActivity = PermissionsActivity.class;
                    } else {
                        targetActivity = MainActivity.class;
                    }

                    launchActivity(current, targetActivity);
                } else {
                    targetActivity = MainActivity.class;

                    launchActivity(current, targetActivity);
                }
			}
		};
		
		splashThread.start();
	}

	@Override
	protected void onPause() {
		// Interrupting a pending wait raises InterruptedException, so the thread returns without
		// launching anything.
		splashThread.interrupt();
		super.onPause();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		// Only the finger-down action ends the wait, and returning true consumes every touch
		// event.
		if(evt.getAction() == MotionEvent.ACTION_DOWN)
		{
			synchronized(splashThread){
                splashThread.notifyAll();
			}
		}
		return true;
	}
	
	@Override 
	void setOrientation(int orientation) {

		// The orientation is requested only when it differs from the current one, so a matching
		// value just logs a skip.
		final int currentOrientation = this.getRequestedOrientation();
		if (currentOrientation != orientation) {
			this.setRequestedOrientation(orientation);
			TraceLog.verbose("Orientation", ">>> SplashActivity -> SET orientation, current: "
					+ currentOrientation + ", new: " + orientation + "<<<");
		} else {
			TraceLog.verbose("Orientation", ">>> SplashActivity -> SKIP setting orientation, current: "
					+ currentOrientation + ", new: " + orientation + "<<<");
		}
	}
	
	
}
