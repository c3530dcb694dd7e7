package app.net.conn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.log.TraceGuard;

import net.selladex.voip.AsyncUdpThread;
import net.selladex.voip.ReferenceReleaseListener;

/**
 * UDP registry. cancel and send quietly ignore unknown references.
 */
public class UdpConnectionManager implements ReferenceReleaseListener {

    Map<Integer, AsyncUdpThread> requests = Collections.synchronizedMap(new HashMap<Integer, AsyncUdpThread>());

    private static UdpConnectionManager instance;

    private UdpConnectionManager() {
    }

    public static UdpConnectionManager getInstance() {
        if (instance == null) {
            instance = new UdpConnectionManager();
        }
        return instance;
    }

    @Override
    public void onReleased(int systemReference) {
        TraceGuard.enter();
        try {
            TraceGuard.logFormatted(this, "IAsyncUdpClosedConnectionClosed - iSystemReference=%d", systemReference);
            // Remove request
            requests.remove(systemReference);
        } finally {
            TraceGuard.exit();
        }
    }

    /**
    * Cancel request
    *
    * @param clientReference Client reference
    * @param bindIp Bind IP address
    */
    public void cancel(int clientReference, String bindIp) {
        TraceGuard.enter();
        try {
            TraceGuard.logFormatted(this, "Cancel - iClientReference=%d", clientReference);
            //locate request
            AsyncUdpThread request = requests.get(clientReference);
            if (request != null) {
              //cancel request
              request.cancel(bindIp);
              //remove request
              requests.remove(clientReference);
            }
        } finally {
            TraceGuard.exit();
        }
    }

    /**
     * Connect request
     * 
     * @param clientReference Client reference
     * @param address IP address
     * @param port Port
     * @param vtp The vtp flag passed to the request
     */
    public void connect(int clientReference, String address, int port, UdpListener sink, boolean vtp) {
        TraceGuard.enter();
        try {
            TraceGuard.logFormatted(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", clientReference,
                    address, port);
            //construct request
            AsyncUdpThread request = new AsyncUdpThread(clientReference, sink, this, address, port, vtp);
            //construct thread
            Thread t = new Thread(request);
            //make priority 10 (max)
            t.setPriority(Thread.MAX_PRIORITY);
            //store request
            requests.put(clientReference, request);
            //start thread
            t.start();
        } finally {
            TraceGuard.exit();
        }
    }

    /**
    * Send request
    *
    * @param clientReference Client reference
    * @param payload Payload
    */
    public void send(int clientReference, byte[] payload) {
        // Locate request
        AsyncUdpThread request = requests.get(clientReference);
        // Writes to a reference that is unknown or already released are dropped without an error.
        if (request != null) {
            // Send the payload
            request.write(payload);
        }
    }
}
