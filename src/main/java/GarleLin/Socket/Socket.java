/*
 * Routes native socket events to Java handlers through one shared instance. Start opens a socket
 * natively and, on success, registers the caller's ISocket handler under the handle found in
 * socketHandle[0]. The Socket* callbacks look up that handle and forward connect, data, error and
 * disconnect events. Error and disconnect remove the mapping, as Cancel does, so later events for
 * that handle are dropped silently.
 */
package GarleLin.Socket;

import app.log.TraceGuard;

import java.util.Hashtable;

public class Socket {

    /**
     * These codes are passed unchanged to NativeStart as its type argument.
     */
    public static final int SOCKET_TYPE_VSNASYNC = 0;
    public static final int SOCKET_TYPE_TPKT = 1;
    public static final int SOCKET_TYPE_RAW = 2;

    private static Socket instance = null;
    /**
     * Handle-to-handler map shared by Start, Cancel and the event callbacks; Hashtable
     * synchronizes each single call, but a check followed by a get is two calls.
     */
    private Hashtable<Integer, ISocket> sockets = new Hashtable<Integer, ISocket>();


    public static Socket getInstance() {
        if (instance == null) {
            instance = new Socket();
        }

        return instance;
    }

    private Socket()
    {
        super();
    }

    public native boolean NativeStart(int sockets[], int type, String host, int port);
    public native void NativeCancel(int socketHandle);


    public boolean Start(ISocket eventHandler, int[] socketHandle, int type, String host, int port) {

        TraceGuard.logError("NativeStart");
        // socketHandle[0] is read only after a true result, so the array must hold at least one
        // element; on failure no handler is registered.
        boolean result = this.NativeStart(socketHandle, type, host, port);
        if (result) {
            sockets.put(socketHandle[0], eventHandler);
        }

        return result;
    }


    public void Cancel(int socketHandle) {
        // The native cancel runs first, then the handler is dropped without being notified.
        this.NativeCancel(socketHandle);
        if (sockets.containsKey(socketHandle)) {
            sockets.remove(socketHandle);
        }
    }



    public native void Write(int socketHandle, byte[] buffer, int length);

    public void SocketConnected(int socketHandle) {
        if (sockets.containsKey(socketHandle)) {
            sockets.get(socketHandle).ISocketConnected(socketHandle);
        }
    }

    public void SocketData(int socketHandle, byte[] buffer, int length) {
        if (sockets.containsKey(socketHandle)) {
            sockets.get(socketHandle).ISocketData(socketHandle, buffer, length);
        }
    }

    /**
     * The handler is notified before it is removed. For example, after Start registers handle 5,
     * SocketError(5, ...) reaches that handler once, and a later SocketData(5, ...) finds no entry
     * and is ignored.
     */
    public void SocketError(int socketHandle, int error, int extra) {
        if (sockets.containsKey(socketHandle)) {
            sockets.get(socketHandle).ISocketError(socketHandle, error, extra);
            sockets.remove(socketHandle);
        }
    }

    public void SocketDisconnected(int socketHandle, int err) {
        if (sockets.containsKey(socketHandle)) {
            sockets.get(socketHandle).ISocketDisconnected(socketHandle, err);
            sockets.remove(socketHandle);
        }
    }
}
