/*
 * A reply as the client reads it: location forward, system or user exception, service contexts by
 * id or as a list, the GIOP version, and readers for objects and booleans.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

public interface ClientResponse {
    boolean isLocationForward();
    IOR getForwardedIOR();
    boolean isSystemException();
    SystemException getSystemException();
    boolean isUserException();
    Throwable getUserException();
    String peekUserExceptionId();
    ServiceContext getServiceContext(int id);
    ServiceContext[] getServiceContextList();
    byte getGIOPMajor();
    byte getGIOPMinor();
    org.omg.CORBA.Object read_Object();
    boolean read_boolean();
}
