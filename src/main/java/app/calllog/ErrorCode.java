package app.calllog;

import android.content.Context;

import solredor.VoipBlast.R;

/**
 * Error codes returned by the voip base. A code with no constant reads as eUnknownError.
 */
public enum ErrorCode
{
	eNoError(0),
	eUnknownError(1),
	connectionLostError(2);

	private final int code;

	private ErrorCode(int aCode)
	{
		code = aCode;
	}

	public int getCode()
	{
		return code;
	}

	public static ErrorCode fromCode(int aCode)
	{
		for (ErrorCode errorCode : values())
		{
			if (errorCode.code == aCode)
				return errorCode;
		}
		return eUnknownError;
	}

	/**
	 * Title for a message about the error; empty for eNoError.
	 */
	public static String getHeader(ErrorCode errorCode, Context context)
	{
		return errorCode == eNoError ? "" : context.getResources().getString(R.string.VCCBError_title);
	}

	/**
	 * Text describing the error; empty for eNoError.
	 */
	public static String getText(ErrorCode errorCode, Context context)
	{
		switch (errorCode)
		{
			case eNoError:
				return "";
			case connectionLostError:
				return context.getResources().getString(R.string.VCCBError_userAccountConnectionDown);
			default:
				return context.getResources().getString(R.string.VCCBError_default);
		}
	}
}
