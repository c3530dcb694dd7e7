/*
 * Supplies the application's version string as a fixed constant.
 */
package app.version;

public class VersionInfo
{
    //APP VERSION
    public static String getVersion()
    {
        return "4.13.2";
    }
}
