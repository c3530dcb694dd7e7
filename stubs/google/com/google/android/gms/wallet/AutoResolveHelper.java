// Stand-in for com.google.android.gms.wallet.AutoResolveHelper (Google Pay, not served by any
// registry): when the task ends it hands its outcome to the activity's onActivityResult under the
// given request code: RESULT_OK with the PaymentData, RESULT_CANCELED, or RESULT_ERROR with the Status.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {

    public static final int RESULT_ERROR = 1;

    private static final String StatusExtra = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    public static void resolveTask(Task<PaymentData> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(activity, new OnCompleteListener<PaymentData>() {
            @Override
            public void onComplete(Task<PaymentData> task) {
                Intent data = new Intent();
                int resultCode;
                if (task.isSuccessful()) {
                    task.getResult().putIntoIntent(data);
                    resultCode = Activity.RESULT_OK;
                } else if (task.isCanceled()) {
                    resultCode = Activity.RESULT_CANCELED;
                } else {
                    // No resolution is ever started: unlike Play services, a
                    // ResolvableApiException is not shown to the user for resolving but goes
                    // straight back as RESULT_ERROR with its Status.
                    Exception e = task.getException();
                    Status status = e instanceof ApiException ? ((ApiException) e).getStatus()
                            : new Status(CommonStatusCodes.INTERNAL_ERROR, String.valueOf(e));
                    data.putExtra(StatusExtra, status);
                    resultCode = status.isCanceled() ? Activity.RESULT_CANCELED : RESULT_ERROR;
                }
                // Straight to the activity, on its main thread: the host (Robolectric) makes no
                // activity-result PendingIntents.
                activity.onActivityResult(requestCode, resultCode, data, null);
            }
        });
    }

    /** Null when the Intent carries no Status. */
    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : (Status) data.getParcelableExtra(StatusExtra);
    }
}
