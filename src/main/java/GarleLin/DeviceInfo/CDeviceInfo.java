/*
 * Reads /proc/cpuinfo once, on the first getInstance, and keeps the whitespace-separated tokens
 * after the colon of the first line that starts with "Features". The two Has* checks then look up
 * the 32-bit or the 64-bit ARM name in that token list. An unreadable file or a missing line
 * leaves the list empty, so both checks return false.
 */
package GarleLin.DeviceInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * CPU features the core's media engine asks for, read once from the "Features" line of
 * /proc/cpuinfo.
 */
public class CDeviceInfo
{
    private static CDeviceInfo instance = null;

    /**
     * Stays empty until the constructor finds a Features line, so lookups never meet null.
     */
    private List<String> features = Arrays.asList();

    public static CDeviceInfo getInstance()
    {
        if ( instance == null )
        {
            instance = new CDeviceInfo();
        }
        return instance;
    }

    private CDeviceInfo()
    {
        try ( BufferedReader reader = new BufferedReader( new FileReader( "/proc/cpuinfo" ) ) )
        {
            String line;
            while ( ( line = reader.readLine() ) != null )
            {
                if ( line.startsWith( "Features" ) && line.indexOf( ':' ) > 0 )
                {
                    // Example: "Features : neon vfp" gives [neon, vfp]. Trimming first and
                    // splitting on runs of whitespace keeps repeated spaces from producing empty
                    // tokens.
                    features = Arrays.asList( line.substring( line.indexOf( ':' ) + 1 ).trim().split( "\\s+" ) );
                    // Only the first matching line is used; any later Features lines are not read.
                    break;
                }
            }
        }
        catch ( IOException e )
        {
            // No cpuinfo: no features.
        }
    }

    /** NEON ("asimd" on 64-bit ARM). */
    public boolean HasNeonSupport()
    {
        return features.contains( "neon" ) || features.contains( "asimd" );
    }

    /** VFP ("fp" on 64-bit ARM). */
    public boolean HasVfpSupport()
    {
        return features.contains( "vfp" ) || features.contains( "fp" );
    }
}
