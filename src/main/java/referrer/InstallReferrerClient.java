package referrer;

import android.content.Context;

/**
 * Client for reading install referrer details.
 */
public abstract class InstallReferrerClient {
    /**
     * Builder for client instances. Obtain an instance using InstallReferrerClient.newBuilder(Context).
     */
    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * A null context is rejected here, not in newBuilder.
         */
        public InstallReferrerClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            return new DefaultReferrerClient(context);
        }
    }

    /**
     * Creates a Builder that you can use to construct InstallReferrerClient instances.
     *
     * @param context the context the client is built with; build() rejects null
     */
    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * The given listener receives the connection state described by InstallReferrerStateListener.
     */
    public abstract void startConnection(InstallReferrerStateListener installReferrerStateListener);

    public abstract void endConnection();

    public abstract boolean isReady();

    public abstract ReferrerDetails getInstallReferrer();
}
