/*
 * Reads settings from an encrypted file in the app's private storage into an in-memory map and
 * answers every lookup from that map. loadFromFile builds an 8-byte value from hashes of the
 * device id and package name. It uses that value both as the DES key and as the CFB8 IV, then
 * parses the decrypted text as tab-separated key/value lines. The put and remove methods do
 * nothing, so the map changes only through loadFromFile; fileExists and deleteFile work on the
 * file named by the settings name.
 */
package app.calllog;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.log.TraceLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedFileSettings extends BaseSettings {
    private Context context;
    /**
     * Filled only by loadFromFile; getAll hands out this same map.
     */
    private HashMap<String, String> cache = new HashMap<String, String>();

    public EncryptedFileSettings(String name, Context context) {
        super(name, context);
        this.context = context;
    }

    /**
     * Yields the same bytes for the same device and package, so a file written with them decrypts
     * again on later runs.
     */
    private byte[] buildKeyBytes()
    {
        //getDeviceId is deprecated, so suppress the warning
        @SuppressWarnings("deprecation")
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        //Get IMEI Number of Phone  (only read below API 26)
        //Default string if we can't retrieve anything
        String IMEINumber = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? tm.getDeviceId() : null;
        // From API 26 on the device id isn't read, so those devices always use the fixed fallback
        // string.
        if(IMEINumber == null)
            IMEINumber = "hfuifeihfueihfehfeish";

        //Get the device PackageName
        String packageName = context.getPackageName();
        if(packageName == null)
            packageName = "jce777483jfjeoif";

        //This creates a long combining the hashes from both the IMEI number and
        //the packagename of the Application
        long key =  (Math.abs((long) IMEINumber.hashCode()) << 31) | (long) Math.abs(packageName.hashCode());

        // The package hash fills bits 0 to 30 and the device hash starts at bit 31. Bytes are
        // taken lowest first, so for a combined value 0x0000000100000002, keyBytes[0] is 2 and
        // keyBytes[4] is 1.
        byte[] keyBytes = new byte[8];
        for(int i = 0; i< 8; ++i){
            keyBytes[i] = (byte) (key >> (i*8));
        }
        return keyBytes;
    }

    /**
     * Returns null if the DES key can't be built, which loadFromFile reports as a failed load.
     */
    private SecretKey buildDesKey()
    {
        SecretKey secretKey = null;

        try {
            byte[] keyBytes = buildKeyBytes();

            //A DESKeySpec is created using the 8 key bytes
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);

            //A SecretKey object is created wrapping the 8 byte array
            secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return secretKey;
    }

    @Override
    public Boolean contains(String key) {
        return cache.containsKey(key);
    }

    @Override
    public Map<String, ?> getAll() {
        return cache;
    }

    @Override
    public int getInt(String key, int defValue) {
        // A missing key falls back to the default's own text, which parses back to defValue; a
        // stored value that isn't a number, such as "abc", also yields defValue.
        String val = getStringOrDefault(key, Integer.toString(defValue));
        try {
            defValue = Integer.parseInt(val);
        } catch(Exception ignored) {
        }
        return defValue;
    }

    @Override
    public String getStringOrDefault(String key, String defValue) {
        String val = cache.get(key);
        if(val != null)
        {
            return val;
        }
        return defValue;
    }

    /**
     * Writes and removals are no-ops: this class only ever reads its file into the map.
     */
    @Deprecated
    @Override
    public void remove(String key) {
    }

    @Deprecated
    @Override
    public void putInt(String key, int value) {

    }

    @Deprecated
    @Override
    public void putString(String key, String value) {
    }

    public void deleteFile()
    {
        if(fileExists())
        {
            context.deleteFile(name);
        }
    }

    public boolean fileExists()
    {
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place openFileInput and deleteFile use.
        File f = context.getFileStreamPath(name);
        return f != null && f.exists();
    }

    public boolean loadFromFile()
    {
        SecretKey desKey = buildDesKey();
        if(desKey == null)
        {
            return false;
        }
        try {
            FileInputStream in = context.openFileInput(name);

            // Cleared only after the file has opened, so a missing file leaves earlier contents;
            // an error later in reading can leave the map partly filled.
            cache.clear();

            Cipher desCipher = Cipher.getInstance("DES/CFB8/NoPadding");
            // The IV is built from the same bytes as the key, so reading needs nothing beyond the
            // device id and package name.
            desCipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(buildKeyBytes()));
            CipherInputStream cin = new CipherInputStream(in, desCipher);
            InputStreamReader inputReader = new InputStreamReader(cin);
            BufferedReader fileReader = new BufferedReader(inputReader);
            String line;
            while ((line = fileReader.readLine()) != null) {
                // split drops trailing empty strings, so "key\t" yields one part and is stored
                // with an empty value; a line with two or more tabs gives three or more parts and
                // is skipped.
                String lineArray[] = line.split("\t");
                if(lineArray.length == 2) {
                    cache.put(lineArray[0], lineArray[1]);
                }
                else if(lineArray.length == 1)
                {
                    cache.put(lineArray[0], "");
                }

            }
            cin.close();
        } catch (Throwable e) {
            TraceLog.debugWithCause("MobileVoip", "", e);
            return false;
        }
        return true;
    }
}
