package standin;

import GarleLin.Sms.Sms;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.Sms (libGarleLin, which can't be had): SMS sent through
 * the provider, which charges them by segment and delivers them to the recipient's mailbox. The
 * result reaches the app on the core thread through CGarleLin.SmsResult.
 */
@Implements(value = Sms.class, isInAndroidSdk = false)
public class ShadowSms {
    // ISms.SmsResult ids
    static final int SUCCESS = 1, CONNECTION_FAIL = 2, NO_ROUTE = 7, SERVER_ERROR = 14, BALANCE_TOO_LOW = 15, NOT_ALLOWED = 16;

    @Implementation
    protected boolean IsSmsAllowed() {
        return Core.feature(1);
    }

    @Implementation
    protected int SendSms(int[] iSystemReference, String aNumber, String text) {
        if (!Core.loggedOn()) return ProviderServer.NOT_LOGGED_ON;
        return ShadowUserAccount.ask(iSystemReference, "sms", Core.j("to", aNumber, "text", text), (r, e, a) -> {
            int result;
            switch (e) {
                case 0: result = SUCCESS; break;
                case ProviderServer.BALANCE_TOO_LOW: result = BALANCE_TOO_LOW; break;
                case ProviderServer.INVALID_NUMBER: result = NO_ROUTE; break;
                case ProviderServer.NOT_ALLOWED: result = NOT_ALLOWED; break;
                case Core.CONNECTION_LOST: case Core.NO_SERVER: result = CONNECTION_FAIL; break;
                default: result = SERVER_ERROR;
            }
            Core.cg().SmsResult(r, result, a.optString("reference"));
        });
    }

    /** The app reads (message count, characters, characters per message, characters left). */
    @Implementation
    protected void SmsInfo(String smsReference, int[] status, int[] received, int[] failures, int[] lost) {
        int[] parts = ProviderServer.smsParts(smsReference == null ? "" : smsReference);
        status[0] = parts[0];
        received[0] = parts[1];
        failures[0] = parts[2];
        lost[0] = parts[3];
    }
}
