package dynamictest;

/**
 * Outcome of a dynamic test run: the downloaded test's name and version when it passed, or the
 * error that stopped the download or the run.
 */
public interface DiagnoseListener {
    void onSuccess(String testName, String testVersion);

    void onError(Throwable error);
}
