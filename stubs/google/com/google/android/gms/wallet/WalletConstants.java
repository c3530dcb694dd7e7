// Stand-in for com.google.android.gms.wallet.WalletConstants (Google Pay, not served by any registry):
// only the constant the app uses.
package com.google.android.gms.wallet;

public final class WalletConstants {

    public static final int ENVIRONMENT_PRODUCTION = 1;

    private WalletConstants() {
    }
}
