package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;

import java.util.Map;

/**
 * Watches the connections' socket writes and closes a connection whose write has been blocked
 * for longer than the SocketWriteTimeout; the blocked writer then fails.
 */
public class SocketTimerThread extends Thread {
    private static final String CLASS = SocketTimerThread.class.getName();

    private final Map connectionTable;
    private final long writeTimeout;
    private volatile boolean shutdownPending = false;

    public SocketTimerThread(Map connectionTable, long writeTimeout) {
        super("SocketTimerThread");
        setDaemon(true);
        this.connectionTable = connectionTable;
        this.writeTimeout = writeTimeout;
    }

    public void setShutdownPending() {
        shutdownPending = true;
        interrupt();
    }

    public void run() {
        while (!shutdownPending) {
            try {
                Thread.sleep(writeTimeout);
            } catch (InterruptedException e) {
                continue;
            }
            Object[] conns;
            synchronized (connectionTable) {
                conns = connectionTable.values().toArray();
            }
            for (int i = 0; i < conns.length; i++) {
                Connection c = (Connection) conns[i];
                // A write seen blocked at two checks in a row has lasted at least one timeout.
                if (c.inWriteBlock) {
                    if (c.stuckInWriteBlock) {
                        if (Trc.enabled())
                            Trc.warn("Socket write timed out on ", c, CLASS, "run:46");
                        c.writeTimeoutOccured = true;
                        c.purge_calls();
                    } else {
                        c.stuckInWriteBlock = true;
                    }
                }
            }
        }
    }
}
