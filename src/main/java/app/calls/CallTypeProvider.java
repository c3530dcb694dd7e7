/*
 * Builds the list of call type buttons for the current user while holding the shared CLock. It
 * walks the possible_call_types string array in resource order. An entry is kept only if it
 * matches one of five known names, ignoring case, and passes its feature flag and account
 * permission checks. Each kept entry gets an icon, which is left untinted for the white variant or
 * tinted dark otherwise. The result order follows the resource array, and unknown names are
 * skipped.
 */
package app.calls;

import GarleLin.CLock;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.comms.AppUserControlApi;
import app.comms.PermissionKeys;
import app.comms.ResourceFeatureFlags;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipBlast.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

public class CallTypeProvider
{
    /**
     * Created lazily on first getInstance call. The null check is not synchronized.
     */
    private static CallTypeProvider instance = null;

    public static CallTypeProvider getInstance()
    {
        if (instance == null)
        {
            instance = new CallTypeProvider();
        }
        return instance;
    }

    private CallTypeProvider()
    {
    }

    /**
     * The lock is taken before the try. The finally block releases it even when a resource lookup,
     * the application cast or a permission check throws.
     */
    public ArrayList<CallTypeItem> buildCallTypes(BaseActivity baseActivity, boolean whiteVersion)
    {
        CLock.getInstance().myLock();

        ArrayList<CallTypeItem> types = new ArrayList<>();

        try
        {
            // A single Credentials object is reused for every checkPermission call in the loop.
            AppUserControlApi.Credentials permissionMessage = new AppUserControlApi.Credentials();
            String[] callTypeStrings = baseActivity.getResources().getStringArray(R.array.possible_call_types);

            // The cast assumes the activity's application is a MobileVoipApplication. Otherwise it
            // throws ClassCastException, and the lock is still released by finally.
            MobileApplication app = (MobileVoipApplication) baseActivity.getApplication();

            for (int i = 0; i < callTypeStrings.length; i++) {

                // Check if item should be displayed or not depending on the user's permissions
                if (callTypeStrings[i].compareToIgnoreCase("VOIP Call") == 0) {
                    AppUserControlApi.AccountAction permissionKey = AppUserControlApi.AccountAction.CallVoip;

                    // VOIP calls have no feature flag, only the account permission. The item's
                    // feature is therefore null.
                    if (app.userAccountHandler.checkPermission(permissionKey, permissionMessage)) {
                        Drawable iconDrawable;

                        if (whiteVersion) {
                            iconDrawable = baseActivity.getDrawableById(R.drawable.ic_call_white_48dp);
                            // The white variant shows the icon in its own colour with no tint.
                            iconDrawable.clearColorFilter();
                        } else {
                            iconDrawable = baseActivity.getDrawableById(R.drawable.ic_call_white_48dp);
                            // SRC_ATOP paints CallTypeDark over the icon's opaque pixels and keeps
                            // its transparency, which recolours the white icon dark.
                            iconDrawable.setColorFilter(ContextCompat.getColor(baseActivity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }

                        types.add(new CallTypeItem(iconDrawable, R.id.fab_voip_type, callTypeStrings[i], permissionKey, null));
                    }
                } else if (callTypeStrings[i].compareToIgnoreCase("Call Back") == 0) {
                    AppUserControlApi.AccountAction permissionKey = AppUserControlApi.AccountAction.CallBack;
                    ResourceFeatureFlags featureFlags = app.permissionChecker;
                    PermissionKeys.Permission feature = PermissionKeys.Permission.call_back;

                    // The feature flag is tested first. Because of short-circuiting, the account
                    // permission is not checked at all when the flag is off.
                    if (featureFlags.isEnabled(feature) && app.userAccountHandler.checkPermission(permissionKey, permissionMessage)) {
                        Drawable iconDrawable;

                        if (whiteVersion) {
                            iconDrawable = baseActivity.getDrawableById(R.drawable.ic_callback_white_36dp);
                            iconDrawable.clearColorFilter();
                        } else {
                            iconDrawable = baseActivity.getDrawableById(R.drawable.ic_callback_white_36dp);
                            iconDrawable.setColorFilter(ContextCompat.getColor(baseActivity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }

                        types.add(new CallTypeItem(iconDrawable, R.id.fab_call_back_type, callTypeStrings[i], permissionKey, feature));
                    }
                } else if (callTypeStrings[i].compareToIgnoreCase("Local Access") == 0) {
                    AppUserControlApi.AccountAction permissionKey = AppUserControlApi.AccountAction.LocalAccess;
                    ResourceFeatureFlags featureFlags = app.permissionChecker;
                    PermissionKeys.Permission feature = PermissionKeys.Permission.local_access;

                    if (featureFlags.isEnabled(feature) && app.userAccountHandler.checkPermission(permissionKey, permissionMessage)) {
                        Drawable iconDrawable;

                        if (whiteVersion) {
                            iconDrawable = baseActivity.getDrawableById(R.drawable.ic_language_white_36dp);
                            iconDrawable.clearColorFilter();
                        } else {
                            iconDrawable = baseActivity.getDrawableById(R.drawable.ic_language_white_36dp);
                            iconDrawable.setColorFilter(ContextCompat.getColor(baseActivity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }

                        types.add(new CallTypeItem(iconDrawable, R.id.fab_local_access_type, callTypeStrings[i], permissionKey, feature));
                    }
                } else if (callTypeStrings[i].compareToIgnoreCase("Message") == 0) {
                    AppUserControlApi.AccountAction permissionKey = AppUserControlApi.AccountAction.SendMessage;
                    ResourceFeatureFlags featureFlags = app.permissionChecker;
                    PermissionKeys.Permission feature = PermissionKeys.Permission.sms;

                    if (featureFlags.isEnabled(feature) && app.userAccountHandler.checkPermission(permissionKey, permissionMessage)) {
                        Drawable iconDrawable;

                        if (whiteVersion) {
                            iconDrawable = baseActivity.getDrawableById(R.drawable.ic_textsms_white_36dp);
                            iconDrawable.clearColorFilter();
                        } else {
                            iconDrawable = baseActivity.getDrawableById(R.drawable.ic_textsms_white_36dp);
                            iconDrawable.setColorFilter(ContextCompat.getColor(baseActivity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }

                        types.add(new CallTypeItem(iconDrawable, R.id.fab_sms_type, callTypeStrings[i], permissionKey, feature));
                    }
                } else if (callTypeStrings[i].compareToIgnoreCase("Top Up") == 0) {
                    ResourceFeatureFlags featureFlags = app.permissionChecker;
                    PermissionKeys.Permission feature = PermissionKeys.Permission.show_mobile_top_up;

                    if (featureFlags.isEnabled(feature) && app.userAccountHandler.checkPermission(AppUserControlApi.AccountAction.MobileTopUp, permissionMessage)) {
                        Drawable iconDrawable;

                        if (whiteVersion) {
                            iconDrawable = baseActivity.getDrawableById(R.drawable.ic_mobile_top_up_white_v2_36dp);
                            iconDrawable.clearColorFilter();
                        } else {
                            iconDrawable = baseActivity.getDrawableById(R.drawable.ic_mobile_top_up_white_v2_36dp);
                            iconDrawable.setColorFilter(ContextCompat.getColor(baseActivity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }

                        // The top-up permission check uses MobileTopUp, but the item stores a null
                        // call type. Only its feature identifies it.
                        types.add(new CallTypeItem(iconDrawable, R.id.fab_topup_type, callTypeStrings[i], null, feature));
                    }
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        // The list is empty when no array entry matches or passes its checks.
        return types;
    }
}
