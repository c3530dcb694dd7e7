/*
 * Callback contract for three payment request kinds: starting a payment, listing allowed methods
 * and calculating costs. Each kind has a Failed callback taking an int error beside one or two
 * success callbacks, and costs arrive as seven long figures in one call.
 */
package GarleLin.Payment;

public interface IPayment {
  void IPaymentStartPaymentResult(int iPaymentMethod, long lAmountInCent, int eResult);
  void IPaymentStartPaymentRedirect(String sRedirectUrl, PaymentRedirectParameter[] pRedirectParameter);
  void IPaymentStartPaymentFailed(int error);
  
  void IPaymentAllowedPaymentMethodsResult(PaymentCurrency Currency, PaymentAllowedMethod[] pAllowedPaymentMethods);
  void IPaymentAllowedPaymentMethodsFailed(int error);
  
  void IPaymentCalculatedCostsResult(long lCosts_SmallestUnit, long lCosts_Interbank, long lCosts_StackStandard, long lCosts_StackMassMailing, long lCosts_StackLocalCall, long lCosts_StackInternationalCall, long lCosts_StackAutomaticCall);
  void IPaymentCalculatedCostsFailed(int error);
}
