package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * An outstanding call: the reply, or the exception that ends it, once it arrives.
 */
public class OutCallDesc {
    private Object response;
    private boolean responseSet;

    public synchronized void setResponse(Object response) {
        this.response = response;
        responseSet = true;
        notifyAll();
    }

    public synchronized Object getResponse() {
        return response;
    }

    public synchronized boolean isResponseSet() {
        return responseSet;
    }

    /**
     * Waits until a response is set or ms milliseconds have passed; 0 waits without limit.
     */
    public synchronized void waitForResponse(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!responseSet) {
            if (ms == 0) {
                wait();
            } else {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return;
                wait(left);
            }
        }
    }

    public synchronized SystemException getResponseException() {
        return response instanceof SystemException ? (SystemException) response : null;
    }
}
