package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Request;

/**
 * GIOP for both sides of the ORB: it makes client requests and hands server requests to the
 * request handler.
 */
public class GIOPImpl implements ClientGIOP, ServerGIOP {
    private final ORB orb;
    private final RequestHandler handler;
    private final TransportManager transportManager;

    public GIOPImpl(ORB orb, RequestHandler handler) {
        this.orb = orb;
        this.handler = handler;
        transportManager = new TransportManager(orb, this);
    }

    public TransportInterface getTransportInterface() {
        return transportManager;
    }

    public void useChannelFrameworkTransport() {
        transportManager.setChannelFramework(true);
    }

    public void usePluggableTransport() {
        transportManager.setChannelFramework(false);
    }

    public RequestHandler getRequestHandler() {
        return handler;
    }

    public IOR locate(IOR target, ClientSubcontract delegate) {
        throw new NO_IMPLEMENT("pending");
    }

    public ClientRequest createRequest(IOR target, String op, boolean oneWay, org.omg.CORBA.Object self,
                                       ClientSubcontract delegate, Request dii) {
        throw new NO_IMPLEMENT("pending");
    }
}
