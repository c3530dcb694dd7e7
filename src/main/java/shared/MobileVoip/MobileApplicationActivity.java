package shared.MobileVoip;

import GarleLin.CLock;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.log.TraceGuard;
import app.log.TraceLog;

import java.util.Arrays;
import java.util.HashMap;

/**
 * This is the base class for activities in the application.
 * 
 * This class forces a consistent behavior between activities
 * in matters like lifecycle logging and broadcast receivers.
 *  
 * All callbacks into the superclass must be performed by overriding implementations.
 */
public abstract class MobileApplicationActivity extends AppCompatActivity {
    /**
     * Actions are only recorded in onCreate. Android registration follows onResume and is dropped
     * in onPause.
     */
    protected BroadcastEvents broadcastRegistry = new BroadcastEvents(this);
    private int menuResId = 0;
    private boolean menuEnabled = false;
    private boolean resumed = false;
    private HashMap<String, Object> extras = new HashMap<String, Object>();

    /**
     * Creates the activity with the options menu disabled.
     */
    public MobileApplicationActivity() {
        this.menuEnabled = false;
    }

    /**
     * Subclasses are however supposed to implement this method in order
     * to register receivers.<br>
     * <br>
     * Receiver implementations may, for example, look like this:<pre>
     * broadcastRegistry.register(someBroadcastAction, 
     *                                 new IntentReceiver() {
     *                                     &#064;Override
     *                                     public void receive(Intent intent) {
     *                                          // Do actions
     *                                     }
     *                                 });</pre>
     */
    protected abstract void registerReceivers(BroadcastSubscription broadcastRegistry);

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    // The lock guards TraceGuard logging. It is released in finally so a logging exception
	    // cannot leave it held.
	    CLock.getInstance().myLock();
	    try {
            TraceGuard.logFormatted(this,"onCreated - savedInstanceState=%s", savedInstanceState);
	    } finally {
	        CLock.getInstance().myUnlock();
	    }
        // registerReceivers runs after super.onCreate, so subclasses may use initialized activity
        // state there.
        super.onCreate(savedInstanceState);

        registerReceivers(broadcastRegistry);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.menuEnabled) {
            MenuInflater mi = getMenuInflater();
            // Reached only when menuEnabled is true. menuResId must then name a menu resource.
            mi.inflate(menuResId, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Logs the stack with one frame per line. Any failure building it is ignored so
        // destruction continues.
        try {
            TraceLog.verbose("MOBAPPACT", "Stack trace: "
                    + Arrays.toString(Thread.currentThread().getStackTrace())
                        .replace(",", ",\n"));
        } catch (Exception e) {
            // ignored
        }
	    CLock.getInstance().myLock();
	    try {
            TraceGuard.logFormatted(this,"onDestroy");
	    } finally {
	        CLock.getInstance().myUnlock();
	    }
        super.onDestroy();
        // Usually false here, because onPause already unregistered. The check avoids the
        // already-unregistered log path.
        if(broadcastRegistry.isRegistered()) {
            broadcastRegistry.unregisterReceivers();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.menuEnabled) {
            // The subclass sees the item first. Unhandled items fall through to the superclass.
            if (handleMenuItem(item.getItemId())) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
	    CLock.getInstance().myLock();
	    try {
            TraceGuard.logFormatted(this,"onPause");
	    } finally {
	        CLock.getInstance().myUnlock();
	    }
        super.onPause();
        resumed = false;

        // Receivers live only between onResume and onPause. Broadcasts sent while the activity is
        // paused are not delivered to it.
        broadcastRegistry.unregisterReceivers();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
	    CLock.getInstance().myLock();
	    try {
            TraceGuard.logFormatted(this,"onRestart");
	    } finally {
	        CLock.getInstance().myUnlock();
	    }
        super.onRestart();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
	    CLock.getInstance().myLock();
	    try {
            TraceGuard.logFormatted(this,"["+getClass().getName()+"] > onResume()");
	    } finally {
	        CLock.getInstance().myUnlock();
	    }
        super.onResume();
        resumed = true;

        // Receivers are registered in onResume.
        broadcastRegistry.registerReceivers();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
	    CLock.getInstance().myLock();
	    try {
            TraceGuard.logFormatted(this,"onStart");
	    } finally {
	        CLock.getInstance().myUnlock();
	    }
        super.onStart();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
	    CLock.getInstance().myLock();
	    try {
            TraceGuard.logFormatted(this,"onStop");
	    } finally {
	        CLock.getInstance().myUnlock();
	    }
        super.onStop();
    }

    /** Default implementation doing nothing */
    protected boolean handleMenuItem(int itemId) {
        // By default no item is handled.
        return false;
    }
}
