/*
 * Holds one compile-time integer constant, themeId, for other code to reference.
 */
package themes;

public final class ThemeResources {
    public static final int themeId = 2131821377;
}
