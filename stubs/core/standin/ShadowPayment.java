package standin;

import GarleLin.Payment.Payment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentCurrency;
import GarleLin.Payment.PaymentRedirectParameter;
import GarleLin.Payment.PaymentRedirectParameters;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Currency;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.Payment (libGarleLin, which can't be had): buying
 * credit from the provider. Costs are the provider's (VAT, fee); a redirect payment completes on
 * the provider's payment page, a Google Pay payment with the token the app hands over. Results
 * reach the app on the core thread through CGarleLin's IPayment* callbacks.
 */
@Implements(value = Payment.class, isInAndroidSdk = false)
public class ShadowPayment {

    @Implementation
    protected void Init() {
    }

    @Implementation
    protected void GetAvailablePaymentMethods() {
        ShadowUserAccount.ask(null, "paymentMethods", Core.j(), (r, e, a) -> {
            if (e != 0) { Core.cg().IPaymentAllowedPaymentMethodsFailed(e); return; }
            String code = a.optString("currency");
            PaymentCurrency currency = new PaymentCurrency((short) Currency.getInstance(code).getNumericCode(), code, Currency.getInstance(code).getDisplayName());
            JSONArray m = a.optJSONArray("methods");
            PaymentAllowedMethod[] methods = new PaymentAllowedMethod[m.length()];
            for (int i = 0; i < methods.length; i++) {
                JSONArray amounts = m.optJSONObject(i).optJSONArray("amounts");
                long[] cents = new long[amounts.length()];
                for (int k = 0; k < cents.length; k++) cents[k] = amounts.optLong(k);
                methods[i] = new PaymentAllowedMethod(m.optJSONObject(i).optInt("method"), false, "", "", false, "", "", cents);
            }
            Core.cg().IPaymentAllowedPaymentMethodsResult(currency, methods);
        });
    }

    /** Answers (free days, credit cents, fee, amount without VAT, VAT, VAT percent, total cents); amounts in milli-cents. */
    @Implementation
    protected void CalculateCosts(int ePaymentMethod, long lAmountInCents) {
        ShadowUserAccount.ask(null, "costs", Core.j("method", ePaymentMethod, "cents", lAmountInCents), (r, e, a) -> {
            if (e != 0) Core.cg().IPaymentCalculatedCostsFailed(e);
            else Core.cg().IPaymentCalculatedCostsResult(0, a.optLong("credit"), a.optLong("fee"), a.optLong("exclusive"), a.optLong("vat"), a.optLong("vatPct"), a.optLong("total"));
        });
    }

    @Implementation
    protected void StartPayment(long lAmountInCents, PaymentRedirectParameters p, int pPaymentMethod) {
        ShadowUserAccount.ask(null, "pay", Core.j("cents", lAmountInCents, "method", "" + pPaymentMethod,
                "ok", p.m_sUrlSuccess, "fail", p.m_sUrlFailed, "cancel", p.m_sUrlCancelled), (r, e, a) -> {
            if (e != 0) Core.cg().IPaymentStartPaymentFailed(e);
            else Core.cg().IPaymentStartPaymentRedirect(a.optString("url"), new PaymentRedirectParameter[]{new PaymentRedirectParameter("amount", "" + lAmountInCents)});
        });
    }

    /** The app passes the Google Pay token, card network and card details. */
    @Implementation
    protected void StartPaymentGooglePay(long lAmountInCents, PaymentRedirectParameters p, String sToken, String sCardNetwork, String sCardDetails) {
        ShadowUserAccount.ask(null, "payGoogle", Core.j("cents", lAmountInCents, "token", sToken == null ? "" : sToken), (r, e, a) -> {
            if (e != 0) Core.cg().IPaymentStartPaymentFailed(e);
        });
    }

    /** A payment was completed or cancelled at the provider. The app reads (status, payment id, error). Core thread. */
    static void event(JSONObject ev) {
        Core.cg().IPaymentStartPaymentResult(ev.optInt("status"), ev.optLong("payment"), ev.optInt("error"));
    }
}
