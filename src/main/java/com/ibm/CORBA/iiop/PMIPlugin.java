/*
 * Plugin with hooks for a new request, a completed request and marshalling time in milliseconds.
 */
package com.ibm.CORBA.iiop;

public interface PMIPlugin extends Plugin {
    void postRequestMarshalling(long marshalMillis);
    void newRequest();
    void requestCompleted();
}
