/*
 * Exposes a single integer constant, resourceId, for other code.
 */
package app.res;

public final class ResourceIds {

    public static final int resourceId = 2131297381;
    public ResourceIds() {
    }
}
