package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.SocketConnection;

import java.io.IOException;
import java.net.Socket;

/**
 * A connection of the default transport: a TCP socket.
 */
public class SocketConnectionImpl implements SocketConnection {
    private final Socket socket;
    private final TransportManager manager;
    private final Connection conn;

    public SocketConnectionImpl(Socket socket, TransportManager manager, Connection conn) {
        this.socket = socket;
        this.manager = manager;
        this.conn = conn;
    }

    public Socket getSocket() { return socket; }
    public int getLocalPort() { return socket.getLocalPort(); }
    public String getLocalHost() { return socket.getLocalAddress().getHostAddress(); }
    public int getRemotePort() { return socket.getPort(); }
    public String getRemoteHost() { return socket.getInetAddress().getHostAddress(); }
    public Object getConnectionData() { return socket; }

    public String getConnectionParameterString() {
        return getLocalHost() + ":" + getLocalPort() + "->" + getRemoteHost() + ":" + getRemotePort();
    }

    /**
     * Closes the socket and forgets the connection.
     */
    public void removeConnection() {
        manager.removeConnection(conn);
        try {
            socket.close();
        } catch (IOException e) {
            // closed either way
        }
    }

    /**
     * A write to a socket that is already closed fails before any byte is queued.
     */
    public void preWrite(boolean streamIsReused) {
        if (socket.isClosed() || socket.isOutputShutdown())
            throw new org.omg.CORBA.COMM_FAILURE("socket closed: " + this, 1229124368,
                                                 org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    /**
     * A socket needs nothing before a reply is awaited: the connection's reader thread takes the
     * reply, or fails the call when the socket closes.
     */
    public void preReply() {
    }

    public String toString() {
        return socket.isClosed() ? "closed socket" : getConnectionParameterString();
    }
}
