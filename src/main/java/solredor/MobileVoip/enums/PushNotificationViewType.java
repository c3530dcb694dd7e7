/*
 * Translates the number a push message carries into a screen or action. The static block indexes
 * every constant by its number in a SparseArray, and fromInt looks numbers up there. The numbers
 * are not contiguous, as VtpProxies at 50 shows, so the lookup goes through the map and not
 * through values().
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

/**
 * The screen or action a push message asks for, by the number it carries in "ViewType".
 */
public enum PushNotificationViewType {
    Unknown(0),
    Login(1),
    Register(2),
    TopUp(3),
    Feedback(4),
    Diagnose(5),
    CallerId(6),
    Notibox(7),
    Contacts(8),
    Dialpad(9),
    History(10),
    BuyCredit(11),
    Url(12),
    Rates(13),
    DynamicTest(14),
    VtpProxies(50);

    private final int numericType;
    /**
     * Filled once by the static block; a duplicate number would make the later constant win for
     * that key.
     */
    private static SparseArray<PushNotificationViewType> map = new SparseArray<>();

    static {
        for (PushNotificationViewType viewTypeValue : PushNotificationViewType.values()) {
            map.put(viewTypeValue.numericType, viewTypeValue);
        }
    }

    private PushNotificationViewType(final int numericType) {
        this.numericType = numericType;
    }

    public int getNumericType() {
        return numericType;
    }

    /**
     * A number with no constant gives Unknown.
     */
    public static PushNotificationViewType fromInt(int numericType) {
        // For example, fromInt(13) gives Rates, while fromInt(20) gives Unknown.
        return map.get(numericType, Unknown);
    }
}
