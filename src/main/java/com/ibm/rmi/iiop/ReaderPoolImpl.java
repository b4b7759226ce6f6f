package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;

import java.util.ArrayList;
import java.util.List;

/**
 * The ORB's default reader pool: one reader thread per connection.
 */
public class ReaderPoolImpl implements ReaderPool {
    private static final String CLASS = ReaderPoolImpl.class.getName();

    private final List readers = new ArrayList();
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
                } finally {
                    synchronized (readers) {
                        readers.remove(Thread.currentThread());
                    }
                }
            }
        }, name + ":" + conn.hashCode());
        t.setDaemon(true);
        synchronized (readers) {
            readers.add(t);
        }
        t.start();
    }

    /**
     * Stops the reader threads.
     */
    public void shutdown() {
        Thread[] all;
        synchronized (readers) {
            all = (Thread[]) readers.toArray(new Thread[readers.size()]);
            readers.clear();
        }
        for (int i = 0; i < all.length; i++)
            all[i].interrupt();
    }
}
