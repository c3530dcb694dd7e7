/*
 * Mutable name and value string pair; the no-argument constructor sets both to empty strings, and
 * both constructors go through the setter.
 */
package GarleLin.Payment;

public class PaymentRedirectParameter {
  public PaymentRedirectParameter() { SetPaymentRedirectParameter("", ""); }
  public PaymentRedirectParameter(String name, String value) { SetPaymentRedirectParameter(name, value); }
  
  public String m_sName;
  public String m_sValue;
  
  public void SetPaymentRedirectParameter(String sName, String sValue) {
    m_sName = sName;
    m_sValue = sValue;
  }
}
