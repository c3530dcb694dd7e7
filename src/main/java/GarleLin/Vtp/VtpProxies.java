package GarleLin.Vtp;

import GarleLin.CLock;

import app.log.TraceGuard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.MobileApplication;

/**
 * Passes proxies, well-known hosts and client settings between the native layer and the application.
 *
 */
public class VtpProxies {

	private static VtpProxies instance = null;


	/**
	 * Lazy creation is unsynchronized; concurrent first calls could create two instances.
	 */
	public static VtpProxies getInstance() {

		if (instance == null) {
			instance = new VtpProxies();
		}
		return instance;
	}


	/**
	 * Make one singleton object of this class
	 */
	private VtpProxies() {
	}


	/**
	 * @param proxies Array of Proxy objects to pass to the native layer.
	 */
	public native void addProxies(Proxy[] proxies);


	/**
	 * Wraps the native call in the shared CLock so native access is serialized with other locked
	 * callers.
	 */
	public void AddProxies(Proxy[] proxies)
	{
		CLock.getInstance().myLock();
		try {
			addProxies(proxies);
		}
		finally {
			// Released even if addProxies throws.
			CLock.getInstance().myUnlock();
		}
	}


	/**
	 * @param dns Array of Dns objects to pass to the native layer.
	 */
	public native void addWellKnownHosts(Dns[] dns);


	public void AddWellKnownHosts(Dns[] _dns)
	{
		CLock.getInstance().myLock();
		try {
			addWellKnownHosts(_dns);
		}
		finally {
			CLock.getInstance().myUnlock();
		}
	}


	/**
	 * Loads the stored proxies and hands them to the native layer.
	 *
	 */
	public boolean LoadProxies()
	{
		// Lock is taken before try, so the finally releases it on every exit, including the early
		// return true.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			List<Proxy> proxyList = new ArrayList<Proxy>();
			if (MobileApplication.instance.LoadProxies(proxyList)) {

				// The proxies are flattened into three parallel arrays indexed alike, as the
				// native setter takes arrays rather than objects.
				String[] serviceNames = new String[proxyList.size()];
				String[] ipAddresses = new String[proxyList.size()];
				int[] ports = new int[proxyList.size()];

				int i = 0;
				for (Proxy proxyItem : proxyList) {
					serviceNames[i] = proxyItem.getServiceName();
					ipAddresses[i] = proxyItem.getIPAddress();
					ports[i] = proxyItem.getPort();
					i++;

					TraceGuard.logFormatted(this, "LoadProxies: serviceName=%s, ipAddress=%s, port=%d\n", proxyItem.getServiceName(), proxyItem.getIPAddress(), proxyItem.getPort());
				}

				// Count is passed alongside the arrays; all three arrays have exactly this length.
				setLoadProxiesArrayResult(serviceNames, ipAddresses, ports, proxyList.size());

				return true;
			}
			else {
				TraceGuard.logFormatted(this, "LoadProxies: failed!");
			}
		}
		finally {
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
		// Reached only when MobileApplication reports the load failed.
		return false;
	}


	/**
	 * Sets the LoadProxy result
	 */
	private native void setLoadProxiesArrayResult(String[] serviceNames, String[] ipAddresses, int[] ports, int numberOfProxies);


	/**
	 * Passes the array of proxy objects to the MobileApplication for storing them.
	 * 
	 * @param proxies Array of Proxy objects stored.
	 */
	public void StoreProxies(Proxy[] proxies) {

		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			MobileApplication.instance.SaveProxies(proxies);
		}
		finally {
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}


	public native void setClientSettings(Setting[] settings);


	public void SetClientSetting(Setting setting) {

		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			MobileApplication.instance.SetClientSetting(setting);
		}
		finally {
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}


	/**
	 * Passes the settings to the native layer.
	 */
	public void SetClientSettings(Setting[] settings) {
		CLock.getInstance().myLock();
		try {
			setClientSettings(settings);
		}
		finally {
			// Released even if setClientSettings throws.
			CLock.getInstance().myUnlock();
		}
	}


	public void SetWellKnownServerAddressList(String serviceName, Destination[] addressList)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			MobileApplication.instance.SetWellKnownServerAddressList(serviceName, addressList);
		}
		finally {
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

}
