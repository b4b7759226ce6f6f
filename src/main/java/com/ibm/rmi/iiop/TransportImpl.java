package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.Transport;

import com.ibm.CORBA.ras.Trc;

import com.ibm.CORBA.transport.TransportConnection;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TRANSIENT;

/**
 * The ORB's default transport: plain TCP sockets. Each listener has a thread that accepts
 * connections and hands them to the ORB's reader pool.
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
            startAccepting(ss);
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

    private void startAccepting(final ServerSocket ss) {
        Thread t = new Thread(orb.threadGroup(), new Runnable() {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        Connection conn = new Connection(orb, orb.getServerGIOP(), true);
                        open(conn, s);
                        ((TransportManager) orb.getTransport()).addConnection(conn);
                        orb.getReaderPool().startReader(conn);
                    } catch (Exception e) {
                        if (!ss.isClosed())
                            Trc.ffdc(e, CLASS, "accept:83");
                    }
                }
            }
        }, "ORB.listener:" + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private TransportConnection open(Connection conn, Socket s) throws IOException {
        s.setTcpNoDelay(true);
        SocketConnectionImpl tc = new SocketConnectionImpl(s, (TransportManager) orb.getTransport(), conn);
        conn.setStreams(s.getInputStream(), new BufferedOutputStream(s.getOutputStream()), tc);
        return tc;
    }

    /**
     * Connects within the ORB's ConnectTimeout; a peer that cannot be reached gives TRANSIENT.
     */
    public TransportConnection connect(Connection conn, String host, int port) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), orb.getConnectTimeout());
            return open(conn, s);
        } catch (IOException e) {
            close(s);
            if (Trc.enabled())
                Trc.info(Trc.FINE, "cannot connect to ", host, ":", Trc.str(port), ": ", e, CLASS, "connect:110");
            throw new TRANSIENT("cannot connect to " + host + ":" + port + ": " + e, 1229124359,
                                CompletionStatus.COMPLETED_NO);
        }
    }

    private static void close(java.io.Closeable ss) {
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
