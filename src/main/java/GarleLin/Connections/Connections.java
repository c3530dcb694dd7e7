/*
 * Bridges Java and native code for connection settings and results. The first getInstance call
 * builds the single instance and runs the native Init before returning it. The Get methods call
 * private natives that fill one-element arrays, then copy the values into new holder objects. The
 * Set methods unpack a holder, or take the values directly, and pass them to the matching private
 * native. The other public natives take results keyed by ids, and the same id names (query_id,
 * mail_id, connection_id, request_id) appear as parameters in IConnections.
 */
package GarleLin.Connections;

import GarleLin.UserAccount.IUserAccount;

public class Connections
{
	/**
	 * Null until the first getInstance call; nothing resets it afterwards.
	 */
	private static Connections instance = null;

	public static Connections getInstance()
	{
		if (instance == null)
		{
			instance = new Connections();
			// Init runs only on the call that creates the instance, and its int result is not
			// checked.
			instance.Init();
		}
		
		return instance;
	}
	
	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private Connections() {}
	
	/**
	 * Plain holder for the connection server test settings; each value has its own overrule_ flag,
	 * except ssl and vtp, which share overrule_ssl_vtp. As an inner class it needs an enclosing
	 * Connections, which is why it is created with this.new below.
	 */
	public class TestConnectionServer
	{
		public boolean					use_custom_settings;
		public String					address;
		public boolean					overrule_address;
		public int						port;
		public boolean					overrule_port;
		public String					vtpProxy;
		public boolean					overrule_vtpProxy;
		public boolean					ssl;
		public boolean					vtp;
		public boolean					overrule_ssl_vtp;
	}
	
	/**
	 * Same address-only shape as TestServiceProcessor; both are filled and read the same way.
	 */
	public class TestVoipGateway
	{
		public boolean					use_custom_settings;
		public String					address;
		public boolean					overrule_address;
	}
	
	public class TestServiceProcessor
	{
		public boolean					use_custom_settings;
		public String					address;
		public boolean					overrule_address;
	}

	/**
	 * Every array parameter is an out-parameter of length one, and the native code writes into
	 * index 0.
	 */
	private native void getTestConnectionServer(final boolean[] use_custom_settings, final String[] address, final boolean[] overrule_address, final int[] port, final boolean[] overrule_port, final String[] vtpProxy, final boolean[] overrule_vtpProxy, final boolean[] ssl, final boolean[] vtp, final boolean[] overrule_ssl_vtp);
	private native void getTestVoipGateway(final boolean[] use_custom_settings, final String[] address, final boolean[] overrule_address);
	private native void getTestServiceProcessor(final boolean[] use_custom_settings, final String[] address, final boolean[] overrule_address);
	private native void setTestConnectionServer(final boolean use_custom_settings, final String address, final boolean overrule_address, final int port, final boolean overrule_port, final String vtpProxy, final boolean overrule_vtpProxy, final boolean ssl, final boolean vtp, final boolean overrule_ssl_vtp);
	private native void setTestVoipGateway(final boolean use_custom_settings, final String address, final boolean overrule_address);
	private native void setTestServiceProcessor(final boolean use_custom_settings, final String address, final boolean overrule_address);
	/**
	 * Raw int form of the connection type; GetConnectionType turns it into the enum.
	 */
	private native int getConnectionType();

	public native void SetFastReconnect();
	public native int Init();
	public native void ReconnectRequest();
	public native void ConnectionMailResultOk(final int mail_id);
	public native void ConnectionMailResultError(final int mail_id, final String reason);
	public native void DnsQueryResultOk(final int query_id, final String host, final String[] addresses, final int count_addresses);
	public native void DnsQueryResultError(final int query_id, final String host, final String reason);

	public native void ConnectionResultUdpConnectionData(final int connection_id, final byte[] data, final int length);
	
	public native void ConnectionResultTcpSslConnectionConnected(final int connection_id, final String certificate_cn, final int is_authorized);
	public native void ConnectionResultTcpSslConnectionError(final int connection_id, final int error_api_call, final int error_code, final String error_reason);
	public native void ConnectionResultTcpSslConnectionClosed(final int connection_id, final int error_code, final String error_reason);
	public native void ConnectionResultTcpSslConnectionData(final int connection_id, final byte[] data, final int length);

	public native void ConnectionResultWebResponseData(final int request_id, final int status_code, final byte[] data, final int length, final String cookies);
	
	/**
	 * Forwards only when alive_failure is false, and then calls the TCP/SSL closed callback with
	 * error code 0 and an empty reason, so the given error_code and error_message are not passed
	 * on. When alive_failure is true, nothing is forwarded.
	 */
	public void ConnectionResultConnectionClosed(final int connection_id, final int error_code, final String error_message, final boolean alive_failure)
	{
		if (!alive_failure)
		{
			this.ConnectionResultTcpSslConnectionClosed(connection_id, 0, "");
		}
	}
	
	public TestConnectionServer GetTestConnectionServer()
	{
		// One-element arrays that the native call writes into; a slot it leaves alone keeps its
		// default false, 0 or null, and that default ends up in the holder.
		boolean[] use_custom_settings = new boolean[1];
		String[] address = new String[1];
		boolean[] overrule_address = new boolean[1];
		int[] port = new int[1];
		boolean[] overrule_port = new boolean[1];
		String[] vtpProxy = new String[1];
		boolean[] overrule_vtpProxy = new boolean[1];
		boolean[] ssl = new boolean[1];
		boolean[] vtp = new boolean[1];
		boolean[] overrule_ssl_vtp = new boolean[1];
		
		getTestConnectionServer(use_custom_settings, address, overrule_address, port, overrule_port, vtpProxy, overrule_vtpProxy, ssl, vtp, overrule_ssl_vtp);
		
		// Inner-class instance, so it is created through this enclosing Connections.
		TestConnectionServer test_connection_server = this.new TestConnectionServer();
		
		test_connection_server.use_custom_settings = use_custom_settings[0];
		test_connection_server.address = address[0];
		test_connection_server.overrule_address = overrule_address[0];
		test_connection_server.port = port[0];
		test_connection_server.overrule_port = overrule_port[0];
		test_connection_server.vtpProxy = vtpProxy[0];
		test_connection_server.overrule_vtpProxy = overrule_vtpProxy[0];
		test_connection_server.ssl = ssl[0];
		test_connection_server.vtp = vtp[0];
		test_connection_server.overrule_ssl_vtp = overrule_ssl_vtp[0];
		
		return test_connection_server;
	}
	
	public TestVoipGateway GetTestVoipGateway()
	{
		// Same out-parameter pattern as GetTestConnectionServer, for the three address-only
		// fields.
		boolean[] use_custom_settings = new boolean[1];
		String[] address = new String[1];
		boolean[] overrule_address = new boolean[1];
		
		getTestVoipGateway(use_custom_settings, address, overrule_address);
		
		TestVoipGateway test_voip_gateway = this.new TestVoipGateway();
		
		test_voip_gateway.use_custom_settings = use_custom_settings[0];
		test_voip_gateway.address = address[0];
		test_voip_gateway.overrule_address = overrule_address[0];
		
		return test_voip_gateway;
	}
	
	public TestServiceProcessor GetTestServiceProcessor()
	{
		boolean[] use_custom_settings = new boolean[1];
		String[] address = new String[1];
		boolean[] overrule_address = new boolean[1];
		
		getTestServiceProcessor(use_custom_settings, address, overrule_address);
		
		TestServiceProcessor test_service_processor = this.new TestServiceProcessor();
		
		test_service_processor.use_custom_settings = use_custom_settings[0];
		test_service_processor.address = address[0];
		test_service_processor.overrule_address = overrule_address[0];
		
		return test_service_processor;
	}

	/**
	 * Unpacks the holder into the ten-argument overload; a null holder throws NullPointerException
	 * here, before native code is reached.
	 */
	public void SetTestConnectionServer(TestConnectionServer test_connection_server)
	{
		this.SetTestConnectionServer
		(
				test_connection_server.use_custom_settings,
				test_connection_server.address,
				test_connection_server.overrule_address,
				test_connection_server.port,
				test_connection_server.overrule_port,
				test_connection_server.vtpProxy,
				test_connection_server.overrule_vtpProxy,
				test_connection_server.ssl,
				test_connection_server.vtp,
				test_connection_server.overrule_ssl_vtp
		);
	}
	
	public void SetTestVoipGateway(TestVoipGateway test_voip_gateway)
	{
		this.SetTestVoipGateway(test_voip_gateway.use_custom_settings, test_voip_gateway.address, test_voip_gateway.overrule_address);
	}
	
	public void SetTestServiceProcessor(TestServiceProcessor test_service_processor)
	{
		this.SetTestServiceProcessor(test_service_processor.use_custom_settings, test_service_processor.address, test_service_processor.overrule_address);
	}

	/**
	 * Lets callers set values without building a holder; it forwards all ten values unchanged and
	 * in the same order.
	 */
	public void SetTestConnectionServer(final boolean use_custom_settings, final String address, final boolean overrule_address, final int port, final boolean overrule_port, final String vtpProxy, final boolean overrule_vtpProxy, final boolean ssl, final boolean vtp, final boolean overrule_ssl_vtp)
	{
		this.setTestConnectionServer(use_custom_settings, address, overrule_address, port, overrule_port, vtpProxy, overrule_vtpProxy, ssl, vtp, overrule_ssl_vtp);
	}
	
	public void SetTestVoipGateway(final boolean use_custom_settings, final String address, final boolean overrule_address)
	{
		this.setTestVoipGateway(use_custom_settings, address, overrule_address);
	}
	
	public void SetTestServiceProcessor(final boolean use_custom_settings, final String address, final boolean overrule_address)
	{
		this.setTestServiceProcessor(use_custom_settings, address, overrule_address);
	}

	/**
	 * Conversion from the native int is left to IUserAccount.ConnectionType.parse.
	 */
	public IUserAccount.ConnectionType GetConnectionType()
	{
		return IUserAccount.ConnectionType.parse(this.getConnectionType());
	}
}
