/*
 * Drives a call-type picker for a host fragment: a holder of floating buttons, one per call type
 * plus paired info buttons and a login button, and a bottom sheet that describes one type.
 * bindFabs and bindBottomSheet look up views in the fragment's inflated layout and need to run
 * before the menu is toggled or info is shown. Choosing a type, either by tapping its button or by
 * accepting it on the sheet, hides the holder, stores the button's view id in activity preferences
 * under "iCalltype", updates the dialer's selector icon and hands the id to DialerFragment or
 * ContactDetailsFragment. Each time the holder opens, button visibility is recomputed from feature
 * flags and account permissions. loadCallType reads the stored id back, defaulting to the VoIP
 * button's id.
 */
package app.calls;

import GarleLin.UserAccount.IUserAccount;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.comms.PermissionKeys;
import app.comms.AppUserControlApi;

import app.contactdetails.ContactDetailsFragment;
import app.contactdetails.LoginFragment;
import app.contacts.DialerFragment;
import app.log.TraceLog;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.Locale;

import shared.MobileVoip.MobileApplication;

public class CallTypeMenu {
    /**
     * Host fragment. Its exact runtime class decides where a selection is forwarded, and it
     * supplies the activity, context and resources for every lookup here.
     */
    private BaseFragment fragment;

    private BottomSheetBehavior bottomSheet;
    private ConstraintLayout bottomSheetLayout;
    /**
     * Holds the view id of the type shown on the sheet, as decimal text. showCallTypeInfo writes
     * it and the accept handler parses it, so accepting picks whatever the sheet last displayed.
     */
    private TextView callTypeValue;
    private FloatingActionButton voipTypeInfoFab;
    private FloatingActionButton localAccessTypeInfoFab;
    private FloatingActionButton callBackTypeInfoFab;
    private FloatingActionButton smsTypeInfoFab;
    private FloatingActionButton topUpTypeInfoFab;
    private ExtendedFloatingActionButton voipTypeFab;
    private ExtendedFloatingActionButton localAccessTypeFab;
    private ExtendedFloatingActionButton callBackTypeFab;
    private ExtendedFloatingActionButton smsTypeFab;
    private ExtendedFloatingActionButton topUpTypeFab;
    private ExtendedFloatingActionButton loginFab;


    private ImageView toggleImage;
    private TextView currentTypeText;
    private TextView currentTypeInfoText;
    private TextView callTypeText;
    private TextView acceptCallTypeText;
    private TextView info1Text;
    private TextView info2Text;
    private TextView info3Text;
    private ImageView callTypeImage;
    private ImageView line1Image;
    private ImageView line2Image;
    private ImageView line3Image;


    /**
     * Tracks whether the button holder is shown. Only setSheetVisible writes it, and toggleSheet
     * and toggleSheetWithMargin read it to choose the opposite state.
     */
    private boolean sheetVisible = false;

    /**
     * Container of every type, info and login button. "Showing the sheet" in setSheetVisible means
     * changing this view's visibility, not the bottom sheet's state.
     */
    private RelativeLayout fabHolder;
    /**
     * Looked up only when the host is a DialerFragment. For other hosts it stays null, which skips
     * the rotate animations and the icon updates.
     */
    private FloatingActionButton selectCallTypeFab;

    /**
     * Played on the selector button when the holder opens and when it closes.
     */
    private Animation rotateOpenAnim;
    private Animation rotateCloseAnim;

    private Animation slideUpAnim;
    private Animation slideDownAnim;

    /**
     * Keeps only the host. No views are touched until the two bind methods run against the
     * inflated layout.
     */
    public CallTypeMenu(BaseFragment baseFragment) {
        fragment = baseFragment;
    }

    /**
     * Persists the chosen type as an int in the activity's private preferences. commit writes
     * synchronously and reports success, and only a successful write changes the selector icon.
     * Any exception, for example from a host with no activity, is logged instead of thrown, and
     * the icon is left as it was.
     */
    private void saveCallType(int calltypeValue) {
        try {
            FragmentActivity theActivity = fragment.getActivity();
            SharedPreferences prefs = theActivity.getPreferences(theActivity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("iCalltype", calltypeValue);
            if (editor.commit()) {
                updateFabIcon(calltypeValue);
                TraceLog.verbose("CALLTYPE", "CallType saved");
            }
        } catch (Exception e) {
            TraceLog.verbose("CALLTYPE", "CallType not saved, error:" + e.getMessage());
        }
    }

    /**
     * Opens or closes the button holder. Opening re-reads permissions each time, so a change in
     * login state or account rights shows on the next opening. Closing hides the holder with
     * INVISIBLE and leaves button visibility as last computed. The button fields are used without
     * null checks, so bindFabs must have found the holder first.
     */
    private void setSheetVisible(boolean visible) {
        if (visible) {
            boolean allowedVoip, allowedCallBack, allowedLocalAccess, allowedSms, allowedTopUp, isLoggedOn;

            // Check what users are allowed to do.
            MobileApplication mainApplication;
            mainApplication = (MobileVoipApplication) fragment.getActivity().getApplication();
            // A fresh, empty Credentials object is passed to every checkPermission call below.
            AppUserControlApi.Credentials credentials = new AppUserControlApi.Credentials();
            allowedVoip = mainApplication.userAccountHandler.checkPermission(AppUserControlApi.AccountAction.CallVoip, credentials);
            // Unlike VoIP, each remaining type also needs its feature flag in permissionChecker.
            // Because && short-circuits, the account handler is asked only when the flag is on.
            allowedCallBack = mainApplication.permissionChecker.isEnabled(PermissionKeys.Permission.call_back) && mainApplication.userAccountHandler.checkPermission(AppUserControlApi.AccountAction.CallBack, credentials);
            allowedLocalAccess = mainApplication.permissionChecker.isEnabled(PermissionKeys.Permission.local_access) && mainApplication.userAccountHandler.checkPermission(AppUserControlApi.AccountAction.LocalAccess, credentials);
            allowedSms = mainApplication.permissionChecker.isEnabled(PermissionKeys.Permission.sms) && mainApplication.userAccountHandler.checkPermission(AppUserControlApi.AccountAction.SendMessage, credentials);
            allowedTopUp = mainApplication.permissionChecker.isEnabled(PermissionKeys.Permission.show_mobile_top_up) && mainApplication.userAccountHandler.checkPermission(AppUserControlApi.AccountAction.MobileTopUp, credentials);
            isLoggedOn = (mainApplication.userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn);

            // The login button is visible only while the account is not LoggedOn, which gives a
            // logged-off user a route to LoginFragment from the menu.
            loginFab.setVisibility(isLoggedOn ? View.GONE : View.VISIBLE);
            voipTypeFab.setVisibility(allowedVoip ? View.VISIBLE : View.GONE);
            // Each info button follows its type button, so a type that is not allowed also loses
            // its description entry.
            voipTypeInfoFab.setVisibility(allowedVoip ? View.VISIBLE : View.GONE);
            callBackTypeFab.setVisibility(allowedCallBack ? View.VISIBLE : View.GONE);
            callBackTypeInfoFab.setVisibility(allowedCallBack ? View.VISIBLE : View.GONE);
            localAccessTypeFab.setVisibility(allowedLocalAccess ? View.VISIBLE : View.GONE);
            localAccessTypeInfoFab.setVisibility(allowedLocalAccess ? View.VISIBLE : View.GONE);
            smsTypeFab.setVisibility(allowedSms ? View.VISIBLE : View.GONE);
            smsTypeInfoFab.setVisibility(allowedSms ? View.VISIBLE : View.GONE);
            topUpTypeFab.setVisibility(allowedTopUp ? View.VISIBLE : View.GONE);
            topUpTypeInfoFab.setVisibility(allowedTopUp ? View.VISIBLE : View.GONE);

            // Raises the holder above its siblings so the buttons draw over the fragment content
            // behind them.
            fabHolder.bringToFront();

            if (selectCallTypeFab != null) {
                selectCallTypeFab.startAnimation(rotateOpenAnim);
            }

            sheetVisible = true;
            fabHolder.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the holder's layout space. Permissions are not checked on the way
            // out.
            fabHolder.setVisibility(View.INVISIBLE);

            if (selectCallTypeFab != null) {
                selectCallTypeFab.startAnimation(rotateCloseAnim);
            }

            sheetVisible = false;
        }
    }

    /**
     * Closes the button holder for hosts; it does not change the bottom sheet.
     */
    public void hideSheet() {
        setSheetVisible(false);
    }

    /**
     * Returns the stored call-type view id. If nothing is stored, the VoIP button id is used. If
     * reading throws, the method returns that same default without touching the icon.
     */
    public int loadCallType() {
        int result = R.id.fab_voip_type;
        try {
            FragmentActivity theActivity = fragment.getActivity();
            SharedPreferences prefs = theActivity.getPreferences(theActivity.MODE_PRIVATE);
            result = prefs.getInt("iCalltype", R.id.fab_voip_type);
            // Syncs the selector icon with the stored type, for example after the dialer's views
            // are recreated.
            updateFabIcon(result);
        } catch (Exception e) {
            // fall back to the default call type
        }
        return result;
    }

    /**
     * Wires the info sheet. If the layout has no sheet, every sheet field stays null and
     * showCallTypeInfo returns early, so a host can use the buttons without the sheet.
     */
    public void bindBottomSheet(View theView) {
        bottomSheetLayout = theView.findViewById(R.id.bottom_sheet_call_type);

        if (bottomSheetLayout == null) {
            return;
        }

        callTypeValue = theView.findViewById(R.id.txtCallTypeValue);
        toggleImage = theView.findViewById(R.id.toggleBottomSheet);
        currentTypeText = theView.findViewById(R.id.txtCurrentType);
        currentTypeInfoText = theView.findViewById(R.id.txtCurrentTypeInfo);
        callTypeImage = theView.findViewById(R.id.imageCallType);
        line1Image = theView.findViewById(R.id.imageLine1);
        line2Image = theView.findViewById(R.id.imageLine2);
        line3Image = theView.findViewById(R.id.imageLine3);
        // The three line icons and the toggle image share one tint, so the per-type drawables set
        // in showCallTypeInfo take that colour.
        line1Image.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.DropdownlistIcon));
        line2Image.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.DropdownlistIcon));
        line3Image.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.DropdownlistIcon));
        callTypeText = theView.findViewById(R.id.txtCallType);
        info1Text = theView.findViewById(R.id.textInfo1);
        info2Text = theView.findViewById(R.id.textInfo2);
        info3Text = theView.findViewById(R.id.textInfo3);
        acceptCallTypeText = theView.findViewById(R.id.textAcceptCallType);

        // The behavior attached to the layout is what showCallTypeInfo expands and what the
        // handlers below collapse. The callback registered here has empty bodies.
        bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        toggleImage.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.DropdownlistIcon));
        toggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the sheet using the same state value as the accept handler, without
                // saving or forwarding a type.
                bottomSheet.setState(4);
            }
        });
        acceptCallTypeText = theView.findViewById(R.id.textAcceptCallType);
        acceptCallTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text was produced with "%d" and Locale.US, so it holds plain ASCII digits
                // with an optional minus sign, which parseInt turns back into the same id.
                int selectedValue = Integer.parseInt(callTypeValue.getText().toString());
                setSheetVisible(false);
                // The menu is hidden and the type saved locally before the host is told, so the
                // icon already matches when the host reacts.
                saveCallType(selectedValue);
                // This is an exact class comparison, so a subclass of either fragment receives
                // nothing beyond the local save.
                if (fragment.getClass() == DialerFragment.class) {
                    ((DialerFragment) fragment).saveCallType(selectedValue);
                } else {
                    if (fragment.getClass() == ContactDetailsFragment.class) {
                        ((ContactDetailsFragment) fragment).onBottomActionSelected(selectedValue);
                    }
                }
                // The sheet is closed last, after the host has been notified.
                bottomSheet.setState(4);
            }
        });

    }

    /**
     * Looks up and wires every button in the holder, then loads the animations. Each type button
     * gets a click listener that selects the type and a touch listener that keeps its info button
     * on top. Each info button opens the sheet for its type.
     */
    public void bindFabs(View theView) {
        fabHolder = theView.findViewById(R.id.calltype_fab_holder);
        // Only the dialer layout is searched for the selector button. For other hosts,
        // updateFabIcon and the rotate animations have nothing to act on.
        if (fragment.getClass() == DialerFragment.class) {
            selectCallTypeFab = theView.findViewById(R.id.fab_select_call_type);
        }

        // Without a holder the method stops here, so the button fields and the animations stay
        // null and the menu cannot be opened.
        if (fabHolder == null) return;

        // The empty listener consumes taps on the holder's background so they do not reach views
        // underneath.
        fabHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Just consume the click
            }
        });
        voipTypeFab = fabHolder.findViewById(R.id.fab_voip_type);
        voipTypeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order of a selection: hide the holder, save and update the icon, then show a
                // toast and forward the id for the dialer, or forward the id for contact details.
                setSheetVisible(false);
                saveCallType(R.id.fab_voip_type);
                if (fragment.getClass() == DialerFragment.class) {
                    Toast.makeText(fragment.getContext(), "Voip Call Type selected", Toast.LENGTH_SHORT).show();
                    ((DialerFragment) fragment).saveCallType(R.id.fab_voip_type);
                } else {
                    if (fragment.getClass() == ContactDetailsFragment.class) {
                        ((ContactDetailsFragment) fragment).onBottomActionSelected(R.id.fab_voip_type);
                    }
                }
            }
        });
        // Returning false leaves the event unconsumed, so the click listener above still fires.
        // The info button is read when the touch happens, so assigning it a few lines later is
        // enough.
        voipTypeFab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                TraceLog.verbose("CALLTYPE", "Select Action is: " + action);
                // On finger lift the paired info button is raised again so it stays drawn over the
                // extended type button.
                if (action == MotionEvent.ACTION_UP) {
                    voipTypeInfoFab.bringToFront();
                }
                return false;
            }
        });
        voipTypeInfoFab = fabHolder.findViewById(R.id.fab_voip_type_info);
        voipTypeInfoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing false keeps the accept text visible, so the type can also be chosen from
                // the sheet.
                showCallTypeInfo(R.id.fab_voip_type, false);
            }
        });
        // The call-back button repeats the VoIP wiring with its own id and toast. A new type needs
        // all three listeners here plus a case in showCallTypeInfo and updateFabIcon.
        callBackTypeFab = fabHolder.findViewById(R.id.fab_call_back_type);
        callBackTypeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSheetVisible(false);
                saveCallType(R.id.fab_call_back_type);
                if (fragment.getClass() == DialerFragment.class) {
                    Toast.makeText(fragment.getContext(), "Call Back Type selected", Toast.LENGTH_SHORT).show();
                    ((DialerFragment) fragment).saveCallType(R.id.fab_call_back_type);
                } else {
                    if (fragment.getClass() == ContactDetailsFragment.class) {
                        ((ContactDetailsFragment) fragment).onBottomActionSelected(R.id.fab_call_back_type);
                    }
                }
            }
        });
        callBackTypeFab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                TraceLog.verbose("CALLTYPE", "Select Action is: " + action);
                if (action == MotionEvent.ACTION_UP) {
                    callBackTypeInfoFab.bringToFront();
                }
                return false;
            }
        });
        callBackTypeInfoFab = fabHolder.findViewById(R.id.fab_call_back_type_info);
        callBackTypeInfoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCallTypeInfo(R.id.fab_call_back_type, false);
            }
        });
        // The local access wiring follows the same three-listener pattern.
        localAccessTypeFab = fabHolder.findViewById(R.id.fab_local_access_type);
        localAccessTypeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSheetVisible(false);
                saveCallType(R.id.fab_local_access_type);
                if (fragment.getClass() == DialerFragment.class) {
                    Toast.makeText(fragment.getContext(), "Local Access Type selected", Toast.LENGTH_SHORT).show();
                    ((DialerFragment) fragment).saveCallType(R.id.fab_local_access_type);
                } else {
                    if (fragment.getClass() == ContactDetailsFragment.class) {
                        ((ContactDetailsFragment) fragment).onBottomActionSelected(R.id.fab_local_access_type);
                    }
                }
            }
        });
        localAccessTypeFab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                TraceLog.verbose("CALLTYPE", "Select Action is: " + action);
                if (action == MotionEvent.ACTION_UP) {
                    localAccessTypeInfoFab.bringToFront();
                }
                return false;
            }
        });
        localAccessTypeInfoFab = fabHolder.findViewById(R.id.fab_local_access_type_info);
        localAccessTypeInfoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCallTypeInfo(R.id.fab_local_access_type, false);
            }
        });
        // SMS uses the same pattern. On the sheet it is labelled with the feature strings rather
        // than the type strings.
        smsTypeFab = fabHolder.findViewById(R.id.fab_sms_type);
        smsTypeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSheetVisible(false);
                saveCallType(R.id.fab_sms_type);
                if (fragment.getClass() == DialerFragment.class) {
                    Toast.makeText(fragment.getContext(), "SMS Type selected", Toast.LENGTH_SHORT).show();
                    ((DialerFragment) fragment).saveCallType(R.id.fab_sms_type);
                } else {
                    if (fragment.getClass() == ContactDetailsFragment.class) {
                        ((ContactDetailsFragment) fragment).onBottomActionSelected(R.id.fab_sms_type);
                    }
                }
            }
        });
        smsTypeFab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                TraceLog.verbose("CALLTYPE", "Select Action is: " + action);
                if (action == MotionEvent.ACTION_UP) {
                    smsTypeInfoFab.bringToFront();
                }
                return false;
            }
        });
        smsTypeInfoFab = fabHolder.findViewById(R.id.fab_sms_type_info);
        smsTypeInfoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCallTypeInfo(R.id.fab_sms_type, false);
            }
        });
        // Top-up follows the same pattern and, like SMS, is presented as a feature on the sheet.
        topUpTypeFab = fabHolder.findViewById(R.id.fab_topup_type);
        topUpTypeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSheetVisible(false);
                saveCallType(R.id.fab_topup_type);
                if (fragment.getClass() == DialerFragment.class) {
                    Toast.makeText(fragment.getContext(), "TopUp Type selected", Toast.LENGTH_SHORT).show();
                    ((DialerFragment) fragment).saveCallType(R.id.fab_topup_type);
                } else {
                    if (fragment.getClass() == ContactDetailsFragment.class) {
                        ((ContactDetailsFragment) fragment).onBottomActionSelected(R.id.fab_topup_type);
                    }
                }
            }
        });
        topUpTypeFab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                TraceLog.verbose("CALLTYPE", "Select Action is: " + action);
                if (action == MotionEvent.ACTION_UP) {
                    topUpTypeInfoFab.bringToFront();
                }
                return false;
            }
        });
        topUpTypeInfoFab = fabHolder.findViewById(R.id.fab_topup_type_info);
        topUpTypeInfoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCallTypeInfo(R.id.fab_topup_type, false);

            }
        });
        // Login stores no call type. It only closes the holder and asks the activity to show
        // LoginFragment, and it does nothing if the activity is not a MainActivity.
        loginFab = fabHolder.findViewById(R.id.fab_login);
        loginFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSheetVisible(false);
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showFragment(LoginFragment.class);
                }
            }
        });

        // The animations are loaded after the buttons, so a run that returned early at the holder
        // check leaves them null.
        rotateOpenAnim = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.ctype_rotate_open_anim);
        rotateCloseAnim = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.ctype_rotate_close_anim);

        slideUpAnim = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.ctype_from_bottom_anim);
        slideDownAnim = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.ctype_to_bottom_anim);

    }


    /**
     * Fills the sheet for one type id and expands it. infoOnly hides the accept text, so the sheet
     * then describes the type but cannot select it. An id with no matching case still changes the
     * accept visibility but leaves the previous content in place and does not expand the sheet.
     */
    public void showCallTypeInfo(int toShowValue, boolean infoOnly) {
        TraceLog.verbose("CALLTYPEFAB", "[showBottomSheetCallTypeInfo] id: " + toShowValue + ", info only: " + infoOnly);
        if (bottomSheetLayout == null) {
            return;
        }

        if (infoOnly) {
            acceptCallTypeText.setVisibility(View.GONE);
        } else {
            acceptCallTypeText.setVisibility(View.VISIBLE);
        }

        switch (toShowValue) {
            case R.id.fab_voip_type: {
                // This stored id is what the accept handler saves, so each case must write its own
                // button id here.
                callTypeValue.setText(String.format(Locale.US, "%d", R.id.fab_voip_type));
                callTypeText.setText(fragment.getResources().getText(R.string.CallTypeType));
                acceptCallTypeText.setText(fragment.getResources().getText(R.string.CallTypeChooseType));
                currentTypeText.setText(fragment.getResources().getText(R.string.fab_call_type_voip));
                currentTypeText.setTextColor(fragment.getResources().getColor(R.color.calltype_orange));
                currentTypeInfoText.setText(fragment.getResources().getText(R.string.CallTypePromote_Voip_Call));
                callTypeImage.setImageResource(R.drawable.ic_card_orange_voipcall);
                line1Image.setImageResource(R.drawable.ic_icon_wifi);
                line2Image.setImageResource(R.drawable.ic_icon_mobile);
                line3Image.setImageResource(R.drawable.ic_icon_settings);
                info1Text.setText(fragment.getResources().getText(R.string.CallTypeInfo1_Voip_Call));
                info2Text.setText(fragment.getResources().getText(R.string.CallTypeInfo2_Voip_Call));
                info3Text.setText(fragment.getResources().getText(R.string.CallTypeInfo3_Voip_Call));
                // Expanding is the last step, so the sheet opens with its content already set.
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }
            case R.id.fab_call_back_type: {
                callTypeValue.setText(String.format(Locale.US, "%d", R.id.fab_call_back_type));
                callTypeText.setText(fragment.getResources().getText(R.string.CallTypeType));
                acceptCallTypeText.setText(fragment.getResources().getText(R.string.CallTypeChooseType));
                currentTypeText.setText(fragment.getResources().getText(R.string.fab_call_type_call_back));
                currentTypeText.setTextColor(fragment.getResources().getColor(R.color.calltype_green));
                currentTypeInfoText.setText(fragment.getResources().getText(R.string.CallTypePromote_Call_Back));
                callTypeImage.setImageResource(R.drawable.ic_card_green_callback);
                line1Image.setImageResource(R.drawable.ic_icon_nointernet);
                line2Image.setImageResource(R.drawable.ic_icon_callback);
                line3Image.setImageResource(R.drawable.ic_icon_call);
                info1Text.setText(fragment.getResources().getText(R.string.CallTypeInfo1_Call_Back));
                info2Text.setText(fragment.getResources().getText(R.string.CallTypeInfo2_Call_Back));
                info3Text.setText(fragment.getResources().getText(R.string.CallTypeInfo3_Call_Back));
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }
            case R.id.fab_local_access_type: {
                callTypeValue.setText(String.format(Locale.US, "%d", R.id.fab_local_access_type));
                callTypeText.setText(fragment.getResources().getText(R.string.CallTypeType));
                acceptCallTypeText.setText(fragment.getResources().getText(R.string.CallTypeChooseType));
                currentTypeText.setText(fragment.getResources().getText(R.string.fab_call_type_local_access));
                currentTypeText.setTextColor(fragment.getResources().getColor(R.color.calltype_blue));
                currentTypeInfoText.setText(fragment.getResources().getText(R.string.CallTypePromote_Local_Access));
                callTypeImage.setImageResource(R.drawable.ic_card_blue_locallaccess);
                line1Image.setImageResource(R.drawable.ic_icon_nointernet);
                line2Image.setImageResource(R.drawable.ic_icon_callout);
                line3Image.setImageResource(R.drawable.ic_icon_call);
                info1Text.setText(fragment.getResources().getText(R.string.CallTypeInfo1_Local_Access));
                info2Text.setText(fragment.getResources().getText(R.string.CallTypeInfo2_Local_Access));
                info3Text.setText(fragment.getResources().getText(R.string.CallTypeInfo3_Local_Access));
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }
            case R.id.fab_sms_type: {
                callTypeValue.setText(String.format(Locale.US, "%d", R.id.fab_sms_type));
                // SMS and top-up use the "Feature" heading and accept strings, while the three
                // calling types use "Type".
                callTypeText.setText(fragment.getResources().getText(R.string.CallTypeFeature));
                acceptCallTypeText.setText(fragment.getResources().getText(R.string.CallTypeChooseFeature));
                currentTypeText.setText(fragment.getResources().getText(R.string.fab_call_type_message));
                currentTypeText.setTextColor(fragment.getResources().getColor(R.color.calltype_aqua));
                currentTypeInfoText.setText(fragment.getResources().getText(R.string.CallTypePromote_Message));
                callTypeImage.setImageResource(R.drawable.ic_card_aqua_message);
                line1Image.setImageResource(R.drawable.ic_icon_reliablemessaging);
                line2Image.setImageResource(R.drawable.ic_icon_multiplemessaging);
                line3Image.setImageResource(R.drawable.ic_icon_lowcost);
                info1Text.setText(fragment.getResources().getText(R.string.CallTypeInfo1_Message));
                info2Text.setText(fragment.getResources().getText(R.string.CallTypeInfo2_Message));
                info3Text.setText(fragment.getResources().getText(R.string.CallTypeInfo3_Message));
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }
            case R.id.fab_topup_type: {
                callTypeValue.setText(String.format(Locale.US, "%d", R.id.fab_topup_type));
                callTypeText.setText(fragment.getResources().getText(R.string.CallTypeFeature));
                acceptCallTypeText.setText(fragment.getResources().getText(R.string.CallTypeChooseFeature));
                currentTypeText.setText(fragment.getResources().getText(R.string.fab_call_type_topup));
                currentTypeText.setTextColor(fragment.getResources().getColor(R.color.calltype_yellow));
                currentTypeInfoText.setText(fragment.getResources().getText(R.string.CallTypePromote_TopUp));
                callTypeImage.setImageResource(R.drawable.ic_card_yellow_topup);
                line1Image.setImageResource(R.drawable.ic_icon_question);
                line2Image.setImageResource(R.drawable.ic_icon_topup);
                line3Image.setImageResource(R.drawable.ic_icon_lowestrates);
                info1Text.setText(fragment.getResources().getText(R.string.CallTypeInfo1_TopUp));
                info2Text.setText(fragment.getResources().getText(R.string.CallTypeInfo2_TopUp));
                info3Text.setText(fragment.getResources().getText(R.string.CallTypeInfo3_TopUp));
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }
        }
    }

    /**
     * Flips the button holder between shown and hidden using the tracked flag.
     */
    public void toggleSheet() {
        setSheetVisible(!sheetVisible);
    }

    /**
     * Sets the holder's top margin before flipping its visibility, for both opening and closing.
     * The holder's params are cast to RelativeLayout params and changed in place rather than
     * reassigned.
     */
    public void toggleSheetWithMargin(int calculatedMargin) {
        RelativeLayout.LayoutParams layoutPrms = (RelativeLayout.LayoutParams) fabHolder.getLayoutParams();
        layoutPrms.topMargin = calculatedMargin;
        setSheetVisible(!sheetVisible);
    }

    /**
     * Swaps the selector button's icon to match a call-type id. It does nothing when there is no
     * selector button or the id has no case.
     */
    public void updateFabIcon(int callTypeCode) {
        if (selectCallTypeFab != null) {
            switch (callTypeCode) {
                case R.id.fab_voip_type: {
                    selectCallTypeFab.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_call_white_48dp));
                    break;
                }
                case R.id.fab_call_back_type: {
                    selectCallTypeFab.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_callback_white_36dp));
                    break;
                }
                case R.id.fab_local_access_type: {
                    selectCallTypeFab.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_language_white_36dp));
                    break;
                }
                case R.id.fab_sms_type: {
                    selectCallTypeFab.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_textsms_white_36dp));
                    break;
                }
                case R.id.fab_topup_type: {
                    selectCallTypeFab.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_airtime3));
                    break;
                }
            }
        }
    }
}
