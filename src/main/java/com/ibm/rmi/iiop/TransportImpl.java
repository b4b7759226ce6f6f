/*
 * Provides TCP listeners and client connections. createListener binds a ServerSocket and starts an
 * accept thread for it, keyed in listeners. Each accepted socket becomes a server-side Connection
 * that the TransportManager registers and the reader pool reads. Both accepted and connected
 * sockets go through open, which attaches the socket streams to the Connection. init must be
 * called first, since every other method uses orb.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.Transport;
import com.ibm.CORBA.transport.TransportConnection;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TRANSIENT;

/**
 * The ORB's default transport: plain TCP sockets. Each listener has a thread that accepts
 * connections and hands them to the ORB's reader pool.
 */
public class TransportImpl implements Transport {
    private static final String CLASS = TransportImpl.class.getName();

    /** Each listener with the thread that accepts on it. */
    private final Map listeners = new LinkedHashMap();
    private ORB orb;

    public void init(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public int createListener(String host, int port) {
        try {
            ServerSocket ss = new ServerSocket();
            // The backlog is the ORB's socket queue depth. Port 0 binds an ephemeral port, which
            // is why the actual local port is returned.
            ss.bind(new InetSocketAddress(host, port), orb.getSocketQueueDepth());
            if (Trc.enabled())
                Trc.info(Trc.FINE, "listening on ", ss.getLocalSocketAddress(), CLASS, "createListener:44");
            synchronized (listeners) {
                listeners.put(ss, startAccepting(ss));
            }
            return ss.getLocalPort();
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "createListener:47");
            // Bind failures surface as COMM_FAILURE with COMPLETED_NO.
            throw new COMM_FAILURE("cannot listen on " + host + ":" + port + ": " + e, 1229124358,
                                   CompletionStatus.COMPLETED_NO);
        }
    }

    public void destroyListener(int port) {
        stop(port);
    }

    /**
     * Closes the listeners on port (all of them when port is -1) and waits a bounded time for
     * their threads, so that nothing is accepted on them any more.
     */
    private void stop(int port) {
        Map stopped = new LinkedHashMap();
        // Entries are removed under the lock, but closing and joining happen outside it, so a slow
        // join never blocks createListener.
        synchronized (listeners) {
            for (Iterator it = listeners.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // -1 selects every listener; otherwise only those bound to the given local port
                // are stopped.
                if (port == -1 || ((ServerSocket) e.getKey()).getLocalPort() == port) {
                    stopped.put(e.getKey(), e.getValue());
                    it.remove();
                }
            }
        }
        for (Iterator it = stopped.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // Closing the socket makes the blocked accept throw, and the accept loop then sees
            // isClosed and exits; join waits at most 5 s for it.
            close((ServerSocket) e.getKey());
            try {
                ((Thread) e.getValue()).join(5000);
            } catch (InterruptedException ie) {
                // the listener is closed; its thread ends by itself
            }
        }
    }

    private Thread startAccepting(final ServerSocket ss) {
        Thread t = new Thread(orb.threadGroup(), new Runnable() {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        // A socket accepted while the listener was being closed is closed instead
                        // of served.
                        if (ss.isClosed()) {
                            close(s);
                            break;
                        }
                        // true marks a server-side connection; TransportManager.getConnection
                        // opens client ones with false.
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
        return t;
    }

    private TransportConnection open(Connection conn, Socket s) throws IOException {
        // TCP_NODELAY sends small GIOP messages without Nagle's delay.
        s.setTcpNoDelay(true);
        SocketConnectionImpl tc = new SocketConnectionImpl(s, (TransportManager) orb.getTransport(), conn);
        // The output is buffered, so bytes reach the socket only when the stream flushes or its
        // buffer fills.
        conn.setStreams(s.getInputStream(), new BufferedOutputStream(s.getOutputStream()), tc);
        return tc;
    }

    /**
     * Connects within the ORB's ConnectTimeout; a peer that cannot be reached gives TRANSIENT.
     */
    public TransportConnection connect(Connection conn, String host, int port) {
        Socket s = new Socket();
        try {
            // A ConnectTimeout of 0 means waiting without limit, as Socket.connect defines.
            s.connect(new InetSocketAddress(host, port), orb.getConnectTimeout());
            return open(conn, s);
        } catch (IOException e) {
            // The unconnected socket is closed before the failure is turned into TRANSIENT,
            // COMPLETED_NO, since nothing was sent.
            close(s);
            if (Trc.enabled())
                Trc.info(Trc.FINE, "cannot connect to ", host, ":", Trc.str(port), ": ", e, CLASS, "connect:110");
            throw new TRANSIENT("cannot connect to " + host + ":" + port + ": " + e, 1229124359,
                                CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Closeable lets one helper close both Socket and ServerSocket.
     */
    private static void close(java.io.Closeable ss) {
        try {
            ss.close();
        } catch (IOException e) {
            // closed either way
        }
    }

    /**
     * Closes the listeners.
     */
    public void shutdown() {
        // -1 stops every listener.
        stop(-1);
    }
}
