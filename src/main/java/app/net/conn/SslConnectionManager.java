package app.net.conn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.log.TraceGuard;

import net.selladex.voip.ReferenceListener;
import net.selladex.voip.SslThread;

/**
 * Process-wide registry of SSL request threads, keyed by client reference. getInstance uses no
 * synchronisation, so two threads that race on the first call can each create an instance.
 */
public class SslConnectionManager implements ReferenceListener {

    /**
     * A synchronised map that connection threads change through onReference while the caller changes
     * it too.
     */
    Map<Integer, SslThread> requests = Collections.synchronizedMap(new HashMap<Integer, SslThread>());

    private static SslConnectionManager instance;

    private SslConnectionManager() {
    }

    public static SslConnectionManager getInstance() {
        if (instance == null) {
            instance = new SslConnectionManager();
        }
        return instance;
    }

    @Override
    public void onReference(int systemReference) {
        TraceGuard.enter();
        try {
            TraceGuard.logFormatted(this, "IAsyncSslClosedConnectionClosed - iSystemReference=%d", systemReference);
            //remove request
            requests.remove(systemReference);
        } finally {
            TraceGuard.exit();
        }
    }

    /**
    * Cancel request
    *
    * @param clientReference Client reference
    */
    public void cancel(int clientReference) {
        TraceGuard.enter();
        try {
            TraceGuard.logFormatted(this, "Cancel - iClientReference=%d", clientReference);
            //locate request
            SslThread request = requests.get(clientReference);
            //cancel request
            if (request != null) request.reset();
            //remove request
            requests.remove(clientReference);
        } finally {
            TraceGuard.exit();
        }
    }

    /**
    * Close request
    *
    * @param clientReference Client reference
    */
    public void close(int clientReference) {
        TraceGuard.enter();
        try {
            TraceGuard.logFormatted(this, "Close - iClientReference=%d", clientReference);
            //locate request
            SslThread request = requests.get(clientReference);
            //close connection
            if (request != null) request.close();
            //remove request
            requests.remove(clientReference);
        } finally {
            TraceGuard.exit();
        }
    }

    /**
    * Connect request
    *
    * @param clientReference Client reference
    * @param address SSL/TLS server IP address
    * @param port SSL/TLS server port
    * @param sslServerCert SSL service name
    */
    public void connect(int clientReference, String address, int port, String sslServerCert, SslListener sink) {
        TraceGuard.enter();
        try {
            TraceGuard.logFormatted(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d, sSslServiceName=%s",
                    clientReference, address, port, sslServerCert);
            //construct request
            SslThread request = new SslThread(clientReference, sink, this, address, port, sslServerCert);
            //construct thread
            Thread t = new Thread(request);
            //priority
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
        //locate request
        SslThread request = requests.get(clientReference);
        //send the payload
        if (request != null) request.write(payload);
    }
}
