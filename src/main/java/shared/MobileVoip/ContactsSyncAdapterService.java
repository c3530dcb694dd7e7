/*
 * Connects the system sync framework to a contacts sync adapter whose sync pass does nothing.
 * onBind returns the binder of one lazily created SyncAdapterImpl, and its onPerformSync forwards
 * every request to the empty static performSync.
 */
package shared.MobileVoip;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class ContactsSyncAdapterService extends Service {
    /**
     * Static, so every binding in the process shares one adapter, built from the first service
     * instance bound.
     */
    private static SyncAdapterImpl syncAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        return getSyncAdapter().getSyncAdapterBinder();
    }

    private SyncAdapterImpl getSyncAdapter() {
        if (syncAdapter == null)
            syncAdapter = new SyncAdapterImpl(this);
        return syncAdapter;
    }

    private static void performSync(Context context, Account account, Bundle extras,
            String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Contact synchronisation does nothing.
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private Context context;

        public SyncAdapterImpl(Context context) {
            // The true argument is autoInitialize.
            super(context, true);
            this.context = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            performSync(context, account, extras, authority, provider, syncResult);
        }
    }
}
