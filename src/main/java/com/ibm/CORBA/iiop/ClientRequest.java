/*
 * An outgoing request: invoke yields its ClientResponse, and the request carries a retry count, a
 * retry IOR, reInvoke that may throw RemarshalException, and a marshal start time in milliseconds.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.RemarshalException;

public interface ClientRequest {
    ClientResponse invoke();
    boolean isOneWay();
    int getRetryCount();
    void incRetryCount();
    void setRetryCount(int count);
    void setRetryIOR(IOR ior);
    IOR getRetryIOR();
    void reInvoke(IOR target) throws RemarshalException;
    void setMarshalStartTime(long ms);
    long getMarshalStartTime();
    void write_string(String s);
}
