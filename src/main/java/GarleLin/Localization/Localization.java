/*
 * Lazily created singleton that runs its native Init once, right after construction, and discards
 * Init's int result; it then offers native conversions between an int code and a two-character
 * code string.
 */
package GarleLin.Localization;

public class Localization {
  private Localization() { }
  
  private static Localization instance = null;
  public static Localization getInstance() {
    if(instance == null) {
      instance = new Localization();
      instance.Init();
    }
      
    return Localization.instance;
  } 
  
  public  native int Init();
  public  native String IsoToTwoCharCode(int iIsoCode);
  public  native int TwoCharCodeToIso(String sTwoCharCode);
}
