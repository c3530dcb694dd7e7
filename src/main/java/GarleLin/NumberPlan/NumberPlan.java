/*
 * Never instantiated: the private constructor leaves only the static native ApplyNumberPlan. Its
 * result must be checked for null before getPhoneNumber is called.
 */
package GarleLin.NumberPlan;

/**
 * The core's numbering plan.
 */
public class NumberPlan
{
  private NumberPlan() { }

  /**
   * Formats number as dialled from the account's country iCountryCode; with bNumberOnly the result
   * holds digits only. Returns null when the number cannot be formatted.
   */
  public static native ApplyNumberPlan ApplyNumberPlan(String number, int iCountryCode, boolean bInternational, int iAccessCode, int[] iaCountryCodes, boolean bNumberOnly);
}
