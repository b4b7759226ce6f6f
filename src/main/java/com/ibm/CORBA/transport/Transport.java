package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

/**
 * The plugin that makes the ORB's connections.
 */
public interface Transport extends Plugin {
    void shutdown();
}
