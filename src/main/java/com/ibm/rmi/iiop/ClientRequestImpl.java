package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.pi.ClientRequestInfoImpl;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A GIOP Request being marshalled and sent.
 */
public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest {
    public ClientRequestImpl(ORB orb, Connection connection) {
        super(orb, connection);
    }

    public ClientResponse invoke() { throw new NO_IMPLEMENT("pending"); }
    public boolean isOneWay() { throw new NO_IMPLEMENT("pending"); }
    public int getRetryCount() { throw new NO_IMPLEMENT("pending"); }
    public void incRetryCount() { throw new NO_IMPLEMENT("pending"); }
    public void setRetryCount(int count) { throw new NO_IMPLEMENT("pending"); }
    public void setRetryIOR(IOR ior) { throw new NO_IMPLEMENT("pending"); }
    public IOR getRetryIOR() { throw new NO_IMPLEMENT("pending"); }
    public void reInvoke(IOR target) throws RemarshalException { throw new NO_IMPLEMENT("pending"); }
    public void setMarshalStartTime(long ms) { throw new NO_IMPLEMENT("pending"); }
    public long getMarshalStartTime() { throw new NO_IMPLEMENT("pending"); }
    public void throwCachedException() { throw new NO_IMPLEMENT("pending"); }
    public boolean isMarshalComplete() { throw new NO_IMPLEMENT("pending"); }
    public boolean isFragmentable() { throw new NO_IMPLEMENT("pending"); }
    public boolean isFirstFragSent() { throw new NO_IMPLEMENT("pending"); }
    public ClientRequestInfoImpl getClientRequestInfo() { throw new NO_IMPLEMENT("pending"); }
}
