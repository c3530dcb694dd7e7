/*
 * Numbers the steps of the caller id verification wizard and turns codes back into steps through a
 * SparseArray. The static block fills it once all constants exist, and valueOf(int) reads from it.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

/**
 * Steps of the caller id verification wizard.
 */
public enum VerificationState {
    unknown(0),
    addCallerId(1),
    verificationSelectMethod(2),
    verificationEnterCode(3),
    verificationAutoVerify(4);

    private final int value;
    private static SparseArray<VerificationState> map = new SparseArray<>();

    static {
        for (VerificationState verificationStateValue : VerificationState.values()) {
            map.put(verificationStateValue.value, verificationStateValue);
        }
    }

    private VerificationState(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A code with no constant gives unknown.
     */
    public static VerificationState valueOf(int verificationState) {
        // For example, valueOf(3) gives verificationEnterCode, and valueOf(7), outside the codes 0
        // to 4, gives unknown.
        return map.get(verificationState, unknown);
    }
}
