/*
 * Callbacks for a socket, each naming it by its handle: connected, received bytes with a count,
 * errors with an extra code, and disconnected.
 */
package GarleLin.Socket;

/**
 * Events of a socket opened with Socket.Start, routed by its handle.
 */
public interface ISocket
{
    void ISocketConnected( int socketHandle );

    void ISocketData( int socketHandle, byte[] buffer, int length );

    void ISocketError( int socketHandle, int error, int extra );

    void ISocketDisconnected( int socketHandle, int error );
}
