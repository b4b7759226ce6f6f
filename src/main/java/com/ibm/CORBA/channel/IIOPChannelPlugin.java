package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.Plugin;

/**
 * The host's IIOP channel, which owns the connections in channel-framework mode.
 */
public interface IIOPChannelPlugin extends Plugin {
    ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy();

    /**
     * The port the channel accepts the ORB's connections on.
     */
    int getListenerPort();

    /**
     * Opens a channel connection to host and port and sets its context into conn.
     */
    void connect(com.ibm.rmi.iiop.Connection conn, String host, int port);
}
