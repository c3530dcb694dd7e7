/*
 * Supplies the shared behaviour of the app's activities: lifecycle bookkeeping in static fields,
 * bottom-tab navigation, fragment switching, runtime-permission follow-up, broadcast-driven toasts
 * and alert dialogs, and launching the call and main screens. onResume makes the activity
 * currentActivity, registers its broadcast subscription and hands stored permission results to
 * pendingFragment; onPause reverses this and records the activity as topActivity. Tab taps flow
 * through navigationListener, which swaps fragments into the tab container or the bottom sheet
 * pane. showDetailsView and switchToDetailsView pass a target fragment to a details page through a
 * static map keyed by a counter. The tab methods need initBottomNavigationView to have run after
 * the subclass has set its layout.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.Connections.Connections;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.comms.CallManager;
import app.comms.PermissionKeys;
import app.comms.AppUserControlApi;

import app.callerid.DiagnoseFragment;
import app.callerid.LocalAccessFragment;
import app.callerid.SettingsFragment;
import app.contacts.CallHistoryFragment;
import app.contacts.ContactsFragment;
import app.contacts.DialerFragment;
import app.contacts.MessagesFragment;
import app.contacts.MobileTopUpFragment;
import app.contactdetails.ComposeMessageFragment;
import app.contactdetails.ContactDetailsFragment;
import app.core.CrashReporter;
import app.log.TraceLog;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public abstract class BaseActivity extends AppCompatActivity
{
    private static boolean resumed;

    private static boolean created;

    /**
     * Returns the static flag written only through setActive; none of the lifecycle callbacks here
     * change it, so it stays whatever the last caller set.
     */
    public static boolean isActive()
    {
        return BaseActivity.active;
    }

    public static boolean isIntentSupported(Context context, Intent intent)
    {
        context.getPackageManager();
        return true;
    }

    public static void setActive(boolean b)
    {
        TraceLog.verbose("BASEACTIVITY", "[callSetActive] active: " + b);
        BaseActivity.active = b;
    }

    // Hook for subclasses
    public void onRefresh()
    {
    }

    /**
     * True while the call screen is in the foreground.
     */
    public static boolean isCallScreenShown()
    {
        // The result depends on CallActivity.instance being non-null and on its isInForeground(),
        // which reads the inForeground flag that setInForeground maintains between onResume and
        // onPause.
        return CallActivity.instance != null && CallActivity.instance.isInForeground();
    }

    /**
     * The flag is static and shared by every subclass, so it reflects the most recent onCreate or
     * onDestroy of any activity, not of a particular one.
     */
    public static boolean isCreated()
    {
        return created;
    }

    public static boolean isKeyboardShown()
    {
        // Static flag written only by setKeyboardShown; nothing here measures the layout, so
        // whoever detects the soft keyboard must keep it current.
        return keyboardShown;
    }

    private void setInForeground(boolean b)
    {
        // Only MainActivity and CallActivity track foreground state; for any other subclass
        // inForeground stays false, so isInForeground reports false for them even while they are
        // resumed.
        if (this instanceof MainActivity
                || this instanceof CallActivity)
        {
            this.inForeground = b;
        }
    }

    public static void setKeyboardShown(boolean isShown)
    {
        keyboardShown = isShown;
    }

    public static void markActive()
    {
        resumed = true;
    }

    public static void markInactive()
    {
        resumed = false;
    }

    private int getNavigationBarHeight(Context context, int orientation)
    {
        final Resources resources = context.getResources();

        // Looks up the platform's own dimension resource by name, choosing the portrait or
        // landscape variant from the orientation passed in.
        final int heightResourceId = resources.getIdentifier(
                orientation == Configuration.ORIENTATION_PORTRAIT ?
                        "navigation_bar_height" :
                        "navigation_bar_height_landscape",
                "dimen", "android");

        // getIdentifier returns 0 when the resource does not exist on this device, and the method
        // then reports a height of 0.
        if (heightResourceId > 0)
        {
            return resources.getDimensionPixelSize(heightResourceId);
        }

        return 0;
    }

    /**
     * Set in onResume and cleared in onPause, so it is non-null only while some subclass is
     * resumed; broadcast receivers and showAlertDialog route their work through it.
     */
    public static BaseActivity currentActivity;
    /**
     * Set in onPause and never cleared, so it keeps pointing at the last activity that left the
     * foreground.
     */
    public static BaseActivity topActivity;

    /**
     * Source of the keys for pendingTargetFragments; it only grows, so each showDetailsView call
     * with a target gets a fresh key.
     */
    private static int fragmentTargetCounter;
    /**
     * Holds target fragments between showDetailsView, which stores them, and switchToDetailsView,
     * which removes them; an entry whose key never reaches switchToDetailsView stays in the map.
     */
    private static HashMap<Integer, BaseFragment> pendingTargetFragments = new HashMap<>();
    /**
     * Static visibility choice recorded by every call-screen launch just before CallActivity is
     * started.
     */
    protected static boolean callVisible = true;

    /**
     * Grant results from the latest onRequestPermissionsResult, keyed by permission name; onResume
     * consumes them and then empties the map.
     */
    private static HashMap<String, Integer> permissionResults = new HashMap<>();

    private static boolean active = false;
    private static boolean keyboardShown = false;
    private SettingsFragment bottomNavHelper;
    private BottomNavigationView bottomNavigationView = null;
    private int navigationBarHeight = 0;
    /**
     * The last tab other than settings that the user selected; the settings tab returns to it when
     * tapped a second time.
     */
    private int lastTabItemId = 0;
    /**
     * Created lazily on the first onResume and reused afterwards, so registering and unregistering
     * across resumes always act on the same subscription.
     */
    private BroadcastEvents broadcastSubscription = null;
    private boolean alertShown = false;
    private boolean lockedOrientation = false;
    /**
     * Written through setInForeground, which only MainActivity and CallActivity honour.
     */
    protected boolean inForeground = false;

    /**
     * Holds the dialog most recently built by showAlertDialog so that dismissAlert can cancel it
     * later.
     */
    protected AlertDialog alertDialog = null;
    protected AlertDialog.Builder alertDialogBuilder = null;
    protected Toast toast = null;

    /** Tag of the fragment that gets the result of an activity it started through this one. */
    private String activeCustomFragmentTag = null;

    /** Set once the user confirms exiting the app. */
    private boolean exitRequested = false;

    /**
     * The fragment that asked for a runtime permission; onResume calls back into it when the
     * matching grant arrived, then sets it to null.
     */
    public BaseFragment pendingFragment = null;
    /**
     * Request code of the latest permission result that was stored; onResume uses it to decide
     * which fragment action to run.
     */
    private int pendingPermissionRequest = 0;

    /**
     * Handles every bottom-tab tap, including the synthetic ones caused by setSelectedItemId;
     * returning false keeps the previous tab highlighted, returning true accepts the new one.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener
            navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected(MenuItem item)
        {
            BaseFragment selectedFragment;
            int selectedTabItemId = item.getItemId();

            // The title changes before any fragment work, so it is updated even on the paths that
            // return false or leave the fragment in place.
            updateActionBarTitle(selectedTabItemId);

            switch (selectedTabItemId)
            {
                case R.id.nav_contacts:
                    // Each tab resolves its fragment through BaseFragment.getFragmentById using
                    // that fragment class's layout ids.
                    selectedFragment = BaseFragment.getFragmentById(ContactsFragment.getLayoutIds());
                    break;
                case R.id.nav_history:
                    selectedFragment = BaseFragment.getFragmentById(CallHistoryFragment.getLayoutIds());
                    break;
                case R.id.nav_messages:
                    selectedFragment = BaseFragment.getFragmentById(MessagesFragment.getLayoutIds());
                    break;
                case R.id.nav_settings:
                    // selecting the settings tab again goes back to the last regular tab
                    if (bottomNavigationView.getSelectedItemId() == selectedTabItemId)
                    {
                        // selectTab triggers this listener again for lastTabItemId; there the back
                        // stack still holds the settings entry, so it is popped and, because the
                        // ids match, the tab returns true without a new transaction.
                        selectTab(lastTabItemId);
                        return false;
                    }

                    selectedFragment = BaseFragment.getFragmentById(SettingsFragment.getLayoutIds());
                    break;
                case R.id.nav_topup:
                    selectedFragment = BaseFragment.getFragmentById(MobileTopUpFragment.getLayoutIds());
                    break;
                default:
                    // Unknown item ids leave the fragments untouched but still return true, so the
                    // item becomes selected.
                    selectedFragment = null;
                    break;
            }

            if (selectedFragment != null)
            {
                FragmentManager fragmentManager = BaseActivity.this.getSupportFragmentManager();

                if (fragmentManager != null)
                {
                    int backStackCount = fragmentManager.getBackStackEntryCount();

                    if (backStackCount > 0)
                    {
                        // A non-empty back stack here holds the settings sheet or a details page;
                        // one entry is popped synchronously so the tab's own fragment is shown
                        // again before anything else happens.
                        fragmentManager.popBackStackImmediate();

                        if (selectedTabItemId == lastTabItemId)
                        {
                            // Selecting the tab that was already under the popped entry needs no
                            // new transaction, because the pop has already revealed its fragment.
                            return true;
                        }
                    }

                    // Settings is excluded so that lastTabItemId always names a tab that can be
                    // returned to.
                    if (selectedTabItemId != R.id.nav_settings)
                    {
                        lastTabItemId = selectedTabItemId;
                    }

                    int count = fragmentManager.getFragments().size();

                    // During this callback getSelectedItemId still reports the previously selected
                    // tab, so a replace only happens for a different tab or when no fragment
                    // exists yet. Example: on Recent with More open, tapping Contacts pops More,
                    // sets lastTabItemId to Contacts and, since the selection is still More,
                    // replaces the container.
                    if (count == 0
                            || bottomNavigationView.getSelectedItemId() != selectedTabItemId)
                    {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        try
                        {
                            if (selectedTabItemId == R.id.nav_settings)
                            {
                                // Gives the settings fragment the tab to return to, which is
                                // recorded before the settings fragment is shown.
                                selectedFragment.setLastTabItem(lastTabItemId);

                                // add settings fragment to the bottom sheet
                                // pane so that it will appear as a bottom sheet
                                fragmentTransaction.replace(R.id.bottom_sheet_pane,
                                        selectedFragment,
                                        selectedFragment.getClass().getName());

                                // Only the settings sheet goes on the back stack, so Back or the
                                // pop in this listener removes it, while regular tabs replace each
                                // other without back stack entries.
                                fragmentTransaction.addToBackStack(selectedFragment.getTag());
                            } else
                            {
                                // add the rest as normal fragments
                                // corresponding to their active bottom nav items
                                fragmentTransaction.replace(R.id.fragment_container,
                                        selectedFragment,
                                        selectedFragment.getClass().getName());
                            }

                            // Failures of the transaction, for example after the state has been
                            // saved, are logged and the tab selection still returns true.
                            fragmentTransaction.commit();
                        } catch (Exception e)
                        {
                            TraceLog.debug("BASEACTIVITY", "Error: " + e.getMessage());
                        }
                    }
                }

            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        TraceLog.verbose("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");

        super.onCreate(savedInstanceState);

        // Static, so it is shared by all subclasses and onDestroy of any one of them clears it.
        created = true;

        // With lockedOrientation set, the orientation the activity started in is kept, using
        // sensor landscape so either landscape side works; otherwise phones are held in portrait
        // and tablets follow the sensor.
        if( lockedOrientation )
        {
            switch (getResources().getConfiguration().orientation)
            {
                case Configuration.ORIENTATION_PORTRAIT:
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        }
        else {
            if (!getResources().getBoolean(R.bool.isTablet))
            {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else
            {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        // ignore the system font scale
        final Configuration baseConfig = getResources().getConfiguration();
        // Setting fontScale to 1.0 discards the user's system text size for this activity's
        // resources.
        baseConfig.fontScale = 1.0f;

        final DisplayMetrics baseMetrics = new DisplayMetrics();
        final Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(baseMetrics);
        // Making scaledDensity equal density means sp units scale like dp: with density 2.0, a
        // 14sp text is drawn 28 pixels high whatever the system font setting.
        baseMetrics.scaledDensity = baseConfig.fontScale * baseMetrics.density;

        // Applies the changed configuration and metrics to the base context's resources so later
        // layout inflation uses them.
        getBaseContext().getResources().updateConfiguration(baseConfig, baseMetrics);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        TraceLog.verbose("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume()
    {
        TraceLog.verbose("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

        if (broadcastSubscription == null)
        {
            broadcastSubscription = new BroadcastEvents(this);
        }

        // currentActivity must be set before the receivers are registered, because the receivers
        // dispatch through it.
        currentActivity = this;
        registerReceivers(broadcastSubscription);

        setInForeground(true);

        // Runtime permissions exist only from Android 6.0 (M), so older versions skip the delivery
        // and the clearing below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // deliver permission results collected in onRequestPermissionsResult()
            if (permissionResults != null
                    && permissionResults.size() > 0
                    && pendingFragment != null)
            {
                // Only request codes 2, 4, 6, 7 and 9 lead to an action; results under any other
                // stored code are discarded by the clearing that follows.
                switch (pendingPermissionRequest)
                {
                    case 2:
                        // A stored value of 0 is PackageManager.PERMISSION_GRANTED; denied results
                        // lead to no action and are cleared like the rest.
                        if (permissionResults.get(Manifest.permission.RECORD_AUDIO) == 0)
                        {
                            TraceLog.debug("PERMISSION", "[" + getClass().getName() +"] PERMISSION GRANTED -> RECORD_AUDIO");

                            if (pendingFragment instanceof DialerFragment)
                            {
                                ((DialerFragment) pendingFragment).callEnteredNumber();
                            }
                            else if (pendingFragment instanceof ContactDetailsFragment)
                            {
                                ((ContactDetailsFragment) pendingFragment).logView();
                            }
                        }
                        break;
                    case 4:
                        if (permissionResults.get(Manifest.permission.READ_CONTACTS) == 0)
                        {
                            if (pendingFragment instanceof ContactsFragment)
                            {
                                ((ContactsFragment)pendingFragment).refreshContacts();
                            }
                        }
                        break;
                    case 9:
                        if (permissionResults.get(Manifest.permission.READ_CALL_LOG) == 0)
                        {
                            TraceLog.verbose("PERMISSION", "[" + getClass().getName() +"] PERMISSION GRANTED -> READ_CALL_LOG");

                            if (pendingFragment instanceof DialerFragment)
                            {
                                ((DialerFragment)pendingFragment).refreshContacts();
                            }
                            else if (pendingFragment instanceof CallHistoryFragment)
                            {
                                // For the call history fragment the refresh goes through the
                                // shared contacts handler rather than through the fragment itself.
                                MobileApplication.instance.contactsHandler.refreshCallLog();
                            }
                        }
                        break;
                    case 6:
                        if (permissionResults.get(Manifest.permission.RECORD_AUDIO) == 0)
                        {
                            if (pendingFragment instanceof DiagnoseFragment)
                            {
                                ((DiagnoseFragment) pendingFragment).startDiagnose();
                            }
                        }
                        break;
                    case 7:
                        if (permissionResults.get(Manifest.permission.CALL_PHONE) == 0)
                        {
                            if (pendingFragment instanceof DialerFragment)
                            {
                                ((DialerFragment) pendingFragment).callEnteredNumber();
                            }
                            else if (pendingFragment instanceof LocalAccessFragment)
                            {
                                ((LocalAccessFragment) pendingFragment).dialReceiver();
                            }
                            else if (pendingFragment instanceof ContactDetailsFragment)
                            {
                                ((ContactDetailsFragment) pendingFragment).logView();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // pendingFragment and the results are cleared on every resume, so a grant is acted on
            // at most once and a later resume does not repeat it.
            pendingFragment = null;
            if (permissionResults != null)
            {
                permissionResults.clear();
            }
        }

        // super.onResume runs after the permission callbacks, so fragment actions triggered here
        // happen before the activity's own resume work.
        super.onResume();

        markActive();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // An empty permissions or results array returns at once and leaves earlier results and
        // pendingPermissionRequest as they were.
        if (permissions.length > 0 && grantResults.length > 0)
        {
            TraceLog.debug("PERMISSION", "[ACTIVITY] Request Permission Result for requestCode: " + requestCode + ", permission: " + permissions[0] + ", granted: " + grantResults[0]);
            // Old results are dropped before the new ones are stored, so the map only ever holds
            // the latest request's answers.
            permissionResults.clear();
        }
        else
        {
            return;
        }

        switch (requestCode)
        {
            case 1:
            case 9:
                // Requests 1 and 9 keep every permission they asked for, pairing permissions[x]
                // with grantResults[x].
                for (int x = 0; x < permissions.length; x++)
                {
                    permissionResults.put(permissions[x], grantResults[x]);
                }
                pendingPermissionRequest = requestCode;
                break;
            case 2:
            case 4:
            case 6:
            case 7:
                // Requests 2, 4, 6 and 7 are stored only when they asked for exactly one
                // permission; otherwise nothing is stored and pendingPermissionRequest keeps its
                // earlier value.
                if (permissions.length == 1)
                {
                    permissionResults.put(permissions[0], grantResults[0]);
                    pendingPermissionRequest = requestCode;
                }
                break;
            default:
                // Unknown codes go to the superclass, which passes them on to fragments, and reset
                // pendingPermissionRequest to 0 so onResume runs no action.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                pendingPermissionRequest = 0;
        }
    }


    @Override
    protected void onPause()
    {
        TraceLog.verbose("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
        setInForeground(false);
        // Clearing currentActivity here and setting it again in onResume limits broadcast-driven
        // toasts and dialogs to a resumed activity.
        currentActivity = null;
        topActivity = this;

        super.onPause();

        // The receivers are unregistered on every pause and registered again on the next resume,
        // so broadcasts sent while paused are not handled by this activity.
        unregisterReceivers(broadcastSubscription);

        markInactive();
    }

    @Override
    protected void onDestroy()
    {
        created = false;
        resumed = false;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // The memory figures come from getMemoryUsage and are sent to the crash reporter before
        // the framework's own handling.
        String message = getClass().getName() + ".onLowMemory() > Running low on memory!! -> heap memory: used/available/max " + getMemoryUsage();

        CrashReporter.log(message);
        super.onLowMemory();
    }

    public void dismissAlert()
    {
        // Only the most recent dialog from showAlertDialog is cancelled; dialogs from confirmExit
        // are not stored and stay open.
        if (this.alertDialog != null)
        {
            this.alertDialog.cancel();
        }
	}

    protected void initBottomNavigationView()
    {
        AppUserControlApi.Credentials credentials = new AppUserControlApi.Credentials();
        // Messages need the sms permission flag; the top-up tab needs both the show_mobile_top_up
        // flag and the account handler allowing MobileTopUp.
        final boolean hasSMS = this.getMobileApplication().permissionChecker.isEnabled(PermissionKeys.Permission.sms);
        final boolean hasTopUp = this.getMobileApplication().permissionChecker.isEnabled(PermissionKeys.Permission.show_mobile_top_up);
        final boolean topUpAvailable = this.getMobileApplication().userAccountHandler.checkPermission(AppUserControlApi.AccountAction.MobileTopUp, credentials);

        // initialize bottom navigation
        this.bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);

        // listens for bottom navigation items
        this.bottomNavigationView.setOnNavigationItemSelectedListener(navigationListener);
        // The listener is attached first, so selecting Recent here runs it and loads the history
        // fragment into the container.
        this.bottomNavigationView.setSelectedItemId(R.id.nav_history);
        updateActionBarTitle(R.id.nav_history);

        //setting menu
        MenuItem itemSms = this.bottomNavigationView.getMenu().findItem(R.id.nav_messages);
        MenuItem itemTopUp = this.bottomNavigationView.getMenu().findItem(R.id.nav_topup);
        // Hidden items stay in the menu, so findItem keeps working for them in updateTopUpMenuItem
        // later.
        itemSms.setVisible(hasSMS);
        itemTopUp.setVisible(hasTopUp && topUpAvailable);

        // The height is measured for the current orientation and passed to the SettingsFragment
        // constructor.
        this.navigationBarHeight = this.getNavigationBarHeight(this, this.getResources().getConfiguration().orientation);
        this.bottomNavHelper = new SettingsFragment(this.navigationBarHeight);
        TraceLog.verbose("BASEACTIVITY", "[initBottomNavigationView] initialized");
    }

    public boolean isInForeground()
    {
        return this.inForeground;
    }

    protected boolean isFirstTimeRun()
    {
        // getPreferences reads the file private to this activity class, so each subclass has its
        // own FirstTimeRun value; the default is true when the key is absent.
        return getPreferences(Context.MODE_PRIVATE).getBoolean("FirstTimeRun", true);
    }

    public boolean isFirstTimePermission()
    {
        SharedPreferences settings = null;

        try
        {
            settings = getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);

            // Unlike isFirstTimeRun this reads the shared startup_prefs file; a missing key or any
            // error while reading counts as a first time.
            return settings.getBoolean("FirstTimePermission", true);
        }
        catch (Throwable e)
        {
            return true;
        }
    }

    public boolean isFirstTimePolicy()
    {
        SharedPreferences settings = null;

        try
        {
            settings = getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
            // Same file and the same default of true as isFirstTimePermission, but for the
            // FirstTimePolicy key.
            return settings.getBoolean("FirstTimePolicy", true);
        }
        catch (Throwable e)
        {
            return true;
        }
    }

    public void onKeyboardVisibilityChanged(boolean opened)
    {
        TraceLog.verbose("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + opened + ") <<<<<<<<<<");

        // Every visible fragment is cast to BaseFragment, so any visible fragment of another type
        // makes this throw a ClassCastException.
        for (Fragment frag : getSupportFragmentManager().getFragments())
        {
            if (frag != null
                    && frag.isVisible())
            {
                TraceLog.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + opened + ") <<<<<<<<<< (" + frag.getClass().getName() + ")");
                ((BaseFragment) frag).onKeyboardVisibilityChanged(opened);
            }
        }
    }

    private void registerReceivers(BroadcastSubscription broadcastSubscription)
    {
        // The overridable registration runs first so subclasses can add their own actions; the
        // subscription is activated only after all registrations are made. Overrides that skip
        // super lose the toast and alert receivers.
        this.registerBroadcastReceivers(broadcastSubscription);

        ((BroadcastEvents) broadcastSubscription).registerReceivers();
    }

    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
    {
        TraceLog.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");

        // The receiver acts on currentActivity, which equals the registering activity because
        // receivers are live only between onResume and onPause.
        broadcastSubscription.register("solredor.MobileApplication.Value.POPUP_TOAST", new BroadcastEvents.IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                TraceLog.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  RECEIVED: " + "BROADCASTID_POPUP_TOAST" + " <<<<<<<<<<" );

                // A finishing activity does not show the toast, since its window is about to go
                // away.
                if (currentActivity.isFinishing() == false)
                {
                    currentActivity.showPopupToast(intent);
                }
            }
        });

        broadcastSubscription.register("solredor.MobileApplication.Value.ALERTDIALOG", new BroadcastEvents.IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                TraceLog.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  RECEIVED: " + "BROADCASTID_ALERTDIALOG" + " <<<<<<<<<<" );
                // The broadcast carries only an alert id; the dialog content is fetched by
                // showAlertDialog from the account handler.
                currentActivity.showAlertDialog(intent);
            }
        });

        // Here the top-up broadcast is only logged; handleNavigation sends it with setPackage so
        // it reaches this app only.
        broadcastSubscription.register("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", new BroadcastEvents.IntentReceiver()
            {
                @Override
                public void receive(Intent intent)
                {
                    String indicateTopUp = intent.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");
                    TraceLog.verbose("ACTIVITY", "[" + this.getClass().getName() + "] > receive(): " + indicateTopUp);
                }
            });
    }

    private void unregisterReceivers(BroadcastSubscription broadcastSubscription)
    {
        TraceLog.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  unregisterBroadcastReceivers() <<<<<<<<<<");

        ((BroadcastEvents) broadcastSubscription).unregisterReceivers();
    }

    public void refreshTabs()
    {
        // Before initBottomNavigationView has run there is no navigation view and the call only
        // logs.
        TraceLog.verbose("BASEACTIVITY", "[updateTabs]" + (bottomNavigationView != null? "" : "IGNORE -> mBottomNavigationView is not yet created" ));

        if (bottomNavigationView != null)
        {
            updateActionBarTitle(bottomNavigationView.getSelectedItemId());
            updateTopUpMenuItem();
        }
    }

    protected void confirmExit()
    {
        // The dialog is built and shown on each call and not stored in alertDialog, so
        // dismissAlert does not close it.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(BaseActivity.this, R.style.AlertDialogCustom));

        // The ask_for_exit string is used as a format with the hello string as its argument.
        alertBuilder.setTitle(String.format(Locale.US, getResources().getString(R.string.ask_for_exit), getResources().getString(R.string.hello)));

        alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                TraceLog.verbose("BASEACTIVITY", "[askForExit()] >>> Application will Exit <<<");

                exitRequested = true;

                // The analytics event is skipped when the application instance is null; the
                // account handler exit still runs.
                MobileApplication application = MobileApplication.instance;
                if (application != null)
                    application.getStatsTracker().logEvent(
                    getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut),
                    getResources().getString(R.string.AnalyticsEventAction_LogoutInvoked));

                ((MobileVoipApplication)BaseActivity.this.getApplication()).userAccountHandler.exit();
            }
        });

        // Listener called when Negative button is pressed
        alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                MobileApplication application = MobileApplication.instance;
                if (application != null)
                {
                    application.getStatsTracker().logEvent(
                    getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut),
                    getResources().getString(R.string.AnalyticsEventAction_LogoutCanceled));
                }
            }
        });

        // Showing Alert Message
        alertBuilder.show();
    }

    public void startDetailsView(Class<?> activityClass, Bundle extras)
    {
        // A details view without a target fragment, sent as a broadcast rather than switched
        // directly.
        startDetailsViewWithTarget(activityClass, extras, null);
    }

    public void startDetailsViewWithTarget(Class<?> activityClass, Bundle extras, BaseFragment targetFragment)
    {
        // The target fragment is handed to the details fragment as its target via the static map;
        // fragmentChange false means the SWITCH_DETAILS_VIEW broadcast is sent instead of
        // switching here.
        showDetailsView(activityClass, extras, targetFragment, false);
    }

    protected void showDetailsView(Class<?> activityClass, Bundle extras, BaseFragment targetFragment, boolean fragmentChange)
    {
        Integer layoutId = null;

        try
        {
            // The class must expose a public static getLayoutIds() returning an Integer;
            // invoke(null) only works on static methods, and any failure logs and returns without
            // navigating.
            Method method = activityClass.getMethod("getLayoutIds");
            layoutId = (Integer) method.invoke(null);
        } catch (Throwable t)
        {
            TraceLog.debug("MobileVOIP",
                    String.format(
                            Locale.US,
                            "Could not find LayoutID for class %s, did you implement a static getLayoutIds() function?",
                            activityClass.getName()));
            return;
        }

        // The action string is the same one whose receiver is expected to end in
        // switchToDetailsView, which reads the DetailsActivityBundle added below.
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW");

        // copy extras
        intent.replaceExtras(extras);

        Bundle detailsBundle = new Bundle();
        detailsBundle.putInt("layout_id", layoutId);

        if (targetFragment != null)
        {
            // keep the target fragment until the details view picks it up by its counter
            final int targetCounter = ++fragmentTargetCounter;

            // The map insert and the bundle entry happen under the app lock, keeping the target
            // available to a reader on another thread once the key is visible.
            CLock.getInstance().myLock();
            // Example: the first call with a target stores it under key 1 and writes target=1 into
            // the bundle; switchToDetailsView removes key 1 and so uses it once.
            pendingTargetFragments.put(targetCounter, targetFragment);
            detailsBundle.putInt("target", targetCounter);
            CLock.getInstance().myUnlock();
        }

        intent.putExtra("DetailsActivityBundle", detailsBundle);

        // With fragmentChange true the details fragment is shown on this activity directly,
        // without a broadcast round trip.
        if (!fragmentChange)
            sendBroadcast(intent);
        else
        {
            switchToDetailsView(this, intent);
        }
    }

    protected void switchToDetailsView(BaseActivity baseActivity, Intent intent)
    {
        Bundle detailsBundle = intent.getBundleExtra("DetailsActivityBundle");

        if (detailsBundle == null)
        {
            TraceLog.debug("MobileVOIP", "Missing DetailsActivityBundle for DetailsActivity");
        }
        else
        {
            // get layout_id from the bundle
            final int layoutId = detailsBundle.getInt("layout_id", -1);

            // -1 is the default for a missing layout_id, so an absent key and an explicit -1 are
            // both rejected.
            if (layoutId == -1)
            {
                TraceLog.debug("MobileVOIP", "Received invalid layout_id for SWITCH_VIEW broadcast");
            }
            else
            {
                BaseFragment targetFragment = null;

                if (detailsBundle.containsKey("target"))
                {
                    final int targetCounter = detailsBundle.getInt("target");
                    // The entry is removed even when the fragment lookup below fails, so a target
                    // is never handed out twice.
                    targetFragment = pendingTargetFragments.remove(targetCounter);
                }

                final Fragment detailsFragment = BaseFragment.getFragmentById(layoutId);

                if (detailsFragment == null)
                {
                    TraceLog.debug(
                            "MobileVOIP",
                            String.format(
                                    Locale.US,
                                    "Could not find a fragment for layout_id %d in SWITCH_VIEW broadcast (BaseActivity.switchToDetailsView)",
                                    layoutId));
                }
                else
                {
                    if (targetFragment != null)
                        detailsFragment.setTargetFragment(targetFragment, 0);

                    // The arguments are all of the intent's extras, including the
                    // DetailsActivityBundle itself, not only the caller's extras.
                    detailsFragment.setArguments(intent.getExtras());

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager != null)
                    {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        try
                        {
                            // The details fragment is placed in the detail pane and put on the
                            // back stack, so Back, or a tab tap in navigationListener, removes it
                            // again.
                            transaction.replace(R.id.detail_pane, detailsFragment,
                                    detailsFragment.getClass().getName());
                            transaction.addToBackStack(detailsFragment.getTag());
                            transaction.commit();
                        } catch (Exception e)
                        {
                            TraceLog.debug("MAIN", "Error: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    public void showFragment(Class<?> fragmentClass)
    {
        if (fragmentClass != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            BaseFragment fragment = (BaseFragment)
                    fragmentManager.findFragmentByTag(fragmentClass.getName());

            // An existing fragment tagged with the class name is reused; only when none is found
            // is a new instance created.
            if (fragment == null)
            {
                try
                {
                    // newInstance needs a public no-argument constructor; otherwise the error is
                    // logged and nothing is shown.
                    fragment = (BaseFragment)fragmentClass.newInstance();
                }
                catch (Throwable t)
                {
                    TraceLog.errorCause("Could not create fragment", t);
                }
            }

            if (fragment != null)
            {
                try
                {
                    // Both the tag and the back stack entry name are the class name, which is what
                    // popBackStackToAny and the five-argument showFragment match on.
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.main_pane, fragment, fragment.getClass().getName())
                            .addToBackStack(fragment.getClass().getName())
                            .commit();
                } catch (Throwable t)
                {
                    TraceLog.errorCause("Could not replace fragment", t);
                }
            }
        }
    }

    public void setActiveCustomFragmentTag(String tag)
    {
        // The tag is kept until replaced, so later activity results also go to that fragment while
        // it can be found.
        this.activeCustomFragmentTag = tag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The superclass runs first; then the result goes to the fragment found under
        // activeCustomFragmentTag, if any, which gets a second delivery when the superclass
        // already passed it to that fragment.
        Fragment fragment = (activeCustomFragmentTag != null) ? getSupportFragmentManager().findFragmentByTag(activeCustomFragmentTag) : null;
        if (fragment != null)
        {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Name of the test server connection the diagnose test uses: the custom test connection
     * server when one is set, otherwise null for the voip base's own.
     */
    public String getDiagnoseParameters()
    {
        Connections.TestConnectionServer testServer = Connections.getInstance().GetTestConnectionServer();
        return testServer.use_custom_settings ? testServer.address : null;
    }

    public MobileVoipApplication getMobileApplication()
    {
        return ((MobileVoipApplication) this.getApplication());
    }

    public Drawable getDrawableById(int iconResourceId)
    {
        return ContextCompat.getDrawable(this, iconResourceId);
    }

    public String getCurrentFragmentTag()
    {
        // Empty string is returned when no fragment exists; otherwise the tag of the last non-null
        // fragment in the manager's list is returned.
        String tag = "";
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = null;

        List<Fragment> frags = fragmentManager.getFragments();

        if (frags != null)
        {
            // The loop keeps overwriting currentFragment, so the fragment added most recently
            // wins.
            for (Fragment frag : frags)
            {
                if (frag != null)
                    currentFragment = frag;
            }
        }

        if (currentFragment != null)
            return currentFragment.getTag();

        TraceLog.verbose("BASEACTIVITY", "[getCurrentFragmentTag] tag: " + tag);

        return tag;
    }

    protected String getMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        // 1048576 is 1024*1024 bytes per megabyte; the three values are used heap, heap currently
        // allocated and the maximum heap the runtime allows.
        double memoryTotal = runtime.maxMemory() / 1048576.0D;
        double memoryAvailable = runtime.totalMemory() / 1048576.0D;
        double memoryUsed = (runtime.totalMemory() - runtime.freeMemory()) / 1048576.0D;

        // Example: 12.5 MB used of 24 MB allocated with a 256 MB limit gives "(12.50 Mb / 24.00 Mb
        // / 256.00 Mb)".
        return String.format(Locale.US, "(%.2f Mb / %.2f Mb / %.2f Mb)", memoryUsed, memoryAvailable, memoryTotal);
    }

    public String getProximitySensorInfo() {
        SensorManager sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        // Only the first proximity sensor the system lists is described.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
        Sensor sensor = null;

        if (sensors.size() > 0) {
            sensor = sensors.get(0);
        }

        String info;

        if (sensor != null) {
            try {
                // All sensor properties go into one line with Locale.US so decimals use a dot.
                info = String.format(
                        Locale.US,
                        "ProximitySensor{maxRange=%f minDelay=%d name=%s power=%f resolution=%f type=%d vendor=%s version=%d}",
                        sensor.getMaximumRange(),
                        sensor.getMinDelay(),
                        sensor.getName(),
                        sensor.getPower(),
                        sensor.getResolution(),
                        sensor.getType(),
                        sensor.getVendor(),
                        sensor.getVersion());
            } catch (Exception e) {
                // the sensor's values could not be read
                info = "getSensorList() returned a sensor, but no valid values could be read";
            }
        } else {
            info = "No proximity sensor detected";
        }

        return info;
    }

    // setting action bar title
    public void updateActionBarTitle(int selectedTabItemId)
    {
        TraceLog.verbose("BASEACTIVITY", "[updateActionBarTitle] id: " + selectedTabItemId);

        // Ids outside the five tabs leave the current title unchanged; the action bar must exist,
        // since getSupportActionBar() is used without a null check.
        switch (selectedTabItemId)
        {
            case R.id.nav_contacts:
                getSupportActionBar().setTitle("Contacts");
                break;
            case R.id.nav_history:
                getSupportActionBar().setTitle("Recent");
                break;
            case R.id.nav_messages:
                getSupportActionBar().setTitle("Message");
                break;
            case R.id.nav_settings:
                getSupportActionBar().setTitle("More");
                break;
            case R.id.nav_topup:
                getSupportActionBar().setTitle("Mobile Top Up");
                break;
            default:
                break;
        }

        TraceLog.verbose("BASEACTIVITY", "[updateActionBarTitle] title: " + getSupportActionBar().getTitle());
    }

    public void handleNavigation(int selectedNavId, Bundle extras)
    {
        // Ids of 0 or less are ignored entirely, back stack included.
        if (selectedNavId > 0)
        {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                // This calls the superclass handler directly, bypassing this class's
                // onBackPressed, so one back stack entry is popped without any exit confirmation.
                super.onBackPressed();
            }

            String phoneNumber = null;

            switch (selectedNavId)
            {
                case R.id.nav_contacts:
                case R.id.nav_history:
                case R.id.nav_settings:
                    // Selecting the item runs navigationListener, which performs the fragment
                    // switch; the title is then set again here.
                    bottomNavigationView.setSelectedItemId(selectedNavId);
                    updateActionBarTitle(selectedNavId);
                    break;
                case R.id.nav_messages:
                    bottomNavigationView.setSelectedItemId(selectedNavId);
                    updateActionBarTitle(selectedNavId);

                    if (extras != null)
                    {
                        // With extras, a compose message fragment opens on top of the messages tab
                        // directly, using those extras as its arguments.
                        showDetailsView(ComposeMessageFragment.class, extras, null, true);
                    }
                    break;
                case R.id.nav_topup:
                    if (extras != null)
                        phoneNumber = extras.getString("phonenumber", null);

                    // The number, null included, is stored before the tab is selected, so the
                    // top-up fragment created by the selection can read it.
                    MobileApplication.instance.configStorage.putString("TopUp_PhoneNumber", phoneNumber);

                    bottomNavigationView.setSelectedItemId(selectedNavId);
                    updateActionBarTitle(selectedNavId);

                    // Used to notify mobile top up page to open and display a valid message
                    if (phoneNumber != null && phoneNumber.isEmpty() == false)
                    {
                        Intent topUpReason = new Intent("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER");
                        topUpReason.putExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER", phoneNumber);
                        // Restricting the broadcast to this package keeps other apps from
                        // receiving the phone number.
                        topUpReason.setPackage(getPackageName());
                        sendBroadcast(topUpReason);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void removeActiveCallView()
    {
        // A plain broadcast with no extras; the receiver decides how to remove the active call
        // view.
        sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.REMOVE_ACTIVECALL_VIEW"));
    }

    public boolean popBackStackToAny (String... tags)
    {
        FragmentManager fm = getSupportFragmentManager();
        String topFragName = null;
        int nEntries = fm.getBackStackEntryCount();
        // the match closest to the bottom of the back stack wins
        for (int i = nEntries - 1; i >= 0; i--)
        {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
            String tag = entry.getName();
            for (String name : tags)
            {
                // Back stack entry names are compared with equals, so they must match the given
                // names exactly, such as the class names used by showFragment.
                if (tag.equals(name)) {
                    topFragName = tag;
                    break;
                }
            }
        }

        if (topFragName != null)
        {
            try
            {
                // POP_BACK_STACK_INCLUSIVE removes the matched entry and everything above it.
                // Example: with [A, B, C, B] and tags {B}, the lowest B is chosen, so B, C and B
                // are popped and only A is left.
                fm.popBackStack(topFragName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            }
            catch (Exception e)
            {
                TraceLog.debug("BASE", "Error: " + e.getMessage());
            }
        }
        return false;
    }

    public void selectTab(int tabId)
    {
        // setSelectedItemId fires navigationListener, so this both switches the fragment and
        // updates the title.
        bottomNavigationView.setSelectedItemId(tabId);
        updateActionBarTitle(tabId);
    }

    public void showAlertDialog(Intent intent)
    {
        // A missing id falls back to 0, which is passed on to the account handler's lookup like
        // any other id.
        int alertId = intent.getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0);

        TraceLog.verbose("BASEACTIVITY", "showAlertDialog() -> (1) this: " + this.getLocalClassName() + ", alertId: " + alertId);

        alertDialog = null;
        alertDialogBuilder = null;
        AppUserControlApi.DialogRequest alert;

        // The alert lookup and builder creation run under the app lock, and the finally block
        // releases it even if the lookup throws.
        CLock.getInstance().myLock();

        try
        {
            alert = ((MobileVoipApplication)this.getApplication()).userAccountHandler.getAlertDialog(alertId);

            if (alert != null)
            {
                // A builder is made only when an alert exists, so a null builder afterwards means
                // there was nothing to show.
                alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(BaseActivity.currentActivity, R.style.AlertDialogCustom));
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        if (alertDialogBuilder != null)
        {
            TraceLog.verbose("BASEACTIVITY", "showAlertDialog() -> (2) this: " + this.getLocalClassName() + ", alertId: " + alertId);

            MobileVoipApplication mApplication = (MobileVoipApplication)this.getApplication();

            // With the show_customdialog permission the dialog uses the inflated dialog_alert
            // layout for title and message; without it the plain builder title and message are
            // used.
            if (mApplication.permissionChecker.isEnabled(PermissionKeys.Permission.show_customdialog))
            {
                LayoutInflater pLayoutInflater = (LayoutInflater) BaseActivity.currentActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
                // The custom layout is inflated with the context of currentActivity, not
                // necessarily this activity.
                View dialogView = pLayoutInflater.inflate(R.layout.dialog_alert, (ViewGroup) findViewById(R.id.alertdialog_layout_root));

                TextView dialogTitle = (TextView) dialogView.findViewById(R.id.CustomDialog_Title);
                if (alert != null)
                {
                    dialogTitle.setText(alert.title);
                    TextView dialogMessage = (TextView) dialogView.findViewById(R.id.CustomDialog_Message);
                    dialogMessage.setText(alert.message);
                }

                try
                {
                    // The themed builder from above is replaced here; where this constructor is
                    // missing, the NoSuchMethodError falls back to the default theme.
                    alertDialogBuilder = new AlertDialog.Builder(BaseActivity.currentActivity, R.style.AppTheme_AlertDialog);
                }
                catch (NoSuchMethodError e)
                {
                    alertDialogBuilder = new AlertDialog.Builder(BaseActivity.currentActivity);
                }

                if (alert != null)
                {
                    // Listener called when Positive button is pressed
                    if (alert.positiveButton != null)
                    {
                        alertDialogBuilder.setPositiveButton(alert.positiveButton.label, alert.positiveButton.listener);
                    }
                }

                if (alert != null)
                {
                    // Listener called when Negative button is pressed
                    if (alert.negativeButton != null)
                    {
                        alertDialogBuilder.setNegativeButton(alert.negativeButton.label, alert.negativeButton.listener);
                    }
                }

                // The inflated view holds the title and message, so the builder only adds the
                // buttons and the custom view.
                alertDialog = alertDialogBuilder.setView(dialogView).create();
                TraceLog.verbose("BASEACTIVITY", "showAlertDialog() -> this: " + this.getLocalClassName() +
                        ", now show custom alert dialog: " + alertId + " (alert: " + alert+ " )");

                // The dialog is kept in alertDialog before showing, so dismissAlert can cancel it.
                alertDialog.show();
            }
            else
            {
                if (alert != null)
                {
                    // The plain path keeps the builder themed with AlertDialogCustom created under
                    // the lock.
                    alertDialogBuilder.setTitle(alert.title);
                    alertDialogBuilder.setMessage(alert.message);

                    // Listener called when Positive button is pressed
                    if (alert.positiveButton != null)
                    {
                        alertDialogBuilder.setPositiveButton(alert.positiveButton.label, alert.positiveButton.listener);
                    }

                    // Listener called when Negative button is pressed
                    if (alert.negativeButton != null)
                    {
                        alertDialogBuilder.setNegativeButton(alert.negativeButton.label, alert.negativeButton.listener);
                    }
                }

                // Creating Dialog Window
                alertDialog = alertDialogBuilder.create();
                TraceLog.verbose("BASEACTIVITY", "showAlertDialog() -> this: " + this.getLocalClassName() +
                        ", now show normal alert dialog: " + alertId + " (alert: " + alert + " )");

                // Shown the same way as the custom dialog and likewise kept for dismissAlert.
                alertDialog.show();
            }
        }
        else
        {
            TraceLog.verbose("BASEACTIVITY", "showAlertDialog() -> this: " + this.getLocalClassName() + ", Unable to create Alert Dialog Builder for id: " + alertId);
        }
    }

    public void openCallScreen()
    {
        // Always requests a visible call screen.
        this.openCallScreenWithVisibility(true);
	}

    public void openCallScreenWithVisibility(boolean visibility)
    {
        // The visibility choice is stored statically before the activity starts.
        BaseActivity.callVisible = visibility;
        Intent callIntent = new Intent(this, CallActivity.class);
        // SINGLE_TOP and REORDER_TO_FRONT bring an existing CallActivity forward instead of
        // stacking a new one; EXCLUDE_FROM_RECENTS keeps the call screen out of the recent apps
        // list.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(callIntent);
    }

    public boolean showFragment(Class<?> fragmentClass,
                                DrawerLayout navigationDrawerLayout,
                                ListView navigationDrawerListView,
                                String title,
                                Bundle extras)
    {
        if (fragmentClass != null)
        {
            String fragmentClassName = fragmentClass.getName();
            String diagnoseClassName = DiagnoseFragment.class.getName();
            boolean alreadyInBackStack = false;

            // the diagnose page cannot be opened during a call
            if (fragmentClassName == diagnoseClassName && CallManager.getInstance().getActiveCallCount() != 0)
            {
                ((MobileVoipApplication) getApplication()).userAccountHandler
                        .reportStatus(getResources().getString(R.string.DrawerBaseActivity_DiagnoseCallActive), 1, 17);
                // The diagnose page is refused during an active call; a status message is reported
                // and false is returned without touching fragments.
                return false;
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            BaseFragment selectedFragment = null;
            Fragment topFragment = null;

            // selectedFragment is any existing fragment of exactly the requested class;
            // topFragment is the last non-null fragment in the manager's list.
            for (Fragment frag : fragmentManager.getFragments())
            {
                if (frag != null)
                {
                    if (frag.getClass() == fragmentClass)
                    {
                        selectedFragment = (BaseFragment) frag;
                    }
                    topFragment = frag;
                }
            }

            // the requested fragment is already on top, only refresh it
            if (selectedFragment != null && selectedFragment == topFragment)
            {
                // The drawer is closed only when both the layout and the list view are given.
                if (navigationDrawerLayout != null && navigationDrawerListView != null)
                {
                    navigationDrawerLayout.closeDrawer(navigationDrawerListView);
                }
                // The fragment on top is reused with the new arguments and refreshed, and no
                // transaction is made.
                selectedFragment.setArguments(extras);
                selectedFragment.refreshPage(true);
                return true;
            }

            if (selectedFragment == null)
            {
                try
                {
                    // New instances need a public no-argument constructor; creation failure
                    // returns false.
                    selectedFragment = (BaseFragment) fragmentClass.newInstance();
                    selectedFragment.setArguments(extras);
                }
                catch (Throwable t)
                {
                    TraceLog.errorCause("Could not create fragment", t);
                    return false;
                }
            }

            // pop the back stack down to the requested fragment
            for (int backStackCount = fragmentManager.getBackStackEntryCount(); backStackCount > 0; backStackCount--)
            {
                // The loop walks from the top of the back stack down. Example: with [A, B, C] and
                // B requested, C is popped, then B matches, so alreadyInBackStack is true and B
                // replaces the pane without a new entry.
                String backStackName = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();

                if (selectedFragment.getClass().getName().equals(backStackName))
                {
                    alreadyInBackStack = true;
                    break;
                }

                try
                {
                    // The settings sheet is removed through its own dismiss() rather than a plain
                    // pop; any error, such as the fragment not being found, is logged and the loop
                    // goes on.
                    if (SettingsFragment.class.getName().equals(backStackName))
                    {
                        ((SettingsFragment) fragmentManager.findFragmentByTag(backStackName)).dismiss();
                    }
                    else
                    {
                        fragmentManager.popBackStack();
                    }
                }
                catch (Exception e)
                {
                    TraceLog.debug("BASE", "Error: " + e.getMessage());
                }
            }

            // The top-up fragment is given the extras' phone number before it is placed in the
            // pane.
            if (selectedFragment.getClass() == MobileTopUpFragment.class)
            {
                ((MobileTopUpFragment) selectedFragment).applyPhoneNumber(extras);
            }

            transaction.replace(R.id.main_pane, selectedFragment, selectedFragment.getClass().getName());

            // An entry is added only for a fragment not already on the back stack, so returning to
            // a page does not duplicate its entry.
            if (!alreadyInBackStack)
            {
                transaction.addToBackStack(selectedFragment.getClass().getName());
            }

            CrashReporter.log(getClass().getName() + ".showFragment() > title: " + title);
            transaction.commit();
            return true;
        }
        // A null fragment class does nothing and still reports true.
        return true;
    }

    public void openMainScreen()
    {
        // Like the call screen launch but without EXCLUDE_FROM_RECENTS, so the main screen stays
        // in the recent apps list.
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(mainIntent);
    }

    public void showPopupToast(Intent intent)
    {
        this.toast = null;
        String toastTitle = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE");
        String toastMsg = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT");
        // Duration defaults to 1, the value of Toast.LENGTH_LONG; gravity 0 means the toast keeps
        // its default position.
        int toastDuration = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", 1);
        int toastGravity = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", 0);

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView tv1 = (TextView) layout.findViewById(R.id.title);
        TextView tv2 = (TextView) layout.findViewById(R.id.message);

        // The title view is made visible only for a non-empty title, so an empty title keeps its
        // layout default.
        if (tv1 != null && toastTitle != null && !toastTitle.isEmpty())
        {
            tv1.setText(toastTitle);
            tv1.setVisibility(View.VISIBLE);
        }

        // Without a message view no toast is created and this.toast stays null.
        if (tv2 != null)
        {
            tv2.setVisibility(View.VISIBLE);
            tv2.setText(toastMsg);

            // Create Toast and set duration
            this.toast = new Toast(this);
            // Any duration other than LENGTH_SHORT (0) becomes LENGTH_LONG; for example a duration
            // of 5 gives a long toast.
            if (toastDuration != Toast.LENGTH_SHORT)
            {
                this.toast.setDuration(Toast.LENGTH_LONG);
            }
            else
            {
                this.toast.setDuration(Toast.LENGTH_SHORT);
            }
            this.toast.setView(layout);
            if (toastGravity != 0)
            {
                this.toast.setGravity(toastGravity, 0, 0);
            }
            // Display Toast
            this.toast.show();
        }
    }

    public void startCall(int type, String phoneNumber, String name)
    {
        // Starts a visible call screen with no callback number.
        startCallActivity(type, phoneNumber, name, true);
    }

    public void startCallWithCallback(int type, String phoneNumber, String name, String callbackNumber)
    {
        // Like startCall but passes a callback number along to the call screen.
        startCallActivityWithCallback(type, phoneNumber, name, callbackNumber, true);
    }

    public void startCallActivityWithCallback(int type, String phoneNumber, String name, String callbackNumber, boolean visibility)
    {
        BaseActivity.callVisible = visibility;
        Intent callIntent = new Intent(this, CallActivity.class);
        // The name extra is added only when non-null; the callback number extra is always put,
        // null included.
        callIntent.putExtra("MobibleVoipCallActivity_Call_Type", type);
        callIntent.putExtra("MobibleVoipCallActivity_Phone_Number", phoneNumber);
        callIntent.putExtra("MobibleVoipCallActivity_CallBack_Number", callbackNumber);
        if (name != null)
        {
            callIntent.putExtra("MobibleVoipCallActivity_Name", name);
        }
        callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        this.startActivity(callIntent);
    }

    public void startCallActivity(int type, String phoneNumber, String name, boolean visibility)
    {
        TraceLog.verbose("BASEACTIVITY", "[startCallActivity] iType: " + type + ", sPhoneNumber: " + phoneNumber + ", bVisibility: " + visibility);
        // Same launch with a null callback number, logging the call parameters first.
        startCallActivityWithCallback(type, phoneNumber, name, null, visibility);
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // The last non-null fragment in the manager's list is treated as the current one.
        List<Fragment> frags = fragmentManager.getFragments();
        Fragment currentFragment = null;

        if (frags != null)
        {
            for (Fragment frag : frags)
            {
                if (frag != null)
                    currentFragment = frag;
            }
        }

        if (currentFragment != null)
        {
            // A fragment with its own child back stack is asked first and must be a BaseFragment;
            // only if it does not handle Back does the activity's default run.
            if (currentFragment.getChildFragmentManager().getBackStackEntryCount() > 0)
            {
                if (!((BaseFragment) currentFragment).onBackPressed())
                {
                    super.onBackPressed();
                }
            }
            else if (frags.size() > 1
                    && currentFragment instanceof BaseFragment)
            {
                // With several fragments, the current BaseFragment gets the first chance;
                // otherwise the default pop runs and failures, such as after state saving, are
                // logged.
                if (!((BaseFragment) currentFragment).onBackPressed())
                {
                    try
                    {
                        super.onBackPressed();
                    }
                    catch (Exception e)
                    {
                        TraceLog.debug("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
                    }
                }
            }
            else if (fragmentManager.getBackStackEntryCount() == 0)
            {
                // A single fragment and an empty back stack mean Back would leave the app, so the
                // user is asked first. Example: only the Recent tab fragment shown gives the exit
                // dialog.
                confirmExit();
            }
            else
            {
                try
                {
                    super.onBackPressed();
                }
                catch (Exception e)
                {
                    TraceLog.debug("ACTIVITY", "onBackPressed() Failed -> error: " + e.getMessage());
                }
            }
        }
        else
        {
            // No fragment at all also leads to the exit confirmation.
            confirmExit();
        }
    }

    void setOrientation(int orientationType)
    {
        // The request is skipped when the requested orientation already matches, so repeated
        // onCreate calls do not set the same value again.
        if (getRequestedOrientation() != orientationType)
        {
            TraceLog.verbose("Orientation", ">>> BaseActivity -> SET Current orientation: " + orientationType + "<<<");
            setRequestedOrientation(orientationType);
        }
        else
        {
            TraceLog.verbose("Orientation", ">>> BaseActivity -> SKIP setting current orientation: " + orientationType + "<<<");
        }
    }

    public void updateTopUpMenuItem()
    {
        AppUserControlApi.Credentials credentials = new AppUserControlApi.Credentials();
        final boolean hasTopUp = getMobileApplication().permissionChecker.isEnabled(PermissionKeys.Permission.show_mobile_top_up);
        final boolean topUpAvailable = getMobileApplication().userAccountHandler.checkPermission(AppUserControlApi.AccountAction.MobileTopUp, credentials);
        MenuItem itemTopUp = bottomNavigationView.getMenu().findItem(R.id.nav_topup);

        // The tab is shown only for a logged-on user with both the show_mobile_top_up flag and the
        // MobileTopUp account permission; in every other case it is hidden.
        if (IUserAccount.UserState.parse(getMobileApplication().userAccountHandler.getUserState().getId()) == IUserAccount.UserState.LoggedOn)
        {
            if (hasTopUp && topUpAvailable)
            {
                itemTopUp.setVisible(true);
            }
            else
            {
                // leave the top up tab before hiding it
                if (bottomNavigationView.getSelectedItemId() == R.id.nav_topup)
                {
                    // When the top-up tab is selected while losing access, the selection moves to
                    // Recent first so no hidden tab stays selected.
                    bottomNavigationView.setSelectedItemId(R.id.nav_history);
                    updateActionBarTitle(R.id.nav_history);
                }
                itemTopUp.setVisible(false);
            }
        }
        else
        {
            // A user who is not logged on never sees the tab; here the current selection is not
            // changed.
            itemTopUp.setVisible(false);
        }
    }

    public void refreshSettingsPage()
    {
        // The settings fragment is found by its class name tag, the tag navigationListener gives
        // it; when it is not attached nothing happens.
        SettingsFragment settingsFragment = (SettingsFragment)
                getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName());

        if (settingsFragment != null)
        {
            settingsFragment.refreshPage(true);
        }
    }
}
