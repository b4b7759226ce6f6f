/*
 * init must run before startReader, because it supplies the thread group and the name prefix. Each
 * thread name is that prefix with the connection's hash code appended. Threads are daemons, so
 * they do not keep the JVM alive. Each loops until the connection closes or doReaderWorkOnce
 * throws.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;

/**
 * The ORB's default reader pool: one reader thread per connection.
 */
public class ReaderPoolImpl implements ReaderPool {
    private static final String CLASS = ReaderPoolImpl.class.getName();

    private ThreadGroup group;
    private String name;

    public void init(com.ibm.CORBA.iiop.ORB orb) {
        group = orb.threadGroup();
        name = "ORB.reader:" + orb.getORBId();
    }

    public void startReader(final Connection conn) {
        Thread t = new Thread(group, new Runnable() {
            public void run() {
                try {
                    while (!conn.isClosed())
                        conn.doReaderWorkOnce();
                } catch (Exception e) {
                    // doReaderWorkOnce has purged the connection.
                    if (Trc.enabled())
                        Trc.info(Trc.FINE, "reader ends: ", e, CLASS, "run:37");
                }
            }
        }, name + ":" + conn.hashCode());
        t.setDaemon(true);
        t.start();
    }
}
