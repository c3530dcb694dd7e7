// Stand-in for com.google.android.gms.auth.api.phone.SmsRetrieverClient (Play services auth, not served
// by any registry). No Play services: starting the retriever succeeds at once; nothing in the app
// reads a retrieved SMS, so none is delivered.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SmsRetrieverClient {

    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
        source.setResult(null);
        return source.getTask();
    }
}
