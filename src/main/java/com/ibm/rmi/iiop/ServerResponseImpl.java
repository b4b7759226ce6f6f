package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.GIOPVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        this(request, reply, forward, withContexts, null);
    }

    /**
     * @param extra a context the reply carries besides the others, or null
     */
    ServerResponseImpl(ServerRequestReader request, ReplyMessage reply, IOR forward, boolean withContexts, ServiceContext extra) {
        super(((IIOPInputStream) request).getConnection().getORB(), ((IIOPInputStream) request).getConnection(),
              reply.getGIOPMajor(), reply.getGIOPMinor());
        if (withContexts && reply.contexts == null)
            reply.contexts = initialContexts(reply.getGIOPMajor(), reply.getGIOPMinor());
        initialContexts = reply.contexts != null && reply.contexts.length > 0;
        if (extra != null) {
            List all = new ArrayList(Arrays.asList(reply.contexts != null ? reply.contexts : new ServiceContext[0]));
            all.add(extra);
            reply.contexts = (ServiceContext[]) all.toArray(new ServiceContext[all.size()]);
        }
        reply.write(this);
        setMessage(reply);
        if (forward != null)
            forward.write(this);
    }

    /**
     * Until the partner is known to cache them, replies carry the partner version, the stream
     * format version where the GIOP version advertises it, and the connection's reply contexts.
     */
    private ServiceContext[] initialContexts(byte major, byte minor) {
        ServiceContext[] list = connection.getServiceContextReplyList();
        if (list == null)
            return null;
        List all = new ArrayList();
        all.add(((ORB) orb).getPartnerServiceCtx());
        if (GIOPVersion.getGIOPVersion(major, minor).advertiseCustomMarshalStreamFormatVersion())
            all.add(((ORB) orb).getStreamFormatVersionCtx());
        all.addAll(Arrays.asList(list));
        return (ServiceContext[]) all.toArray(new ServiceContext[all.size()]);
    }

    public boolean replyHasInitialContexts() {
        return initialContexts;
    }
}
