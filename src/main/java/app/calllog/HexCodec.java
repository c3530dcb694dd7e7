/*
 * Converts between byte arrays and hex strings; anything encode produces, decode maps back to the
 * same bytes.
 */
package app.calllog;

import java.io.IOException;

/**
 * Hex text for the encrypted settings values: two lowercase digits per byte. Decoding accepts
 * either case.
 */
public class HexCodec
{
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String encode(byte[] data)
	{
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++)
		{
			// Masking after the shift undoes sign extension: (byte)0xA5 is -91, -91 >> 4 is -6,
			// and -6 & 0x0f is 10, giving 'a'.
			out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
			out[2 * i + 1] = DIGITS[data[i] & 0x0f];
		}
		return new String(out);
	}

	/**
	 * An odd length or a character that is not a hex digit throws IOException.
	 */
	public static byte[] decode(String text) throws IOException
	{
		if ((text.length() % 2) != 0)
		{
			throw new IOException("Odd hex length: " + text.length());
		}

		byte[] out = new byte[text.length() / 2];
		for (int i = 0; i < out.length; i++)
		{
			int high = Character.digit(text.charAt(2 * i), 16);
			int low = Character.digit(text.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
			{
				throw new IOException("Not a hex digit at " + (2 * i));
			}
			// For "A5", high is 10 and low is 5, giving 165, which the cast stores as -91.
			out[i] = (byte) ((high << 4) | low);
		}
		return out;
	}
}
