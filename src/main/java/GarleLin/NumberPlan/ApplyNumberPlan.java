/*
 * Immutable wrapper around the formatted number that NumberPlan.ApplyNumberPlan returns; only the
 * getter reads it.
 */
package GarleLin.NumberPlan;

/**
 * Result of NumberPlan.ApplyNumberPlan: the number formatted by the numbering plan.
 */
public class ApplyNumberPlan
{
  private String phoneNumber;

  public ApplyNumberPlan(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }
}
