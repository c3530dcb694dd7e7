/*
 * Static lookups of carrier, SIM, Wi-Fi and connectivity details from Android system services.
 * Each getter starts from a default, tolerates a null context or missing service, and turns a null
 * answer into an empty string or false, so callers never receive null; isNetworkConnected alone
 * uses the context without a null check. The Wi-Fi BSSID lookup falls back to the hardware address
 * of the wlan0 interface when the system gives no usable value.
 */
package app.calls;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public final class NetworkInfoProvider {

    public static String getNetworkCountry(Context context) {
        String countryIso = "";
        if(context!=null){
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            countryIso = (tm!=null?tm.getNetworkCountryIso():"");
        }
        return (countryIso!=null?countryIso:"");
    }

    public static String getNetworkOperator(Context context) {
        String operator = "";
        if(context!=null){
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = (tm!=null?tm.getNetworkOperator():"");
        }
        return (operator!=null?operator:"");
    }

    public static String getSimCountry(Context context) {
        String countryIso = "";
        if(context!=null){
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            countryIso = (tm!=null?tm.getSimCountryIso():"");
        }
        return (countryIso!=null?countryIso:"");
    }

    public static String getSimOperator(Context context) {
        String operator = "";
        if(context!=null){
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = (tm!=null?tm.getSimOperator():"");
        }
        return (operator!=null?operator:"");
    }

    /**
     * When Wi-Fi is off or the service is missing the value starts as the 02:00:00:00:00:00
     * placeholder, which, like a null or empty BSSID, sends the lookup on to getWlanMacAddress;
     * that fallback may itself return the placeholder or an empty string.
     */
    public static String getWifiBssid(Context context) {
        String bssid = "";
        if(context!=null){
            final WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            bssid = (wifi!=null && wifi.isWifiEnabled()?wifi.getConnectionInfo().getBSSID():"02:00:00:00:00:00");
        }
        if (bssid==null || bssid.contentEquals("02:00:00:00:00:00") || bssid.isEmpty())
            bssid=getWlanMacAddress();
        return (bssid!=null?bssid:"");
    }

    public static String getWifiSsid(Context context) {
        String ssid = "";
        if(context!=null){
            final WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null or missing service or disabled Wi-Fi leaves an empty string.
            ssid = (wifi!=null && wifi.isWifiEnabled()?wifi.getConnectionInfo().getSSID():"");
            // Removes every double-quote character, so an SSID reported with surrounding quotes
            // comes back without them.
            ssid = (ssid!=null?ssid.replace("\"",""):"");
        }
        return (ssid!=null?ssid:"");
    }

    public static boolean isNetworkRoaming(Context context) {
        boolean isRoaming = false;
        if(context!=null){
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            isRoaming = (tm!=null && tm.isNetworkRoaming());
        }
        return isRoaming;
    }

    /**
     * Scans the network interfaces for one named wlan0, compared without case, and formats its
     * hardware address as two uppercase hex digits per byte, each followed by a colon; a negative
     * byte such as -85 prints as AB. Returns an empty string when wlan0 has no hardware address,
     * and the 02:00:00:00:00:00 placeholder when no wlan0 exists or enumeration throws.
     */
    private static String getWlanMacAddress() {
        try{
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.getName().equalsIgnoreCase("wlan0")){
                    byte[] address = networkInterface.getHardwareAddress();
                    if (address == null)
                        return "";
                    StringBuilder buf = new StringBuilder();
                    for (byte b : address)
                        buf.append(String.format("%02X:", b));
                    buf.append (" M");
                    if (buf.length() > 0)
                        buf.deleteCharAt(buf.length() - 1);

                    return buf.toString();
                }
            }
        } catch (Exception ignored) { }
        return "02:00:00:00:00:00";
    }

    /**
     * True whenever ConnectivityManager reports any active network, without asking whether it is
     * connected; a missing service gives false. The context must be non-null.
     */
    public static boolean isNetworkConnected(Context context)
    {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo net = cm != null ? cm.getActiveNetworkInfo() : null;

        return net != null;
    }
}
