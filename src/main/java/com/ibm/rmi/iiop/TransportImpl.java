package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.Transport;

import com.ibm.CORBA.ras.Trc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * The ORB's default transport: plain TCP sockets.
 */
public class TransportImpl implements Transport {
    private static final String CLASS = TransportImpl.class.getName();

    private final List listeners = new ArrayList();
    private ORB orb;

    public TransportImpl() {
    }

    public void init(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public int createListener(String host, int port) {
        try {
            ServerSocket ss = new ServerSocket();
            ss.bind(new InetSocketAddress(host, port), orb.getSocketQueueDepth());
            synchronized (listeners) {
                listeners.add(ss);
            }
            if (Trc.enabled())
                Trc.info(Trc.FINE, "listening on ", ss.getLocalSocketAddress(), CLASS, "createListener:44");
            return ss.getLocalPort();
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "createListener:47");
            throw new COMM_FAILURE("cannot listen on " + host + ":" + port + ": " + e, 1229124358,
                                   CompletionStatus.COMPLETED_NO);
        }
    }

    public void destroyListener(int port) {
        ServerSocket[] all;
        synchronized (listeners) {
            all = (ServerSocket[]) listeners.toArray(new ServerSocket[listeners.size()]);
        }
        for (int i = 0; i < all.length; i++) {
            if (all[i].getLocalPort() == port) {
                synchronized (listeners) {
                    listeners.remove(all[i]);
                }
                close(all[i]);
            }
        }
    }

    private static void close(ServerSocket ss) {
        try {
            ss.close();
        } catch (IOException e) {
            // The listener is gone either way.
        }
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
        for (int i = 0; i < all.length; i++)
            close(all[i]);
    }
}
