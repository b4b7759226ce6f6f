package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A GIOP Reply written by the server.
 */
public class ServerResponseImpl extends IIOPOutputStream implements ServerResponse {
    public ServerResponseImpl(ServerRequestReader request, ReplyMessage reply, IOR forward, boolean flag) {
        super(((IIOPInputStream) request).getConnection().getORB(), ((IIOPInputStream) request).getConnection());
        throw new NO_IMPLEMENT("pending");
    }

    public boolean replyHasInitialContexts() { throw new NO_IMPLEMENT("pending"); }
}
