// Stand-in for com.google.android.gms.wallet.Wallet (Google Pay, not served by any registry). No
// network and no payments: the device's Google Pay wallet is one card kept in the app's shared
// preferences, empty (so "not ready to pay") unless a test's own call to setCard puts one there.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class Wallet {

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        // The options are ignored and the client is built from the activity alone; the real call
        // configures its client for the options' environment.
        return new PaymentsClient(activity);
    }

    /** Test hook: the card the user holds in Google Pay; a null network empties the wallet. */
    public static void setCard(Context context, String cardNetwork, String cardDetails, String holderName) {
        cards(context).edit()
                .putString("network", cardNetwork)
                .putString("details", cardDetails)
                .putString("holder", holderName)
                .commit();
    }

    static SharedPreferences cards(Context context) {
        return context.getApplicationContext().getSharedPreferences("com.google.android.gms.wallet", Context.MODE_PRIVATE);
    }

    public static final class WalletOptions {

        final int environment;

        private WalletOptions(int environment) {
            this.environment = environment;
        }

        public static final class Builder {

            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }
}
