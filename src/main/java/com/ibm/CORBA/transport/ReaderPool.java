package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

/**
 * The plugin that runs the readers of the ORB's connections.
 */
public interface ReaderPool extends Plugin {
    /**
     * Reads the connection's messages until it closes.
     */
    void startReader(com.ibm.rmi.iiop.Connection conn);
}
