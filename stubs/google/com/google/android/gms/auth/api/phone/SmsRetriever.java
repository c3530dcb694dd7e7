// Stand-in for com.google.android.gms.auth.api.phone.SmsRetriever (Play services auth, not served by
// any registry): hands out the client that starts listening for the verification SMS.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {

    /**
     * The context is ignored here; the real client uses it to reach Play services.
     */
    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
