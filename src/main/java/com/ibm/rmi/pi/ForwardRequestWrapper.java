package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Carries a ForwardRequest raised while a request is dispatched, so that the ORB answers with a
 * location forward.
 */
public class ForwardRequestWrapper extends RuntimeException {
    public ForwardRequest forward;

    public ForwardRequestWrapper(ForwardRequest forward) {
        this.forward = forward;
    }
}
