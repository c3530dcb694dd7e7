package app.net.conn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.log.TraceGuard;

import net.selladex.voip.ReferenceHandler;
import net.selladex.voip.TcpThread;

/**
 * TCP version of the same registry. It has the same unsynchronised singleton and synchronised
 * map, and its threads run at default priority.
 */
public class TcpConnectionManager implements ReferenceHandler {

    Map<Integer, TcpThread> requests = Collections.synchronizedMap(new HashMap<Integer, TcpThread>());

    private static TcpConnectionManager instance;

    private TcpConnectionManager() {
    }

    public static TcpConnectionManager getInstance() {
        if (instance == null) {
            instance = new TcpConnectionManager();
        }
        return instance;
    }

    @Override
    public void handleReference(int systemReference) {
        TraceGuard.enter();
        try {
            TraceGuard.logFormatted(this, "IAsyncTcpClosedConnectionClosed - iSystemReference=%d", systemReference);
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
            TcpThread request = requests.get(clientReference);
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
            TcpThread request = requests.get(clientReference);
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
    * @param address TCP server IP address
    * @param port TCP server port
    */
    public void connect(int clientReference, String address, int port, TcpListener sink) {
        TraceGuard.enter();
        try {
            TraceGuard.logFormatted(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", clientReference,
                    address, port);
            //construct request
            TcpThread request = new TcpThread(clientReference, sink, this, address, port);
            //construct thread
            Thread t = new Thread(request);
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
        TcpThread request = requests.get(clientReference);
        //send the payload
        if (request != null) request.write(payload);
    }
}
