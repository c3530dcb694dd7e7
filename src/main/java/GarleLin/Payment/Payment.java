/*
 * Lazily created singleton whose native methods start payments, list available methods and
 * calculate costs, with amounts passed as long cents. getInstance never calls Init, so calling it
 * is left to the caller, and every request returns void.
 */
package GarleLin.Payment;

public class Payment {
  private Payment() { }
  private static Payment instance = null;
  public static Payment getInstance() {
    if(instance == null) {
      instance = new Payment();
    }
      
    return Payment.instance;
  }  
  
  public native void Init();
  
  public native void StartPayment(long lAmountInCents, PaymentRedirectParameters pRedirectParams, int pPaymentMethod);

  public native void StartPaymentGooglePay(long lAmountInCents, PaymentRedirectParameters pRedirectParams, String sGooglePay_Gateway, String sGooglePay_GatewayMerchantID, String sGooglePay_MerchantName);

  public native void GetAvailablePaymentMethods();
  
  public native void CalculateCosts(int ePaymentMethod, long lAmountInCents);
}
