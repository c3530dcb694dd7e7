/*
 * Builds the JSON bodies for the Google Pay API: an isReadyToPay request and a full payment data
 * request, plus a production PaymentsClient to send them. Both requests start from baseRequest
 * (API version 2.0) and a CARD method built from PaymentConstants' networks and auth methods, with
 * a full billing address. Only the payment data request adds gateway tokenization and transaction
 * info. The transaction info depends on the current UserAccount's country.
 */
package app.core;

import GarleLin.UserAccount.UserAccount;

import android.app.Activity;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

/**
 * Contains static helper methods for creating Google Pay API request objects.
 */
public class GooglePayRequests
{
    public static PaymentsClient createPaymentsClient(Activity activity)
    {
        // ENVIRONMENT_PRODUCTION sends requests to live Google Pay rather than the test
        // environment.
        Wallet.WalletOptions walletOptions =
                (new Wallet.WalletOptions.Builder()).setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build();
                        return Wallet.getPaymentsClient(activity, walletOptions);
    }

    private static JSONArray allowedAuthMethods()
    {
        return new JSONArray(PaymentConstants.allowedAuthMethods);
    }

    private static JSONArray allowedCardNetworks()
    {
        return new JSONArray(PaymentConstants.allowedCardNetworks);
    }

    private static JSONObject baseCardPaymentMethod() throws JSONException
    {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", allowedAuthMethods());
        parameters.put("allowedCardNetworks", allowedCardNetworks());
        parameters.put("billingAddressRequired", true);

        JSONObject billingAddressParameters = new JSONObject();
        billingAddressParameters.put("format", "FULL"); // [MIN, FULL]
        parameters.put("billingAddressParameters", billingAddressParameters);
        cardPaymentMethod.put("parameters", parameters);

        return cardPaymentMethod;
    }

    private static JSONObject baseRequest() throws JSONException
    {
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    private static JSONObject cardPaymentMethod(String gateway, String gatewayMerchantId) throws JSONException
    {
        JSONObject cardPaymentMethod = baseCardPaymentMethod();
        cardPaymentMethod.put("tokenizationSpecification", gatewayTokenizationSpec(gateway, gatewayMerchantId));

        return cardPaymentMethod;
    }

    /**
     * No tokenization spec is needed for the readiness check, only the accepted card method.
     * Returns null if JSON building fails, so callers must check for null.
     */
    public static JSONObject isReadyToPayRequest()
    {
        try
        {
            JSONObject isReadyToPayRequest = baseRequest();
            isReadyToPayRequest.put("allowedPaymentMethods", new JSONArray().put(baseCardPaymentMethod()));

            return isReadyToPayRequest;
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    /**
     * price and currencyCode pass unchanged into transactionInfo, while gateway and
     * gatewayMerchantId go into the tokenization spec. Returns null on JSONException.
     */
    public static JSONObject createPaymentDataRequest(String price, String currencyCode, String gateway, String gatewayMerchantId)
    {
        try
        {
            JSONObject paymentDataRequest = baseRequest();
            paymentDataRequest.put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod(gateway, gatewayMerchantId)));
            paymentDataRequest.put("transactionInfo", transactionInfo(price, currencyCode));
            paymentDataRequest.put("shippingAddressRequired", false);

            return paymentDataRequest;
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    private static JSONObject gatewayTokenizationSpec(String gateway, String gatewayMerchantId) throws JSONException
    {
        JSONObject tokenizationSpec = new JSONObject();
        tokenizationSpec.put("type", "PAYMENT_GATEWAY");
        tokenizationSpec.put("parameters", new JSONObject().put("gateway", gateway).put("gatewayMerchantId", gatewayMerchantId));

        return tokenizationSpec;
    }

    private static JSONObject transactionInfo(String price, String currencyCode) throws JSONException
    {
        JSONObject transactionInfo = new JSONObject();

        // get current country by id
        UserAccount account = UserAccount.getInstance();
        int countryCode = account.GetCurrentCountryCode();

        // look up the ISO code of that country
        String ISO = MobileApplication.instance.configStorage.isoToTwoCharCode(countryCode);

        transactionInfo.put("totalPrice", price);
        // FINAL tells Google Pay that the total will not change after the user confirms.
        transactionInfo.put("totalPriceStatus", "FINAL");
        // Locale.US keeps upper-casing independent of the device locale, which could otherwise
        // change letters such as i. A null code from isoToTwoCharCode would throw
        // NullPointerException here, which the callers' JSONException handlers do not catch.
        transactionInfo.put("countryCode", ISO.toUpperCase(Locale.US));
        transactionInfo.put("currencyCode", currencyCode);
        transactionInfo.put("checkoutOption", "COMPLETE_IMMEDIATE_PURCHASE");
        return transactionInfo;
    }
}
