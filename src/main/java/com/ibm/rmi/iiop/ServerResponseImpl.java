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
     * @param withContexts the reply carries the connection's reply contexts before its own
     */
    public ServerResponseImpl(ServerRequestReader request, ReplyMessage reply, IOR forward, boolean withContexts) {
        super(((IIOPInputStream) request).getConnection().getORB(), ((IIOPInputStream) request).getConnection(),
              reply.getGIOPMajor(), reply.getGIOPMinor());
        ServiceContext[] own = reply.contexts;
        if (withContexts)
            reply.contexts = initialContexts(reply.getGIOPMajor(), reply.getGIOPMinor(), own);
        initialContexts = reply.contexts != own;
        reply.write(this);
        setMessage(reply);
        if (forward != null)
            forward.write(this);
    }

    /**
     * Until the partner is known to cache them, replies carry the partner version, the stream
     * format version where the GIOP version advertises it, and the connection's reply contexts.
     */
    private ServiceContext[] initialContexts(byte major, byte minor, ServiceContext[] own) {
        ServiceContext[] list = connection.getServiceContextReplyList();
        if (list == null)
            return own;
        List all = new ArrayList();
        all.add(orb.getPartnerServiceCtx());
        if (GIOPVersion.getGIOPVersion(major, minor).advertiseCustomMarshalStreamFormatVersion())
            all.add(orb.getStreamFormatVersionCtx());
        all.addAll(Arrays.asList(list));
        if (own != null)
            all.addAll(Arrays.asList(own));
        return (ServiceContext[]) all.toArray(new ServiceContext[all.size()]);
    }

    public boolean replyHasInitialContexts() {
        return initialContexts;
    }
}
