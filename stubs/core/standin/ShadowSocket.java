package standin;

import GarleLin.Socket.Socket;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.Socket (libGarleLin, which can't be had): the network
 * trace sink's TCP connection, opened through the app's connection layer, to 127.0.0.1 only.
 * Socket events reach the app on the core thread.
 */
@Implements(value = Socket.class, isInAndroidSdk = false)
public class ShadowSocket {

    @Implementation
    protected boolean NativeStart(int[] sockets, int type, String host, int port) {
        if (!"127.0.0.1".equals(host)) return false;
        int h = Core.ref();
        sockets[0] = h;
        Core.post(() -> {
            Core.links.put(h, new Core.Link() {
                public void connected() { Socket.getInstance().SocketConnected(h); }
                public void data(byte[] data) { Socket.getInstance().SocketData(h, data, data.length); }
                public void closed(int code, String reason) { Core.links.remove(h); Socket.getInstance().SocketDisconnected(h, code); }
            });
            if (!Core.cg().ConnectionsStartTcpConnection(h, host, port)) {
                Core.links.remove(h);
                Socket.getInstance().SocketError(h, 1, 0);
            }
        });
        return true;
    }

    @Implementation
    protected void Write(int socketHandle, byte[] buffer, int length) {
        if (Core.links.containsKey(socketHandle)) Core.cg().ConnectionsSendData(socketHandle, Arrays.copyOf(buffer, length), length);
    }

    @Implementation
    protected void NativeCancel(int socketHandle) {
        if (Core.links.remove(socketHandle) != null) Core.post(() -> Core.cg().ConnectionsCancelConnection(socketHandle, "cancel"));
    }
}
