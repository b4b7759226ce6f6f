/*
 * Handles incoming server requests: process answers a request, locate reports where an object key
 * lives.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

public interface RequestHandler {
    ServerResponse process(ServerRequest request);

    /** null when the object is here. */
    IOR locate(ObjectKey key);
}
