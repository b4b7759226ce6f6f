package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.ReaderPool;

import java.util.ArrayList;
import java.util.List;

/**
 * The ORB's default reader pool: one reader thread per connection.
 */
public class ReaderPoolImpl implements ReaderPool {
    private final List readers = new ArrayList();

    public ReaderPoolImpl() {
    }

    public void init(com.ibm.CORBA.iiop.ORB orb) {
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
