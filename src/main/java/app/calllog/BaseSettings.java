/*
 * Keeps string and int settings under string keys, with subclasses supplying the raw storage
 * through the abstract get, put, remove and getAll methods. On top of that it stores encrypted
 * values. A caller's key bytes are hashed with MD5, and the first 8 digest bytes become a DES key.
 * The resulting encrypt/decrypt cipher pair is cached per distinct key content. Ciphertext is
 * saved as hex text through putString and read back through getString, and Section views prefix
 * keys with "[index]" so repeated groups of the same key names can sit side by side.
 */
package app.calllog;

import GarleLin.CLock;

import android.content.Context;

import app.log.TraceGuard;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class BaseSettings
{
    /**
     * Wraps raw key bytes so the cipher cache compares keys by content: two separate arrays
     * holding the same bytes find the same cached CipherPair.
     */
    private class CipherKey
    {
        private byte[] bytes;

        public CipherKey( byte[] bytes )
        {
            this.bytes = bytes;
        }

        @Override
        public boolean equals( Object o )
        {
            if ( o == null )
            {
                return false;
            }
            if ( this == o )
            {
                return true;
            }
            if ( !( o instanceof CipherKey ) )
            {
                return false;
            }
            CipherKey cipherKey = (CipherKey) o;
            return Arrays.equals( bytes, cipherKey.bytes );
        }

        @Override
        public int hashCode()
        {
            // Content-based hash, consistent with equals, so arrays with equal bytes land on the
            // same map entry.
            return Arrays.hashCode( bytes );
        }
    }

    /**
     * A cursor over numbered groups of keys; each call is forwarded to the owning settings with
     * the key rewritten for the current index, which starts at 0 and only moves forward through
     * increment.
     */
    public class Section
    {
        private BaseSettings settings;
        private int index;

        private Section(BaseSettings setting)
        {
            this.index = 0;
            this.settings = setting;
        }

        private String prefixKey(String key)
        {
            // Example: index 2 and key "name" give "[2]name"; Locale.US keeps the digits ASCII
            // whatever the device locale.
            return String.format(Locale.US, "[%d]%s", this.index, key);
        }

        public void clearSection() {
            // The closing bracket keeps index 1 from matching keys of index 10 and up, since
            // "[10]x" does not start with "[1]".
            String prefix = String.format(Locale.US, "[%d]", this.index);
            // Keys are collected first and removed in a second pass, so removal can't disturb
            // iteration over a map that getAll may return live, as EncryptedFileSettings does.
            ArrayList<String> toBeDeleted=new ArrayList<String>();
            for (Map.Entry<String, ?> e : this.settings.getAll().entrySet() ) {
                if(e.getKey().startsWith(prefix)) {
                    toBeDeleted.add(e.getKey());
                }
            }
            for(String deleteKey : toBeDeleted)
            {
                this.settings.remove(deleteKey);
            }
        }

        public Boolean contains(String key) {
            return settings.contains(this.prefixKey(key));
        }

        public int getInt(String key) {
            return this.getIntOrDefault(key, 0);
        }

        public int getIntOrDefault(String key, int defaultValue)
        {
            return settings.getInt(this.prefixKey(key), defaultValue);
        }

        public int getEncryptedInt(byte key[], String keyName)
        {
            return settings.getEncryptedInt(key, this.prefixKey(keyName));
        }

        public String getString(String key)
        {
            return this.getStringOrDefault(key, "");
        }

        public String getStringOrDefault(String key, String defaultValue)
        {
            return settings.getStringOrDefault(this.prefixKey(key), defaultValue);
        }

        public String getEncryptedString(byte key[], String keyName)
        {
            return settings.getEncryptedString(key, this.prefixKey(keyName));
        }

        /**
         * Moves to the next group; keys of earlier groups stay stored until clearSection is called
         * while on that index.
         */
        public void increment()
        {
            this.index +=1;
        }

        public void putInt(String key, int value)
        {
            settings.putInt(this.prefixKey(key), value);
        }

        public void putString(String key, String value)
        {
            settings.putString(this.prefixKey(key), value);
        }

        public void putEncryptedInt(byte key[], String keyName, int value)
        {
            settings.putEncryptedInt(key, this.prefixKey(keyName), value);
        }

        public void putEncryptedString(byte key[], String keyName, String value)
        {
            settings.putEncryptedString(key, this.prefixKey(keyName), value);
        }
    }

    /**
     * Encryptor and decryptor built from the same derived key and cached together per CipherKey.
     */
    private class CipherPair
    {
        public Cipher encryptor;
        public Cipher decryptor;
    }

    /**
     * Stays null if the constructor can't obtain the MD5 algorithm; deriveKey relies on it.
     */
    private MessageDigest digest = null;
	/**
	 * Cache of cipher pairs keyed by key-byte content; entries are added on first use and never
	 * removed.
	 */
	private Map<CipherKey, CipherPair> ciphers = new HashMap<CipherKey, CipherPair>();
	/**
	 * Name passed to the constructor; subclasses use it in log lines and EncryptedFileSettings
	 * uses it as its file name.
	 */
	protected String name;

    private SecretKey deriveKey(byte key[])
    {
        // The 16-byte MD5 digest is cut to its first 8 bytes, the key length DES takes.
        byte[] derivedKeyBytes = new byte[8];
        ByteBuffer derivedBuffer = ByteBuffer.wrap(digest.digest(key));
        derivedBuffer.get(derivedKeyBytes, 0, 8);
        return new SecretKeySpec(derivedKeyBytes, "DES");
    }
	
	/**
	 * Reverses encrypt: hex text is decoded, run through the cached decryptor and read as UTF-8.
	 * Returns null when no cipher pair can be built or decryption throws, for example on
	 * ciphertext whose length or padding doesn't fit the cipher.
	 */
	private String decrypt(byte[] key, String value)
	{
        CLock.getInstance().myLock();
        try
        {
            CipherPair pair = getCipherPair(key);
            if (pair == null)
            {
                return null;
            }

            byte[] encryptedBytes = HexCodec.decode(value);
            byte[] clearText = pair.decryptor.doFinal(encryptedBytes);

            return new String(clearText, "UTF8");
        }
        catch (BadPaddingException e)
        {
            TraceGuard.logFormatted(this, "Exception caught: %s", e.toString());
            return null;
        }
        catch (IllegalBlockSizeException e)
        {
            TraceGuard.logFormatted(this, "Exception caught: %s", e.toString());
            return null;
        }
        catch (UnsupportedEncodingException e)
        {
            TraceGuard.logFormatted(this, "Exception caught: %s", e.toString());
            return null;
        }
        catch (IOException e)
        {
            TraceGuard.logFormatted(this, "Exception caught: %s", e.toString());
            return null;
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
	}

	/**
	 * Decrypts and parses a decimal int; -1 is returned both when decryption yields null and when
	 * the text is not a number, so a stored -1 looks the same as a failure.
	 */
	private int decryptInt(byte[] key, String value)
	{
		int res = -1;

		CLock.getInstance().myLock();
		try
		{
			String tmp = decrypt(key, value);

			if(tmp == null)
			{
				TraceGuard.logFormatted(this, "Decryption resulted in a null String");
				return res;
			}
			
			res = Integer.parseInt(tmp);
		}
		catch(NumberFormatException e)
		{
			TraceGuard.logFormatted(this, "Exception caught: %s", e.toString());
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		return res;
	}

	/**
	 * Encodes the value as UTF-8, encrypts it with the cached encryptor and returns the ciphertext
	 * as hex text, or null if no cipher pair is available or encryption throws.
	 */
	private String encrypt(byte key[], String value)
	{
		CLock.getInstance().myLock();
		try
		{
		    CipherPair pair = getCipherPair(key);
		    if (pair == null)
            {
                return null;
            }

			byte[] clearText = value.getBytes("UTF8");
			byte[] encryptedBytes = pair.encryptor.doFinal(clearText);

			return HexCodec.encode(encryptedBytes);
		}
		catch (BadPaddingException e)
		{
			TraceGuard.logFormatted(this, "Exception caught: %s", e.toString());
			return null;
		}
		catch (IllegalBlockSizeException e)
		{
			TraceGuard.logFormatted(this, "Exception caught: %s", e.toString());
			return null;
		}
		catch (UnsupportedEncodingException e)
        {
            TraceGuard.logFormatted(this, "Exception caught: %s", e.toString());
            return null;
        }
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Ints are stored as decimal text, so 42 is encrypted as "42" and decryptInt parses it back.
	 */
	private String encryptInt(byte key[], int value) {
		return encrypt(key, Integer.toString(value));
	}

	/**
	 * Returns the cached pair for these key bytes, or on first use derives the DES key and
	 * initialises one cipher per direction. On failure null is returned and nothing is cached, so
	 * a later call tries again.
	 */
	private CipherPair getCipherPair(byte[] key)
    {
        CipherKey cipherKey = new CipherKey(key);
        if (ciphers.containsKey(cipherKey))
        {
            return ciphers.get(cipherKey);
        }

        CLock.getInstance().myLock();
        try
        {
            CipherPair pair = new CipherPair();
            SecretKey secretKey = deriveKey(key);
            pair.encryptor = Cipher.getInstance("DES");
            pair.encryptor.init(Cipher.ENCRYPT_MODE, secretKey);
            pair.decryptor = Cipher.getInstance("DES");
            pair.decryptor.init(Cipher.DECRYPT_MODE, secretKey);

            ciphers.put(cipherKey, pair);
            return pair;
        }
        catch (NoSuchPaddingException e)
        {
            TraceGuard.logFormatted(this, "Exception caught: %s", e.toString());
            return null;
        }
        catch (NoSuchAlgorithmException e)
        {
            TraceGuard.logFormatted(this, "Exception caught: %s", e.toString());
            return null;
        }
        catch (InvalidKeyException e)
        {
            TraceGuard.logFormatted(this, "Exception caught: %s", e.toString());
            return null;
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

	public BaseSettings(String name, Context context)
	{
		CLock.getInstance().myLock();
		try
		{	
			TraceGuard.logFormatted(this, "MobileSettings created for " + name);

			try
			{
				digest = MessageDigest.getInstance("MD5");
			}
			catch(NoSuchAlgorithmException e)
			{
				TraceGuard.logFormatted(this, "Exception chaught: %s", e.toString());
			}

			this.name = name;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	public abstract Boolean contains(String key);
	public abstract Map<String, ?> getAll();
	public abstract int getInt(String key, int defValue);
	/**
	 * Missing keys read as the empty string.
	 */
	public String getString(String key)
    {
        return this.getStringOrDefault(key, "");
    }

    public abstract String getStringOrDefault(String key, String defValue);

    public abstract void remove(String key);
	public abstract void putInt(String key, int value);
	public abstract void putString(String key, String value);

	/**
	 * The same key bytes used with putEncryptedInt must be passed, or the result is -1 or a wrong
	 * number.
	 */
	public int getEncryptedInt(byte key[], String keyName)
	{
		return this.decryptInt(key, this.getString(keyName));
	}

	public String getEncryptedString(byte key[], String keyName)
	{
		return this.decrypt(key, this.getStringOrDefault(keyName, ""));
	}

	/**
	 * Encrypted values are kept as plain hex strings, so they go through putString into whatever
	 * storage the subclass provides.
	 */
	public void putEncryptedInt(byte key[], String keyName, int value)
	{
		this.putString(keyName, this.encryptInt(key, value));
	}

	public void putEncryptedString(byte key[], String keyName, String value)
	{
		this.putString(keyName, this.encrypt(key, value));
	}

	/**
	 * Each call returns a fresh Section at index 0 that shares this settings object.
	 */
	public Section getSection()
	{
		return new Section(this);
	}
}
