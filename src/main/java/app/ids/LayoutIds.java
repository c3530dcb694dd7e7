/*
 * Holds one layout resource id as a compile-time int constant.
 */
package app.ids;

public final class LayoutIds
{
    public static final int layoutId = 2130968961;
}
