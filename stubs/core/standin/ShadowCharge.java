package standin;

import GarleLin.Charge.Charge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.Charge (libGarleLin, which can't be had). Nothing in
 * the app asks for charge information ahead of a call (the rate comes with each call), so the
 * provider stand-in offers no such request.
 */
@Implements(value = Charge.class, isInAndroidSdk = false)
public class ShadowCharge {

    @Implementation
    protected int ChargeRequest(int[] iNumbers, String sRequestId) {
        return ProviderServer.NOT_ALLOWED;
    }

    @Implementation
    protected int CancelRequest(int iRequestId) {
        return ProviderServer.NOT_FOUND;
    }
}
