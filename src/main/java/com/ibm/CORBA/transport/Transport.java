package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

/**
 * The plugin that makes the ORB's connections.
 */
public interface Transport extends Plugin {
    /**
     * Listens on host and port (0: system assigned); returns the port listened on.
     */
    int createListener(String host, int port);

    void destroyListener(int port);

    /**
     * Opens a connection to host and port and hands its streams to conn.
     */
    TransportConnection connect(com.ibm.rmi.iiop.Connection conn, String host, int port);

    void shutdown();
}
