// Stand-in for com.google.android.gms.wallet.IsReadyToPayRequest (Google Pay, not served by any
// registry): the request's JSON, as the app builds it.
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {

    final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest(json);
    }
}
