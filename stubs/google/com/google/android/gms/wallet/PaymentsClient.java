// Stand-in for com.google.android.gms.wallet.PaymentsClient (Google Pay, not served by any registry).
// No network and no payment: it answers from the request's JSON and the card in the stand-in wallet
// (see Wallet.setCard). Ready to pay only when that card's network is one the request allows;
// loadPaymentData hands back that card with a one-time token; charging it is the payment gateway's part.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsClient {

    private final Activity activity;

    PaymentsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<Boolean>();
        try {
            source.setResult(cardMethod(new JSONObject(request.json)) != null);
        } catch (JSONException e) {
            source.setException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, e.getMessage())));
        }
        return source.getTask();
    }

    /**
     * No payment sheet is shown and the user picks nothing: the task completes at once with the
     * one wallet card, where Google Pay would wait for the user's choice and could end canceled.
     */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        TaskCompletionSource<PaymentData> source = new TaskCompletionSource<PaymentData>();
        try {
            JSONObject json = new JSONObject(request.json);
            JSONObject method = cardMethod(json);
            if (method == null) {
                source.setException(new ApiException(new Status(CommonStatusCodes.ERROR, "No card in the wallet is allowed by this request")));
                return source.getTask();
            }
            SharedPreferences card = Wallet.cards(activity);
            JSONObject parameters = method.getJSONObject("parameters");
            JSONObject info = new JSONObject()
                    .put("cardNetwork", card.getString("network", null))
                    .put("cardDetails", card.getString("details", null));
            // Only the holder's name is filled in as the billing address, whatever
            // billingAddressParameters asks for; Google Pay gives at least the country and postal
            // code too.
            if (parameters.optBoolean("billingAddressRequired")) {
                info.put("billingAddress", new JSONObject().put("name", card.getString("holder", null)));
            }
            // The token is 32 random bytes in Base64, not one a gateway issued, and the
            // tokenization parameters are ignored, so no real gateway would accept it.
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            JSONObject tokenization = new JSONObject()
                    .put("type", method.getJSONObject("tokenizationSpecification").getString("type"))
                    .put("token", Base64.encodeToString(random, Base64.NO_WRAP));
            JSONObject paymentMethodData = new JSONObject()
                    .put("type", "CARD")
                    .put("description", card.getString("network", null) + " " + card.getString("details", null))
                    .put("info", info)
                    .put("tokenizationData", tokenization);
            // Request fields such as emailRequired or shippingAddressRequired are ignored, so
            // unlike Google Pay's answer this one never holds an email or shipping address.
            source.setResult(new PaymentData(new JSONObject()
                    .put("apiVersion", json.getInt("apiVersion"))
                    .put("apiVersionMinor", json.getInt("apiVersionMinor"))
                    .put("paymentMethodData", paymentMethodData)
                    .toString()));
        } catch (JSONException e) {
            source.setException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, e.getMessage())));
        }
        return source.getTask();
    }

    /** The request's CARD method that allows the wallet's card network, or null. */
    private JSONObject cardMethod(JSONObject request) throws JSONException {
        String network = Wallet.cards(activity).getString("network", null);
        if (network == null) {
            return null;
        }
        JSONArray methods = request.getJSONArray("allowedPaymentMethods");
        for (int i = 0; i < methods.length(); i++) {
            JSONObject method = methods.getJSONObject(i);
            if (!"CARD".equals(method.getString("type"))) {
                continue;
            }
            JSONArray networks = method.getJSONObject("parameters").getJSONArray("allowedCardNetworks");
            for (int j = 0; j < networks.length(); j++) {
                if (network.equalsIgnoreCase(networks.getString(j))) {
                    return method;
                }
            }
        }
        return null;
    }
}
