/*
 * Base for screens that show a notification badge and a balance header. The options menu supplies
 * the badge view, a broadcast and onResume fill in the balance text in the toolbar, and the
 * notifications item opens NotiboxFragment. onPostCreate must find the toolbar before onResume and
 * the balance broadcast can use it; until then both skip the header. The drawer toggle and drawer
 * layout are only consulted when present, so back presses and option taps otherwise fall through
 * to BaseActivity.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.callerid.NotiboxFragment;
import app.comms.AppUserControl;
import app.comms.PermissionKeys;
import app.log.TraceLog;

import androidx.appcompat.app.ActionBarDrawerToggle;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.VoipBlast.R;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public abstract class DrawerBaseActivity extends BaseActivity {
    private TextView badgeView;
    protected String title;

    private View headerView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerHelper;

    /**
     * Kept apart from the view so that a count set before the menu exists is shown once
     * onCreateOptionsMenu supplies the badge view.
     */
    private int badgeCount;

    private void setupBadge() {
        TraceLog.verbose("DRAWERBASEACTIVTY", "[setupBadge]");
        if (badgeView != null) {
            // Counts above 99 are capped, so 150 shows "99"; the badge is made visible for any
            // count, including 0.
            badgeView.setText(String.valueOf(Math.min(badgeCount, 99)));
            if (badgeView.getVisibility() != View.VISIBLE) {
                badgeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows count on the notification badge.
     */
    public void updateBadgeCount(int count) {
        badgeCount = count;
        setupBadge();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription mySubscriptions) {
        TraceLog.verbose("DRAWERACTIVITY", "[registerBroadcastReceivers]");

        super.registerBroadcastReceivers(mySubscriptions);

        // The balance arrives as a string extra and is written into the header's balance view;
        // broadcasts that arrive before onPostCreate are ignored because headerView is still null.
        mySubscriptions.register("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                if (headerView != null) {
                    ((TextView) headerView.findViewById(R.id.balance)).setText(intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION"));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        TraceLog.verbose("DRAWERACTIVITY", "[onBackPressed]");
        // An open drawer is closed first, so one back press closes it and only the next reaches
        // BaseActivity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(8388611)) {
            drawerLayout.closeDrawer(8388611);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        TraceLog.verbose("DRAWERACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onConfigurationChanged() <<<<<<<<<<");
        super.onConfigurationChanged(newConfig);
        if (drawerHelper != null) {
            drawerHelper.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TraceLog.verbose("DRAWERACTIVITY", "[onCreate]");
        super.onCreate(savedInstanceState);
        // The title starts as the hello string and the badge count at 0 on every creation.
        title = getResources().getString(R.string.hello);
        badgeCount = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        TraceLog.verbose("DRAWERBASEACTIVTY", "[onCreateOptionsMenu] total menu items: " + menu.size());
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.drawer_menu, menu);

        final MenuItem notificationItem = menu.findItem(R.id.nav_notifications);

        // The notification item uses a custom action view as its badge, so clicks on that view are
        // forwarded to onOptionsItemSelected by hand to act like a normal item tap.
        View actionView = notificationItem.getActionView();
        badgeView = (TextView) actionView;
        setupBadge();

        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(notificationItem);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        TraceLog.verbose("DRAWERACTIVITY", "[onOptionsItemSelected]");
        // The drawer toggle gets the first chance to consume the tap; the notifications item then
        // opens NotiboxFragment titled Notifications.
        if (drawerHelper != null && drawerHelper.onOptionsItemSelected(i)) {
            return true;
        }
        if (i.getItemId() == R.id.nav_notifications) {
            return showFragment(NotiboxFragment.class, null, null, "Notifications", null);
        }
        return super.onOptionsItemSelected(i);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        TraceLog.verbose("DRAWERACTIVITY", "[onPostCreate]");
        super.onPostCreate(savedInstanceState);
        // The main screen has no drawer: its toolbar is the header that shows the balance.
        headerView = findViewById(R.id.main_toolbar);
        if (drawerHelper != null)
            drawerHelper.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        TraceLog.verbose("DRAWERACTIVITY", "[onPrepareOptionsMenu] menu items: " + menu.size());
        // Returns exactly what BaseActivity returns.
        if ( super.onPrepareOptionsMenu(menu)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        TraceLog.verbose("DRAWERACTIVITY", "[onResume]");
        if (headerView != null) {
            TraceLog.verbose("DRAWERACTIVITY", "[onResume] Setup balance");
            TextView theBalance = (TextView) headerView.findViewById(R.id.balance);
            // The balance text comes from the pending request's message, left blank when that is
            // null. Its cancelable flag picks the BalanceLow color over Balance, and the
            // show_balance permission decides whether the view is shown at all.
            AppUserControl appUserHandler = ((MobileVoipApplication ) getApplication()).userAccountHandler;
            if (appUserHandler.getPendingRequest().message != null) {
                theBalance.setText(appUserHandler.getPendingRequest().message);
            }
            else {
                theBalance.setText("");
            }
            if (appUserHandler.getPendingRequest().cancelable) {
                theBalance.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
            }
            else {
                theBalance.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.Balance));
            }
            if (getMobileApplication().permissionChecker.isEnabled(PermissionKeys.Permission.show_balance)) {
                theBalance.setVisibility(View.VISIBLE);
            }
            else {
                theBalance.setVisibility(View.GONE);
            }

            TraceLog.verbose("DRAWERACTIVITY", "[onResume] Get push messages");
            // Each resume also refreshes the unread push-message count and the user state.
            getMobileApplication().contactsHandler.getNrOfUnreadPushMessages(false);

            TraceLog.verbose("DRAWERACTIVITY", "[onResume] Get user state");
            IUserAccount.UserState theState = (getMobileApplication().userAccountHandler.getUserState());
            updateUserState(theState);
            // With no internet, a reconnect status is reported and the connection handler is asked
            // to connect again.
            if (theState == IUserAccount.UserState.NoInternet) {
                getMobileApplication().userAccountHandler.reportStatus("Connection is lost, trying to reconnect ...", 1, 0);
                getMobileApplication().connectionsHandler.connect();
            }
        }
        super.onResume();
    }

    private void updateUserState(IUserAccount.UserState state) {
    }
}
