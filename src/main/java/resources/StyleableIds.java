/*
 * Holds two attribute id arrays plus constants that name positions in them: groupIndex0 to
 * groupIndex6 index the seven entries of groupAttrs, and pairIndex0 and pairIndex1 index the two
 * entries of pairAttrs.
 */
package resources;

public final class StyleableIds
{
    public static final int[] groupAttrs;
    public static final int groupIndex0;
    public static final int groupIndex1;
    public static final int groupIndex2;
    public static final int groupIndex3;
    public static final int groupIndex4;
    public static final int groupIndex5;
    public static final int groupIndex6;
    public static final int[] pairAttrs;
    public static final int pairIndex0;
    public static final int pairIndex1;

    static
    {
        pairIndex0 = 0;
        pairIndex1 = 1;
        groupIndex0 = 0;
        groupIndex1 = 1;
        groupIndex2 = 2;
        groupIndex3 = 3;
        groupIndex4 = 4;
        groupIndex5 = 5;
        groupIndex6 = 6;
        // The index constants above are fixed to these positions, so adding to, removing from or
        // reordering either array means updating the matching indexes.
        pairAttrs = new int[] { 2130969187, 2130969599 };
        groupAttrs = new int[] { 16842931, 2130969202, 2130969203, 2130969204, 2130969253, 2130969263, 2130969264 };
    }
}
