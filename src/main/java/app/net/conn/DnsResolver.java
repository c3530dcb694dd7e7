/*
 * Starts host-name lookups, each on its own thread, and keeps each lookup keyed by the caller's
 * reference so it can be cancelled. The DnsListener given to dnsQuery is handed to
 * HostResolveThread together with the reference and address. The class also reads the device's
 * configured DNS servers through reflection into a semicolon-terminated string. Instances come
 * only from getInstance, which creates one lazily without locking.
 */
package app.net.conn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.log.TraceGuard;

import net.selladex.voip.HostResolveThread;

public class DnsResolver {

    /**
     * Plain HashMap keyed by client reference, read and written by cancel and dnsQuery.
     */
    Map<Integer, HostResolveThread> requests = new HashMap<Integer, HostResolveThread>();

    private static DnsResolver instance;

    private DnsResolver() {
    }

    public static DnsResolver getInstance() {
        if (instance == null) {
            instance = new DnsResolver();
        }
        return instance;
    }

    /**
     * An unknown reference is ignored; a known one is cancelled and then dropped from the map.
     */
    public void cancel(int clientReference) {
        TraceGuard.enter();
        try {
            TraceGuard.logFormatted(this, "Cancel - iClientReference=%d", clientReference);
            //locate request
            HostResolveThread request = requests.get(clientReference);
            if (request != null) {
                //cancel request
                request.cancel();
                //remove request
                requests.remove(clientReference);
            }
        } finally {
            TraceGuard.exit();
        }
    }

    /**
     * The request is stored before its thread starts. A second query with the same reference
     * replaces the stored entry, so cancel then reaches only the newer lookup.
     */
    public void dnsQuery(int clientReference, String address, DnsListener sink) {
        TraceGuard.enter();
        try {
            TraceGuard.logFormatted(this, "DnsQuery - iClientReference=%d, sHostName=%s", clientReference, address);
            //construct request
            HostResolveThread request = new HostResolveThread(clientReference, sink, address);
            //construct thread
            Thread t = new Thread(request);
            //store request
            requests.put(clientReference, request);
            //start thread
            t.start();
        } finally {
            TraceGuard.exit();
        }
    }

    /**
     * Calls android.os.SystemProperties.get through reflection and returns the empty string if the
     * class or method cannot be found or every read fails.
     */
    public String getDnsServers() {
        Class SystemProperties = null;
        try {
            SystemProperties = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
        }

        Method method;
        String dns;
        String ret = "";
        if (SystemProperties != null) {
            method = null;
            try {
                method = SystemProperties.getMethod("get", new Class[]{String.class});
            } catch (NoSuchMethodException e) {
            }

            if (method != null) {
                ArrayList<String> dnsParts = new ArrayList<String>();

                // Read the first four DNS server properties, skipping empty and duplicate entries
                final String[] propertyName = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};

                for (int i = 0; i < 4; i++) {
                    dns = null;
                    try {
                        // The method is static, so it is invoked with a null receiver; any
                        // invocation failure leaves dns null and that entry is skipped.
                        dns = (String) method.invoke(null, propertyName[i]);
                    } catch (IllegalArgumentException illegalarg) {
                    } catch (IllegalAccessException illegalaccess) {
                    } catch (InvocationTargetException invocationtarget) {
                    }
                    if ((dns != null) && (!"".equals(dns)) && (!dnsParts.contains(dns))) {
                        dnsParts.add(dns);
                        ret += dns;
                        ret += ";";
                    }
                }
            }
        }
        return ret;
    }
}
