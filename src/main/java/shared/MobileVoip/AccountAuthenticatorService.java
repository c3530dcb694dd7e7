/*
 * Exposes an Android account authenticator to the system. onBind hands out the binder of a lazily
 * created AuthenticatorImpl, but only for the authenticator intent action. Every account operation
 * in AuthenticatorImpl writes a verbose trace and returns null. As a result, no account is added,
 * confirmed, edited or given a token here.
 */
package shared.MobileVoip;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.log.TraceLog;

public class AccountAuthenticatorService extends Service {

    /**
     * Static, so one authenticator is shared by every instance of this service in the process. It
     * is built from the first instance that gets bound and then reused.
     */
    private static AuthenticatorImpl authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action yields a null binder, so a bind with an unrelated intent receives
        // nothing.
        if(intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT))
            return getAuthenticator().getIBinder();
        else
            return null;
    }

    private AuthenticatorImpl getAuthenticator() {
        // Not synchronized. onBind is its only caller and runs on the service's main thread.
        if (authenticator == null)
            authenticator = new AuthenticatorImpl(this);
        return authenticator;
    }

    /**
     * Static nested class, so it keeps no reference to the service beyond the Context handed to
     * the superclass.
     */
    private static class AuthenticatorImpl extends AbstractAccountAuthenticator {
        public AuthenticatorImpl(Context context) {
            super(context);
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            TraceLog.verbose("AccountAuthenticatorService", "confirmCredentials");
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            TraceLog.verbose("AccountAuthenticatorService", "confirmCredentials");
        	return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            TraceLog.verbose("AccountAuthenticatorService", "editProperties");
        	return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            TraceLog.verbose("AccountAuthenticatorService", "getAuthToken");
        	return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            TraceLog.verbose("AccountAuthenticatorService", "getAuthTokenLabel");
        	return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            TraceLog.verbose("AccountAuthenticatorService", "hasFeatures: " + features);
        	return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            TraceLog.verbose("AccountAuthenticatorService", "updateCredentials");
        	return null;
        }
    }
}
