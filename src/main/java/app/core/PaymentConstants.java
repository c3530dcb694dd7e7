package app.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Contains static data used when building Google Pay requests.
 */
public class PaymentConstants {

  /**
   * Card networks accepted for payment
   */
  public static final List<String> allowedCardNetworks = Arrays.asList("AMEX", "DISCOVER", "JCB", "MASTERCARD", "VISA");

  /**
   * Card authentication methods accepted for payment
   */
  public static final List<String> allowedAuthMethods = Arrays.asList("PAN_ONLY", "CRYPTOGRAM_3DS");

  /**
   * Allowed country codes
   */
  public static final List<String> allowedCountryCodes = Arrays.asList("US", "GB");

  /**
   * Parameters used in creating a Google Pay token
   */
  public static final HashMap<String, String> tokenizationParameters = new HashMap<String, String>() {{
    // Double-brace initialization creates an anonymous HashMap subclass. The map stays mutable
    // even though the field is final.
    put("gateway", "example");
    put("gatewayMerchantId", "exampleGatewayMerchantId");
  }};

}
