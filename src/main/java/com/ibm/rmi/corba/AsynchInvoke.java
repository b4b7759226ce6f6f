package com.ibm.rmi.corba;

/**
 * Runs a deferred DII request on its own thread and tells the ORB when its reply is in.
 */
public class AsynchInvoke implements Runnable {
    private final ORB orb;
    private final RequestImpl request;
    private final boolean notifyORB;

    public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyORB) {
        this.orb = orb;
        this.request = request;
        this.notifyORB = notifyORB;
    }

    public void run() {
        throw new org.omg.CORBA.NO_IMPLEMENT("pending");
    }
}
