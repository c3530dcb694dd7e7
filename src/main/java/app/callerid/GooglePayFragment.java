package app.callerid;

import GarleLin.CLock;
import GarleLin.Payment.Payment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentCurrency;
import GarleLin.Payment.PaymentError;
import GarleLin.Payment.PaymentMethod;
import GarleLin.Payment.PaymentRedirectParameters;
import GarleLin.Payment.PaymentStatus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import app.comms.AppUserControlApi;
import app.comms.AppUserControlApi.DialogRequest;
import app.comms.AppUserControl;
import app.core.GooglePayRequests;
import app.log.TraceGuard;

import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastEvents.IntentReceiver;

//<editor-fold desc="GooglePayFragment">
//*********************************************************************
public class GooglePayFragment extends BaseFragment implements AppUserControlApi.ResultHandler
{
    private TableRow noPaymentMethodRow;
    private TableRow paymentMethodRow;
    private RelativeLayout googlePayButton;
    private TextView paymentMethodValue;
    private ImageView paymentIcon;
    private AppCompatButton payButton;
    private TableRow freeDaysRow;
    private TextView freeDaysValue;
    private TextView amountReceiveLabel;
    private TextView amountReceiveCurrency;
    private TextView amountReceiveValue;
    private TextView handlingFeeLabel;
    private TextView handlingFeeCurrency;
    private TextView handlingFeeValue;
    private TextView vatLabel;
    private TextView vatCurrency;
    private TextView vatValue;
    private TextView totalCostsLabel;
    private TextView totalCostsCurrency;
    private TextView totalCostsValue;
    private TextInputLayout productLayout;
    private AutoCompleteTextView productDropdown;
    private TextView statusText;
    private TextView tokenText;
    private ArrayList<PaymentAllowedMethod> allowedMethods = new ArrayList<>();

    private double price;
    private PaymentMethod paymentMethod;
    private PaymentsClient paymentsClient;
    private boolean readyToPay;

    private WebView webView;
    private WebViewClient webViewClient;
    /**
     * This starts as true, meaning no page flow is in progress. It is cleared by URL loads and
     * page starts.
     */
    private boolean resultFinished = true;
	private long lastLoadTime = 0;
	private String gateway, gatewayMerchantId;
    private String currencyCode;

	
    //***************************************
    public GooglePayFragment()
    {
	    mTitle = "Buy Credits";
    }
    //***************************************
    private void setupWebView(View paymentView)
    {
        webView = paymentView.findViewById(R.id.webViewGooglePay);

        if (webView != null) {
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setBackgroundColor(0x00000000);
            // This renders in software, which goes together with the transparent background set on
            // the line above.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            webViewClient = new WebViewClient()
            {
				@Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    // The software layer type is set again after every page finishes, not only
                    // once in setup.
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    Log.d("PAYMENTFRAGMENT", "[onPageFinished] Web Page is loaded: "+url+", m_GoolePayResultFinished: "+resultFinished);

                    // The view is shown again only for pages whose URL contains "Transaction", and
                    // only while a flow is in progress.
                    if (!resultFinished && url.contains("Transaction"))
                    {
                        webView.setVisibility(View.VISIBLE);
                    }
                }

				@Override
                public void onPageStarted (WebView view, String url, Bitmap favicon)
				{
				    // resultFinished is true before any load has started. Any other page start
				    // clears it, so later result URLs take the else branch.
				    if (resultFinished && url.contains("PaymentResult="))
                    {
                        Log.d("PAYMENTFRAGMENT", "onPageStarted: "+url + " -> Stop loading WebView!");
                        view.stopLoading();
                        view.setVisibility(View.INVISIBLE);
                        // This branch runs when no page load has begun since the last result. It
                        // keeps the "PaymentResult=" prefix, so ".../PaymentResult=Success" is
                        // shown as "PaymentResult=Success". The dialog's success check still
                        // matches because it looks for "success" anywhere, ignoring case.
                        String paymentResult = url.substring(url.lastIndexOf(("PaymentResult=")), url.length());
                        showPaymentResultDialog(paymentResult );
                    }
                    else
                    {
                        Log.d("PAYMENTFRAGMENT", "onPageStarted: "+url + ", m_GoolePayResultFinished: "+resultFinished);
                        // This marks a payment page flow as in progress. The flag also affects
                        // onPageFinished and shouldOverrideUrlLoading.
                        resultFinished = false;

                        if (url.contains("PaymentResult="))
                        {
                            Log.d("PAYMENTFRAGMENT", "onPageStarted: "+url + " -> Stop loading WebView!");
                            view.stopLoading();
                            view.setVisibility(View.INVISIBLE);

                            // The +14 skips the 14 characters of "PaymentResult=", so
                            // ".../PaymentResult=Cancelled" yields "Cancelled". Loading stops
                            // before the result page is fetched, and the result is taken from the
                            // URL alone.
                            String paymentResult = url.substring(url.lastIndexOf(("PaymentResult=")) + 14, url.length());
                            showPaymentResultDialog(paymentResult);
                        }
                        else
                        {
                            super.onPageStarted(view, url, favicon);
                        }
                    }
				}

				//----------------------------------
                @Override
                public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request)
                {
                    String url = request.getUrl().toString();

                    boolean overriding = false;

                    // While a flow is in progress, navigations to "buy_credit" URLs are swallowed
                    // by returning true, so the WebView stays on the payment pages. All other URLs
                    // load normally.
                    if (!resultFinished && (url.contains("buy_credit")))
                    {
                        overriding = true;
                    }

                    Log.d("PAYMENTFRAGMENT", "[shouldOverrideUrlLoading] url: "+url + " -> Stop loading WebView!");

                    return overriding;
                }
            };

            webView.setWebViewClient(webViewClient);
        }
    }

    //***************************************
    private void showCosts(double freeDays, double creditAmount, double handlingFee, double vatPercentage, double vatAmount, double totalCosts)
    {
        // "%.0f" rounds, so a scaled rate of 20500 (20.5) is shown as "21%".
        String percentage = String.format(Locale.US,"%.0f", vatPercentage);

        String vatLabelText = String.format(Locale.US, getResources().getString(R.string.google_pay_vat),percentage+"%");
        vatLabel.setText(vatLabelText);

        freeDaysValue.setText(String.format(Locale.US,"%.0f", freeDays));
        amountReceiveValue.setText(String.format(Locale.US,"%.2f", creditAmount));
        handlingFeeValue.setText(String.format(Locale.US,"%.2f", handlingFee));
        vatValue.setText(String.format(Locale.US,"%.2f", vatAmount));
        totalCostsValue.setText(String.format(Locale.US,"%.2f", totalCosts));

        // The free-days row appears only for a positive count, so the initial showCosts(0, …) call
        // hides it.
        if (freeDays>0)
            freeDaysRow.setVisibility(View.VISIBLE);
        else
            freeDaysRow.setVisibility(View.GONE);
    }

    //***************************************,
    private void showProductAmounts(String[] amounts)
    {
        ArrayAdapter<String> adapterdropdown = new ArrayAdapter<String>(this.getContext(), R.layout.google_pay_list_item, amounts);
        productDropdown.setAdapter(adapterdropdown);
    }

    //***************************************,
    private void applyAllowedMethods()
    {
        String currencySpecifier = getResources().getString(R.string.google_pay_dollar);

        PaymentCurrency currency = getApp().payments.getPaymentCurrency();
	    ArrayList<PaymentAllowedMethod> allowedMethods = getApp().payments.getAllowedPaymentMethods();

        if (currency!=null)
        {
            // These are ISO 4217 numeric codes mapped to the euro, dollar and pound strings. Any
            // other code keeps the dollar string but still takes its three-letter code for the
            // Google Pay request.
            if (currency.m_hIsoCode == (short) 978)
                currencySpecifier = getResources().getString(R.string.google_pay_euro);
            else if (currency.m_hIsoCode == (short) 840)
                currencySpecifier = getResources().getString(R.string.google_pay_dollar);
            else if (currency.m_hIsoCode == (short) 826)
                currencySpecifier = getResources().getString(R.string.google_pay_pound);

            setCurrencyLabels(currencySpecifier);

            currencyCode = currency.m_s3CharCode;
        }

        if (allowedMethods != null)
        {
            int count;
            String[] amounts;
            this.allowedMethods = allowedMethods;
            for (PaymentAllowedMethod item : this.allowedMethods)
            {
                // This requires paymentMethod to be set from the fragment arguments in onCreate,
                // or the call throws. Only the first entry for the current method with at least
                // one amount is used, because of the break below.
                if (paymentMethod.getId() == item.m_ePaymentMethod)
                    if (item.m_lsCreditAmountInCents.length > 0)
                    {
                        // Amounts arrive in cents and are shown with two decimals, so 1000 becomes
                        // "€ 10.00". The format is what the dropdown click handler parses back.
                        count = item.m_lsCreditAmountInCents.length;
                        amounts = new String[count];
                        for (int i = 0; i < item.m_lsCreditAmountInCents.length; i++)
                        {
                            double price = (double) item.m_lsCreditAmountInCents[i];
                            price = price / 100;
                            amounts[i] = String.format(Locale.US, "%s %.2f", currencySpecifier, price);
                        }

                        // This is always true here because the enclosing check already required a
                        // non-empty list. The GONE branch is reached only through the null-list
                        // case.
                        if (count > 0)
                        {
                            setPaymentVisibility(View.VISIBLE);
                            showProductAmounts(amounts);
                        }
                        else
                        {
                            setPaymentVisibility(View.GONE);
                        }

						// The gateway values come from the matched entry. If no entry matches,
						// they keep their earlier values, possibly null.
						gateway = item.m_sGooglePay_Gateway;
						gatewayMerchantId = item.m_sGooglePay_GatewayMerchantID;

						break;
                    }
            }
        }
        else
        {
            setPaymentVisibility(View.GONE);
        }
    }

    //***************************************
    private void showPaymentDataError(int statusCode)
    {
        // Log the status for debugging.
        Log.e("loadPaymentData failed",String.format("Error code: %d", statusCode));

        // The raw status code from AutoResolveHelper is shown to the user as well as logged.
        Toast.makeText(
                getActivity(),
                String.format(Locale.US,"Payment Request Failed -> Error code: %d", statusCode),
                Toast.LENGTH_LONG).show();
    }

    //***************************************
    private void startRedirectPayment(int paymentMethodValue)
    {
        PaymentRedirectParameters parameters = new PaymentRedirectParameters();

        String userAgentString = webView.getSettings().getUserAgentString();

        String networkLabel = getApp().networkInfo.getLabelName();

        parameters.m_sBrowserInfoUserAgent = userAgentString;
        parameters.m_sBrowserInfoAcceptHeader = "text/html";
        // The result page URLs end in "PaymentResult=<outcome>". The WebView client detects them
        // by that marker and stops loading, so these suffixes must keep that form.
        parameters.m_sUrlSuccess = "https://www." + networkLabel + "/PaymentResult=Success";
        parameters.m_sUrlFailed = "https://www." + networkLabel + "/PaymentResult=Failed";
        parameters.m_sUrlCancelled = "https://www." + networkLabel + "/PaymentResult=Cancelled";
        parameters.m_sUrlProcessing = "https://www." + networkLabel + "/PaymentResult=Processing";

        // The WebView is shown before the payment starts, so the provider page posted on
        // PAYMENT_START_PAYMENT_REDIRECT is visible.
        webView.setVisibility(View.VISIBLE);

        // The amount is sent in cents and rounded instead of truncated, so 9.99 becomes 999 even
        // though 9.99 * 100 is not exact in double.
        Payment.getInstance().StartPayment(Math.round(price*100), parameters, paymentMethodValue);
        // The pay button is made clickable again right after the start call, not after the payment
        // completes.
        payButton.setClickable(true);
    }

    //***************************************
    private void handleGooglePayResult(PaymentData paymentData)
    {
        try
        {
            final String data = paymentData.toJson();

			// When there is no JSON, no payment is started. The Google Pay button is still
			// re-enabled by onActivityResult.
			if (data == null) return;

			JSONObject jSonData = new JSONObject(data);

			// get Payment Data:
			jSonData = jSonData.getJSONObject("paymentMethodData");

			String token = jSonData.getJSONObject("tokenizationData").getString("token");
			// Each getJSONObject and getString throws JSONException if the key is absent, for
			// example when no billing address was returned. Then no payment is started and only
			// the stack trace is printed.
			String billingName = jSonData.getJSONObject("info").getJSONObject("billingAddress").getString("name");
			String cardNetwork = jSonData.getJSONObject("info").getString("cardNetwork");
			String cardDetails = jSonData.getJSONObject("info").getString("cardDetails");

			Log.d("Google Pay", "Price: "+price +", cardNetwork: "+cardNetwork+", cardDetails: "+cardDetails);
			PaymentRedirectParameters parameters = new PaymentRedirectParameters();

			String userAgentString = webView.getSettings().getUserAgentString();

			String networkLabel = getApp().networkInfo.getLabelName();

			parameters.m_sBrowserInfoUserAgent = userAgentString;
			parameters.m_sBrowserInfoAcceptHeader = "text/html";
			parameters.m_sUrlSuccess = "https://www." + networkLabel + "/PaymentResult=Success";
			parameters.m_sUrlFailed = "https://www." + networkLabel + "/PaymentResult=Failed";
			parameters.m_sUrlCancelled = "https://www." + networkLabel + "/PaymentResult=Cancelled";
			parameters.m_sUrlProcessing = "https://www." + networkLabel + "/PaymentResult=Processing";

			webView.setVisibility(View.VISIBLE);

			// The same cents rounding as the redirect flow applies here. The token and card fields
			// come straight from the Google Pay response.
			Payment.getInstance().StartPaymentGooglePay(Math.round(price*100), parameters, token, cardNetwork, cardDetails);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //***************************************
    private void checkReadyToPay()
    {
        JSONObject isReadyToPayJson = GooglePayRequests.isReadyToPayRequest();
        // A missing request JSON or an unparsable request leaves readyToPay false and shows the
        // failure text.
        if (isReadyToPayJson == null)
        {
            statusText.setText(getActivity().getString(R.string.is_ready_to_pay_failed));
            return;
        }

        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
        if (request == null)
        {
            statusText.setText(getActivity().getString(R.string.is_ready_to_pay_failed));
            return;
        }

        // The call to isReadyToPay is asynchronous and returns a Task. We need to provide an
        // OnCompleteListener to be triggered when the result of the call is known.
        if (paymentsClient !=null)
            paymentsClient.isReadyToPay(request).addOnCompleteListener(
                    new OnCompleteListener<Boolean>()
                    {
                        @Override
                        public void onComplete(Task<Boolean> task)
                        {
                            if (task.isSuccessful())
                            {
                                onReadyToPayResult(task.getResult());
                            }
                            else
                            {
                                statusText.setText(getActivity().getString(R.string.is_ready_to_pay_failed));
                                Log.d("isReadyToPay failed", task.getException().getMessage());
                            }
                        }
                    });
    }

    //***************************************
    private void setCurrencyLabels(String currencySpecifier)
    {
        // The specifier is used as a format string, so a '%' in it would be read as a conversion.
        amountReceiveCurrency.setText(String.format(Locale.US,currencySpecifier));
        handlingFeeCurrency.setText(String.format(Locale.US,currencySpecifier));
        vatCurrency.setText(String.format(Locale.US,currencySpecifier));
        totalCostsCurrency.setText(String.format(Locale.US,currencySpecifier));
    }

    //***************************************
    private void setPaymentVisibility(int visibility)
    {
        // GONE also shows the no-products text and disables the product dropdown. Any other value
        // re-enables the dropdown.
        if (visibility == View.GONE)
        {
            String message = String.format(Locale.US, getResources().getString(R.string.google_pay_no_products));
            statusText.setText(message);
            noPaymentMethodRow.setVisibility(View.VISIBLE);
            productLayout.setEnabled(false);
        }
        else
        {
            noPaymentMethodRow.setVisibility(View.GONE);
            productLayout.setEnabled(true);
        }
        paymentMethodRow.setVisibility(visibility);
        googlePayButton.setVisibility(visibility);
    }

    //***************************************
    private void onReadyToPayResult(boolean result)
    {
        readyToPay = result;
        if (result == false)
        {
            statusText.setText(getActivity().getString(R.string.google_pay_unavailable));
        }
    }

    //***************************************
    private void showPaymentResultDialog(final String result)
    {
        String title = getResources().getString(R.string.google_pay_alert_title);
        String message = "Payment Result: " + result;

        getApp().networkInfo.showDialog(title,message, new DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The match ignores case, so both "Success" and "PaymentResult=Success" close the
                // page. Other results leave the fragment open.
                if (result.toLowerCase(Locale.US).contains("success"))
                {
                    getActivity().onBackPressed();
                }
            }
        }),null);
    }

    // Builds the PaymentDataRequest and starts loading the payment data
    public com.google.android.gms.tasks.Task<PaymentData> requestPaymentData(String paymentRequestValue, String paymentRequestCurrencyCode, String paymentMerchant, String paymentMerchantID)
    {
		// paymentRequestValue = price of item
		JSONObject paymentDataRequestJson = GooglePayRequests.createPaymentDataRequest(paymentRequestValue, paymentRequestCurrencyCode, paymentMerchant, paymentMerchantID);
        if (paymentDataRequestJson == null) {
            return null;
        }
        // The client must exist. It is created in onCreate only for Google Pay, and only that path
        // calls this method.
        PaymentDataRequest request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString());

        // Since loadPaymentData may show the UI asking the user to select a payment method, we use
        // AutoResolveHelper to wait for the user interacting with it. Once completed,
        // onActivityResult will be called with the result.
        return paymentsClient.loadPaymentData(request);
    }

    //***************************************
    public void onBuyClick(View view)
    {
        // The amount comes from the text that showCosts writes with "%.2f". Until a cost
        // calculation arrives it reads "0.00", so price is 0 and the user is only asked to pick an
        // amount. The text must stay a plain decimal without a currency sign, or parseDouble
        // throws.
        price = Double.parseDouble(amountReceiveValue.getText().toString());

        if (price > 0)
        {
            String totalCosts = totalCostsValue.getText().toString();

            switch(paymentMethod)
            {
                case eGooglePay:
                    // Disabling the button to avoid multiple clicks
                    googlePayButton.setClickable(false);
                    // Perform the operation defined in our request (request code 991)
                    AutoResolveHelper.resolveTask(
                            requestPaymentData(totalCosts, currencyCode,gateway,gatewayMerchantId), getActivity(), 991);

                    break;

                case ePayPal:
                case eMastercard:
                case eMisterCash:
                case eVisa:
                case eiDEAL:
                    payButton.setClickable(false);
                    startRedirectPayment(paymentMethod.getId());
                    break;

                default:
                    payButton.setClickable(false);
            }
        }
        else
            Toast.makeText(getActivity(), "Please select credit amount." , Toast.LENGTH_SHORT) .show();
    }

    // Called when getting the URL failed
    @Override
    public void onSuccess()
    {
        Log.d("GOOGLEPAYFRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");

        if (webView == null)
            return;

        // CLock is taken before TraceGuard.enter, and the finally block releases them in reverse
        // order. This holds even if the body throws.
        CLock.getInstance().myLock();
        TraceGuard.enter();
        try
        {
            // A zero here marks that no URL load is pending, in contrast with the nanoTime value
            // set when a URL arrives.
            lastLoadTime = 0;
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    final MainActivity mainActivity = MainActivity.instance;

                    @Override
                    public void run() {
                    }
                });
            }
        }
        finally
        {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }


    // Called with the URL to load in the web view
    @Override
    public void onError(final String url)
    {
        Log.d("GOOGLEPAYFRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< "+url);

        if (webView == null)
            return;

        CLock.getInstance().myLock();
        TraceGuard.enter();

        try
        {
            // The timestamp is taken under CLock before the UI work is posted. The post returns at
            // once, so the lock does not cover the load itself.
            lastLoadTime = System.nanoTime();
            MainActivity.instance.runOnUiThread(new Runnable() {
                public void run()
                {
                    Log.d("GOOGLEPAYFRAGMENT", "[" + this.getClass().getName() + "] > IGetUrlSuccess() : old: "+webView.getUrl()+", new: "+url);

                    // The load happens only when the URL differs, ignoring case, from the one
                    // already shown. Repeated delivery of the same URL then does not reload the
                    // page and restart the flow.
                    if (webView.getUrl() == null || !webView.getUrl().equalsIgnoreCase(url))
                    {
                        // The flag is cleared before loading, so the page start for this URL is
                        // treated as part of a flow in progress.
                        resultFinished = false;
                        webView.loadUrl(url);
                    }
                }
            });
        } finally
        {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }


    //***************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // value passed in AutoResolveHelper
        if (requestCode == 991)
        {
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                    PaymentData paymentData = PaymentData.getFromIntent(data);
                    handleGooglePayResult(paymentData);
                    break;

                case Activity.RESULT_CANCELED:
                    // Nothing to do here normally - the user simply cancelled without selecting a
                    // payment method.
                    break;

                case AutoResolveHelper.RESULT_ERROR:
                    Status status = AutoResolveHelper.getStatusFromIntent(data);
                    showPaymentDataError(status.getStatusCode());
                    break;
            }
            // Re-enables the Google Pay payment button.
            googlePayButton.setClickable(true);
        }
    }

    //***************************************
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            paymentMethod = PaymentMethod.parse(getArguments().getInt("PaymentMethod"));
        }

        // Initialize a Google Pay API client.
        if (paymentMethod == PaymentMethod.eGooglePay)
            paymentsClient = GooglePayRequests.createPaymentsClient(this.getActivity());
    }

    //***************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View paymentView = inflater.inflate(R.layout.fragment_google_pay, parent, false);

        noPaymentMethodRow = paymentView.findViewById(R.id.rowNoPaymentMethod);
        paymentMethodRow = paymentView.findViewById(R.id.rowPaymentMethod);
        paymentMethodValue = paymentView.findViewById(R.id.txtPaymentMethodValue);
        paymentIcon = paymentView.findViewById(R.id.imagePaymentIcon);

        statusText = paymentView.findViewById(R.id.google_pay_status);
        tokenText = paymentView.findViewById(R.id.google_pay_token);

        googlePayButton = paymentView.findViewById(R.id.googlePayButton);
        googlePayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBuyClick(view);
            }
        });

        readyToPay = false;
        checkReadyToPay();

        payButton = paymentView.findViewById(R.id.idealButton);
        payButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBuyClick(view);
            }
        });

        // paymentMethod must be non-null here. Without fragment arguments it stays null, and this
        // line throws before the switch.
        paymentMethodValue.setText(paymentMethod.toString());

        // The redirect button is the default. Google Pay swaps the two buttons, and an unknown
        // method hides both.
        googlePayButton.setVisibility(View.INVISIBLE);
        payButton.setVisibility(View.VISIBLE);
        payButton.setText("Buy with " + paymentMethod.toString());

        switch (paymentMethod)
        {
            case eGooglePay:
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.google_pay_mark_24));
                googlePayButton.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.INVISIBLE);
                break;

            case ePayPal:
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_paypal_24dp));
                break;

            case eMisterCash:
                paymentMethodValue.setText("Bancontact");
                payButton.setText("Buy with Bancontact");
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_bancontact_original_logo_rgb_32dp));
                break;

            case eMastercard:
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_mastercard_24dp));
                break;

            case eVisa:
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_visa_48dp));
                break;

            case eiDEAL:
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ideal_logo_24dp));
                break;

            default:
                paymentMethodValue.setText(getResources().getString(R.string.google_pay_alert_title));
                paymentIcon.setVisibility(View.INVISIBLE);

                payButton.setVisibility(View.INVISIBLE);
                googlePayButton.setVisibility(View.INVISIBLE);
                break;
        }

        freeDaysRow = paymentView.findViewById(R.id.rowFreeDays);
        freeDaysValue = paymentView.findViewById(R.id.txtFreeDaysValue);
        amountReceiveLabel = paymentView.findViewById(R.id.txtAmountReceiveLabel);
        amountReceiveCurrency = paymentView.findViewById(R.id.txtAmountReceiveCurrency);
        amountReceiveValue = paymentView.findViewById(R.id.txtAmountReceiveValue);

        handlingFeeLabel = paymentView.findViewById(R.id.txtHandlingFeeLabel);
        handlingFeeCurrency = paymentView.findViewById(R.id.txtHandlingFeeCurrency);
        handlingFeeValue = paymentView.findViewById(R.id.txtHandlingFeeValue);

        vatLabel = paymentView.findViewById(R.id.txtVatLabel);
        vatCurrency = paymentView.findViewById(R.id.txtVatCurrency);
        vatValue = paymentView.findViewById(R.id.txtVatValue);

        totalCostsLabel = paymentView.findViewById(R.id.txtTotalCostsLabel);
        totalCostsCurrency = paymentView.findViewById(R.id.txtTotalCostsCurrency);
        totalCostsValue = paymentView.findViewById(R.id.txtTotalCostsValue);

        productLayout = paymentView.findViewById(R.id.dropdown_layout_handler);
        productLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        productLayout.setBoxCornerRadii(5.0F, 5.0F, 5.0F, 5.0F);
        productDropdown = paymentView.findViewById(R.id.dropdown_field_google_pay_products);
        productDropdown.setDropDownBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),R.color.bottomsheet_background)));

        AppUserControl appUser = this.getApp().networkInfo;

        String currencySpecifier = appUser.getCurrency();
        setCurrencyLabels(currencySpecifier);

        // get network Label
        // Make the network label bold:
        String networkLabel = appUser.getLabelName();
        String creditLabel = String.format(Locale.US, getResources().getString(R.string.google_pay_label_credit));
        SpannableString str = new SpannableString(networkLabel + " " + creditLabel);
        // Only the network label characters are bold. The span ends at its length, just before the
        // separating space.
        str.setSpan(new StyleSpan(Typeface.BOLD), 0, networkLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountReceiveLabel.setText(str);

        showCosts(0, 0,0,0,0,0);

        // The payment rows start hidden and are revealed only when a matching method with amounts
        // is found, either now or on the methods-loaded broadcast.
        setPaymentVisibility(View.GONE);
        applyAllowedMethods();

        productDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                String selected = productDropdown.getText().toString();
                // This relies on the dropdown entries being built as "%s %.2f" with a
                // one-character currency sign. For "€ 10.00", substring(2) gives "10.00". A longer
                // sign would leave part of it in the number, and parseDouble would throw.
                String amount = selected.substring(2);
                double price = Double.parseDouble(amount);

                // calculate:
                double priceInCents = price * 100;
                // The cents value is truncated by the long cast, not rounded. For example, 0.29 *
                // 100 evaluates to 28.999999999999996 and becomes 28. The costs are always asked
                // for with the Google Pay method id, whatever method this fragment shows.
                Payment.getInstance().CalculateCosts(PaymentMethod.eGooglePay.getId(), (long) priceInCents);
            }
        });

        // should not pass input:
        paymentView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        // payment web view
        setupWebView(paymentView);

        // close subview button
        FloatingActionButton closeButton = (FloatingActionButton)paymentView.findViewById(R.id.close_subview);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                getActivity().onBackPressed();
            }
        });

        return paymentView;
    }


    //***************************************
    @Override
    public void refreshPage(boolean force)
    {
        super.refreshPage(force);
    }

    //***************************************
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscriber)
    {
        super.registerBroadcastReceivers(subscriber);

        subscriber.register("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_ALLOWED", new IntentReceiver()
        {
            public void receive(Intent intent)
            {
                Log.d("PAYMENTFRAGMENT", "Received: " + "BROADCASTID_PAYMENT_METHODS_ALLOWED" + " -> getAllowedPaymentsMethods()");

                // applyAllowedMethods runs first, and then the same work is done again. The Google
                // Pay-only loop below has the final say on the dropdown contents.
                applyAllowedMethods();

                String currencySpecifier = getResources().getString(R.string.google_pay_dollar);

                PaymentCurrency currency = getApp().payments.getPaymentCurrency();
                ArrayList<PaymentAllowedMethod> allowedMethods = getApp().payments.getAllowedPaymentMethods();

                if (currency != null)
                {
                    if (currency.m_hIsoCode == (short) 978)
                        currencySpecifier = getResources().getString(R.string.google_pay_euro);
                    else if (currency.m_hIsoCode == (short) 840)
                        currencySpecifier = getResources().getString(R.string.google_pay_dollar);
                    else if (currency.m_hIsoCode == (short) 826)
                        currencySpecifier = getResources().getString(R.string.google_pay_pound);

                    setCurrencyLabels(currencySpecifier);
                    currencyCode = currency.m_s3CharCode;
                }

                if (allowedMethods != null)
                {
                    int count;
                    String[] amounts;
                    GooglePayFragment.this.allowedMethods = allowedMethods;
                    for (PaymentAllowedMethod item : GooglePayFragment.this.allowedMethods)
                    {
                        // Unlike applyAllowedMethods, this matches only Google Pay entries and has
                        // no break. The last matching entry wins for the amounts and gateway, even
                        // when this fragment shows another method.
                        if (PaymentMethod.eGooglePay == PaymentMethod.parse(item.m_ePaymentMethod))
                            if (item.m_lsCreditAmountInCents.length > 0)
                            {
                                count = item.m_lsCreditAmountInCents.length;
                                amounts = new String[count];
                                for (int i = 0; i < item.m_lsCreditAmountInCents.length; i++)
                                {
                                    double price = (double) item.m_lsCreditAmountInCents[i];
                                    price = price / 100;
                                    amounts[i] = String.format(Locale.US, "%s %.2f", currencySpecifier, price);
                                }

                                if (count > 0)
                                {
                                    setPaymentVisibility(View.VISIBLE);
                                    showProductAmounts(amounts);
                                }
                                else
                                {
                                    setPaymentVisibility(View.GONE);
                                }

                                GooglePayFragment.this.gateway = item.m_sGooglePay_Gateway;
                                GooglePayFragment.this.gatewayMerchantId = item.m_sGooglePay_GatewayMerchantID;
                            }
                    }
                }
                else
                {
                    setPaymentVisibility(View.GONE);
                }
            }
        });

        subscriber.register("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS", new IntentReceiver()
        {
            public void receive(Intent intent)
            {
                Log.d("PAYMENTFRAGMENT", "Received: " + "BROADCASTID_PAYMENT_CALCULATED_COSTS");

                double freeDays = (double) intent.getLongExtra("FreeDays", 0);
                double creditAmount = (double) intent.getLongExtra("CreditAmountCents", 0);
                // Fee and VAT amounts arrive in milli-cents, so they are divided by 100000. For
                // example, 150000 becomes 1.50. The credit and total amounts are in cents and are
                // divided by 100.
                double handlingFee = (double) intent.getLongExtra("TransCostMilliCents", 0);
                // This value is read but not passed on to showCosts.
                double vat = (double) intent.getLongExtra("ExclusiveAmount", 0);
                double vatAmount = (double) intent.getLongExtra("VatCostMilliCents", 0);
                double vatPercentage = (double) intent.getLongExtra("VatPercentage", 0);
                double totalCosts = (double) intent.getLongExtra("IncassoAmount", 0);

                double freeDaysNormalized;
                double creditAmountNormalized;
                double handlingFeeNormalized;
                double totalCostNormalized;
                double vatPercentageNormalized;
                double vatAmountNormalized;

                creditAmountNormalized = creditAmount / 100;

                handlingFeeNormalized = handlingFee / 100000;

                totalCostNormalized = totalCosts / 100;

                // The VAT percentage arrives scaled by 1000, so 21000 becomes 21. showCosts then
                // rounds it to a whole number for its label.
                vatPercentageNormalized = vatPercentage / 1000;

                vatAmountNormalized = vatAmount / 100000;

                freeDaysNormalized = freeDays;

                showCosts( freeDaysNormalized, creditAmountNormalized, handlingFeeNormalized, vatPercentageNormalized, vatAmountNormalized, totalCostNormalized);
            }
        });

        subscriber.register("solredor.MobileVoip.BroadCastId.PAYMENT_RESULT", new IntentReceiver()
        {
            public void receive(Intent intent)
            {
                Log.d("PAYMENTFRAGMENT", "Received: " + "BROADCASTID_PAYMENT_RESULT");

                int status = intent.getIntExtra("Status", -1);
                long paymentId = intent.getLongExtra("PaymentId",0);
                int error = intent.getIntExtra("Error", 9999);

                PaymentStatus paymentStatus = PaymentStatus.parse(status);

                PaymentError paymentError = PaymentError.parse(error);
            }
        });

        // start redirect to payment provider page
        subscriber.register("solredor.MobileVoip.BroadCastId.PAYMENT_START_PAYMENT_REDIRECT", new IntentReceiver()
        {
            public void receive(Intent intent)
            {
                Log.d("PAYMENTFRAGMENT", "Received: " + "BROADCASTID_PAYMENT_START_PAYMENT_REDIRECT");

                String processingUrl = getApp().payments.getPaymentRedirectURL();
                String the_post_link = getApp().payments.getPaymentRedirectPostData();

                webView.getSettings().setDomStorageEnabled(true);
                // The post data is encoded with the platform default charset. DOM storage is
                // enabled before the first provider page loads.
                webView.postUrl(processingUrl, the_post_link.getBytes());
            }
        });

        subscriber.register("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_FAILED", new IntentReceiver()
        {
            public void receive(Intent intent)
            {
                Log.d("PAYMENTFRAGMENT", "Received: " + "BROADCASTID_PAYMENT_METHODS_FAILED");

                Toast.makeText(getActivity(), getResources().getString(R.string.google_pay_allowed_payment_methods_failed), Toast.LENGTH_LONG) .show();
            }
        });


        subscriber.register("solredor.MobileVoip.BroadCastId.PAYMENT_START_FAILED", new IntentReceiver()
        {
            public void receive(Intent intent)
            {
                Log.d("PAYMENTFRAGMENT", "Received: " + "BROADCASTID_PAYMENT_START_FAILED");

                Toast.makeText(getActivity(), getResources().getString(R.string.google_pay_start_payment_failed), Toast.LENGTH_LONG) .show();
            }
        });

        subscriber.register("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS_FAILED", new IntentReceiver()
        {
            public void receive(Intent intent)
            {
                Log.d("PAYMENTFRAGMENT", "Received: " + "BROADCASTID_PAYMENT_CALCULATED_COSTS_FAILED");

                Toast.makeText(getActivity(), getResources().getString(R.string.google_pay_costs_calculation_failed), Toast.LENGTH_LONG) .show();
            }
        });
    }

    //*****************************
    public static int getLayoutIds()
    {
        return R.layout.fragment_google_pay;
    }

}
//**********************************************************************
//</editor-fold>
