/*
 * Lazily creates one shared instance whose native methods return country codes, a count, names and
 * prefixes; getInstance calls no initialisation.
 */
package GarleLin.Localization;

public class CountryList {
  private CountryList(){}
  
  private static CountryList instance = null;
  public static CountryList getInstance() {
    if(instance == null) 
      instance = new CountryList();
      
    return instance;
  } 
  
  public  native int[] GetCountryCodes();
  public  native int GetCountryCount();
  public  native String[] GetCountryNames();
  public  native String[] GetCountryPrefixes();
}
