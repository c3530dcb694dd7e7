package standin;

import GarleLin.LocalAccess.LocalAccess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.LocalAccess (libGarleLin, which can't be had): the
 * provider hands out a local access number to dial over the mobile network instead of a VoIP call.
 * The answer reaches the app on the core thread through CGarleLin.LocalAccessResultOk/Error.
 */
@Implements(value = LocalAccess.class, isInAndroidSdk = false)
public class ShadowLocalAccess {
    // ILocalAccess.ELocalAccessResult ids
    static final int NO_QUERY_SERVER = 7, NOT_ALLOWED = 12, INVALID_NUMBER = 16, LOW_BALANCE = 23, UNKNOWN = 24;
    static volatile int simIso, callIso;
    static volatile boolean wizardCompleted;
    static volatile String ownNumber = "";

    @Implementation
    protected boolean IsLocalAccessAllowed() {
        return Core.feature(4);
    }

    @Implementation
    protected void SetSIMImsiOperatorCode(int iIsoCountryCode) {
        simIso = iIsoCountryCode;
    }

    @Implementation
    protected int GetSIMIsoCountryCode() {
        return simIso;
    }

    @Implementation
    protected int GetCallIsoCountryCode() {
        return callIso;
    }

    @Implementation
    protected void SetWizardCompleted() {
        wizardCompleted = true;
    }

    @Implementation
    protected boolean GetWizardCompleted() {
        return wizardCompleted;
    }

    @Implementation
    protected void SetOwnNumber(String sOwnNumber) {
        ownNumber = sOwnNumber;
    }

    @Implementation
    protected String GetOwnNumber() {
        return ownNumber;
    }

    /** 0, or 9000 when not logged on, 9001 for an empty destination. */
    @Implementation
    protected int RequestLocalAccessNumber(int[] iSystemReference, String sDestinationNumber, int iCountryCodeIndex, int iIsoCountryCode) {
        if (!Core.loggedOn()) return 9000;
        if (sDestinationNumber == null || sDestinationNumber.isEmpty()) return 9001;
        callIso = iIsoCountryCode;
        return ShadowUserAccount.ask(iSystemReference, "localAccess", Core.j("nr", sDestinationNumber, "country", iIsoCountryCode), (r, e, a) -> {
            if (e == 0) { Core.cg().LocalAccessResultOk(r, a.optString("number")); return; }
            int code = e == ProviderServer.NOT_ALLOWED ? NOT_ALLOWED : e == ProviderServer.INVALID_NUMBER ? INVALID_NUMBER
                    : e == ProviderServer.BALANCE_TOO_LOW ? LOW_BALANCE : e == Core.NO_SERVER || e == Core.CONNECTION_LOST ? NO_QUERY_SERVER : UNKNOWN;
            Core.cg().LocalAccessResultError(r, code, a.optString("text"));
        });
    }

    /** A fresh device (ShadowCGarleLin.reset): no SIM codes, wizard not done, no own number. */
    static void reset() {
        simIso = callIso = 0;
        wizardCompleted = false;
        ownNumber = "";
    }

    @Implementation
    protected void CancelRequest(int iSystemReference) {
        Core.cancelled.add(iSystemReference);
    }
}
