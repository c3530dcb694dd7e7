/*
 * Holds one dimension resource id as a compile-time int constant.
 */
package app.ids;

public final class DimenIds
{
    public static final int dimenId = 2131165317;
}
