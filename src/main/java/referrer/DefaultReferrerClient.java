/*
 * Adapts the Play Install Referrer library's client to the app's InstallReferrerClient type. Each
 * method forwards to the wrapped client, listener callbacks are relayed unchanged, and referrer
 * details are repacked into a Bundle for the app's ReferrerDetails.
 */
package referrer;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * Client built by InstallReferrerClient.Builder. The Play Store's referrer service is reached
 * through the Play Install Referrer library's own client.
 */
class DefaultReferrerClient extends InstallReferrerClient {
    private final com.android.installreferrer.api.InstallReferrerClient client;

    DefaultReferrerClient(Context context) {
        // One library client is built per instance from the given context.
        this.client = com.android.installreferrer.api.InstallReferrerClient.newBuilder(context).build();
    }

    @Override
    public void startConnection(final InstallReferrerStateListener installReferrerStateListener) {
        // Response codes are passed through unchanged, so the app's listener receives the
        // library's own codes.
        client.startConnection(new com.android.installreferrer.api.InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                installReferrerStateListener.onInstallReferrerSetupFinished(responseCode);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                installReferrerStateListener.onInstallReferrerServiceDisconnected();
            }
        });
    }

    @Override
    public void endConnection() {
        client.endConnection();
    }

    @Override
    public boolean isReady() {
        return client.isReady();
    }

    /**
     * Like the library's client, this throws IllegalStateException while not connected; a lost
     * connection is reported the same way.
     */
    @Override
    public ReferrerDetails getInstallReferrer() {
        com.android.installreferrer.api.ReferrerDetails details;
        try {
            details = client.getInstallReferrer();
        } catch (RemoteException e) {
            // RemoteException is turned into an unchecked exception because this override declares
            // no checked ones.
            throw new IllegalStateException("Install referrer service connection lost.", e);
        }
        Bundle extras = new Bundle();
        // The three values travel to ReferrerDetails under these keys; the timestamps stay in
        // seconds, as the library gives them.
        extras.putString("install_referrer", details.getInstallReferrer());
        extras.putLong("referrer_click_timestamp_seconds", details.getReferrerClickTimestampSeconds());
        extras.putLong("install_begin_timestamp_seconds", details.getInstallBeginTimestampSeconds());
        return new ReferrerDetails(extras);
    }
}
