/*
 * Static helpers that resolve a resource id against the given context: a color state list comes
 * through ContextCompat, and a drawable comes through the shared ResourceManagerInternal instance.
 */
package app.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;

public final class ResourceUtils {

    public static ColorStateList getColorStateList(Context context, int resId) {
        return androidx.core.content.ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }
}
