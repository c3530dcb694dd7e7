/*
 * Hosts the bottom-navigation tabs and routes detail screens, payment and account-recovery dialogs
 * over them. onCreate publishes the running activity in the static instance field, and onDestroy
 * clears it only while it still points at this activity. Both onCreate and onNewIntent hand the
 * intent to the push notification dialog. Broadcast receivers drive the tab refresh and the
 * buy-credit flow: buyCreditRequest, then the allowed-methods broadcast, then choosePaymentMethod
 * and offerPaymentMethods, and finally GooglePayFragment. Fragments call back through the
 * BaseFragment listener interfaces to place details in a detail pane, toggle the up arrow and hide
 * the footer.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.Payment.Payment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentMethod;
import GarleLin.UserAccount.UserAccount;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.IsReadyToPayRequest;

import app.callerid.GooglePayFragment;
import app.core.GooglePayRequests;
import app.log.TraceLog;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

import java.util.ArrayList;

/**
 * The main screen: the tabs of the bottom navigation, with panes for details, drawer pages and
 * the settings sheet on top of them.
 */
public class MainActivity extends MobileApplicationTabActivity implements
        BaseFragment.OnDisplayDetailFragmentListener,
        BaseFragment.OnDetailChangeListener,
        BaseFragment.OnFooterVisibilityListener,
        BaseFragment.OnUpdateVerifiedNumberListener {

    /**
     * The running main screen, or null while there is none.
     */
    public static MainActivity instance = null;

    /**
     * Set while the payment methods asked for by buyCreditRequest are on their way.
     */
    private boolean buyCreditPending = false;

    /**
     * The order matters: the layout is set before the toolbar is looked up in it, and the
     * lifecycle callbacks are registered before any pane fragment creates its view, so even the
     * first pages get the background.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        TraceLog.verbose("MAINACTIVITY", "[" + getClass().getName() + "] onCreate()");
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate, so code reached from the rest of this method already
        // finds the instance.
        instance = this;

        setContentView(R.layout.activity_main);
        // Only when the theme supplies no action bar is the layout's toolbar installed, because
        // AppCompat refuses a toolbar when the window already has an action bar.
        if (getSupportActionBar() == null) {
            setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        }
        initBottomNavigationView();

        // a screen opened over a tab (main or detail pane) covers the page beneath it and takes its touches
        final TypedValue background = new TypedValue();
        // Resolved once here; background.data then holds the theme's background colour, which
        // every pane view below reuses.
        getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // The true flag makes the callbacks fire for child fragments too, so a detail placed in a
        // page's own detail_pane (see onDisplayDetailFragment) gets the same treatment.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // Only fragments placed directly in main_pane or detail_pane are touched, and only
                // when their layout set no background, so a page's own background is kept.
                // setClickable stops touches from falling through to the page underneath.
                if ((f.getId() == R.id.main_pane || f.getId() == R.id.detail_pane) && v.getBackground() == null) {
                    v.setBackgroundColor(background.data);
                    v.setClickable(true);
                }
            }
        }, true);

        // Covers an activity started by a tapped notification; an intent delivered later to the
        // running activity arrives through onNewIntent instead.
        showPushNotification(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Another MainActivity may have replaced instance in the meantime; clearing the field only
        // while it still holds this activity keeps that other one reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, later getIntent() calls return this intent and not the one that first
        // started the activity.
        setIntent(intent);
        showPushNotification(intent);
    }

    /**
     * A tapped push notification opens this screen with the message in its extras.
     */
    private void showPushNotification(Intent intent) {
        // Plain launches lack the PushNotification extra, which defaults to false, so they open no
        // dialog; a null intent is ignored as well.
        if (intent != null && intent.getBooleanExtra("PushNotification", false)) {
            getMobileApplication().callEvents.showPushNotificationDialog(intent);
        }
    }

    @Override
    protected void registerReceivers(BroadcastSubscription subscription) {
        // The base class registrations are kept, and this screen's own receivers are added to the
        // same subscription.
        super.registerReceivers(subscription);

        subscription.register("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // The intent is handed on unchanged, together with this activity, to
                // switchToDetailsView.
                switchToDetailsView(MainActivity.this, intent);
            }
        });

        // the top-up tab follows the user state
        subscription.register("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                refreshTabs();
            }
        });

        subscription.register("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_ALLOWED", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // Only a request started by buyCreditRequest opens the choice. The flag is cleared
                // first, so a repeated broadcast opens at most one dialog per request.
                if (buyCreditPending) {
                    buyCreditPending = false;
                    choosePaymentMethod();
                }
            }
        });

        subscription.register("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_FAILED", new BroadcastEvents.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // Same guard as above: a failure that no pending request waits for shows nothing.
                if (buyCreditPending) {
                    buyCreditPending = false;
                    Toast.makeText(MainActivity.this, R.string.google_pay_allowed_payment_methods_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Opens the buy credit page: the core is asked for the account's payment methods, and the
     * user picks one of them when they arrive.
     */
    public void buyCreditRequest() {
        // The flag is set before the request, so an answer that arrives quickly is not ignored.
        // This screen takes the answer from the PAYMENT_METHODS_ALLOWED or PAYMENT_METHODS_FAILED
        // broadcast.
        buyCreditPending = true;
        Payment.getInstance().GetAvailablePaymentMethods();
    }

    /**
     * Asks the wallet whether Google Pay can be used, then offers the allowed payment methods.
     */
    private void choosePaymentMethod() {
        // The JSON request from GooglePayRequests is converted into the wallet's
        // IsReadyToPayRequest type through its string form.
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(GooglePayRequests.isReadyToPayRequest().toString());
        // Passing the activity ties the listener to its lifecycle, so the result is dropped if the
        // activity stops first.
        GooglePayRequests.createPaymentsClient(this).isReadyToPay(request).addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // A failed task counts as not ready. getResult is read only after isSuccessful,
                // because on a failed task it throws.
                offerPaymentMethods(task.isSuccessful() && task.getResult());
            }
        });
    }

    /**
     * Offers the allowed payment methods, Google Pay only when the wallet is ready for it; the
     * chosen one opens the buy credit page for it.
     */
    private void offerPaymentMethods(boolean googlePayReady) {
        // methods and names grow in step, so the dialog's index which picks the matching method
        // id. For example, if Google Pay and one other method are allowed but the wallet is not
        // ready, only the other method is listed, at index 0, and a tap on it passes its id.
        final ArrayList<Integer> methods = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (PaymentAllowedMethod method : getMobileApplication().contactsHandler.getAllowedPaymentMethods()) {
            // Google Pay is left out of both lists unless the wallet reported ready, and a toast
            // tells the user why.
            if (method.m_ePaymentMethod == PaymentMethod.eGooglePay.getId() && !googlePayReady) {
                Toast.makeText(this, R.string.google_pay_unavailable, Toast.LENGTH_LONG).show();
                continue;
            }
            methods.add(method.m_ePaymentMethod);
            names.add(PaymentMethod.parse(method.m_ePaymentMethod).toString());
        }

        // With no method left, the dialog still opens, showing its title and the Close button with
        // nothing to pick.
        new AlertDialog.Builder(this)
                .setTitle(R.string.LayoutSettings_ButtonTextBuyCredit)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle arguments = new Bundle();
                        arguments.putInt("PaymentMethod", methods.get(which));
                        // The chosen method id travels as the int argument PaymentMethod to a
                        // GooglePayFragment titled Buy Credits.
                        showFragment(GooglePayFragment.class, null, null, "Buy Credits", arguments);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Forgot password and forgot username share one dialog, and both end in the same
     * ForgotPassword call; only the title differs.
     */
    public void openForgotPassword() {
        askPhoneNumberForAccountDetails(R.string.MainActivity_ForgotPasswordTitle);
    }

    public void openForgotUsername() {
        askPhoneNumberForAccountDetails(R.string.MainActivity_ForgotUsernameTitle);
    }

    /**
     * Asks for the phone number of the account; the voip base sends the account details to it.
     */
    private void askPhoneNumberForAccountDetails(int titleId) {
        final EditText phoneNumber = new EditText(this);
        // The phone input type brings up a dial-pad keyboard. The text is passed on exactly as
        // typed, even when it is empty.
        phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);

        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setMessage(R.string.MainActivity_ForgotMessage)
                .setView(phoneNumber)
                .setPositiveButton(R.string.MainActivity_ForgotSend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The UserAccount call runs under the shared CLock, and the finally block
                        // releases it even when the call throws, so other users of the lock are
                        // not left blocked.
                        CLock.getInstance().myLock();
                        try {
                            UserAccount.getInstance().ForgotPassword(phoneNumber.getText().toString());
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Slides the fragment in as a details view.
     */
    public void displaySlideView(Class<?> fragmentClass) {
        startDetailsView(fragmentClass, null);
    }

    /**
     * Places childFragment in a detail_pane. It first handles a detail that belongs to parentClass
     * and is not stacked on its opener. It then picks the page's child fragment manager when the
     * page has its own detail pane, or the activity's manager otherwise. Finally it replaces that
     * pane with the detail, tagged by its class name.
     */
    @Override
    public void onDisplayDetailFragment(Bundle argument, BaseFragment fragment, BaseFragment childFragment, Class<?> parentClass, Boolean addToBackstack) {
        // A detail of a parent screen (not stacked on the one that opens it) takes the place of the
        // parent's other details, and Back returns to the parent.
        if (!addToBackstack && parentClass != null) {
            // Flag 0 pops the entries above the one named after parentClass but keeps that entry,
            // and nothing is popped if no entry has that name. For example, with the stack
            // [Parent, DetailA], showing DetailB for Parent pops DetailA and then pushes DetailB,
            // so Back from DetailB lands on Parent.
            getSupportFragmentManager().popBackStackImmediate(parentClass.getName(), 0);
            addToBackstack = true;
        }

        // Set before the transaction adds the fragment, because setArguments is refused on a
        // fragment whose state is already saved.
        childFragment.setArguments(argument);
        // A page with a detail pane of its own holds the detail as its child fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // getView is null until the page has built its view, so such a page falls back to the
        // activity's manager.
        if (fragment.getView() != null && fragment.getView().findViewById(R.id.detail_pane) != null) {
            fragmentManager = fragment.getChildFragmentManager();
        } else if (fragment.isAdded()) {
            // Set only for a detail that goes into the activity's pane: such a detail has no
            // parent fragment, and the target is how onDetailChanged finds its opener.
            childFragment.setTargetFragment(fragment, 0);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The class name serves as both tag and back stack name, which is what
        // popBackStackImmediate matches when a later detail names this class as its parent.
        transaction.replace(R.id.detail_pane, childFragment, childFragment.getClass().getName());
        if (addToBackstack) {
            transaction.addToBackStack(childFragment.getClass().getName());
        }
        // commit is asynchronous, so the detail is not yet in the pane when this method returns.
        transaction.commit();
    }

    /**
     * While a details view is shown, the action bar offers the way back.
     */
    @Override
    public void onDetailChanged(Boolean close, BaseFragment fragment) {
        // close is true while a detail is shown and turns the up arrow on; false turns it off.
        getSupportActionBar().setDisplayHomeAsUpEnabled(close);
        // the page that opened the detail (holding it as a child, or as its target) gives its main
        // pane to the detail while it is shown
        Fragment opener = fragment.getParentFragment() != null ? fragment.getParentFragment() : fragment.getTargetFragment();
        // instanceof also rules out a null opener, so a detail with neither a parent nor a target
        // changes only the up arrow.
        if (opener instanceof BaseFragment) {
            if (close) {
                ((BaseFragment) opener).hideMainPane();
            } else {
                ((BaseFragment) opener).showMainPane();
                // When the detail closes, the action bar title returns to the opener's mTitle.
                getSupportActionBar().setTitle(((BaseFragment) opener).mTitle);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like the Back key and pops the current detail; returning true marks
        // the navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onViewFooterVisibilityListener(BaseFragment fragment, int visibility) {
        // visibility is a View constant such as View.GONE or View.VISIBLE, applied to the bottom
        // navigation as given.
        findViewById(R.id.bottom_navigation).setVisibility(visibility);
    }

    @Override
    public void onUpdateVerifiedNumber(BaseFragment fragment, UserAccount.PhoneNumberInfo phoneNumberInfo) {
        // Any change of the verified number refreshes the settings page; the number info itself is
        // not used here.
        refreshSettingsPage();
    }
}
