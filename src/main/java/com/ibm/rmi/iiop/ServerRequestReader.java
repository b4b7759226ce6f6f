/*
 * Server-side view of an incoming GIOP request. It answers whether the request is one-way, holds
 * an exception or needs delayed processing, runs its interceptors, and builds its addressing-mode,
 * system-exception and location-forward replies.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.CORBA.SystemException;

public interface ServerRequestReader extends ServerRequest {
    boolean isOneWay();
    boolean hasException();
    boolean needsDelayedProcessing();
    void runInterceptors();
    ObjectKey getObjectKeyObject();
    ServerResponse createNeedsAddressingMode(short disposition);
    ServerResponse createSystemExceptionResponse(SystemException ex);
    ServerResponse createLocationForward(IOR forward);
    void createDummyExceptionResponse(SystemException ex);
}
