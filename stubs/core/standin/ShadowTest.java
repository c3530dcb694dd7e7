package standin;

import GarleLin.Test.Test;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.Test (libGarleLin, which can't be had): the connection
 * diagnosis. It checks, through the app's connection layer, the configured server, the link and
 * a request round trip, the provider's web server and a media echo over UDP, reporting each step
 * and then the outcome on the core thread through CGarleLin's Test* callbacks.
 */
@Implements(value = Test.class, isInAndroidSdk = false)
public class ShadowTest {
    /** Where the core asks the user to mail a failed test's report: the provider's test desk. */
    static final String REPORT_ADDRESS = "testreport@program.example";

    @Implementation
    protected void SipTest() {
    }

    @Implementation
    protected void Start(int[] iTestReference, String aWampTestServerConnectionName) {
        int ref = Core.ref();
        iTestReference[0] = ref;
        StringBuilder report = new StringBuilder();
        Core.post(() -> {
            step(ref, report, "Server", Core.serverSetting != null ? "configured" : "not configured");
            long sent = System.currentTimeMillis();
            Core.request("ping", Core.j(), ref, a -> {
                boolean link = a.optInt("error") == 0;
                step(ref, report, "Connection", link ? "ok, " + (System.currentTimeMillis() - sent) + " ms" : "failed: " + a.optString("text"));
                if (!link) { finish(ref, report, false, false); return; }
                String url = "http://127.0.0.1:" + Core.serverPort() + "/status";
                int web = Core.ref();
                Core.webRequests.put(web, body -> {
                    step(ref, report, "Web", "ok".equals(body) ? "ok" : "failed");
                    echo(ref, report, a.optInt("media"));
                });
                if (!Core.cg().ConnectionsStartWebRequest(web, url)) { Core.webRequests.remove(web); step(ref, report, "Web", "failed"); echo(ref, report, a.optInt("media")); }
            });
        });
    }

    /** Sends one datagram to the media port and waits two seconds for its echo. */
    static void echo(int ref, StringBuilder report, int port) {
        int media = Core.ref();
        boolean[] heard = {false};
        Core.links.put(media, new Core.Link() {
            public void connected() { }
            public void data(byte[] data) { heard[0] = true; }
            public void closed(int code, String reason) { }
        });
        Core.cg().ConnectionsStartUdpConnection(media, "127.0.0.1", port, true);
        byte[] probe = ByteBuffer.allocate(8).putInt(0).putInt(ref).array();
        for (int delay = 200; delay < 2000; delay += 400)   // the app opens the socket on its own thread
            Core.later(delay, () -> { if (!heard[0]) Core.cg().ConnectionsSendData(media, probe, probe.length); });
        Core.later(2000, () -> {
            Core.links.remove(media);
            Core.cg().ConnectionsCancelConnection(media, "test done");
            step(ref, report, "Audio", heard[0] ? "ok" : "no echo");
            finish(ref, report, true, heard[0]);
        });
    }

    static void step(int ref, StringBuilder report, String name, String result) {
        if (Core.cancelled.contains(ref)) return;
        report.append(name).append(": ").append(result).append('\n');
        Core.cg().TestTestDataEachStep(ref, name, result);
    }

    static void finish(int ref, StringBuilder report, boolean connection, boolean audio) {
        if (Core.cancelled.remove(ref)) return;
        if (connection && audio && report.indexOf("failed") < 0) Core.cg().TestResultOk(ref);
        else Core.cg().TestResultFailed(ref, connection, audio, REPORT_ADDRESS, "Connection test report", report.toString());
    }

    @Implementation
    protected void Cancel(int iTestReference) {
        Core.cancelled.add(iTestReference);
    }
}
