package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.Trc;

/**
 * Runs a deferred DII request on its own thread and tells the ORB when its reply is in.
 */
public class AsynchInvoke implements Runnable {
    private static final String CLASS = AsynchInvoke.class.getName();

    private final ORB orb;
    private final RequestImpl request;
    private final boolean notifyORB;

    public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyORB) {
        this.orb = orb;
        this.request = request;
        this.notifyORB = notifyORB;
    }

    public void run() {
        request.invoke();
        if (Trc.enabled()) {
            Trc.info(Trc.FINE, "reply in for ", request.operation(), CLASS, "run:24");
        }
        if (notifyORB) {
            orb.notifyResponse();
        }
    }
}
