package app.comms;

import android.content.Context;

/**
 * Reads feature flags from string resources instead of runtime settings.
 */
public class ResourceFeatureFlags implements PermissionKeys {
    private Context context;

    public ResourceFeatureFlags(Context context) {
        this.context = context;
    }

    // A flag is enabled when its string resource reads "true" (any case).
    public boolean isEnabled(PermissionKeys.Permission key) {
        String value = context.getResources().getString(key.getLabelResId());
        return (value.compareToIgnoreCase("true") == 0);
    }
}
