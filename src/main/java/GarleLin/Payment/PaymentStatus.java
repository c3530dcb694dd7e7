/*
 * Maps payment status codes to constants and readable labels; codes step by ten from 0 to 130,
 * with 50 and 80 unused.
 */
package GarleLin.Payment;

public enum PaymentStatus {
  eNew(0),
  ePending(10),
  eSuccess(20),
  eFailed(30),
  eCancelled(40),
  eChargeback(60),
  eRefund(70),
  eRejected(90),
  eExpired(100),
  eRemoved(110),
  eUnmatched(120),
  eFraud(130);
  
  private final int code;
  
  PaymentStatus(int code) {
    this.code = code;
  }
  
  public int getId() {
    return code;
  }
  
  /**
   * Unlike the other enums here, an unmatched id does not keep the initial eNew: the default
   * branch replaces it with eFailed, so parse(50) or parse(-1) returns eFailed while parse(0)
   * returns eNew.
   */
  public static PaymentStatus parse(int id) {
    PaymentStatus result = eNew; 
    
    switch(id) {
      case 0:    { result = eNew;          break; }
      case 10:   { result = ePending;      break; }
      case 20:   { result = eSuccess;      break; }
      case 30:   { result = eFailed;       break; }
      case 40:   { result = eCancelled;    break; }
      case 60:   { result = eChargeback;   break; }
      case 70:   { result = eRefund;       break; }
      case 90:   { result = eRejected;     break; }
      case 100:  { result = eExpired;      break; }
      case 110:  { result = eRemoved;      break; }
      case 120:  { result = eUnmatched;    break; }
      case 130:  { result = eFraud;        break; }
      default:   { result = eFailed;       break; }
    }
    return result;
  }
  
  /**
   * Label is the constant name without its leading "e"; the "Unknown" default is reached by no
   * declared constant and only keeps result definitely assigned.
   */
  @Override 
  public String toString() {
    String result;
    
    switch(code) {
      case 0:    { result = "New";          break; }
      case 10:   { result = "Pending";      break; }
      case 20:   { result = "Success";      break; }
      case 30:   { result = "Failed";       break; }
      case 40:   { result = "Cancelled";    break; }
      case 60:   { result = "Chargeback";   break; }
      case 70:   { result = "Refund";       break; }
      case 90:   { result = "Rejected";     break; }
      case 100:  { result = "Expired";      break; }
      case 110:  { result = "Removed";      break; }
      case 120:  { result = "Unmatched";    break; }
      case 130:  { result = "Fraud";        break; }
      default:   { result = "Unknown";      break; }
    }
    return result;
  }
}
