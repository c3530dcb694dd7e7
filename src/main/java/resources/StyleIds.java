/*
 * Holds a single style resource id, assigned once at class initialization.
 */
package resources;

public final class StyleIds
{
    public static final int styleId;

    static
    {
        styleId = 2131887248;
    }
}
