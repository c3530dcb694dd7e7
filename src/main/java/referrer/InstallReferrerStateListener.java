package referrer;

/** Listener to the connection state of the install referrer service. */
public interface InstallReferrerStateListener {

  /**
   * Reports the result of startConnection as a response code.
   */
  void onInstallReferrerSetupFinished(int responseCode);

  void onInstallReferrerServiceDisconnected();
}
