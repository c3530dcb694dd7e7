/*
 * Holds one provider record whose six values are stored through the setters when the constructor
 * runs; only ranking, maxRate, name and serviceId have getters, so url and domain can be written
 * but not read back.
 */
package app.providers;

public class ProviderEntry {
  private String name;
  private String url;
  private String domain;
  private int ranking;
  private int maxRate;
  private int serviceId;

  /**
   * Package-private, so only classes in app.providers can create entries; arguments map by
   * position to name, url, domain, ranking, maxRate and serviceId.
   */
  ProviderEntry(String providerName, String providerURL, String providerDomain,
                int ProviderRaning, int maxRateServiceProvider, int serviceIdentifier) {
    setName(providerName);
    setUrl(providerURL);
    setDomain(providerDomain);
    setRanking(ProviderRaning);
    setMaxRate(maxRateServiceProvider);
    setServiceId(serviceIdentifier);
  }

  public int getRanking() {
    return ranking;
  }

  public int getMaxRate() {
    return maxRate;
  }

  public String getName() {
    return name;
  }

  public int getServiceId() {
    return serviceId;
  }

  public void setRanking(int ranking) {
    this.ranking = ranking;
  }

  public void setMaxRate(int maxRate) {
    this.maxRate = maxRate;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setServiceId(int serviceId) {
    this.serviceId = serviceId;
  }
}
