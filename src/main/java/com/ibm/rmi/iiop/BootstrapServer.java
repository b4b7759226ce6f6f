package com.ibm.rmi.iiop;

import java.util.Properties;

/**
 * Answers other ORBs' bootstrap requests for this ORB's initial references.
 */
public class BootstrapServer {
    private final ORB orb;
    private final int port;
    private final Properties properties;

    public BootstrapServer(ORB orb, Properties properties) {
        this(orb, 0, properties);
    }

    public BootstrapServer(ORB orb, int port, Properties properties) {
        this.orb = orb;
        this.port = port;
        this.properties = properties == null ? new Properties() : properties;
    }
}
