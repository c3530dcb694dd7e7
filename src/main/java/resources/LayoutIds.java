/*
 * Holds a single layout resource id, assigned once at class initialization.
 */
package resources;

public final class LayoutIds
{
    public static final int layoutId;

    static
    {
        layoutId = 2130968889;
    }
}
