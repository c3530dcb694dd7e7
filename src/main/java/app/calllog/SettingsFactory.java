package app.calllog;

import android.content.Context;

import audio.DeviceAudioInfo;

import java.util.HashMap;

/**
 * Opens settings by name, backed by shared preferences.
 */
public class SettingsFactory
{
    private static HashMap<String, BaseSettings> instances = new HashMap<String, BaseSettings>();

    public static BaseSettings open(String name, Context context)
    {
        // Settings may still exist in a legacy encrypted file; on these devices
        // they are migrated into shared preferences and the file is deleted.
        if(DeviceAudioInfo.isSpecialSamsungDevice())
        {
            PreferencesSettings preferencesDS = null;

            // First, try reading from file -- loadFromFile derives its key from the device id and package name
            EncryptedFileSettings encryptedFileDS = new EncryptedFileSettings(name, context);
            preferencesDS = new PreferencesSettings(name, context);
            if (encryptedFileDS.fileExists())
            {
                encryptedFileDS.loadFromFile();
                // importAll copies only String and Integer values, and the file cache holds only
                // strings.
                preferencesDS.importAll(encryptedFileDS.getAll()); // Migrate legacy file-based (encrypted) settings into shared preferences
                encryptedFileDS.deleteFile(); // Get rid of the legacy file
            }

            return preferencesDS;
        }
        else
        {
            return new PreferencesSettings(name, context);
        }
    }

    /**
     * One instance per lower-cased userTag+sourceAddres pair, cached for the life of the process.
     * Its preferences name is "Group" plus that pair.
     */
    public static BaseSettings openGroup(String userTag, String sourceAddres, Context context)
    {
        BaseSettings baseSettings = null;
        String groupHash = userTag.toLowerCase() + sourceAddres.toLowerCase();

        if(!instances.containsKey(groupHash))
        {
            instances.put(groupHash, open("Group" + groupHash, context));
        }

        baseSettings = instances.get(groupHash);

        return baseSettings;
    }
}
