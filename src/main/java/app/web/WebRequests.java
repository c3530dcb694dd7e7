/*
 * startRequest returns at once. A new thread opens the URL, reads the whole response body and
 * reports the status, error kind, body and error text through the callback exactly once, whether
 * or not the request succeeds.
 */
package app.web;

import GarleLin.CLock;

import app.log.TraceLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs the web requests the core asks the app to make, each as a GET on its own worker thread.
 * The result goes to the callback under the core's lock, since the callback hands it to the core.
 */
public class WebRequests {
    private static final WebRequests instance = new WebRequests();
    private static final int TIMEOUT_MS = 30000;

    public static WebRequests getInstance() {
        return instance;
    }

    private WebRequests() {
    }

    public void startRequest(final int requestId, final String url, final WebRequestCallback callback) {
        TraceLog.verbose("WEBREQUESTS", "startRequest(" + requestId + ") -> " + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These defaults describe the no-response case. They stay as they are if opening
                // or connecting throws.
                int status = -1;
                int error = 2;
                byte[] body = new byte[0];
                String errorText = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestMethod("GET");
                    status = connection.getResponseCode();
                    // A non-2xx body comes from the error stream. That stream can be null, in
                    // which case the body stays empty.
                    InputStream in = (status >= 200 && status < 300) ? connection.getInputStream() : connection.getErrorStream();
                    if (in != null) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[4096];
                        int n;
                        // Reads in 4096-byte chunks until end of stream.
                        while ((n = in.read(chunk)) != -1) {
                            buffer.write(chunk, 0, n);
                        }
                        in.close();
                        body = buffer.toByteArray();
                    }
                    if (status >= 200 && status < 300) {
                        error = 0;
                    } else {
                        error = 1;
                        errorText = "HTTP " + status + " " + connection.getResponseMessage();
                    }
                } catch (Exception e) {
                    TraceLog.debugWithCause("WEBREQUESTS", "Request " + requestId + " failed", e);
                    // Status keeps whatever was already read. If getResponseCode returned 200 but
                    // reading the body then threw, the callback gets status 200 with error 2.
                    errorText = e.toString();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                TraceLog.verbose("WEBREQUESTS", "Request " + requestId + " done, status: " + status + ", error: " + error + ", bytes: " + body.length);
                // The lock covers only the callback, so the network wait happens without it.
                CLock.getInstance().myLock();
                try {
                    callback.onRegistrationResult(status, error, body, body.length, errorText);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        }).start();
    }
}
