/*
 * Backs a settings grid inside a SettingsFragment dialog, where each SettingsItem becomes a card
 * with a title and icon and the id from getLayoutId is stored on the card. A tap dismisses the
 * dialog and then switches on that stored id. Depending on the id, it opens a fragment, toggles
 * the proximity sensor, or starts a forgot-username or forgot-password flow, mostly through
 * BaseActivity.currentActivity. moveItem shifts entries between the visible list and a hidden
 * list, so the grid can show or hide them at run time.
 */
package app.adapters;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import app.calls.NetworkInfoProvider;
import app.callerid.AccountFragment;
import app.callerid.CallerIdFragment;
import app.callerid.CustomerServiceFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.LocalAccessFragment;
import app.callerid.RegistrationFragment;
import app.callerid.SettingsFragment;
import app.comms.AppUserControlApi;
import app.contactdetails.VolumeControlFragment;
import app.log.TraceGuard;

import audio.AudioSettings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.SettingsCardview;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class SettingsGridAdapter extends RecyclerView.Adapter<SettingsGridAdapter.GridViewHolder> {

    /**
     * Visible items in grid order. The list passed to the constructor is held by reference, so
     * moveItem changes the caller's list as well.
     */
    List<SettingsFragment.SettingsItem> items;
    /**
     * Items that moveItem has taken out of the grid, kept so they can be shown again.
     */
    List<SettingsFragment.SettingsItem> hiddenItems;
    LayoutInflater inflater;
    SettingsFragment dialog;

    public SettingsGridAdapter(SettingsFragment dialog, List<SettingsFragment.SettingsItem> items) {
        this.items = items;
        this.dialog = dialog;
        this.inflater = LayoutInflater.from(dialog.getContext());
        this.hiddenItems = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int i) {
        holder.text.setText(items.get(i).getTitle());
        holder.icon.setImageResource(items.get(i).getIconRes());
        // The id is copied onto the card because the click handler reads it from the clicked view,
        // not from items, so the action matches what the card was last bound to.
        holder.cardView.layoutId = items.get(i).getLayoutId();
        // A new listener replaces the previous one each time a recycled card is bound.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
                SettingsCardview cardView = (SettingsCardview) view;
                // The card text is read before the switch, so the account case can include it in
                // its toast.
                CharSequence overviewGridText = ((TextView) view.findViewById(R.id.gridText)).getText();
                int layoutId = cardView.layoutId;
                // The dialog is dismissed before the switch, so every tap closes the grid,
                // including taps on ids that match no case.
                dialog.dismiss();
                // The cases mix layout ids and drawable ids, so getLayoutId must return whichever
                // of these the item stands for. An id with no case does nothing beyond closing the
                // dialog.
                switch (layoutId) {

                    case R.layout.fragment_account:
                        UserAccount userAccount = UserAccount.getInstance();
                        // If the product number cannot be read, nothing opens. For the three
                        // listed product numbers, a toast with the card text and the number is
                        // shown instead of the account screen.
                        if (userAccount.GetWxxProductNr(wxxProduct)) {
                            if (wxxProduct.wxxProductNr == 606 || wxxProduct.wxxProductNr == 193 || wxxProduct.wxxProductNr == 207) {

                                Toast.makeText(view.getContext(), overviewGridText + "wxxProductNr: " + wxxProduct.wxxProductNr, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            BaseActivity.currentActivity.showFragment(AccountFragment.class, null, null, "Account", null);
                        }
                        break;
                    case R.drawable.ic_person_add_white_36dp:
                        // Registration needs a connection. When online it logs a new-user
                        // analytics event with value 1 and opens the registration fragment; when
                        // offline it shows a dialog with a single OK button.
                        if (NetworkInfoProvider.isNetworkConnected(BaseActivity.currentActivity)) {
                            MobileApplication.instance.getStatsTracker().logEventWithValue(BaseActivity.currentActivity.getResources()
                                            .getString(R.string.AnalyticsCategories_LoginDetail),
                                    BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_NewUser),
                                    BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L);

                            BaseActivity.currentActivity.showFragment(RegistrationFragment.class, null, null, "Register", null);

                        } else {
                            String title = BaseActivity.currentActivity.getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet);
                            String errorMessage = BaseActivity.currentActivity.getString(R.string.SettingsActivity_CreateUserNoConnection);
                            AppUserControlApi.DialogRequest.DialogButton okButton = new AppUserControlApi.DialogRequest.DialogButton(BaseActivity.currentActivity.getString(R.string.Global_ButtonTextOk), null);
                            MobileApplication.instance.userAccountHandler.showDialog(title, errorMessage, okButton, null);
                        }

                        break;
                    case R.drawable.ic_proximity_on_36dp:
                        // The toggle runs under the shared CLock and inside a TraceGuard scope.
                        // The finally block releases them in reverse order, even when the setting
                        // or the UI update throws.
                        CLock.getInstance().myLock();
                        TraceGuard.enter();
                        try {
                            // The new state is the inverse of the stored one, so each tap flips
                            // it, and the icon switch below follows the same value.
                            boolean enable = !AudioSettings.getInstance().isProximitySensorEnabled();
                            AudioSettings.getInstance().setProximitySensorEnabled(enable);
                            String message = "Proximity Sensor is " + (enable ? "enabled" : "disabled");
                            MobileApplication.instance.userAccountHandler.reportStatus(message, Toast.LENGTH_SHORT, 17);
                            MobileApplication.instance.getApplicationType();

                            ImageView imageView = (ImageView) view.findViewById(R.id.gridIcon);
                            if (imageView != null) {

                                if (enable) {
                                    imageView.setImageResource(R.drawable.ic_proximity_on_36dp);
                                } else {
                                    imageView.setImageResource(R.drawable.ic_proximity_off_36dp);
                                }

                                MobileApplication mobileApp = MobileApplication.instance;
                                // The analytics event is logged only when the icon view was found
                                // and the application instance is set.
                                if (mobileApp != null)
                                    mobileApp.getStatsTracker().logEvent(view.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                            view.getResources().getString(R.string.AnalyticsEventAction_ProximitySensor),
                                            view.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn));
                            }
                        } finally {
                            TraceGuard.exit();
                            CLock.getInstance().myUnlock();
                        }
                        break;
                    case R.layout.fragment_callerid:
                        BaseActivity.currentActivity.showFragment(CallerIdFragment.class, null, null, "Caller ID", null);
                        break;
                    case R.layout.fragment_diagnose:
                        BaseActivity.currentActivity.showFragment(DiagnoseFragment.class, null, null, "Diagnose", null);
                        break;
                    case R.layout.fragment_feedback:
                        BaseActivity.currentActivity.showFragment(CustomerServiceFragment.class, null, null, "Customer Service", null);
                        break;
                    case R.layout.fragment_volume_control:
                        BaseActivity.currentActivity.showFragment(VolumeControlFragment.class, null, null, "Volume Control", null);
                        break;
                    case R.layout.fragment_localaccess_wizard:
                        BaseActivity.currentActivity.showFragment(LocalAccessFragment.class, null, null, "Local Access", null);
                        break;
                    case R.drawable.ic_forgot_username_white_36dp:
                        // Logs a menu event, then opens the flow. The cast requires
                        // currentActivity to be a MainActivity, otherwise ClassCastException is
                        // thrown.
                        MobileApplication.instance.getStatsTracker().logEvent(BaseActivity.currentActivity.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_ForgotUsername),
                                BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));
                        ((MainActivity) BaseActivity.currentActivity).openForgotUsername();
                        break;
                    case R.drawable.ic_forgot_password_white_36dp:
                        // Follows the same steps as the forgot-username case, with the
                        // forgot-password event and flow.
                        MobileApplication.instance.getStatsTracker().logEvent(BaseActivity.currentActivity.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_ForgotPassword),
                                BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));
                        ((MainActivity) BaseActivity.currentActivity).openForgotPassword();
                        break;

                }

            }
        });
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is inflated with the parent for layout parameters but not attached, because
        // RecyclerView attaches the view itself.
        View itemView = inflater.inflate(R.layout.settings_grid_layout, viewGroup, false);

        return new GridViewHolder(itemView);
    }

    /**
     * @param id   Layout ID to identify which item should be moved
     * @param visibility Target list of the item; 8 (View.GONE) -> hidden settings list, anything else -> visible settings list
     */
    public void moveItem(int id, int visibility) {
        // Example: with items [A, B, C], hiding B gives items [A, C] and hidden [B]. Showing B
        // again gives [B, A, C], because restored items go to the front rather than back to their
        // old place.
        if (visibility == View.GONE) {
            Iterator<SettingsFragment.SettingsItem> itemIterator = items.iterator();
            while (itemIterator.hasNext()) {
                SettingsFragment.SettingsItem next = itemIterator.next();
                if (next.getLayoutId() == id) {
                    hiddenItems.add(next);
                    // Removing through the list invalidates the iterator, so the return right
                    // after is needed; another call to next() would throw
                    // ConcurrentModificationException.
                    items.remove(next);
                    notifyDataSetChanged();
                    return;
                }
            }
        } else {
            // Showing an item that is already in the visible list changes nothing and sends no
            // notification.
            boolean foundItem = false;
            Iterator<SettingsFragment.SettingsItem> itemIterator = items.iterator();
            while (itemIterator.hasNext()) {
                SettingsFragment.SettingsItem next = itemIterator.next();
                if (next.getLayoutId() == id) {
                    foundItem = true;
                    break;
                }
            }
            // Not in the visible list yet: take it from the hidden list and put it in front
            if (!foundItem) {
                Iterator<SettingsFragment.SettingsItem> itemIterator2 = hiddenItems.iterator();
                while (itemIterator2.hasNext()) {
                    SettingsFragment.SettingsItem next = itemIterator2.next();
                    if (next.getLayoutId() == id) {
                        // Only the first match in hiddenItems is restored, and hiddenItems is left
                        // unchanged. An id found in neither list leaves the grid as it is.
                        items.add(0, next);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Holds the title, icon and card views, looked up once per inflated row, so binding does not
     * search the view tree again.
     */
    public class GridViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView text;
        SettingsCardview cardView;

        public GridViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.gridText);
            icon = (ImageView) itemView.findViewById(R.id.gridIcon);
            cardView = (SettingsCardview) itemView.findViewById(R.id.cardview_generic);
        }
    }
}
