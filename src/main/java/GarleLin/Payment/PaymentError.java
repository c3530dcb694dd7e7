/*
 * Maps payment error codes 0, 1 and 9999 to constants and readable labels.
 */
package GarleLin.Payment;

public enum PaymentError {
  eNoError(0),
  eMissingAddressDetails(1),
  eUnknown(9999);
  
  private final int code;
  
  PaymentError(int code) {
    this.code = code;
  }
  
  public int getId() {
    return code;
  }
  
  /**
   * An id with no case, such as 2, keeps the initial eUnknown, so the explicit 9999 case gives the
   * same result as the fallback.
   */
  public static PaymentError parse(int id) {
    PaymentError result = eUnknown; 
    switch(id) {
      case 0:     { result = eNoError;                break; }
      case 1:     { result = eMissingAddressDetails;  break; }
      case 9999:  { result = eUnknown;                break; } 
    }
    return result;
  }
  
  @Override 
  public String toString() {
    String result;
    
    // eUnknown has no case of its own and reaches "Unknown" through default.
    switch(code) {
      case 0:    { result = "NoError";                break; }
      case 1:    { result = "MissingAddressDetails";  break; }
      default:   { result = "Unknown";                break; }
    }
    return result;
  }
}
