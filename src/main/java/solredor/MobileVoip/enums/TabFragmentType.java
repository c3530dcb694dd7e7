/*
 * Maps tab kinds to fixed integer codes and back, and to display titles. The reverse lookup is a
 * SparseArray filled once from every constant in the static block, so valueOf(3) gives Dialer and
 * an unmapped code such as 7 gives null.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum TabFragmentType {
    Unknown(-1),
    Call(-2),

    History(1),
    Contacts(2),
    Dialer(3),
    Message(4),
    Settings(5),
    MobileTopUp(6);

    private final int value;
    private static SparseArray<TabFragmentType> map = new SparseArray<>();

    static {
        for (TabFragmentType tabFragmentTypeValue : TabFragmentType.values()) {
            map.put(tabFragmentTypeValue.value, tabFragmentTypeValue);
        }
    }

    private TabFragmentType(final int value) {
        this.value = value;
    }

    /**
     * Titles do not all follow the constant names: Dialer shows "Dialpad" and Call shows "Dialer",
     * while null and Unknown both give "Unknown".
     */
    public static String toString(TabFragmentType theTabType) {
        String theTitle = "Unknown";
        if (theTabType != null) {
            switch (theTabType) {
            case Contacts:
                theTitle = "Contacts";
                break;
            case Dialer:
                theTitle = "Dialpad";
                break;
            case Message:
                theTitle = "Message";
                break;
            case History:
                theTitle = "History";
                break;
            case Settings:
                theTitle = "Settings";
                break;
            case MobileTopUp:
                theTitle = "Top Up";
                break;
            case Call:
                theTitle = "Dialer";
                break;
            default:
                break;
            }
        }
        return theTitle;
    }

    public int getValue() {
        return value;
    }

    public static TabFragmentType valueOf(int tabFragmentType) {
        return map.get(tabFragmentType);
    }
}
