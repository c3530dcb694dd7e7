/*
 * Base class for the app's tabbed screens that keeps each one tied to the running VoIP service.
 * onCreate starts the application and subscribes to two broadcasts. onResume re-subscribes if
 * needed and, unless the service is stopped or stopping, derives a tab status from the user's
 * login state. The VCCB_STATE broadcast and every resume run the same service check, which
 * unsubscribes and closes the screen once the service stops. The subscribed flag keeps
 * registration and unregistration paired across these paths, and reads of shared service and
 * account state are wrapped in the global CLock.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.comms.ServiceState;
import app.log.TraceGuard;
import app.log.TraceLog;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public abstract class MobileApplicationTabActivity extends DrawerBaseActivity{
    /**
     * Enumeration type defining the possible mobile application tab states
     */
    public enum TabStatus {
        /**
         * Tab is operational
         */
        none,
        /**
         * User action is needed to be performed
         */
        userActionNeeded,
        /**
         * Tab is not operational
         */
        processBusy
    }

    /**
     * Last status derived in updateStatusFromAccount; it is none until the first resume sets it.
     */
    private TabStatus tabStatus = TabStatus.none;
    /**
     * True while broadcastManager's receivers are registered, so they are not registered twice or
     * unregistered when absent.
     */
    private boolean subscribed = false;

    protected BroadcastEvents broadcastManager = new BroadcastEvents(this);

    protected MobileApplication application;

    /**
     * Returns whether the status actually changed; the callers here ignore the result.
     */
    private boolean setTabStatus(TabStatus newTabStatus) {
        if (this.tabStatus != newTabStatus) {
            this.tabStatus = newTabStatus;

            return true;
        }

        return false;
    }

    /**
     * Returns false when the event router reports Stopped or Stopping, after unregistering
     * receivers and finishing the activity. Any other state returns true. The unlock sits in
     * finally, so the early return inside the switch still releases the lock.
     */
    private boolean checkAppRunning() {
        // Check the app state
        CLock.getInstance().myLock();
        try {
            ServiceState state = application.eventRouter.getState();

            switch (state) {
                case Stopped:
                case Stopping:
                    if (subscribed) {
                        broadcastManager.unregisterReceivers();
                        subscribed = false;
                    }

                    finish();
                    return false;
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
        return true;
    }

    /**
     * Maps login state to tab status. LoggedOn gives none; LoggedOff, LoggedOnFailed and
     * NoInternet give userActionNeeded; any other state is treated as processBusy.
     */
    private void updateStatusFromAccount() {

        CLock.getInstance().myLock();
        try {

            IUserAccount.UserState userState = application.userAccountHandler.getUserState();

            switch (userState) {
                case LoggedOn:
                    setTabStatus(TabStatus.none);
                    break;

                case LoggedOff:
                case LoggedOnFailed:
                case NoInternet:
                    setTabStatus(TabStatus.userActionNeeded);
                    break;

                default:
                    setTabStatus(TabStatus.processBusy);
                    break;
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Called once from onCreate, before the manager's receivers are switched on. Subclasses that
     * override it should call super to keep the service-state check on VCCB_STATE.
     */
    protected void registerReceivers(BroadcastSubscription subscription)
    {
        subscription.register("solredor.MobileVoip.Value.VCCB_STATE", new BroadcastEvents.IntentReceiver()
        {
            @Override
            public void receive(Intent intent) {
                checkAppRunning();
            }
        });

        subscription.register("solredor.MobileVoip.BroadCastId.UI_STATE", new BroadcastEvents.IntentReceiver()
        {
            @Override
            public void receive(Intent intent) {
                // Handled by extending class
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The lock only guards the trace call and is released before super.onCreate runs.
        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted(this, "onCreated - savedInstanceState=%s", savedInstanceState);
        } finally {
            CLock.getInstance().myUnlock();
        }
        super.onCreate(savedInstanceState);
        TraceLog.verbose("MOBAPPTABACTIVITY", "[" + getClass().getName() + "] Start MobileApplication");
        // application must be set before any receiver fires or checkAppRunning runs, since both
        // use its event router.
        application = (MobileApplication) this.getApplication();
        application.startApplication();
        registerReceivers(broadcastManager);
        // Subscriptions added in registerReceivers take effect only once the manager's own
        // registerReceivers runs.
        broadcastManager.registerReceivers();
        subscribed = true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        TraceLog.verbose("AppTabActivity", getClass().getName() + ":onDestroy()");
        super.onDestroy();
        // Skipped when checkAppRunning has already unregistered.
        if (subscribed) {
            broadcastManager.unregisterReceivers();
            subscribed = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onPause() {
        TraceLog.verbose("AppTabActivity", getClass().getName() + ":onPause()");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        TraceLog.verbose("AppTabActivity", getClass().getName() + ":onResume()");
        super.onResume();

        // Re-registration and the status update happen only while the service is neither stopped
        // nor stopping; otherwise the screen is already finishing.
        if (checkAppRunning()) {
            if (!subscribed) {
                broadcastManager.registerReceivers();
                subscribed = true;
            }

            updateStatusFromAccount();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        TraceLog.verbose("AppTabActivity", getClass().getName() + ":onStop()");
        super.onStop();
    }
}
