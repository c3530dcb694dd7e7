/*
 * Mutable currency record with a short numeric code, a three-character code and a description; the
 * no-argument constructor sets 0 and two empty strings.
 */
package GarleLin.Payment;

public class PaymentCurrency {
  public PaymentCurrency() { SetPaymentCurrency((short)0, "", ""); } 
  public PaymentCurrency(short isoCode, String s3CharCode, String sDescription) {
    SetPaymentCurrency(isoCode, s3CharCode, sDescription);    
  }
  
  public short m_hIsoCode;
  public String m_s3CharCode;
  public String m_sDescription;
  
  public void SetPaymentCurrency(short hIsoCode, String s3CharCode, String sDescription) {
    m_hIsoCode = hIsoCode;
    m_s3CharCode = s3CharCode;
    m_sDescription = sDescription;
  }

}
