package standin;

import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.Vtp.VtpProxies (libGarleLin, which can't be had): the
 * provider's pushed proxy, host and client-setting lists. The stand-in connects only to its test
 * server on 127.0.0.1, so it takes these lists and uses none of their addresses.
 */
@Implements(className = "GarleLin.Vtp.VtpProxies", isInAndroidSdk = false)
public class ShadowVtpProxies {

    @Implementation
    protected void addProxies(Proxy[] proxies) {
    }

    @Implementation
    protected void addWellKnownHosts(Dns[] dns) {
    }

    @Implementation
    protected void setClientSettings(Setting[] settings) {
    }

    @Implementation
    protected void setLoadProxiesArrayResult(String[] serviceNames, String[] ipAddresses, int[] ports, int numberOfProxies) {
    }
}
