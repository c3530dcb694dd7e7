/*
 * Mutable record for one allowed payment method, holding an int method code, Google Pay gateway
 * and merchant details and an array of credit amounts in cents; both constructors fill every field
 * through the setter.
 */
package GarleLin.Payment;

public class PaymentAllowedMethod {
  /**
   * Defaults are method code 0, both flags false, empty strings and a null credit-amount array, so
   * readers must check that array for null.
   */
  public PaymentAllowedMethod() { SetPaymentAllowedMethod(0, false, "", "", false, "", "", null); }
  public PaymentAllowedMethod(int paymentMethod, boolean googlePay_GatewayAvailable, String googlePay_Gateway, String googlePay_GatewayMerchantID, boolean googlePay_MerchantInfoAvailable, String googlePay_MerchantID, String googlePay_MerchantName, long[] creditAmountInCents) {
    SetPaymentAllowedMethod(paymentMethod, googlePay_GatewayAvailable, googlePay_Gateway, googlePay_GatewayMerchantID, googlePay_MerchantInfoAvailable, googlePay_MerchantID, googlePay_MerchantName, creditAmountInCents);
  }
  
  public int m_ePaymentMethod;
  public boolean m_bGooglePay_GatewayAvailable;
  public String m_sGooglePay_Gateway;
  public String m_sGooglePay_GatewayMerchantID;
  public boolean m_sGooglePay_MerchantInfoAvailable;
  public String m_sGooglePay_MerchantID;
  public String m_sGooglePay_MerchantName;
  /**
   * The setter stores the caller's array reference as is, so later changes to that array show up
   * here.
   */
  public long[] m_lsCreditAmountInCents;
  
  public void SetPaymentAllowedMethod(int ePaymentMethod, boolean bGooglePay_GatewayAvailable, String sGooglePay_Gateway, String sGooglePay_GatewayMerchantID, boolean bGooglePay_MerchantInfoAvailable, String sGooglePay_MerchantID, String sGooglePay_MerchantName, long[] lsCreditAmountInCents) {
    m_ePaymentMethod = ePaymentMethod;
    m_bGooglePay_GatewayAvailable = bGooglePay_GatewayAvailable;
    m_sGooglePay_Gateway = sGooglePay_Gateway; 
    m_sGooglePay_GatewayMerchantID = sGooglePay_GatewayMerchantID;
    m_sGooglePay_MerchantInfoAvailable = bGooglePay_MerchantInfoAvailable;
    m_sGooglePay_MerchantID = sGooglePay_MerchantID;
    m_sGooglePay_MerchantName = sGooglePay_MerchantName;
    m_lsCreditAmountInCents = lsCreditAmountInCents;
  }
}
