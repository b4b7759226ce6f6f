package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerResponse;

/**
 * A GIOP Reply written by the server, in the request's GIOP version.
 */
public class ServerResponseImpl extends IIOPOutputStream implements ServerResponse {
    private final boolean initialContexts;

    /**
     * @param withContexts the reply carries the connection's reply contexts when it has none of
     *        its own
     */
    public ServerResponseImpl(ServerRequestReader request, ReplyMessage reply, IOR forward, boolean withContexts) {
        super(((IIOPInputStream) request).getConnection().getORB(), ((IIOPInputStream) request).getConnection(),
              reply.getGIOPMajor(), reply.getGIOPMinor());
        if (withContexts && reply.contexts == null)
            reply.contexts = connection.getServiceContextReplyList();
        initialContexts = reply.contexts != null && reply.contexts.length > 0;
        reply.write(this);
        setMessage(reply);
        if (forward != null)
            forward.write(this);
    }

    public boolean replyHasInitialContexts() {
        return initialContexts;
    }
}
