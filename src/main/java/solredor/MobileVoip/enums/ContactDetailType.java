/*
 * Maps each source of the contact details screen to a fixed integer code and back. The static
 * block fills a SparseArray keyed by code once all constants exist, and valueOf(int) looks codes
 * up in it.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

/**
 * What the contact details screen was opened from: the contact list or the call history.
 */
public enum ContactDetailType {
    Unknown(-1),
    Contact(1),
    History(2);

    private final int value;
    /**
     * Codes must stay unique, or a later constant would replace an earlier one under the same key.
     */
    private static SparseArray<ContactDetailType> map = new SparseArray<>();

    static {
        for (ContactDetailType contactDetailTypeValue : ContactDetailType.values()) {
            map.put(contactDetailTypeValue.value, contactDetailTypeValue);
        }
    }

    private ContactDetailType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A code with no constant gives Unknown.
     */
    public static ContactDetailType valueOf(int contactDetailType) {
        // For example, valueOf(2) gives History and valueOf(0) gives Unknown.
        return map.get(contactDetailType, Unknown);
    }
}
