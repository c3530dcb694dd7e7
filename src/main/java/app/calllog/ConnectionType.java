/*
 * Enumerates network connection kinds, each carrying a fixed integer code returned by getCode.
 */
package app.calllog;

public enum ConnectionType
{
	connectionTypeUnknown(0),
	connectionTypeWiFi(1),
	connectionTypeCellular(2),
	connectionTypeNoInternet(3),
	connectionTypeCdma(4),
	connectionTypeEthernet(5),
	connectionTypeBlackBerryBis(6),
	connectionTypeBlackBerryMds(7);

	private final int code;

	private ConnectionType(int aCode)
	{
		code = aCode;
	}

	public int getCode()
	{
		return code;
	}
}
