package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.Profile;
import com.ibm.rmi.ServerGIOP;

import java.util.Hashtable;

/**
 * Keeps the ORB's connections and listeners over the transport plugin.
 */
public class TransportManager implements TransportInterface {
    private static final String CLASS = TransportManager.class.getName();

    private final ORB orb;
    private final ServerGIOP server;
    private final Hashtable connectionTable = new Hashtable();
    private final Object connectLock = new Object();
    private Transport transport;
    private boolean channelFramework = false;
    private int serverPort = -1;
    private Profile serverProfile;

    public TransportManager(ORB orb, ServerGIOP server) {
        this.orb = orb;
        this.server = server;
    }

    public synchronized void setTransport(Transport transport) {
        this.transport = transport;
    }

    void setChannelFramework(boolean on) {
        channelFramework = on;
    }

    /**
     * The client connection to host and port: an established one is reused, else a new one is
     * opened and read by the ORB's reader pool, or opened and read by the channel.
     */
    public Connection getConnection(String host, int port) {
        String key = host + ":" + port;
        Connection conn = (Connection) connectionTable.get(key);
        if (conn != null && !conn.isClosed())
            return conn;
        // No connection lock is taken while the table is locked: a closing connection locks
        // itself, then the table.
        synchronized (connectLock) {
            conn = (Connection) connectionTable.get(key);
            if (conn != null && !conn.isClosed())
                return conn;
            conn = new Connection(orb, server, false);
            if (channelFramework)
                channel().connect(conn, host, port);
            else
                transport.connect(conn, host, port);
            connectionTable.put(key, conn);
        }
        if (!channelFramework)
            orb.getReaderPool().startReader(conn);
        if (Trc.enabled())
            Trc.info(Trc.FINE, "new connection ", conn, CLASS, "getConnection:58");
        cleanUpIdle(conn);
        return conn;
    }

    /** Keeps a connection that a peer opened. */
    public void addConnection(Connection conn) {
        connectionTable.put(conn, conn);
        cleanUpIdle(conn);
    }

    /**
     * Past MaxOpenConnections, closes idle connections other than the new one until no more than
     * MinOpenConnections are left.
     */
    private void cleanUpIdle(Connection newest) {
        if (connectionTable.size() <= orb.getHighWaterMark())
            return;
        Object[] conns = connectionTable.values().toArray();
        for (int i = 0; i < conns.length && connectionTable.size() > orb.getLowWaterMark(); i++) {
            Connection c = (Connection) conns[i];
            if (c == newest || c.isBusy())
                continue;
            try {
                c.cleanUp();
                removeConnection(c);
            } catch (Exception e) {
                // busy after all: it stays
                if (Trc.enabled())
                    Trc.info(Trc.FINE, "not cleaned up: ", c, " ", e, CLASS, "cleanUpIdle:95");
            }
        }
    }

    public void removeConnection(Connection conn) {
        synchronized (connectionTable) {
            connectionTable.values().remove(conn);
        }
    }

    /**
     * The connections by "host:port" (client) or by themselves (server); the socket timer
     * watches their writes.
     */
    public Hashtable getConnectionTable() {
        return connectionTable;
    }

    /**
     * Starts the ORB's listener on its server host and listener port, once; the channel has a
     * listener of its own.
     */
    public synchronized void initTransports() {
        if (serverPort < 0)
            serverPort = channelFramework ? channel().getListenerPort()
                                          : transport.createListener(orb.getORBServerHost(), orb.getListenerPort());
    }

    private IIOPChannelPlugin channel() {
        return (IIOPChannelPlugin) orb.getPlugin(IIOPChannelPlugin.class.getName());
    }

    /**
     * The profile of the ORB's own references; the listener is started first if need be.
     */
    public synchronized Profile getServerIIOPProfile() {
        initTransports();
        if (serverProfile == null)
            serverProfile = Profile.server(orb, orb.getORBServerHost(), serverPort);
        return serverProfile;
    }

    public void createListener(int port) {
        transport.createListener(orb.getORBServerHost(), port);
    }

    public void destroyListener(int port) {
        transport.destroyListener(port);
    }

    /**
     * Closes every connection and shuts the transport down; also run at JVM exit.
     */
    public void shutdown() {
        if (Trc.enabled())
            Trc.begin(Trc.FINE, CLASS, "shutdown:56");
        Transport t;
        synchronized (this) {
            t = transport;
        }
        if (t != null)
            t.shutdown();
        Object[] conns;
        synchronized (connectionTable) {
            conns = connectionTable.values().toArray();
            connectionTable.clear();
        }
        for (int i = 0; i < conns.length; i++)
            ((Connection) conns[i]).purge_calls();
        synchronized (this) {
            serverPort = -1;
            serverProfile = null;
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINE, CLASS, "shutdown:64");
    }
}
