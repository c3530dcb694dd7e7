/*
 * Mutable holder for browser details and four result URLs passed to Payment.StartPayment; the
 * no-argument constructor sets all six fields to empty strings and the other forwards its
 * arguments through the setter.
 */
package GarleLin.Payment;

public class PaymentRedirectParameters {
  public PaymentRedirectParameters() { SetPaymentRedirectParameters("", "", "", "", "", ""); };
  public PaymentRedirectParameters(String browserInfoUserAgent, String browserInfoAcceptHeader, String urlSuccess, String urlFailed, String urlCanceled, String urlProcessing) {
    SetPaymentRedirectParameters(browserInfoUserAgent, browserInfoAcceptHeader, urlSuccess, urlFailed, urlCanceled, urlProcessing);
  }
  
  public String m_sBrowserInfoUserAgent;
  public String m_sBrowserInfoAcceptHeader;
  public String m_sUrlSuccess;
  public String m_sUrlFailed;
  public String m_sUrlCancelled;
  public String m_sUrlProcessing;
  
  /**
   * All six parameters are Strings, so swapped arguments still compile; the order is user agent,
   * accept header, then success, failed, cancelled and processing URLs.
   */
  public void SetPaymentRedirectParameters(String sBrowserInfoUserAgent, String sBrowserInfoAcceptHeader, String sUrlSuccess, String sUrlFailed, String sUrlCancelled, String sUrlProcessing) {
    m_sBrowserInfoUserAgent = sBrowserInfoUserAgent;
    m_sBrowserInfoAcceptHeader = sBrowserInfoAcceptHeader;
    m_sUrlSuccess = sUrlSuccess;
    m_sUrlFailed = sUrlFailed;
    m_sUrlCancelled = sUrlCancelled;
    m_sUrlProcessing = sUrlProcessing;
  }
}
