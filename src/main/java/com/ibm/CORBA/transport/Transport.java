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

    void shutdown();
}
