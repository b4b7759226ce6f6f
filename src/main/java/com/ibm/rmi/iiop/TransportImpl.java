package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * The ORB's default transport: plain TCP sockets.
 */
public class TransportImpl implements Transport {
    private final List listeners = new ArrayList();
    private com.ibm.CORBA.iiop.ORB orb;

    public TransportImpl() {
    }

    public void init(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /**
     * Closes the listeners.
     */
    public void shutdown() {
        ServerSocket[] all;
        synchronized (listeners) {
            all = (ServerSocket[]) listeners.toArray(new ServerSocket[listeners.size()]);
            listeners.clear();
        }
        for (int i = 0; i < all.length; i++) {
            try {
                all[i].close();
            } catch (IOException e) {
                // The listener is gone either way.
            }
        }
    }
}
