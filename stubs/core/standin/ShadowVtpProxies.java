package standin;

import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import GarleLin.Vtp.VtpProxies;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.Vtp.VtpProxies (libGarleLin, which can't be had): the
 * provider's pushed proxy, host and client-setting lists. The core adds pushed proxies to the ones
 * it has stored and persists the lists through VtpProxies' Java side (on the core thread). The
 * stand-in connects only to its test server on 127.0.0.1, so it uses none of their addresses.
 */
@Implements(className = "GarleLin.Vtp.VtpProxies", isInAndroidSdk = false)
public class ShadowVtpProxies {
    static final List<Proxy> loaded = new ArrayList<>();

    @Implementation
    protected void addProxies(Proxy[] proxies) {
        Core.post(() -> {
            VtpProxies vtp = VtpProxies.getInstance();
            List<Proxy> all;
            synchronized (loaded) {
                loaded.clear();
                vtp.LoadProxies();
                all = new ArrayList<>(loaded);
            }
            for (Proxy p : proxies) {
                all.removeIf(q -> q.getIPAddress().equals(p.getIPAddress()) && q.getPort() == p.getPort());
                all.add(p);
            }
            vtp.StoreProxies(all.toArray(new Proxy[0]));
        });
    }

    @Implementation
    protected void addWellKnownHosts(Dns[] dns) {
        Core.post(() -> {
            for (Dns d : dns) VtpProxies.getInstance().SetWellKnownServerAddressList(d.getServerName(), d.getDestinations());
        });
    }

    @Implementation
    protected void setClientSettings(Setting[] settings) {
        Core.post(() -> {
            for (Setting s : settings) VtpProxies.getInstance().SetClientSetting(s);
        });
    }

    @Implementation
    protected void setLoadProxiesArrayResult(String[] serviceNames, String[] ipAddresses, int[] ports, int numberOfProxies) {
        for (int i = 0; i < numberOfProxies; i++) loaded.add(new Proxy(ipAddresses[i], serviceNames[i], ports[i]));
    }
}
