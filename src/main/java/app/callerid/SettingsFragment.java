/*
 * Shows a settings menu as a persistent bottom sheet that holds a four-column grid of tiles.
 * onCreateView inflates the layout and sends taps outside the sheet and on the toggle icon to
 * dismiss. It then builds the tiles in populateItems and expands the sheet. Each tile is keyed by
 * an int that is either a fragment layout or a drawable, and refreshPage uses those keys to show
 * or hide tiles depending on whether the user is logged on. Dismissing sends the host activity to
 * the tab recorded by setLastTabItem.
 */
package app.callerid;

import GarleLin.UserAccount.IUserAccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.comms.PermissionKeys;
import app.comms.AppUserControlApi;
import app.adapters.SettingsGridAdapter;
import app.contactdetails.VolumeControlFragment;
import audio.AudioSettings;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class SettingsFragment extends BaseFragment {

    /**
     * One grid tile: a title, an icon resource and an int key that the adapter and refreshPage use
     * to find the tile.
     */
    public class SettingsItem {
        String title;
        int iconRes;
        /**
         * For fragment-backed tiles this is that fragment's layout id. For New User, Forgot
         * Username and Forgot Password it is the same drawable as the icon. refreshPage passes
         * these exact values to moveItem, so a key changed here must change there too.
         */
        int layoutId;

        public SettingsItem(int layoutId, String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
            this.layoutId = layoutId;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public String getTitle() {
            return title;
        }
    }

    RecyclerView settingsListView;
    List<SettingsItem> items;
    SettingsGridAdapter adapter;
    ImageView toggleIcon;
    BottomSheetBehavior bottomSheetBehavior;
    RelativeLayout touchOutsideLayout;
    private String firstArgument;
    private String secondArgument;

    private int initialTab;
    /**
     * Tab that dismiss selects. It stays 0 until setLastTabItem is called.
     */
    private int lastTabItem = 0;
    private String title = "Settings";

    public SettingsFragment() {
    }

    public SettingsFragment(int initialTab) {
        this.initialTab = initialTab;
    }

    private void setupBottomSheet(View v) {
        RelativeLayout bottomSheetLayout = (RelativeLayout) v.findViewById(R.id.bottom_sheet_layout);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        // The sheet opens expanded so the grid is visible as soon as the fragment is shown.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState){
                    case BottomSheetBehavior.STATE_EXPANDED:
                        break;
                    // Hidden and collapsed both close the menu. The expanded state and any other
                    // state leave it open.
                    case BottomSheetBehavior.STATE_HIDDEN:
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        dismiss();
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    private void populateItems(){
        items = new ArrayList<>();
        // Account is always added, but refreshPage may set it to GONE straight away.
        items.add(new SettingsItem(AccountFragment.getLayoutIds(),"Account", R.drawable.ic_account_circle));
        if (MobileApplication.instance.permissionChecker.isEnabled(PermissionKeys.Permission.caller_id))
        {
            items.add(new SettingsItem(CallerIdFragment.getLayoutIds(), "Caller ID", R.drawable.ic_caller_id_white_48dp));
        }
        AppUserControlApi.Credentials credentials = new AppUserControlApi.Credentials();
        // Local Access is listed only when the feature flag is on and the account may use it. The
        // refusal text that checkPermission writes into the scratch Credentials object is not
        // used here.
        if(getApp().permissionChecker.isEnabled(PermissionKeys.Permission.local_access) && getApp().userAccountHandler.checkPermission(AppUserControlApi.AccountAction.LocalAccess, credentials)){
            items.add(new SettingsItem(LocalAccessFragment.getLayoutIds(), "Local Access", R.drawable.ic_language_white_36dp));
        }
        items.add(new SettingsItem(R.drawable.ic_person_add_white_36dp, "New User", R.drawable.ic_person_add_white_36dp));

        if (getApp().permissionChecker.isEnabled(PermissionKeys.Permission.forgot_username)) {
            items.add(new SettingsItem(R.drawable.ic_forgot_username_white_36dp, "Forgot Username", R.drawable.ic_forgot_username_white_36dp));
        }

        if (getApp().permissionChecker.isEnabled(PermissionKeys.Permission.forgot_password)) {
            items.add(new SettingsItem(R.drawable.ic_forgot_password_white_36dp, "Forgot Password", R.drawable.ic_forgot_password_white_36dp));
        }

        items.add(new SettingsItem(VolumeControlFragment.getLayoutIds(), "Volume Control", R.drawable.ic_volume_up_white_36dp));

        // The icon shows the proximity setting at the time the list is built: with the sensor off,
        // resId is the off drawable. The key stays the on drawable either way.
        int resId = (AudioSettings.getInstance().isProximitySensorEnabled()) ? R.drawable.ic_proximity_on_36dp : R.drawable.ic_proximity_off_36dp;
        items.add(new SettingsItem(R.drawable.ic_proximity_on_36dp , "Proximity Sensor", resId));

        items.add(new SettingsItem(DiagnoseFragment.getLayoutIds(), "Diagnose", R.drawable.ic_diagnose_white_48dp));
        items.add(new SettingsItem(CustomerServiceFragment.getLayoutIds(), "Customer Service", R.drawable.ic_comment_white_36dp));

        adapter = new SettingsGridAdapter(this, items);

        // Four columns, scrolling vertically.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false);
        settingsListView.setLayoutManager(gridLayoutManager);
        settingsListView.setAdapter(adapter);

        // Must run after the adapter is assigned above, because refreshPage calls
        // adapter.moveItem.
        refreshPage(true);
    }

    /**
     * Goes back to the recorded tab by casting the host to BaseActivity, which assumes the
     * fragment is attached to one.
     */
    public void dismiss(){
        ((BaseActivity)getActivity()).selectTab(lastTabItem);
    }

    @Override
    public boolean onBackPressed() {
        dismiss();
        // Returning true reports the back press as handled, so it only closes the menu.
        return true;
    }

    /**
     * Static, so callers can get the layout without an instance. onCreateView inflates the same
     * id.
     */
    public static int getLayoutIds() {
        return R.layout.bottomsheet_persistent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two arguments are only stored here and are not read elsewhere in this class.
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutIds(), container, false);

        settingsListView = (RecyclerView) v.findViewById(R.id.settingsList);
        toggleIcon = (ImageView) v.findViewById(R.id.toggleBottomSheet);

        // Tints the toggle icon with the dropdown icon colour.
        toggleIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.DropdownlistIcon));

        touchOutsideLayout = (RelativeLayout) v.findViewById(R.id.touch_outside_layout);
        touchOutsideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        toggleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // populateItems needs settingsListView from the lookup above. setupBottomSheet needs the
        // inflated view, so both run after the lookups and before the view is returned.
        populateItems();
        setupBottomSheet(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.getHeight();
    }

    @Override
    public void refreshPage(boolean updateView) {
        super.refreshPage(updateView);
        IUserAccount.UserState userState = getApp().userAccountHandler.getUserState();
        // Only the LoggedOn state counts as logged on. Every other user state is treated as logged
        // off.
        boolean isLoggedOn = ( userState == IUserAccount.UserState.LoggedOn  );

        // Account is visible only when the buy_credit flag is on and the user is logged on. With
        // the flag off it is GONE even for a logged-on user.
        if (getApp().permissionChecker.isEnabled(PermissionKeys.Permission.buy_credit)) {
            adapter.moveItem(AccountFragment.getLayoutIds(), isLoggedOn ? View.VISIBLE : View.GONE);
        } else {
            adapter.moveItem(AccountFragment.getLayoutIds(), View.GONE);
        }
        adapter.moveItem(CallerIdFragment.getLayoutIds(), isLoggedOn? View.VISIBLE : View.GONE);
        adapter.moveItem(LocalAccessFragment.getLayoutIds(), isLoggedOn? View.VISIBLE : View.GONE);
        // Logged-on and logged-off tiles are opposites. When logged off, Caller ID and Local
        // Access are GONE, while Forgot Password, Forgot Username and New User are VISIBLE. After
        // logging on, this flips.
        adapter.moveItem(R.drawable.ic_forgot_password_white_36dp, isLoggedOn? View.GONE : View.VISIBLE);
        adapter.moveItem(R.drawable.ic_forgot_username_white_36dp, isLoggedOn? View.GONE : View.VISIBLE);
        adapter.moveItem(R.drawable.ic_person_add_white_36dp, isLoggedOn? View.GONE : View.VISIBLE);
    }

    @Override
    public void setLastTabItem(int lastTabItem){
        // Called by the host before the menu opens, so dismiss can return to the tab the user came
        // from.
        this.lastTabItem = lastTabItem;
    }
}
