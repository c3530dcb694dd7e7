/*
 * Keeps per-id crypto state for native callers in two maps: cipher ids map to an AES/CTR encrypt
 * and decrypt pair that share one key, and separate ids map to an HmacSHA1 Mac. A cipher is opened
 * with OpenCipher, then ResetEncrypt or ResetDecrypt sets the IV. After that, any number of
 * Encrypt or Decrypt calls continue the counter stream, and CloseCipher drops the cipher. An HMAC
 * runs SHA1HMACInit, then SHA1HMACUpdate any number of times, then SHA1HMACFinal, which removes
 * it. Most failures are logged and returned as false.
 */
package GarleLin.Crypto;

import app.log.TraceGuard;

import java.security.Key;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
	private static Crypto instance = null;
	/**
	 * The only type OpenCipher accepts; any other value is logged as unknown and returns false.
	 */
	public static final int CIPHER_AES_CM = 0; // AES/CTR/NoPadding

	/**
	 * Keyed by cipher_id; opening an id that is already present replaces its pair.
	 */
	private final HashMap<Integer, CipherPair> cipherStates;
	/**
	 * Keyed independently of cipherStates, so an HMAC id may equal a cipher id without clashing.
	 */
	private final HashMap<Integer, Mac> macs;
	
	private Crypto()
	{
		cipherStates = new HashMap<>();
		macs = new HashMap<>();
	}
	
	public static Crypto getInstance()
	{
		if (instance == null)
		{
			instance = new Crypto();
		}
		
		return instance;
	}
	
	public native int Init();
	
	public boolean OpenCipher(final int cipher_id, final int cipher_type, final byte[] buf)
	{
		boolean result = true;
		
		TraceGuard.enter();
		
		try
		{
			if (cipher_type == CIPHER_AES_CM)
			{
				Cipher e = null;
				Cipher d = null;
				
				try
				{
					e = Cipher.getInstance("AES/CTR/NoPadding");
					d = Cipher.getInstance("AES/CTR/NoPadding");
					// SecretKeySpec accepts any non-empty buf, so a key length that AES rejects
					// shows up only at ResetEncrypt or ResetDecrypt; an empty or null buf throws
					// here and the method returns false.
					cipherStates.put(cipher_id, new CipherPair(e, d, new SecretKeySpec(buf, "AES")));
					
					TraceGuard.logFormatted(this, "Cipher AES/CTR/NoPadding opened");
				}
				catch (final Exception e2)
				{
					e2.printStackTrace();
					result = false;
					TraceGuard.logFormatted(this, "Could not create cipher: %s", e2.getMessage());
				}
			}
			else
			{
				TraceGuard.logFormatted(this, "Unknown cipher");
				result = false;
			}
		}
		finally
		{
			// Runs even when an exception is thrown, so every enter is paired with an exit.
			TraceGuard.exit();
		}
		
		return result;
	}

	public boolean ResetEncrypt(final int cipher_id, final byte[] iv)
	{
		boolean result = true;

		final CipherPair e = this.cipherStates.get(cipher_id);

		try
		{
			// Re-initializing restarts the counter stream from this IV with the stored key; an
			// unknown id gives a null pair, and the resulting exception is caught and false is
			// returned.
			e.getEncryptCipher().init(Cipher.ENCRYPT_MODE, e.getKey(), new IvParameterSpec(iv));
		}
		catch (final Exception e1)
		{
			e1.printStackTrace();
			TraceGuard.logFormatted(this, "Could not reset encryption: %s", e1.getMessage());
			result = false;
		}

		return result;
	}

	public boolean Encrypt(final int cipher_id, final byte[] iv, final byte[] data)
	{
		boolean result = true;

		final CipherPair e = this.cipherStates.get(cipher_id);

		try
		{
			// Works in place: CTR output is as long as its input, so the result overwrites data.
			// The iv argument is not read; the counter continues from the last ResetEncrypt, and
			// if there was none, the cipher is uninitialized and false is returned.
			e.getEncryptCipher().update(data, 0, data.length, data, 0);
		}
		catch (final Exception e1)
		{
			e1.printStackTrace();
			TraceGuard.logFormatted(this, "Could not encrypt data: %s", e1.getMessage());
			result = false;
		}

		return result;
	}

	public void CloseCipher(final int cipher_id)
	{
		TraceGuard.enter();
		
		try
		{
			// Removing an absent id does nothing, and any HMAC under the same id is unaffected.
			cipherStates.remove(cipher_id);
		}
		finally
		{
			TraceGuard.exit();
		}
	}

	public boolean Decrypt(final int cipher_id, final byte[] iv, final byte[] data)
	{
		boolean result = true;

		final CipherPair e = this.cipherStates.get(cipher_id);

		try
		{
			// Same in-place, stream-continuing rule as Encrypt, using the decrypt cipher set by
			// ResetDecrypt.
			e.getDecryptCipher().update(data, 0, data.length, data, 0);
		}
		catch (final Exception e1)
		{
			e1.printStackTrace();
			TraceGuard.logFormatted(this, "Could not encrypt data: %s", e1.getMessage());
			result = false;
		}

		return result;
	}

	public boolean ResetDecrypt(final int cipher_id, final byte[] iv)
	{
		boolean result = true;

		final CipherPair e = this.cipherStates.get(cipher_id);

		try
		{
			e.getDecryptCipher().init(Cipher.DECRYPT_MODE, e.getKey(), new IvParameterSpec(iv));
		}
		catch (final Exception e1)
		{
			e1.printStackTrace();
			TraceGuard.logFormatted(this, "Could not reset encryption: %s", e1.getMessage());
			result = false;
		}

		return result;
	}

	public boolean SHA1HMACUpdate(final int cipher_id, final byte[] data)
	{
		boolean result = true;
		final Mac mac = macs.get(cipher_id);
		// There is no catch here, so an id without SHA1HMACInit throws out to the caller;
		// otherwise this always returns true.
		mac.update(data);
		return result;
	}

	public boolean SHA1HMACFinal(final int cipher_id, final byte[] out)
	{
		boolean result = true;
		try
		{
			// Removed before doFinal, so the id is gone even if finishing fails; out needs 20
			// bytes from index 0, otherwise the exception is caught and false is returned.
			final Mac mac = macs.remove(cipher_id);
			mac.doFinal(out, 0);
		}
		catch (final Exception e1)
		{
			e1.printStackTrace();
			TraceGuard.logFormatted(this, "Could not create SHA1 HMAC (Final): %s", e1.getMessage());
			result = false;
		}

		return result;
	}

	public boolean SHA1HMACInit(final int crypto_id, final byte[] key)
	{
		boolean result = true;

		try
		{
			final Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			// Replaces any Mac already stored under this id.
			macs.put(crypto_id, mac);
		}
		catch (final Exception e1)
		{
			e1.printStackTrace();
			TraceGuard.logFormatted(this, "Could not create SHA1 HMAC: %s", e1.getMessage());
			result = false;
		}

		return result;
	}

	/**
	 * Keeps the key next to both ciphers so each reset can re-initialize with a new IV.
	 */
	private class CipherPair
	{

		private Cipher encryptCipher;
		private Cipher decryptCipher;
		private Key key;

		public CipherPair(final Cipher encrypt_cipher, final Cipher decrypt_cipher, final Key key)
		{
			this.encryptCipher = encrypt_cipher;
			this.decryptCipher = decrypt_cipher;
			this.key = key;
		}

		public Cipher getDecryptCipher()
		{
			return this.decryptCipher;
		}

		public Cipher getEncryptCipher()
		{
			return this.encryptCipher;
		}

		public Key getKey()
		{
			return this.key;
		}
	}
}
