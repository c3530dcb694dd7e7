/*
 * Maps numeric voip error codes to constants and turns a constant into a localized title and
 * message for the user.
 */
package app.calllog;

import android.content.Context;

import java.util.Locale;

import solredor.VoipBlast.R;

/**
 * Error codes returned by the voip base. A code with no constant reads as eUnknownError.
 */
public enum ErrorCode
{
	eNoError(0),
	eUnknownError(1),
	connectionLostError(2),
	wrongCredentialsError(113),
	userExistsError(133);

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
		// Linear scan of values(): fromCode(113) gives wrongCredentialsError, while fromCode(5),
		// having no constant, falls through to eUnknownError.
		for (ErrorCode errorCode : values())
		{
			if (errorCode.code == aCode)
				return errorCode;
		}
		return eUnknownError;
	}

	/**
	 * Title for a message about the error, ending in its code, e.g. "Error (113)"; empty for eNoError.
	 */
	public static String getHeader(ErrorCode errorCode, Context context)
	{
		// Locale.US keeps the code in ASCII digits whatever the device locale.
		return errorCode == eNoError ? "" : String.format(Locale.US, "%s (%d)", context.getResources().getString(R.string.VCCBError_title), errorCode.code);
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
			case wrongCredentialsError:
				return context.getResources().getString(R.string.VCCBError_wrongCredentials);
			case userExistsError:
				return context.getResources().getString(R.string.VCCBError_userExists);
			// Covers eUnknownError and any constant without its own case.
			default:
				return context.getResources().getString(R.string.VCCBError_default);
		}
	}
}
