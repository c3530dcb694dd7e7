// Stand-in for com.google.android.gms.wallet.PaymentDataRequest (Google Pay, not served by any
// registry): the request's JSON, as the app builds it.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {

    final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }
}
