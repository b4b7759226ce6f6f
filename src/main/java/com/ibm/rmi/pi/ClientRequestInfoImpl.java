package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;

/**
 * What client request interceptors see of a request and its outcome.
 */
public class ClientRequestInfoImpl {
    private ClientResponse reply;
    private org.omg.CORBA.Object forward;
    private Throwable exception;

    public void setReply(ClientResponse reply) {
        this.reply = reply;
    }

    public void setLocationForward(org.omg.CORBA.Object forward) {
        this.forward = forward;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
