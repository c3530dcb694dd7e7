/*
 * Connects a native library to the Android app: a lazily created singleton keeps one listener per
 * feature area (call control, connections, configuration storage, account, chat, storage, P2P,
 * SMS, media, payments and more), and native code calls its public methods, which forward to those
 * listeners. Most forwarding methods take the shared CLock lock, then open a TraceGuard scope, and
 * in finally close the trace and release the lock, so an exception thrown by a listener never
 * leaves the lock held. Answers go back to native code either as plain return values or through
 * private native set…Result callbacks, made while the lock is still held. Some methods answer
 * directly from android.os.Build, AudioSettings, AudioController or MobileApplication without
 * touching a listener. Init with the sixteen listeners must run before any callback that uses
 * them, because the listener fields stay null until then.
 */
package GarleLin;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.Crashlytics.CCrashlyticsInterface;
import GarleLin.Crypto.Crypto;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Payment.IPayment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentCurrency;
import GarleLin.Payment.PaymentRedirectParameter;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.VerificationType;
import GarleLin.UserAlert.IUserAlert;

import android.os.Build;

import app.comms.AppUserControlApi;

import app.log.TraceGuard;
import app.log.TraceLog;
import app.log.TraceManager;

import app.core.CrashReporter;

import audio.AudioController;
import audio.AudioSettings;

import solredor.VoipBlast.R;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class CGarleLin
{	
	/**
	 * The static initializer loads the GarleLin native library when the class is first
	 * initialized, so the native methods declared below are bound before getInstance can return an
	 * object on which to call them.
	 */
	static
	{
		System.loadLibrary("GarleLin");
	}
	/**
	 * No Java code in this class assigns this field, so getFrameworkReference returns the int
	 * default of 0 unless the field is written from outside the Java code shown.
	 */
	private int frameworkReference;
	
	/**
	 * Listener fields: each is null until Init(…) stores it. Forwarding methods call them without
	 * a null check, except localAccess and sms (whose events are dropped when null) and
	 * userAccount inside UserAccountGetWxxProductNumber (which returns 0).
	 */
	private ICallControl callControl;
	private IUserAlert userAlert;
	private IUserAccount userAccount;
	private IConnections connections;
	private IStorage storage;
	private IConfigurationStorage configurationStorage;
	private IChat chat;
	private ILocalAccess localAccess;
	private IMedia media;
	private IP2P p2p;
	private ICharge charge;
	private IPhone2PhoneControl phone2PhoneControl;
	private ISms sms;
	private ITest test;
	private INotiboxMessage notiboxMessage;
	private IPayment payment;


	// Singleton instance
	private static CGarleLin instance = null;
	/**
	 * The constructor is private, so getInstance is the only way to obtain an instance.
	 */
	private CGarleLin() 
	{
	}
	
	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call, so the listener fields set by Init are seen by all callers.
	 */
	public static CGarleLin getInstance() 
	{
		if (instance == null) 
		{
			instance = new CGarleLin();
		}
		return instance;
	}

	public int getFrameworkReference()
	{
		return frameworkReference;
	}
	/**
	 * Native lifecycle entry points implemented in the loaded library. Init() is invoked by the
	 * Java Init overload only after all listener fields are stored.
	 */
	public native int Init();
	public native int Exit();

	
	/**
	 * Stores the sixteen listeners, then starts the native framework, the crypto helper and the
	 * crash-reporting interface, all inside one lock and trace scope. If any of the three Init
	 * calls throws, the finally block still closes the trace and releases the lock, but the
	 * listeners stay assigned.
	 */
	public void Init(ICallControl aCallControl, IConnections aConnections, IUserAlert aUserAlert,
					 IConfigurationStorage aConfigurationStorage, IMedia aMedia, IUserAccount aUserAccount,
					 IP2P aP2P, IChat aChat, IStorage aStorage, ICharge aCharge, IPhone2PhoneControl aPhone2PhoneControl,
					 ISms aSms, ILocalAccess aLocalAccess, ITest aTest, INotiboxMessage aNotiboxMessage,
					 IPayment aPayment)
	{
		// The lock is taken before the trace scope opens and released after it closes, the same
		// nesting every locked method below uses, so the trace exit is always written while the
		// lock is still held.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			callControl = aCallControl;
			connections = aConnections;
			userAlert = aUserAlert;
			configurationStorage = aConfigurationStorage;
			media = aMedia;
			
			userAccount = aUserAccount;
			p2p = aP2P;
			chat = aChat;

			storage = aStorage;	
			charge = aCharge;
			phone2PhoneControl = aPhone2PhoneControl;
			sms = aSms;
			localAccess = aLocalAccess;
			test = aTest;
			notiboxMessage = aNotiboxMessage;
			payment = aPayment;

			// The native Init() runs after every field is assigned, so any callback the native
			// side makes during startup finds its listener already set instead of null.
			Init();
			Crypto.getInstance().Init();
			CCrashlyticsInterface.getInstance().Init();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public native void TestFunction();

	/// <summary>call control interface</summary>

	public void CallcontrolConnected(int iSystemReference)
	{
		// Forwards the native "connected" event for the call identified by iSystemReference to the
		// call-control listener; the reference is passed through unchanged so the listener can
		// match it to its own call record.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "CallcontrolConnected - iSystemReference=%d", iSystemReference);
			callControl.Connected(iSystemReference);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	public void CallcontrolEnd(int iSystemReference, int iEndCause, String sDescription)
	{
		// The end cause and reference are logged, but sDescription is only forwarded, not traced.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "CallcontrolEnd - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
			callControl.End(iSystemReference, iEndCause, sDescription);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void CallcontrolRinging(int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "CallcontrolRinging - iSystemReference=%d", iSystemReference);
			callControl.Ringing(iSystemReference);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	public void CallControlCharge(int iSystemReference, long i64SetupCharge, long i64Tariff, int iTariffInterval)
	{
		// The setup charge and tariff arrive as 64-bit values and the tariff interval as an int;
		// all four are forwarded unchanged, with no unit conversion in Java.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "CallcontrolCharge - iSystemReference=%d, SetupCharge=%d Tariff=%d TariffInterval=%d", iSystemReference, i64SetupCharge, i64Tariff, iTariffInterval);
			callControl.Charge(iSystemReference, i64SetupCharge, i64Tariff, iTariffInterval);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void CallControlTotalCharge(int iSystemReference, boolean bValidTotalCharge, long i64TotalCharge, int iDuration)
	{
		// The trace labels the total charge as millicents and the duration as milliseconds; the
		// values themselves reach the listener exactly as received. The boolean is turned into
		// "true"/"false" only for the log text.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "CallcontrolTotalCharge - iSystemReference=%d, bValidTotalCharge=%s, TotalCharge=%d (mcents) Duration=%d ms", iSystemReference, bValidTotalCharge ? "true" : "false", i64TotalCharge, iDuration);
			callControl.TotalCharge(iSystemReference, bValidTotalCharge, i64TotalCharge, iDuration);
		}
		finally
		{
			TraceGuard.exit();	
			CLock.getInstance().myUnlock();
		}

	}

	/// <summary>connections interface</summary>
	public boolean ConnectionsCancelConnection(int iSystemReference, String sReason)
	{
		// Cancels the connection that the native side knows by iSystemReference and returns the
		// listener's boolean as is; the return inside try still runs the finally block, so the
		// lock is released before the value reaches the caller.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsCancelConnection - iSystemReference=%d, sReason=%s", iSystemReference, sReason);
			return connections.IConnectionsCancelConnection(iSystemReference, sReason);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void ConnectionsCancelDnsQuery(int iSystemReference)
	{
		// Cancel requests for DNS queries, mail and web requests all follow one pattern: log the
		// reference, forward it, return nothing, so any outcome must come back from the listener
		// through another path.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);
			connections.IConnectionsCancelDnsQuery(iSystemReference);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void ConnectionsCancelMail(int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsCancelMail - iSystemReference=%d", iSystemReference);
			connections.IConnectionsCancelMail(iSystemReference);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void ConnectionsCancelWebRequest(int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsCancelWebRequest - iSystemReference=%d", iSystemReference);
			connections.IConnectionsCancelWebRequest(iSystemReference);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public boolean ConnectionsDnsQuery(int iSystemReference, String sTargetName)
	{
		// Starts a DNS lookup for sTargetName tagged with iSystemReference; the boolean handed
		// back to native code is the listener's own answer, unchanged.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
			return connections.IConnectionsDnsQuery(iSystemReference, sTargetName);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public String ConnectionsDnsSystemGetDnsServerIpAddresses()
	{
		// Returns the server list string exactly as the listener builds it; no splitting, trimming
		// or null replacement is done here.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsDnsSystemGetDnsServerIpAddresses");
			return connections.IConnectionsDnsSystemGetDnsServerIpAddresses();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	public int ConnectionsGetCurrentInternetConnectionType()
	{
		// The connection type is returned as a raw int from the listener; its values are defined
		// by the listener and the native side, not here.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsGetCurrentInternetConnectionType");
			return connections.IConnectionsGetCurrentInternetConnectionType();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public String ConnectionsGetCurrentNativeCellularNetworkType()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsGetCurrentNativeCellularNetworkType");
			return connections.IConnectionsGetCurrentNativeCellularNetworkType();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public String ConnectionsGetCurrentWifiSsid()
	{
		// The Wi-Fi, country and operator getters below differ only in the listener method called
		// and the log text; none of them replaces a null result, so a null from the listener
		// reaches native code as null.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "Return connected wifi ssid");
			return connections.IConnectionsGetCurrentWifiSsid();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public String ConnectionsGetCurrentWifiBssid()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "Return connected wifi bssid");
			return connections.IConnectionsGetCurrentWifiBssid();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public String ConnectionsGetCurrentNetworkCountryIso()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "Return Network Country ISO");
			return connections.IConnectionsGetCurrentNetworkCountryIso();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}


	public String ConnectionsGetCurrentNetworkCountryOperator()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "Return Network Country MCC & MNC");
			return connections.IConnectionsGetCurrentNetworkCountryOperator();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public String ConnectionsGetCurrentSimCountryIso()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "Return Sim Country ISO");
			return connections.IConnectionsGetCurrentSimCountryIso();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public String ConnectionsGetCurrentSimCountryOperator()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "Return Sim Country MCC & MNC");
			return connections.IConnectionsGetCurrentSimCountryOperator();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public boolean ConnectionsIsAppInBackground()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsIsAppInBackground");
			return connections.IConnectionsIsAppInBackground();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public boolean ConnectionsIsDataConnectionAvailable()
	{
		// Re-derives the listener's boolean through an if/else only so that the trace states which
		// case occurred; the value returned is identical to the listener's.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			if (connections.IConnectionsIsDataConnectionAvailable() == true)
			{
				TraceGuard.logFormatted(this, "Return data connection available");
				return true;
			}
			else
			{
				TraceGuard.logFormatted(this, "Return no data connection available");
				return false;
			}
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public boolean ConnectionsIsRoaming()
	{
		// Roaming state is queried fresh from the listener on every call; nothing is cached in
		// this class.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "Return if device is roaming");
			return connections.IConnectionsIsRoaming();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public int ConnectionsGetSignalStrength()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsGetSignalStrength");
			return connections.IConnectionsGetSignalStrength();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public int ConnectionsSendData(int iSystemReference, byte[] barrData, int iDataLength)
	{
		// Unlike the methods around it, this pass-through takes no lock and opens no trace scope,
		// so it runs without holding CLock; it returns the listener's int unchanged.
		return connections.IConnectionsSendData(iSystemReference, barrData, iDataLength);
	}

	public boolean ConnectionsStartMail(int iSystemReference, String sLinkName, String sTitle, String sContent)
	{
		// The trace line records the recipient, title and full body of the mail, and the
		// listener's boolean is returned unchanged.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsStartMail - iSystemReference=%d, toAddress=%s, title=%s, body=%s", iSystemReference, sLinkName, sTitle, sContent);
			return connections.IConnectionsStartMail(iSystemReference, sLinkName, sTitle, sContent);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public boolean ConnectionsStartSslConnection(int iSystemReference, String sLinkName, int iPortNr, String sSslService)
	{
		// Passes the host, port and SSL service name to the listener; the reference lets later
		// connection events be tied back to this request.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sLinkName, iPortNr, sSslService);
			return connections.IConnectionsStartSslConnection(iSystemReference, sLinkName, iPortNr, sSslService);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public boolean ConnectionsStartTcpConnection(int iSystemReference, String sLinkName, int iPortNr)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sLinkName, iPortNr);
			return connections.IConnectionsStartTcpConnection(iSystemReference, sLinkName, iPortNr);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public boolean ConnectionsStartUdpConnection(int iSystemReference, String sLinkName, int iPortNr, boolean bRtp)
	{
		// bRtp is forwarded to the listener but left out of the trace line, so logs alone do not
		// show whether an RTP connection was requested.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sLinkName, iPortNr);
			return connections.IConnectionsStartUdpConnection(iSystemReference, sLinkName, iPortNr, bRtp);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public boolean ConnectionsStartWebRequest(int iSystemReference, String sLink)
	{
		// Starts a web request for sLink and returns whether the listener accepted it.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsStartWebRequest - iSystemReference=%d, sUrl=%s", iSystemReference, sLink);
			return connections.IConnectionsStartWebRequest(iSystemReference, sLink);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public boolean ConnectionsStartWebRequestDomainFrontPost(int iSystemRef,
			boolean bAllowExcludedFrontUrls, String[] aFrontHosts, String sHostUrl, byte[] abPostData)
	{
		// Because isDomainFrontingEnabled returns false, this method returns true at once without
		// contacting the listener or reading its arguments; the lock and trace scope are still
		// released by finally.
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			if( !isDomainFrontingEnabled() )
			{
				return true;
			}
			// Arrays.asList gives a fixed-size view of the array, so the hosts are copied into a
			// growable ArrayList before being handed on; a null aFrontHosts would throw
			// NullPointerException here.
			ArrayList<String> frontslist= new ArrayList<String>(Arrays.asList(aFrontHosts));

			TraceGuard.logFormatted(this, "ConnectionsStartWebRequestDomainFrontPost - iSystemReference=%d, sHostUrl=%s", iSystemRef, sHostUrl);
			return connections.IConnectionsStartWebRequestDomainFrontPost(iSystemRef, bAllowExcludedFrontUrls, frontslist, sHostUrl, abPostData);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	/**
	 * Package-private switch consulted only by ConnectionsStartWebRequestDomainFrontPost; it
	 * always returns false.
	 */
	boolean isDomainFrontingEnabled()
	{
		return false;
	}

	public boolean ConnectionsStartWebRequestPost(int iSystemReference, String sUrl, byte[] barrData)
	{
		// Posts barrData to sUrl; the body bytes are passed through and only the reference and URL
		// are traced.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConnectionsStartWebRequestPost - iSystemReference=%d, sUrl=%s", iSystemReference, sUrl);
			return connections.IConnectionsStartWebRequestPost(iSystemReference, sUrl, barrData);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	/// <summary>userAlert interface</summary>
	public void UserAlertAlert(String sAlertMessage)
	{
		// Shows an alert through the user-alert listener; the message text is not traced here.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			userAlert.IUserAlertAlert(sAlertMessage);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	public void UserAlertStatus(String sStatusText)
	{
		// Status text goes to the same listener as alerts but through its status method, also
		// untraced.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			userAlert.IUserAlertStatus(sStatusText);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/// <summary>configurationStorage interface</summary>

	private native void setConfigurationStorageGetUniqueNrResult(String sNumber);
	/**
	 * Nothing is returned to the caller: on success the number is pushed to native code through
	 * setConfigurationStorageGetUniqueNrResult, and when the listener returns false no callback is
	 * made, so the native side receives no result for that request.
	 */
	public void ConfigurationStorageGetUniqueNr()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// An empty holder that the listener fills in; only its sNumber field is read
			// afterwards.
			IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
			if (configurationStorage.IConfigurationStorageGetUniqueNr(uniqueNr) == true)
			{
				TraceGuard.logFormatted(this, "uniqueNr.sNumber=" + uniqueNr.sNumber);
				setConfigurationStorageGetUniqueNrResult(uniqueNr.sNumber);
			}
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public String ConfigurationStorageGetImeiNumber()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConfigurationStorageGetImeiNumber");
			// A null IMEI from the listener is replaced by the empty string, so native code always
			// receives a non-null value.
			String sImei =  configurationStorage.IConfigurationStorageGetImeiNumber();
			if (sImei != null)
				return sImei;
			else
				return "";
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public String ConfigurationStorageGetProjectId ()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ConfigurationStorageGetProjectId");
			// Same null-to-empty rule as the IMEI getter, applied to the project id.
			String sProjId =  configurationStorage.IConfigurationStorageGetProjectId();
			if (sProjId != null)
				return sProjId;
			else
				return "";
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	private native void setConfigurationStorageGetApplicationInfoResult(int eApplicationType, int ePlatform, int iMajor, int iMinor, int iBuild, String sApplicationName);
	/**
	 * The listener fills the holder; the two enum fields are turned into ints with getId() because
	 * the native setter takes plain ints. The callback is made without checking any outcome of the
	 * listener call.
	 */
	public void ConfigurationStorageGetApplicationInfo()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			IConfigurationStorage.CApplicationInfo cApplicationInfo = new IConfigurationStorage.CApplicationInfo ();
			configurationStorage.IConfigurationStorageGetApplicationInfo(cApplicationInfo);
			TraceGuard.logFormatted(this, "cApplicationInfo=%s", cApplicationInfo.toString());
			setConfigurationStorageGetApplicationInfoResult(cApplicationInfo.eApplicationType.getId(),
															cApplicationInfo.ePlatform.getId(),
															cApplicationInfo.iMajor,
															cApplicationInfo.iMinor,
															cApplicationInfo.iBuild,
															cApplicationInfo.sApplicationName);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public String ConfigurationStorageGetDeviceInfoManufacturer()
	{
		// The four device-info getters read android.os.Build directly, take no lock and never
		// reach a listener.
		return Build.MANUFACTURER;
	}
	public String ConfigurationStorageGetDeviceInfoModel()
	{
		return Build.MODEL;
	}
	public String ConfigurationStorageGetDeviceInfoVersion()
	{
		return Build.VERSION.RELEASE;
	}
	public String ConfigurationStorageGetDeviceInfoFirmware()
	{
		return Build.FINGERPRINT;
	}
	
	public String ConfigurationStorageGetDeviceInfoProcessortType()
	{
		// The returned value is only the JVM os.arch property; the full ABI list from
		// GetAbiStringLvl21 is computed just so it can be traced next to it.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			String sProcessorType = "";
			String sArch = System.getProperty("os.arch");
            String sCompleteAbi = GetAbiStringLvl21();

            TraceGuard.logFormatted("Architecture = %s", sArch);
			TraceGuard.logFormatted("ABI          = %s", sCompleteAbi);
			sProcessorType = sArch;
			return sProcessorType;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public String GetAbiStringLvL8() 
    { 
    	// Joins the two legacy Build ABI fields with one space, for example "armeabi-v7a armeabi";
    	// when CPU_ABI2 is empty the result ends with a trailing space.
    	return Build.CPU_ABI + " " + Build.CPU_ABI2;
    }

	public String GetAbiStringLvl21() 
    {
    	// Builds a space-separated list from Build.SUPPORTED_ABIS in device order, for example
    	// "arm64-v8a armeabi-v7a armeabi"; an empty array gives the empty string.
    	String sCompleteAbi = "";
		for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) 
		{
			// The first entry is taken on its own so that the list has no leading space; every
			// later entry is appended after a single space.
			if (i == 0)
				sCompleteAbi = Build.SUPPORTED_ABIS[i];
			else
				sCompleteAbi = sCompleteAbi + " " + Build.SUPPORTED_ABIS[i];
		}
		return sCompleteAbi;
    }
	
	public String ConfigurationStorageGetDeviceInfoCpuArch()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{			
			// Returns the same os.arch value that ConfigurationStorageGetDeviceInfoProcessortType
			// returns, traced but without the ABI list.
			String sArch = System.getProperty("os.arch");
			TraceGuard.logFormatted("Architecture = %s", sArch);				
			return sArch;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	
	private native void setConfigurationStorageSettingGetResult(String sValue);
	/**
	 * Looks up sKey using the given key bytes; on a hit the value goes to native code through
	 * setConfigurationStorageSettingGetResult and true is returned, on a miss only a trace line is
	 * written and false is returned. barrEncryptionKey must be non-null because its length is read
	 * for the trace.
	 */
	public boolean ConfigurationStorageSettingGet(byte barrEncryptionKey[], String sKey)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "barrEncryptionKey=%s(%d), sKey=%s", barrEncryptionKey, barrEncryptionKey.length, sKey);
			IConfigurationStorage.CSetting iSetting = new IConfigurationStorage.CSetting();
			iSetting.sKey = sKey;
			if (configurationStorage.IConfigurationStorageSettingGet(barrEncryptionKey, iSetting) == true)
			{
				setConfigurationStorageSettingGetResult(iSetting.sValue);
				return true;
			}
			else
				TraceGuard.logFormatted(this, "not found sKey=" + sKey);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
		// Reached only when the listener reported no value, after the finally block has already
		// released the lock.
		return false;
	}

	public void ConfigurationStorageSettingSet(byte barrEncryptionKey[], String sKey, String sValue)
	{
		// Wraps the key and value in a setting holder and hands it to the listener; nothing
		// reports success or failure back to the caller. The trace line includes sValue in full.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "barrEncryptionKey=%s(%d), sKey=%s, sValue=%s", barrEncryptionKey, barrEncryptionKey.length, sKey, sValue);
			IConfigurationStorage.CSetting iSetting = new IConfigurationStorage.CSetting();
			iSetting.sKey = sKey;
			iSetting.sValue = sValue;

            configurationStorage.IConfigurationStorageSettingSet(barrEncryptionKey, iSetting);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	private native void setConfigurationStorageGetUserAccountResult(String sUserName, String sPassword);
	/**
	 * On success the user name and password are sent to native code through
	 * setConfigurationStorageGetUserAccountResult and true is returned; only the user name is
	 * traced.
	 */
	public boolean ConfigurationStorageGetUserAccount(byte barrEncryptionKey[])
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			IConfigurationStorage.CAccount iAccount = new IConfigurationStorage.CAccount();
			if (configurationStorage.IConfigurationStorageGetUserAccount(barrEncryptionKey, iAccount) == true)
			{
				TraceGuard.logFormatted(this, "user=" + iAccount.sUserName);
				setConfigurationStorageGetUserAccountResult(iAccount.sUserName, iAccount.sPassword);
				return true;
			}
			else
				TraceGuard.logFormatted(this, "GetUserAccount failed!");
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
		return false;
	}
	public int ConfigurationStorageGetCountryCode()
	{
		// Takes no lock and asks the application's contacts handler for the SIM country code, so
		// MobileApplication.instance must already exist when native code calls this.
		return MobileApplication.instance.contactsHandler.getSimCountryCode();
	}
	public String ConfigurationStorageGetAppLanguage()
	{
		// Direct listener call without lock or trace.
		return configurationStorage.IConfigurationStorageGetAppLanguage();
	}
	
	public boolean ConfigurationStorageStoreUserAccount(byte barrEncryptionKey[], String sUserName, String sPassword)
	{
		// Stores the name and password through the listener and returns its boolean; on failure a
		// trace line is written and false is returned after the lock is released.
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "StoreUserAccount: sUserName=" + sUserName);
 			IConfigurationStorage.CAccount iAccount = new IConfigurationStorage.CAccount();
			iAccount.sPassword = sPassword;
			iAccount.sUserName = sUserName;
			
			if (configurationStorage.IConfigurationStorageStoreUserAccount(barrEncryptionKey, iAccount) == true) 
				return true;
			else
				TraceGuard.logFormatted(this, "StoreUserAccount failed!");
		}

		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

		return false;
	}
	private native void setConfigurationStorageLoadProxyIpAddressArrayResult(String[] arrSslServiceName, String[] arrIpAddress, int[] arrPortNr, int iSize);
	public boolean ConfigurationStorageLoadProxyIpAddressArray(byte barrEncryptionKey[])
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			List<IConfigurationStorage.CProxyAddress> iProxyAddressArray = new ArrayList<IConfigurationStorage.CProxyAddress>();
		
			if (configurationStorage.IConfigurationStorageLoadProxyIpAddressArray(barrEncryptionKey, iProxyAddressArray) == true)
			{
				// i advances once per iterator step, keeping the three arrays filled in the same
				// order as the list.
				int i = 0;                                      
				String[] arrSslServiceName = new String[iProxyAddressArray.size()];
				String[] arrIpAddress = new String[iProxyAddressArray.size()];
				int[]   arrPortNr = new int[iProxyAddressArray.size()];
				Iterator<IConfigurationStorage.CProxyAddress> it = iProxyAddressArray.iterator();
				while (it.hasNext()) 
				{
					IConfigurationStorage.CProxyAddress iProxyAddress = it.next();
					arrSslServiceName[i] = iProxyAddress.sSslServiceName;
					arrIpAddress[i] = iProxyAddress.sIpAddress;
					arrPortNr[i] = iProxyAddress.iPortNr;
					i++;
					TraceGuard.logFormatted(this, "LoadProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", iProxyAddress.sSslServiceName, iProxyAddress.sIpAddress, iProxyAddress.iPortNr);
				}
				// The size is passed separately even though it equals each array's length,
				// matching the native setter's signature.
				setConfigurationStorageLoadProxyIpAddressArrayResult(arrSslServiceName, arrIpAddress, arrPortNr, iProxyAddressArray.size());

                return true;
			}
			else
				TraceGuard.logFormatted(this, "LoadProxyIpAddressArray: failed!");
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

		return false;
	}
	
	/**
	 * Inverse of the load method: rebuilds one CProxyAddress per index from the parallel arrays.
	 * Each array must hold at least iSize entries or an ArrayIndexOutOfBoundsException is thrown,
	 * and the parameter order here (addresses before service names) differs from the load
	 * callback's order.
	 */
	public void ConfigurationStorageStoreProxyIpAddressArray(byte barrEncryptionKey[], String[] arrIpAddress, String[] arrSslServiceName, int[] arrPortNr, int iSize)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			// iSize alone sets the array length; iSize 0 passes an empty array to the listener.
			IConfigurationStorage.CProxyAddress[] iProxyAddressArray = new IConfigurationStorage.CProxyAddress[iSize];
			
			for (int i = 0; i < iSize; i++)
			{
				iProxyAddressArray[i] = new IConfigurationStorage.CProxyAddress(); 
				iProxyAddressArray[i].sSslServiceName = arrSslServiceName[i]; 
				iProxyAddressArray[i].sIpAddress = arrIpAddress[i]; 
				iProxyAddressArray[i].iPortNr = arrPortNr[i];
				TraceGuard.logFormatted(this, "StoreProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", iProxyAddressArray[i].sSslServiceName, iProxyAddressArray[i].sIpAddress, iProxyAddressArray[i].iPortNr);
			}

			configurationStorage.IConfigurationStorageStoreProxyIpAddressArray(barrEncryptionKey, iProxyAddressArray);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	
	/**
	 * The three arrays are passed to the listener exactly as received, without length checks or
	 * copying.
	 */
	public void ConfigurationStorageStoreClientSettings(String[] saMobileNumber, int[] iaProtocolType, String[] saUserName)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			configurationStorage.IConfigurationStorageStoreClientSettings(saMobileNumber, iaProtocolType, saUserName);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	
	private native void setConfigurationStorageLoadWellKnownIpAddressArrayResult(String[] arrIpAddress, int[] arrPortNr, int iSize);
	/**
	 * Same flattening as the proxy loader but for addresses and ports only; unlike most methods
	 * here it takes no lock and opens no trace scope.
	 */
	public boolean  ConfigurationStorageLoadWellKnownIpAddressArray(byte barrEncryptionKey[], String sWellKnownName)
	{
		List<IConfigurationStorage.CWellKnownAddress> iWellKnownAddressArray = new ArrayList<IConfigurationStorage.CWellKnownAddress>();
		if (configurationStorage.IConfigurationStorageLoadWellKnownIpAddressArray(barrEncryptionKey, sWellKnownName, iWellKnownAddressArray) == true)
		{
			int i = 0;
			String[] arrIpAddress = new String[iWellKnownAddressArray.size()];
			int[]   arrPortNr = new int[iWellKnownAddressArray.size()];
			Iterator<IConfigurationStorage.CWellKnownAddress> it = iWellKnownAddressArray.iterator();
			while (it.hasNext()) 
			{
				IConfigurationStorage.CWellKnownAddress iWellKnownAddress = it.next();
				arrIpAddress[i] = iWellKnownAddress.sIpAddress;
				arrPortNr[i] = iWellKnownAddress.iPortNr;
				i++;
			}
			setConfigurationStorageLoadWellKnownIpAddressArrayResult(arrIpAddress,  arrPortNr, iWellKnownAddressArray.size());
			return true;
		}
		else
			return false;
	}

	public void ConfigurationStorageStoreWellKnownIpAddressArray(byte barrEncryptionKey[], String sWellKnownName, String[] arrIpAddress, int[] arrPortNr, int iSize)
	{
		// Builds exactly iSize entries from the two parallel arrays, again without lock or trace;
		// both arrays need at least iSize elements.
		IConfigurationStorage.CWellKnownAddress[] iWellKnownAddressArray = new IConfigurationStorage.CWellKnownAddress[iSize];

		for (int i = 0; i < iSize; i++)
		{
			iWellKnownAddressArray[i] = new IConfigurationStorage.CWellKnownAddress();
			iWellKnownAddressArray[i].sIpAddress = arrIpAddress[i];
			iWellKnownAddressArray[i].iPortNr = arrPortNr[i];
		}
		configurationStorage.IConfigurationStorageStoreWellKnownIpAddressArray(barrEncryptionKey, sWellKnownName, iWellKnownAddressArray);
	}

	public String ConfigurationStorageGetDeviceInfoProximitySensorName()
	{
		// The sensor name, OS language and millisecond timestamp getters are plain listener calls
		// without lock or trace.
		return configurationStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();
	}

	public String ConfigurationStorageGetOsLanguage()
	{
		return configurationStorage.IConfigurationStorageGetOsLanguage();
	}

	public int ConfigurationStorageGetMsTimestamp()
	{
		return configurationStorage.IConfigurationStorageGetMsTimestamp();
	}

	public String ConfigurationStorageGetAbsolutePathForResource(String sBaseName, String sExtension)
	{
		// Builds a path inside the application's cache directory from the base name and extension,
		// for example "ring" and "wav" give "<cacheDir>/ring.wav"; the file is not created or
		// checked.
		return new File(MobileApplication.instance.getBaseContext().getCacheDir(), sBaseName + "." + sExtension).getAbsolutePath();
	}

	public String LocalizationFormatSaldo(float fBalance, String sCurrency)
	{
		// Pattern "####0.00" always prints at least one integer digit and exactly two fraction
		// digits, and DecimalFormat uses the default locale's separators: 12.5f gives "12.50" (or
		// "12,50" in a comma locale), 0.5f gives "0.50".
		NumberFormat nf = new DecimalFormat("####0.00");
		// The three codes are matched case-insensitively and replaced by their symbol; any other
		// code stays as given. Example: ("eur", 12.5f) gives "€ 12.50", ("CHF", 3f) gives "CHF
		// 3.00". A null sCurrency throws NullPointerException here.
		if (sCurrency.compareToIgnoreCase("EUR") == 0)
			sCurrency = "€";
		if (sCurrency.compareToIgnoreCase("GBP") == 0)
			sCurrency = "£";
		return (sCurrency.compareToIgnoreCase("USD") == 0 ? "$" : sCurrency) + " " + nf.format(fBalance);
	}

	/// <summary>userAccount interface</summary>
	public void UserAccountRegistrationFailed(int iError, int iErrorCode)
	{
		// Forwards a registration failure with both the general error and its detailed code,
		// unchanged.
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iError=%d iErrorCode=%d", iError, iErrorCode);
			userAccount.IUserAccountRegistrationFailed(iError, iErrorCode);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
    public void UserAccountSIPProviderListResult(int iSystemReference, String[] arrNames)
    {
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			// The name count is traced as 0 when arrNames is null, so a null list reaches the
			// listener without failing in the trace line.
			TraceGuard.logFormatted(this, "iSystemReference=%d, arrNames.length=%d", iSystemReference, arrNames != null? arrNames.length : 0);
            userAccount.IUserAccountSIPProviderListResult(iSystemReference, arrNames);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

    }

	public void UserAccountUserLogonResult(int iConnectType, int iUserState, int iError, String sError)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			// Both ints are converted to enums before the listener is called. If parsing or the
			// listener throws InvalidParameterException, it is traced and swallowed, so the
			// listener may not be notified and native code sees no error.
			TraceGuard.logFormatted(this, "iConnectType=%d, iUserState=%d iError=%d sError=%s", iConnectType, iUserState, iError, sError);
			IUserAccount.ConnectionType eConnectionType = IUserAccount.ConnectionType.parse(iConnectType);
			IUserAccount.UserState eUserState = IUserAccount.UserState.parse(iUserState);
			userAccount.IUserAccountUserLogonResult(eConnectionType, eUserState, iError, sError);
		}
		catch(InvalidParameterException exception)
		{
			TraceGuard.logFormatted(this, "Exception caught: %s", exception.toString());
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountUserBalanceInformationString(float fBalance, String sCurrency)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			// Produces the same text as LocalizationFormatSaldo, then passes the original currency
			// code and the formatted text together. Example: (7f, "usd") gives "$ 7.00" while the
			// listener still receives "usd" as the code.
			String sFormattedSaldo, sCurrencySymbol;
			NumberFormat nf = new DecimalFormat("####0.00");
			sCurrencySymbol = sCurrency;
			if (sCurrencySymbol.compareToIgnoreCase("EUR") == 0)
				sCurrencySymbol = "€";
			if (sCurrencySymbol.compareToIgnoreCase("GBP") == 0)
				sCurrencySymbol = "£";
			if (sCurrencySymbol.compareToIgnoreCase("USD") == 0)
				sCurrencySymbol = "$";
			sFormattedSaldo = sCurrencySymbol + " " + nf.format(fBalance);
			userAccount.IUserAccountUserBalanceInformationString(fBalance, sCurrency, sFormattedSaldo);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}


	public String UserAccountGetDeviceIdentifier()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The device identifier, cellular network type, push token and contact list methods
			// forward directly under the lock without their own trace lines.
			return userAccount.IUserAccountGetDeviceIdentifier();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public String UserAccountGetNativeCellularNetworkType()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			return userAccount.IUserAccountGetNativeCellularNetworkType();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountGetPushToken()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			userAccount.IUserAccountGetPushToken();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountCreateAccountResult(int iConnectType, boolean bSuccess, int iError, int iErrorCode)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			// The connection type is parsed inline with no catch, so an exception from parse
			// propagates to native code after the finally block has released the lock.
			TraceGuard.logFormatted(this, "iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", iConnectType, bSuccess ? "true" : "false", iError, iErrorCode);
			userAccount.IUserAccountCreateAccountResult(IUserAccount.ConnectionType.parse(iConnectType), bSuccess, iError, iErrorCode);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] aiProviderId, int[] aiProviderType, int[] aiUsageCountry, String[] asProviderName)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			// The count and the four arrays are forwarded as received; the arrays are parallel
			// lists indexed by provider, and only the count is traced.
			TraceGuard.logFormatted(this, "iSystemReference=%d, iProviderListCount=%d", iSystemReference, iProviderListCount);
			userAccount.IUserAccountProviderListResult(iSystemReference, iProviderListCount, aiProviderId, aiProviderType, aiUsageCountry, asProviderName);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountValidateVerificationCodeResult(int iConnectType, boolean bSuccess, int iError, int iErrorCode)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", iConnectType, bSuccess ? "true" : "false", iError, iErrorCode);
			userAccount.IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType.parse(iConnectType), bSuccess, iError, iErrorCode);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountNotificationConfirmation(String []arrsNotificationId)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			// arrsNotificationId must be non-null because its length is read for the trace before
			// the listener is called.
			TraceGuard.logFormatted(this, "notificationIds.length=%d", arrsNotificationId.length);
			userAccount.IUserAccountNotificationConfirmation(arrsNotificationId);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountBannerShowContent(String sImageGuid, String sUrl)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			// Banner show and hide requests are forwarded without tracing their content.
			userAccount.IUserAccountBannerShowContent(sImageGuid, sUrl);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountBannerHide()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			userAccount.IUserAccountBannerHide();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountBannerThirdParty(String[] baserMobileNumber, String[] basTextToShow)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			// The trace labels the mobile-number array's length as names.length; both arrays reach
			// the listener unchanged, and the number array must be non-null.
			TraceGuard.logFormatted(this, "names.length=%d", baserMobileNumber.length);
			userAccount.IUserAccountBannerThirdParty(baserMobileNumber, basTextToShow);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountValidatePhoneNrVerificationCode(int iSystemReference, int iPhoneNrType, String sPhoneNr)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			// The phone-number verification methods pass type, number, success flag and error
			// details straight through; the number and error text are traced.
			TraceGuard.logFormatted(this, "iPhoneNrType=%d, sPhoneNr=%s", iPhoneNrType, sPhoneNr);
			userAccount.IUserAccountValidatePhoneNrVerificationCode(iSystemReference, iPhoneNrType, sPhoneNr);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sError)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iPhoneNrType=%d, sPhoneNr=%s, bSuccess=%s, iError=%d, sError=%s", iPhoneNrType, sPhoneNr, bSuccess, iError, sError);
			userAccount.IUserAccountValidatePhoneNrVerificationCodeResult(iPhoneNrType, sPhoneNr, bSuccess, iError, sError);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iPhoneNrType=%d, sPhoneNr=%s, iError=%d, sError=%s", iPhoneNrType, sPhoneNr, iError, sError);
			userAccount.IUserAccountValidatePhoneNrVerificationError(iPhoneNrType, sPhoneNr, iError, sError);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountGetContactList()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			userAccount.IUserAccountGetContactList();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountPhoneNumberListUpdated()
	{
		// The phone-list update and VoIP contact methods take no lock and open no trace scope.
		userAccount.IUserAccountPhoneNumberListUpdated();
	}

	public void UserAccountVoipClientContact(String strName, String strNumber, String strDisplayName, String strDomain, int iCountryOperator, String[] asGcmTokens, int[] aiPlatformType)
	{
		// Token and platform-type arrays are passed through as received; index i in each is
		// expected to match by the listener, not checked here.
		userAccount.IUserAccountVoipClientContact(strName, strNumber, strDisplayName, strDomain, iCountryOperator, asGcmTokens, aiPlatformType);
	}

	public void UserAccountCallRegistrationUrl(String sUrl)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{

			// The registration URL is traced and forwarded; nothing is opened here.
			TraceGuard.logFormatted(this, "sUrl=%s", sUrl);
			userAccount.IUserAccountCallRegistrationUrl(sUrl);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public int UserAccountGetConnectionType()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			return userAccount.IUserAccountGetConnectionType();
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public int UserAccountGetWxxProductNumber()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			// The null check lets this run before Init has stored a listener; in that case 0 is
			// returned instead of throwing.
			if (userAccount != null)
				return userAccount.IUserAccountGetWxxProductNumber();
			else
				return 0;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public boolean UserAccountGetLocation(int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "UserAccountGetLocation - iSystemReference=%d", iSystemReference);
			// The listener receives a fresh LocationResult, but only its boolean answer is
			// returned; the holder's contents are not read here.
			IUserAccount.LocationResult locationResult = new IUserAccount.LocationResult();
			if (userAccount.IUserAccountGetLocation(iSystemReference, locationResult) == true)
			{
				return true;
			}
			else
				return false;

		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void UserAccountCancelGetLocation(int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "UserAccountCancelGetLocation - iSystemReference=%d", iSystemReference);
			// Cancels the location request with the same system reference used to start it.
			userAccount.IUserAccountCancelGetLocation(iSystemReference);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

		public void UserAccountAutoVerificationRequestFailed(int iSystemReference, int iResultCode)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			// The verification callbacks below all forward system reference plus success data or a
			// result code unchanged; number strings and parse expressions are traced verbatim.
			TraceGuard.logFormatted(this, "iSystemReference=%d resultCode=%d", iSystemReference, iResultCode);
			userAccount.IUserAccountAutoVerificationRequestFailed(iSystemReference, iResultCode);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountAutoVerificationRequestSuccess(int iSystemReference, String sNumber)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d autoVerifyNumber=%s", iSystemReference, sNumber);
			userAccount.IUserAccountAutoVerificationRequestSuccess(iSystemReference, sNumber);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);
			// The verification type arrives as a raw int and is passed on without conversion,
			// unlike the enum parsing done in the logon and account-creation results.
			userAccount.IUserAccountNewVerificationCodeResult(iError, iErrorCode, iVerificationType);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int iResultCode)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d resultCode=%d", iSystemReference, iResultCode);
			userAccount.IUserAccountCancelAutoVerificationRequestFailed(iSystemReference, iResultCode);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountCancelAutoVerificationRequestSuccess(int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d", iSystemReference);
			userAccount.IUserAccountCancelAutoVerificationRequestSuccess(iSystemReference);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountVerificationValidationRequestSuccess(int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d", iSystemReference);
			userAccount.IUserAccountVerificationValidationRequestSuccess(iSystemReference);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountVerificationValidationRequestFailed(int iSystemReference, int iResultCode)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d resultCode=%d", iSystemReference, iResultCode);
			userAccount.IUserAccountVerificationValidationRequestFailed(iSystemReference, iResultCode);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountCallEndAutoVerificationRequestSuccess(int systemRef, String verifiedNumber)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d sVerifiedPhonenumber=%s", systemRef, verifiedNumber);
			// Success reports the verified number; the matching failure below adds a result code
			// alongside it.
			userAccount.IUserAccountCallEndAutoVerificationRequestSuccess(systemRef, verifiedNumber);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountCallEndAutoVerificationRequestFailed(int systemRef, String verifiedNumber, int resultCode)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d sVerifiedPhonenumber=%s resultCode=%d", systemRef, verifiedNumber, resultCode);
			userAccount.IUserAccountCallEndAutoVerificationRequestFailed(systemRef, verifiedNumber, resultCode);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountSmsVerificationRequestSuccess(int systemRef, String parseExpr)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d parseExpression=%s", systemRef, parseExpr);
			// parseExpr is the only data forwarded on SMS verification success; it is traced as
			// the parse expression.
			userAccount.IUserAccountSmsVerificationRequestSuccess(systemRef, parseExpr);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountSmsVerificationRequestFailed(int systemRef, String verifiedNumber, int resultCode)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d, sPhoneNumber=%s, resultCode=%d", systemRef, verifiedNumber, resultCode);
			userAccount.IUserAccountSmsVerificationRequestFailed(systemRef, verifiedNumber, resultCode);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountNarratorVerificationRequestSuccess(int systemRef)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d", systemRef);
			userAccount.IUserAccountNarratorVerificationRequestSuccess(systemRef);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
	public void UserAccountNarratorVerificationRequestFailed(int systemRef, String verifiedNumber, int resultCode)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d, sPhoneNumber=%s, resultCode=%d", systemRef, verifiedNumber, resultCode);
			userAccount.IUserAccountNarratorVerificationRequestFailed(systemRef, verifiedNumber, resultCode);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}
    public void UserAccountValidateVerificationCode(int type)
    {
        CLock.getInstance().myLock();
        TraceGuard.enter();

        try
        {
            TraceGuard.logFormatted(this, "type=%d", type);
            // Forwards the verification type to the listener method IValidateVerificationCode
            // under the lock.
            userAccount.IValidateVerificationCode(type);
        }
        finally
        {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }
    public void UserAccountBalanceInformationString(float fBalance, String sCurrency, String sFormattedBalance)
	{
		// Calls the same listener method as UserAccountUserBalanceInformationString, but with
		// already formatted text supplied by the caller instead of building it here.
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "sUserBalanceInfo=%s", sFormattedBalance);
			userAccount.IUserAccountUserBalanceInformationString(fBalance, sCurrency, sFormattedBalance);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void UserAccountGetAutoLoginUrlResult(int iError, int iErrorCode, String sAutoLoginUrl)
	{
        // No lock or trace: the auto-login URL result goes straight to the listener.
        userAccount.IUserAccountGetAutoLoginUrlResult(iError, iErrorCode, sAutoLoginUrl);
	}

	public void UserAccountGetAllowedVerificationTypesRequestFailed(int systemRef, int resultCode)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d resultCode=%d", systemRef, resultCode);
			userAccount.IUserAccountGetAllowedVerificationTypesRequestFailed(systemRef, resultCode);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountGetAllowedVerificationTypesRequestSuccess(int systemRef, int iAllowedTypesCount, VerificationType[] allowedTypes)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d iAllowedTypesCount=%d", systemRef, iAllowedTypesCount);
			// The allowed types are forwarded as a VerificationType array together with an
			// explicit count; neither is checked against the other.
			userAccount.IUserAccountGetAllowedVerificationTypesRequestSuccess(systemRef, iAllowedTypesCount, allowedTypes);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountGetAllowedAnonymousCallerIdRequestFailed(int systemRef, int resultCode)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d resultCode=%d", systemRef, resultCode);
			userAccount.IUserAccountGetAllowedAnonymousCallerIdRequestFailed(systemRef, resultCode);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountGetAllowedAnonymousCallerIdRequestSuccess(int systemRef, boolean bAllowed)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d bAllowed=%s", systemRef, bAllowed ? "true" : "false");
			// The anonymous caller-id answer is a single boolean, traced as "true"/"false".
			userAccount.IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(systemRef, bAllowed);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	public void UserAccountSendFeedbackOk(int systemRef)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d", systemRef);
			// Feedback outcome callbacks: success carries only the reference, failure adds an int
			// error.
			userAccount.IUserAccountSendFeedbackOk(systemRef);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void UserAccountSendFeedbackError(int systemRef, int iError)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d, error=%d", systemRef, iError);
			userAccount.IUserAccountSendFeedbackError(systemRef, iError);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}


	/// <summary>chat interface</summary>
	public void ChatMessage(MessageInfo iMessageInfo, MessageData iMessageData, boolean bQueued, boolean bQueuedFirst)
	{
		// Both message objects must be non-null, since their ToString methods are called for the
		// trace before the listener runs; the queued flags pass through unchanged.
		CLock.getInstance().myLock();
		TraceGuard.enter();

		try
		{
			TraceGuard.logFormatted(this, "ChatMessage - MesInfo=%s MessageData=%s queued=%s queuedfirst=%s", iMessageInfo.ToString(),iMessageData.ToString(),bQueued ? "true" : "false",bQueuedFirst ? "true" : "false");
            chat.IChatMessage(iMessageInfo, iMessageData,bQueued,bQueuedFirst);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void ChatMessageRead(long []i64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ChatMessageRead - i64UniqueReferenceSize=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", i64UniqueReference.length,iYear,iMonth,iDay,iHour,iMinute,iSecond);
			// Several message references share one read timestamp; the six date components are
			// combined into a UtcDate before reaching the listener.
			chat.IChatMessageRead(i64UniqueReference, new UtcDate(iYear,iMonth,iDay,iHour,iMinute,iSecond));
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void ChatMessageDelivered(long i64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ChatMessageDelivered - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", i64UniqueReference,iYear,iMonth,iDay,iHour,iMinute,iSecond);
			// Delivered and delivering events carry a single reference and build their timestamp
			// the same way.
			chat.IChatMessageDelivered(i64UniqueReference, new UtcDate(iYear,iMonth,iDay,iHour,iMinute,iSecond));
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void ChatMessageDelivering(long i64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ChatMessageDelivering - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", i64UniqueReference,iYear,iMonth,iDay,iHour,iMinute,iSecond);
			chat.IChatMessageDelivering(i64UniqueReference, new UtcDate(iYear,iMonth,iDay,iHour,iMinute,iSecond));
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void ChatMessageDeliveryFailed(long i64UniqueReference, int iError, String sErrorString)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ChatMessageDeliveryFailed - i64UniqueReference=%d, eError=%d, sError=%s", i64UniqueReference,iError,sErrorString);
			// The delivery failure passes the error number and text without conversion.
			chat.IChatMessageDeliveryFailed(i64UniqueReference, iError, sErrorString);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void ChatAllConversationsResult(int iUserReference, Conversation []arrConversations)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ChatAllConversationsResult - UserReference=%d",iUserReference);
			// Every conversation is traced one by one before the whole array is forwarded; a null
			// array throws here, before the listener is called.
			for (int i = 0; i < arrConversations.length; i++)
			{
				TraceGuard.logFormatted(this, "Elem:%d ->%s", i,arrConversations[i].ToString());
			}
			chat.IChatAllConversations(iUserReference, arrConversations);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void ChatMessagesResult(int iUserReference, MessageInfo []arrMessageInfo, MessageData []arrMessageData)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ChatAllConversations - UserReference=%d", iUserReference);
			// The loop indexes arrMessageData with the same i as arrMessageInfo, so the data array
			// must be at least as long as the info array or an ArrayIndexOutOfBoundsException
			// stops the call before the listener runs.
			for (int i = 0; i < arrMessageInfo.length; i++)
			{
				TraceGuard.logFormatted(this, "Elem:%d ->%s - %s", i, arrMessageInfo[i].ToString(), arrMessageData[i].ToString());
			}
			chat.IChatMessagesResult(iUserReference, arrMessageInfo, arrMessageData);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void ChatDeleteMessageResult(int iUserReference, boolean bSucceeded)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ChatDeleteMessageResult - UserReference=%d Result=%s", iUserReference,bSucceeded ? "true" : "false");
			// Delete results are forwarded as a plain success flag keyed by the user reference.
			chat.IChatDeleteMessageResult(iUserReference,bSucceeded);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void ChatDeleteConversationResult(int iUserReference, boolean bSucceeded)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ChatDeleteConverationResult - UserReference=%d Result=%s", iUserReference,bSucceeded ? "true" : "false");
			// Calls the listener method under its name IChatDeleteConverationResult.
			chat.IChatDeleteConverationResult(iUserReference,bSucceeded);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void ChatGetUnreadMessageCountResult(int iUserReference, boolean bSuccess, int iUnreadCount)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "ChatGetUnreadMessageCountResult - UserReference=%d Result=%s Count=%d", iUserReference,bSuccess ? "true" : "false",iUnreadCount);
			// The unread count is forwarded together with a success flag; the count is passed as
			// received whatever the flag says.
			chat.IChatGetUnreadMessageCountResult(iUserReference,bSuccess,iUnreadCount);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}


	/// <summary>localAccess interface</summary>
	public void LocalAccessResultError(int systemRef, int eErrorCode, String sErrorCode)
	{
		// The error code is parsed into ELocalAccessResult before forwarding; when no local-access
		// listener is set the event is traced and then dropped.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "LocalAccessResultError - iSystemRef=%d iLocalAccessResult=%d ResultDescription=%s", systemRef, eErrorCode, sErrorCode);
			if (localAccess != null)
				localAccess.ILocalAccessResultError(systemRef, ILocalAccess.ELocalAccessResult.parse(eErrorCode), sErrorCode);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void LocalAccessResultOk(int systemRef, String LocalAccessNumber)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "LocalAccessResultOk - iSystemRef=%d LocalAccessNumberToUse=%s", systemRef, LocalAccessNumber);
			// Success passes the number to use; it is also dropped silently when localAccess is
			// null.
			if (localAccess != null)
				localAccess.ILocalAccessResultOk(systemRef, LocalAccessNumber);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/// <summary>storage interface</summary>
	public void StorageGetMessages(String sUserName,String sOtherParty,int iSystemReference)
	{
		// The storage listener takes the system reference as its first argument, so each storage
		// method reorders its parameters before forwarding.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "StorageGetMessages - UserName=%s OtherParty=%s SystemRef=%d",sUserName,sOtherParty,iSystemReference);
			storage.IStorageGetMessages(iSystemReference,sUserName,sOtherParty);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void StorageGetAllConversations(String sUserName,int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{

			TraceGuard.logFormatted(this, "StorageGetAllConversations - UserName=%s SystemRef=%d",sUserName,iSystemReference);
			// Requests all conversations for one user; the result is not returned here.
			storage.IStorageGetAllConversations(iSystemReference,sUserName);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void StorageUpdateMessageStatus(String sUserName, long []i64UniqueReference, int eStatus, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSeconds, int iError, String sError,int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "StorageUpdateMessageStatus - UserName=%s MessageRefSize=%d TimeStamp=%04d/%02d/%02d %02d:%02d:%02d iError=%d ErrorString=%s SystemRef=%d",sUserName,i64UniqueReference.length,iYear,iMonth,iDay,iHour,iMinute,iSeconds,iError,sError, iSystemReference);
			// The status stays a raw int while the six time components become a UtcDate; the
			// reference array must be non-null because its length is traced.
			storage.IStorageUpdateMessageStatus(iSystemReference, sUserName,i64UniqueReference, eStatus, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSeconds), iError, sError);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void StorageInsertMessage(String sUserName, MessageInfo iMesInfo, MessageData iMesData,int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// A null user name is traced as "null" and still forwarded; both message objects must
			// be non-null because their ToString methods are called.
			TraceGuard.logFormatted(this, "StorageInsertMessage - UserName=%s MesInfo=%s MesData=%s SystemRef=%d",sUserName==null ? "null" : sUserName,iMesInfo.ToString(),iMesData.ToString(),iSystemReference);
			storage.IStorageInsertMessage(iSystemReference,sUserName, iMesInfo,iMesData);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void StorageGetUnreadMessageCount(String sUserName,int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "StorageGetUnreadMessageCount - UserName=%s SystemRef=%d",sUserName,iSystemReference);
			// Unread-count, delete and get requests below follow the same pattern: trace the
			// arguments, then forward with the reference first.
			storage.IStorageGetUnreadMessageCount(iSystemReference,sUserName);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void StorageDeleteMessage(String sUserName ,long i64UniqueReference,int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "StorageDeleteMessage - UserName=%s MessageRef=%d SystemRef=%d",sUserName,i64UniqueReference,iSystemReference);
			storage.IStorageDeleteMessage(iSystemReference,sUserName,i64UniqueReference);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void StorageDeleteConversation(String sUserName,String sOtherPartyName,int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "StorageDeleteConversation - UserName=%s OtherParty=%s SystemRef=%d",sUserName,sOtherPartyName,iSystemReference);
			storage.IStorageDeleteConversation(iSystemReference,sUserName,sOtherPartyName);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void StorageCancel(int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "StorageCancel - SystemReference=%d",iSystemReference);
			// Cancels the pending storage work identified by the system reference.
			storage.IStorageCancel(iSystemReference);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void StorageGetMessage(String sUserName ,long i64UniqueReference,int iSystemReference)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "StorageGetMessage - UserName=%s MessageRef=%d SystemRef=%d",sUserName,i64UniqueReference,iSystemReference);
			storage.IStorageGetMessage(iSystemReference,sUserName,i64UniqueReference);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/// <summary>test interface</summary>
	public void TestResultFailed(int iSystemRef, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress, String sReportDataSubject, String sReportDataBody)
	{
		// The failure report carries two capability flags plus mail address, subject and body; all
		// are traced in full before forwarding.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "TestResultFailed - iSystemRef=%d bConnectionPossible=%s bAudioPossible=%s sEmailAddress=%s sReportDataSubject=%s sReportDataBody=%s", iSystemRef, bConnectionPossible ? "true" : "false", bAudioPossible ? "true" : "false", sEmailAddress, sReportDataSubject, sReportDataBody);
			test.ITestResultFailed(iSystemRef, bConnectionPossible, bAudioPossible, sEmailAddress, sReportDataSubject, sReportDataBody);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void TestResultOk(int iSystemRef)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "TestResultOk - iSystemRef=%d", iSystemRef);
			// Success carries only the system reference.
			test.ITestResultOk(iSystemRef);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void TestTestDataEachStep(int iSystemRef, String sTest, String sResult)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "TestTestDataEachStep - iSystemRef=%d sTest=%s sResult=%s", iSystemRef, sTest, sResult);
			// Each test step's name and result text are traced and forwarded as strings.
			test.ITestTestDataEachStep(iSystemRef, sTest, sResult);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/// <summary>logging interface</summary>
	public void TracePushIndent(int indent)
	{
		// The trace callbacks act on TraceManager directly, without the lock or a TraceGuard
		// scope.
		TraceManager.getInstance().indent(indent);
	}
	public void TraceTrace(String message)
	{
		TraceManager.getInstance().writeLine(message);
	}

	public void TracePopIndent(int unindent)
	{
		// Any Throwable from unindenting is caught, logged and printed here, so it never
		// propagates back to the native caller.
		try
		{
			TraceManager.getInstance().unindent(unindent);
		}
		catch(Throwable ex)
		{
			TraceLog.debug("BOEM", ex.getMessage());
			ex.printStackTrace();
		}
	}

	/// <summary>charge interface</summary>
	public void ChargeInfoSuccess(int systemRef, long callStart, long costsPerMinute, int tariffInterval)
	{
		// Charge info callbacks forward straight to the listener without lock or trace.
		charge.IChargeInfoSuccess(systemRef, callStart, costsPerMinute, tariffInterval);
	}

	public void ChargeInfoFailed(int systemRef)
	{
		charge.IChargeInfoFailed(systemRef);
	}

	/// <summary>phone2PhoneControl interface</summary>
	public void Phone2PhoneControlCallUpdate(int iSystemReference, String aNumber, int aState, int aConnectedSecs, boolean aChargeValid, long aSetup, long aTariff, int aInterval, String bNumber, int bState, int bConnectedSecs, boolean bChargeValid, long bSetup, long bTariff, int bInterval)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "Phone2PhoneControlCallUpdate - SystemReference=%d, sANr=%s, iAState=%d, iAConnectedSecs=%d, bAChargeValid=%s, lASetup=%d, lATarif=%d, lAInterval=%d, sBNr=%s, iBState=%d, iBConnectedSecs=%d, bBChargeValid=%s, lBSetup=%d, lBTarif=%d, lBInterval=%d"
							, iSystemReference, aNumber, aState, aConnectedSecs, aChargeValid, aSetup, aTariff, aInterval, bNumber, bState, bConnectedSecs, bChargeValid, bSetup, bTariff, bInterval);

			// Packs both call legs (number, state, connected seconds, charge validity, setup,
			// tariff and interval for each) into one CallInformation object for the listener.
			IPhone2PhoneControl.CallInformation callInformation = new IPhone2PhoneControl.CallInformation(aNumber, aState,aConnectedSecs, aChargeValid, aSetup, aTariff, aInterval,
					bNumber, bState, bConnectedSecs, bChargeValid, bSetup, bTariff, bInterval);

			phone2PhoneControl.IPhone2PhoneControlCallUpdate(iSystemReference, callInformation);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void Phone2PhoneControlCallEnd(int iSystemReference, int iEndCause, int iEndLocation)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "Phone2PhoneControlCallEnd - SystemReference=%d, iEndCause, iEndLocation", iSystemReference, iEndCause, iEndLocation);
			// Both ints are parsed into EndCause and EndLocation enums before forwarding; there is
			// no catch, so a parse exception reaches native code after the lock is released.
			phone2PhoneControl.IPhone2PhoneControlCallEnd(iSystemReference, IPhone2PhoneControl.EndCause.parse(iEndCause), IPhone2PhoneControl.EndLocation.parse(iEndLocation));
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

    /// <summary>P2P interface</summary>
    public void P2PIncommingSession(int iSystemReference, int iSessionType, String sOtherParty, String sOtherPartyName, String sInformation)
    {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s sInformation=%s", iSystemReference, iSessionType, sOtherParty, sOtherPartyName, sInformation);
			// The session type int is parsed to IP2P.SessionType for every P2P callback; the other
			// party's id and display name stay strings.
			p2p.IP2PIncommingSession(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sOtherPartyName, sInformation);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
    }

    public void P2PEndSession(int iSystemReference, int iSessionType, String sOtherParty, int iResult, String sInformation)
    {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iResult=%d, sInformation=%s", iSystemReference, iSessionType, sOtherParty, iResult, sInformation);
			// Ending a session parses two enums, the session type and the SessionResult.
			p2p.IP2PEndSession(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, IP2P.SessionResult.parse(iResult), sInformation);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
    }

    public void P2PSessionAlerting(int iSystemReference, int iSessionType, String sOtherParty, String sInformation)
    {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "P2PSessionAlerting - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", iSystemReference, iSessionType, sOtherParty, sInformation);
			// Alerting, accepted, error and server-information events share the same shape:
			// reference, parsed type, other party and one text.
			p2p.IP2PSessionAlerting(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sInformation);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
    }

    public void P2PSessionAccepted(int iSystemReference, int iSessionType, String sOtherParty, String sInformation)
    {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "P2PSessionAccepted - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", iSystemReference, iSessionType, sOtherParty, sInformation);
			p2p.IP2PSessionAccepted(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sInformation);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
    }

    public void P2PSessionError(int iSystemReference, int iSessionType, String sOtherParty, int iError, String sErrorString)
    {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "P2PSessionError - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iError=%d, sErrorString=%s", iSystemReference, iSessionType, sOtherParty, iError, sErrorString);
			p2p.IP2PSessionError(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, iError, sErrorString);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
    }

    public void P2PSessionServerInformation(int iSystemReference, int iSessionType, String sOtherParty, String sServerInformation)
    {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "P2PSessionServerInformation - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sServerInformation=%s", iSystemReference, iSessionType, sOtherParty, sServerInformation);
			p2p.IP2PSessionServerInformation(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sServerInformation);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
    }

    public void P2PCallStatistics(int iSessionType, String sOtherParty, String sOtherPartyName, int eSessionResult)
    {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "P2PCallStatistics - iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s, iSessionResult=%d", iSessionType, sOtherParty, sOtherPartyName, eSessionResult);
			// Call statistics carry no system reference, only type, party, name and parsed result.
			p2p.IP2PCallStatistics(IP2P.SessionType.parse(iSessionType), sOtherParty, sOtherPartyName, IP2P.SessionResult.parse(eSessionResult));
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
    }

    public boolean P2PAllowCpuIntenseCodec()
    {
        // A CPU-intensive codec is allowed exactly when the device reports NEON support, the same
        // test MediaCpuHasNeonSupport uses.
        return CDeviceInfo.getInstance().HasNeonSupport();
    }

    /// <summary>SMS interface</summary>

    public void SmsResult(int systemRef, int eSmsResult, String sOptionResult)
    {
		// The result int is parsed to ISms.SmsResult; with no SMS listener set the result is
		// traced and dropped.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "SmsResult - iSystemReference=%d, iSmsResult=%d, sOptionsResultString=%s", systemRef, eSmsResult, sOptionResult);
			if (sms != null)
				sms.ISmsResult(systemRef, ISms.SmsResult.parse(eSmsResult), sOptionResult);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
    }

	public boolean	MediaEnableSRTP()
	{
		// SRTP use is read from the audio settings on each call, without lock or trace.
		return AudioSettings.getInstance().isSrtpEnabled();
	}
	/**
	 * Forwards the new audio method without lock or trace.
	 */
	public void		MediaAudioMethodSwitched(int newAudioMethod){media.IMediaAudioMethodSwitched(newAudioMethod);}
	public int		MediaGetPreferredAudioMethod()
	{
		int AudioMethod;
		// The warn line is written before the lock is taken; the value itself is read under the
		// lock and returned after it is released.
		TraceLog.warn("JAVA_VCCB", "[" + getClass().getName() + "] > MediaGetPreferredAudioMethod");

		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			AudioMethod = AudioSettings.getInstance().getPreferredAudioMethod();
			TraceGuard.logFormatted(this, "Retreived AudioMethod: %d", AudioMethod);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

		return AudioMethod;
	}
	public boolean	MediaSetThreadAudioPriority()
	{
		// Raises the calling thread to urgent-audio priority; any exception yields false instead
		// of propagating.
		try
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}

	public void MediaStartMicrophoneAndSpeaker(int iMicrophone, int iSpeaker, boolean bFlag)
	{
		// Microphone/speaker start, stop and playout quality calls forward to the media listener
		// without lock or trace.
		media.IMediaStartMicrophoneAndSpeaker(iMicrophone, iSpeaker, bFlag);
	}

	public void MediaStopMicrophoneAndSpeaker()
	{
		media.IMediaStopMicrophoneAndSpeaker();
	}

	public void MediaStreamPlayoutQuality(int mpq)
	{
		media.IMediaStreamPlayoutQuality(mpq);
	}
	
	public boolean MediaCpuHasNeonSupport()
	{
		return CDeviceInfo.getInstance().HasNeonSupport();
	}
	public boolean MediaCpuHasVfpSupport()
	{
		return CDeviceInfo.getInstance().HasVfpSupport();
	}
    public boolean MediaEnableMicRecording()
    {
    	// Opens a trace scope but takes no lock before reading the setting.
    	TraceGuard.enter();
        try
        {
            return AudioSettings.getInstance().isMicRecordingEnabled();
        }
        finally
        {
            TraceGuard.exit();
        }
    }
    public boolean MediaEnableMicrophoneBoost()
    {
        // Both boost queries pass true to the settings getters and return their answer unchanged.
        return AudioSettings.getInstance().isBoostMicrophoneVolume(true);
    }
    public boolean MediaEnableSpeakerBoost()
    {
        return AudioSettings.getInstance().isBoostSpeakerVolume(true);
    }
    public boolean MediaEnableEchoCanceler()
    {
        // Asks the audio controller whether its own echo canceller should be used.
        return AudioController.getInstance().useVccbEchoCanceller();
    }

    public boolean MediaEnableSpeakerUpsampling() {
        boolean IsEnabled = false;
        CLock.getInstance().myLock();
        TraceGuard.enter();
        try {
            // Reports upsampling as enabled when the speaker supports a 16000 Hz sample rate; the
            // result is traced at error level.
            IsEnabled = AudioController.getInstance().isSampleRateSupported(16000, AudioController.AudioDevice.SPEAKER, 0);
            TraceGuard.logError("MediaEnableSpeakerUpsampling -> SpeakerUpsampling IsEnabled: " + IsEnabled );
        } finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
        return IsEnabled;
    }

    public boolean MediaEnable16KhzMicSampleRate()
    {
        // Reads the 16 kHz microphone setting directly.
        return AudioSettings.getInstance().is16kHzMicrophone();
    }

    public void MediaSetPreferredAudioMethod(int AudioMethod)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "Set AudioMethod to: %d",AudioMethod);
			// Stores the new preferred audio method under the lock; MediaGetPreferredAudioMethod
			// later reads the same setting.
			AudioSettings.getInstance().setPreferredAudioMethod(AudioMethod);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	public  int  MediaGetMaxAudioMethodSwitches()
	{
		int MaxSwitches;
		TraceLog.warn("JAVA_VCCB", "[" + getClass().getName() + "] > MediaGetMaxAudioMethodSwitches");

		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The maximum number of audio-method switches is read under the lock and returned
			// after it is released.
			MaxSwitches = AudioSettings.getInstance().getAudioMethodSwitches();
			TraceGuard.logFormatted(this, "Retreived MaxAudioMethodSwitches: %d", MaxSwitches);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

		return MaxSwitches;
	}
	public int MediaSpeakerVolumePercentageWanted()
	{
		// Volume and gain percentages are read from settings with true as the argument and
		// returned unchanged.
		return AudioSettings.getInstance().getSpeakerVolumePercentage(true);
	}
	public int MediaMicrophoneGainPercentageWanted()
	{
		return AudioSettings.getInstance().getMicGainPercentage(true);
	}

    public void MediaStartAudioFailed(boolean showAlert, final String endDescription) {
        // Steps run in order: crash-report log, warn trace, an analytics event when the
        // application exists, an optional dialog when showAlert is true, then the call-event
        // handler is told the audio device stopped with endDescription.
        CrashReporter.log(getClass().getName() + ".MediaStartAudioFailed() > Failed to initialize the audio. You can not hear or speak to the other party. (Show Alert: " + showAlert + ")");
        TraceLog.warn("JAVA_VCCB", "[" + getClass().getName() + "] > MediaStartAudioFailed() -> showAlert: " + showAlert);

        if (MobileApplication.instance != null) {
            MobileApplication.instance.getStatsTracker().trackEventWithValue(MobileApplication.instance.getResources().getString(R.string.AnalyticsCategories_ActiveCall), MobileApplication.instance.getResources().getString(R.string.AnalyticsEventAction_EndCauseSoundProblem), endDescription, 1L);
        }

		if (showAlert)
        {
            MobileApplication.instance.userAccountHandler.showDialog("Audio failure", "Failed to initialize the audio device.\nThe call will be ended." , new AppUserControlApi.DialogRequest.DialogButton("Ok", null), null);
        }
        MobileApplication.instance.callEvents.onAudioDeviceStopped(endDescription);
	}


	public void MediaSetAndroidAudioManager()
	{
        TraceLog.warn("JAVA_VCCB", "[" + getClass().getName() + "] > MediaSetAndroidAudioManager");
        // Initializes the Android audio manager first, then adjusts stream type and echo-canceller
        // mode only when the preferred method is 1, the value the trace names OpenSL ES.
        AudioController.getInstance().initAudioManager();

		if(AudioSettings.getInstance().getPreferredAudioMethod() == 1)
		{
            TraceLog.warn("JAVA_VCCB", "[" + getClass().getName() + "]> AUDIO_METHOD_OPENSLES used < ");
			AudioController.getInstance().setAudioStreamType(0);
			AudioSettings.getInstance().setEchoCancellerMode(0);
		}

	}

    public void MediaSetAudioFocus(int StreamType, boolean isSetFocus)
    {
        // true requests audio focus for StreamType; false releases focus, and StreamType is then
        // not used.
        if(isSetFocus)
            AudioController.getInstance().requestAudioFocus(StreamType);
        else
            AudioController.getInstance().releaseAudioFocus();
    }

	// notibox interface
	public void NotiboxMessagesResult(int iNotiboxMessagesCount, NotiboxMessage []arrNotiboxMessages)
	{
		// The messages are handed to the listener under the lock; afterwards, with the lock
		// released, the loop counts the array entries, which equals arrNotiboxMessages.length, and
		// logs that total.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this, "iNotiboxMessagesCount=%d,", iNotiboxMessagesCount);
			notiboxMessage.INotiboxMessagesResult(iNotiboxMessagesCount, arrNotiboxMessages);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

		int iReceivedCount = 0;
		for (NotiboxMessage message : arrNotiboxMessages)
		{
			iReceivedCount++;
		}
		TraceLog.info("NOTIBOX", "TOTAL Push message received: " + iReceivedCount);
	}

	// Payment
	public void IPaymentAllowedPaymentMethodsFailed(int method)
	{
		// Payment callbacks take no lock or trace scope: each writes one info line and forwards
		// its arguments unchanged.
		TraceLog.info("JAVA_VCCB", "[" + getClass().getName() + "::IPaymentAllowedPaymentMethodsFailed]");
		payment.IPaymentAllowedPaymentMethodsFailed(method);
	}

	public void IPaymentAllowedPaymentMethodsResult(PaymentCurrency currency, PaymentAllowedMethod []allowedPaymentMethods)
	{
		TraceLog.info("JAVA_VCCB", "[" + getClass().getName() + "::IPaymentAllowedPaymentMethodsResult]");
		payment.IPaymentAllowedPaymentMethodsResult(currency, allowedPaymentMethods);
	}

	public void IPaymentCalculatedCostsFailed(int costs)
	{
		TraceLog.info("JAVA_VCCB", "[" + getClass().getName() + "::IPaymentCalculatedCostsFailed]");
		payment.IPaymentCalculatedCostsFailed(costs);
	}

	public void IPaymentCalculatedCostsResult(long cost00, long cost01, long cost02, long cost10, long cost11, long cost12, long cost20)
	{
		TraceLog.info("JAVA_VCCB", "[" + getClass().getName() + "::IPaymentCalculatedCostsResult]");
		// The seven cost values are forwarded in the same order they arrive.
		payment.IPaymentCalculatedCostsResult(cost00, cost01, cost02, cost10, cost11, cost12, cost20);
	}

	public void IPaymentStartPaymentFailed(int costs)
	{
		TraceLog.info("JAVA_VCCB", "[" + getClass().getName() + "::IPaymentStartPaymentFailed]");
		payment.IPaymentStartPaymentFailed(costs);
	}

	public void IPaymentStartPaymentRedirect(String sUrl, PaymentRedirectParameter []startPaymentRedirectParameters)
	{
		TraceLog.info("JAVA_VCCB", "[" + getClass().getName() + "::IPaymentStartPaymentRedirect]");
		payment.IPaymentStartPaymentRedirect(sUrl, startPaymentRedirectParameters);
	}

	public void IPaymentStartPaymentResult(int error, long paymentId, int status)
	{
		TraceLog.info("JAVA_VCCB", "[" + getClass().getName() + "::IPaymentStartPaymentResult]");
		// Before forwarding, ErrorServerInfo is called with the error title and default text from
		// the app resources; their return values are not kept, so MobileApplication.instance must
		// exist.
		ErrorServerInfo.getInstance().GetHeader(MobileApplication.instance.getResources().getString(R.string.VCCBError_title));
		ErrorServerInfo.getInstance().GetMediumText(MobileApplication.instance.getResources().getString(R.string.VCCBError_default));
		payment.IPaymentStartPaymentResult(error, paymentId, status);
	}
}
