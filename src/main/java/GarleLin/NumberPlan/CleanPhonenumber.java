/*
 * Holds one phone number in two string forms, fully cleaned and with readability characters kept;
 * both are set in the constructor and only read afterwards.
 */
package GarleLin.NumberPlan;

public class CleanPhonenumber
{
  private String completeCleaned;
  private String withReadabilityChars;
  
  public CleanPhonenumber (String completeCleaned, String withReadabilityChars) {
    this.completeCleaned       = completeCleaned;
    this.withReadabilityChars  = withReadabilityChars;
  }
  
  public String getCompleteCleaned() {
    return completeCleaned;
  }
  
  public String getWithReadabilityChars() {
    return withReadabilityChars;
  }
}
