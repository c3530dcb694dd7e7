/*
 * Extends the GarleLin configuration-storage contract with typed get and put methods keyed by
 * string, lookup by position or by key, and a sortable entry type.
 */
package app.comms;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import java.io.Serializable;
import java.util.List;

public interface ConfigStore extends IConfigurationStorage {
    void putBoolean(String key, boolean value);

    String getString(String key, String defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    StoredEntry getEntry(int position);

    void putString(String key, String value);

    void setString(String key, String value);

    List<StoredEntry> getAllEntries();

    StoredEntry findEntry(String settingsKey);

    class StoredEntry implements Comparable<StoredEntry>, Serializable {

        public String key;
        public int order;
        public String value;

        public StoredEntry() {

        }

        public StoredEntry(String key, int order, String value) {
            this.key = key;
            this.order = order;
            this.value = value;
        }

        /**
         * Orders entries by key alone, so sorting a list gives alphabetical keys whatever their
         * order or value. A null key on either side throws NullPointerException.
         */
        @Override
        public int compareTo(StoredEntry another) {
            return this.key.compareTo(another.key);
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
