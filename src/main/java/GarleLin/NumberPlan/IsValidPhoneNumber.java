/*
 * Pairs a phone number string with a validity flag; both are fixed by the constructor and exposed
 * only through getters.
 */
package GarleLin.NumberPlan;

public class IsValidPhoneNumber {
  private boolean isValidPhoneNumber;
  private String phoneNumber;
  public IsValidPhoneNumber(String phoneNumber, boolean isValidPhoneNumber) {
    this.phoneNumber = phoneNumber;
    this.isValidPhoneNumber = isValidPhoneNumber;
  }
  
  public boolean getIsValidPhoneNumber() {
    return isValidPhoneNumber;
  }
  
  public String getPhoneNumber() {
    return phoneNumber;
  }
}
