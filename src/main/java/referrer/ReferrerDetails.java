/*
 * Read-only view over a Bundle of install referrer data, looked up by fixed keys. An absent key
 * yields 0 from the long getters and null from getInstallReferrerValue.
 */
package referrer;

import android.os.Bundle;

/** Contains information about Install referrer. */
public class ReferrerDetails {

  private final Bundle extras;

  public long getInstallBeginTimestampSeconds() {
    return extras.getLong("install_begin_timestamp_seconds");
  }
  

  public String getInstallReferrerValue() {
    return extras.getString("install_referrer");
  }
  

  public long getReferrerClickTimestampSeconds() {
    return extras.getLong("referrer_click_timestamp_seconds");
  }

  public ReferrerDetails(Bundle extras) {
    this.extras = extras;
  }
}
