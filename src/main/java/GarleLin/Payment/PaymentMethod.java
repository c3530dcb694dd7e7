/*
 * Maps integer payment method codes to constants and back, and gives each a readable label. The
 * mapping is kept by hand in three places: the constructor argument, a case in parse and a case in
 * toString. A new constant needs all three, or parse returns eUnknown for its code and toString
 * returns "Unknown" for it. Codes are sparse, so getId, never ordinal(), is the value to pass on.
 */
package GarleLin.Payment;

public enum PaymentMethod {
  /**
   * The only negative code; parse(-1) returns this constant rather than the eUnknown fallback.
   */
  eDefaultDeposit(-1),
  /**
   * Code 0, also the result of parse for any unmatched id.
   */
  eUnknown(0),
  /**
   * Codes below 100 leave gaps, such as 58, 62 and 73, which have no constant.
   */
  eCreditCard(3),
  eGoogleInApp(53),
  eBonusGift(54),
  eAppleInApp(55),
  eZong(56),
  eWalletOne(57),
  eCallCredit(59),
  ePayByCash(60),
  ePOLi(61),
  eEnvoy(63),
  ePayOnCC(69),
  eUBS(70),
  eCorrection(71),
  eProfit(72),
  eGC_BankTransfer(74),
  eUkash(81),
  eFreeTrial(86),
  eSMSTopUp(89),
  eInvitationGift(90),
  eGift(91),
  eVoucher(93),
  eMoneyTransfer(95),
  eClickAndBuy(96),
  eMoneyBookers(97),
  eTopUp(98),
  /**
   * From here codes jump to 1000 and then to blocks in the 2000s, 3000s, 4000s, 5000s and 6001;
   * gaps inside blocks, such as 2011 and 2013, also have no constant.
   */
  eLocalBankTransfer(1000),
  eVisa(2000),
  eMastercard(2001),
  eDankort(2002),
  eCarteBleue(2003),
  ePostEPay(2004),
  eCarteBancaire(2005),
  eMaestro(2006),
  eCartaSi(2007),
  eAmex(2008),
  eDiners(2009),
  eDiscover(2010),
  eUnionPay(2012),
  /**
   * eGooglePay (2015) is distinct from eGoogleInApp (53) and eGoogleInAppPurchase (6001); parse
   * picks strictly by exact code.
   */
  eGooglePay(2015),
  eApplePay(2016),
  eMisterCash(3004),
  eSofort(3013),
  eSafetyPay(3025),
  eiDEAL(3026),
  eTrustly(3027),
  eWesternUnion(4013),
  eCashUDirectPay(4014),
  eWebMoney(5010),
  eAliPay(5012),
  eCashU(5014),
  ePayPal(5016),
  eDotPay(5031),
  eSuomenVerkkomaksut(5032),
  eGoogleInAppPurchase(6001);
  
  /**
   * Wire value of the constant, unrelated to ordinal(): eCreditCard has ordinal 2 but code 3.
   */
  private final int code;
  
  PaymentMethod(int code) {
    this.code = code;
  }
  
  public int getId() {
    return code;
  }
  
  /**
   * Exact-match lookup over every declared code; with no default branch, an unmatched id such as
   * 58 or 2011 leaves the initial eUnknown, so unknown input and a real code 0 look the same.
   * Worked case: parse(2008) returns eAmex, whose getId is 2008 again.
   */
  public static PaymentMethod parse(int id) {
    PaymentMethod result = eUnknown; // Default
    switch(id) {
      case -1:  { result = eDefaultDeposit;   break; }
      case 0:   { result = eUnknown;          break; }
      case 3:   { result = eCreditCard;       break; }
      case 53:  { result = eGoogleInApp;      break; }
      case 54:  { result = eBonusGift;        break; }
      case 55:  { result = eAppleInApp;       break; }
      case 56:  { result = eZong;             break; }
      case 57:  { result = eWalletOne;        break; }
      case 59:  { result = eCallCredit;       break; }
      case 60:  { result = ePayByCash;        break; }
      case 61:  { result = ePOLi;             break; }
      case 63:  { result = eEnvoy;            break; }
      case 69:  { result = ePayOnCC;          break; }
      case 70:  { result = eUBS;              break; }
      case 71:  { result = eCorrection;       break; }
      case 72:  { result = eProfit;           break; }
      case 74:  { result = eGC_BankTransfer;  break; }
      case 81:  { result = eUkash;            break; }
      case 86:  { result = eFreeTrial;        break; }
      case 89:  { result = eSMSTopUp;         break; }
      case 90:  { result = eInvitationGift;   break; }
      case 91:  { result = eGift;             break; }
      case 93:  { result = eVoucher;          break; }
      case 95:  { result = eMoneyTransfer;    break; }
      case 96:  { result = eClickAndBuy;      break; }
      case 97:  { result = eMoneyBookers;     break; }
      case 98:  { result = eTopUp;            break; }
                                                  
      // Cases for the four-digit codes; each must stay in step with its declaration above.
      case 1000: { result = eLocalBankTransfer; break; }
      case 2000: { result = eVisa; break; }
      case 2001: { result = eMastercard; break; }
      case 2002: { result = eDankort; break; }
      case 2003: { result = eCarteBleue; break; }
      case 2004: { result = ePostEPay; break; }
      case 2005: { result = eCarteBancaire; break; }
      case 2006: { result = eMaestro; break; }
      case 2007: { result = eCartaSi; break; }
      case 2008: { result = eAmex; break; }
      case 2009: { result = eDiners; break; }
      case 2010: { result = eDiscover; break; }
      case 2012: { result = eUnionPay; break; }
      case 2015: { result = eGooglePay; break; }
      case 2016: { result = eApplePay; break; }
      case 3004: { result = eMisterCash; break; }
      case 3013: { result = eSofort; break; }
      case 3025: { result = eSafetyPay; break; }
      case 3026: { result = eiDEAL; break; }
      case 3027: { result = eTrustly; break; }
      case 4013: { result = eWesternUnion; break; }
      case 4014: { result = eCashUDirectPay; break; }
      case 5010: { result = eWebMoney; break; }
      case 5012: { result = eAliPay; break; }
      case 5014: { result = eCashU; break; }
      case 5016: { result = ePayPal; break; }
      case 5031: { result = eDotPay; break; }
      case 5032: { result = eSuomenVerkkomaksut; break; }
      case 6001: { result = eGoogleInAppPurchase; break; }
    }
    return result;
  }
  
  /**
   * Returns the constant's name without its leading "e", e.g. eGC_BankTransfer gives
   * "GC_BankTransfer" and eiDEAL gives "iDEAL". This result cannot be fed to valueOf, which
   * expects the full name such as "eVisa"; round-trip through getId and parse instead.
   */
  @Override 
  public String toString() {
    String result;
    
    switch(code) {
      case -1:  { result = "DefaultDeposit";   break; }
      case 0:   { result = "Unknown";          break; }
      case 3:   { result = "CreditCard";       break; }
      case 53:  { result = "GoogleInApp";      break; }
      case 54:  { result = "BonusGift";        break; }
      case 55:  { result = "AppleInApp";       break; }
      case 56:  { result = "Zong";             break; }
      case 57:  { result = "WalletOne";        break; }
      case 59:  { result = "CallCredit";       break; }
      case 60:  { result = "PayByCash";        break; }
      case 61:  { result = "POLi";             break; }
      case 63:  { result = "Envoy";            break; }
      case 69:  { result = "PayOnCC";          break; }
      case 70:  { result = "UBS";              break; }
      case 71:  { result = "Correction";       break; }
      case 72:  { result = "Profit";           break; }
      case 74:  { result = "GC_BankTransfer";  break; }
      case 81:  { result = "Ukash";            break; }
      case 86:  { result = "FreeTrial";        break; }
      case 89:  { result = "SMSTopUp";         break; }
      case 90:  { result = "InvitationGift";   break; }
      case 91:  { result = "Gift";             break; }
      case 93:  { result = "Voucher";          break; }
      case 95:  { result = "MoneyTransfer";    break; }
      case 96:  { result = "ClickAndBuy";      break; }
      case 97:  { result = "MoneyBookers";     break; }
      case 98:  { result = "TopUp";            break; }
        
      // A code missing here yields "Unknown" even though parse still maps it correctly.
      case 1000: { result = "LocalBankTransfer";  break; }
      case 2000: { result = "Visa";               break; }
      case 2001: { result = "Mastercard";         break; }
      case 2002: { result = "Dankort";            break; }
      case 2003: { result = "CarteBleue";         break; }
      case 2004: { result = "PostEPay";           break; }
      case 2005: { result = "CarteBancaire";      break; }
      case 2006: { result = "Maestro";            break; }
      case 2007: { result = "CartaSi";            break; }
      case 2008: { result = "Amex";               break; }
      case 2009: { result = "Diners";             break; }
      case 2010: { result = "Discover";           break; }
      case 2012: { result = "UnionPay";           break; }
      case 2015: { result = "GooglePay";          break; }
      case 2016: { result = "ApplePay";           break; }
      case 3004: { result = "MisterCash";         break; }
      case 3013: { result = "Sofort";             break; }
      case 3025: { result = "SafetyPay";          break; }
      case 3026: { result = "iDEAL";              break; }
      case 3027: { result = "Trustly";            break; }
      case 4013: { result = "WesternUnion";       break; }
      case 4014: { result = "CashUDirectPay";     break; }
      case 5010: { result = "WebMoney";           break; }
      case 5012: { result = "AliPay";             break; }
      case 5014: { result = "CashU";              break; }
      case 5016: { result = "PayPal";             break; }
      case 5031: { result = "DotPay";             break; }
      case 5032: { result = "SuomenVerkkomaksut"; break; }
      case 6001: { result = "GoogleInAppPurchase";break; }

      // Reached by no declared constant, since each code has a case; it keeps result definitely
      // assigned and would also catch a new constant added without a case.
      default:   { result = "Unknown";          break; }
    }
    return result;
  }
}
