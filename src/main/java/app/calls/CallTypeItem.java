package app.calls;

import android.graphics.drawable.Drawable;

import app.comms.AppUserControlApi;
import app.comms.PermissionKeys;

/**
 * One entry in the call-type menu: icon, label, feature and optional flag.
 */
public class CallTypeItem
{
    private Drawable icon;

    // Icon label
    private String label;

    private AppUserControlApi.AccountAction callType;

    // Optional feature permission id (maybe null if there is no feature flag for it)
    private PermissionKeys.Permission feature;

    /**
     * View id of the floating button that represents this call type.
     */
    private int fabId;

    public CallTypeItem(Drawable _icon, int _fabId, String _label, AppUserControlApi.AccountAction _callType, PermissionKeys.Permission _feature) {
        icon = _icon;
        label = _label;
        callType = _callType;
        feature = _feature;
        fabId = _fabId;
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public String getLabel()
    {
        return label;
    }

}
