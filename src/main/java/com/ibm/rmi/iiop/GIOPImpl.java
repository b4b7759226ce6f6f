/*
 * Makes client requests and locate requests for a target, choosing the connection and GIOP version
 * from the target's IIOP profile. Request ids for both come from one atomic counter shared by
 * every thread. A connection already bound to the profile is reused while it is open; otherwise
 * the transport manager supplies one by host and port. The server side only gets the request
 * handler and the transport manager from here.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;

import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.Request;

/**
 * GIOP for both sides of the ORB: it makes client requests and hands server requests to the
 * request handler.
 */
public class GIOPImpl implements ClientGIOP, ServerGIOP {
    private static final String CLASS = GIOPImpl.class.getName();

    private final ORB orb;
    private final RequestHandler handler;
    private final TransportManager transportManager;
    /**
     * incrementAndGet makes the first id 1; after Integer.MAX_VALUE ids the counter wraps to
     * negative values.
     */
    private final AtomicInteger requestIds = new AtomicInteger();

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

    int nextRequestId() {
        return requestIds.incrementAndGet();
    }

    private static Profile profile(IOR target) {
        // A null target and a target without a profile both raise INV_OBJREF with COMPLETED_NO,
        // since nothing has been sent.
        Profile p = target == null ? null : (Profile) target.getProfile();
        if (p == null)
            throw new INV_OBJREF("no IIOP profile in " + target, 1229124130, CompletionStatus.COMPLETED_NO);
        return p;
    }

    /**
     * The connection to the target's profile: the one a codebase profile is bound to, else the
     * transport's.
     */
    Connection getConnection(IOR target) {
        Profile p = profile(target);
        Connection bound = p.getConnection();
        // A closed bound connection is not reused; control falls through to the transport manager.
        if (bound != null && !bound.isClosed())
            return bound;
        return transportManager.getConnection(p.getHost(), p.getPort());
    }

    /** The GIOP minor version for the target: its profile's, at most the ORB's maximum. */
    private byte minor(IOR target) {
        // Example: a profile of minor 2 with an ORB maximum of 1 gives 1; the major is always
        // passed as 1 by the callers here.
        return (byte) Math.min(profile(target).getMinor(), orb.getMaxGIOPMinor());
    }

    public IOR locate(IOR target, ClientSubcontract delegate) {
        Connection conn = getConnection(target);
        IOR forward = conn.locate(nextRequestId(), target, null, (byte) 1, minor(target), conn.getAddressingDisposition());
        if (Trc.enabled())
            Trc.info(Trc.FINE, "located ", forward == null ? "here" : forward.stringify(), CLASS, "locate:86");
        // A null answer means the object is where the target says, so the target itself is
        // returned.
        return forward == null ? target : forward;
    }

    public ClientRequest createRequest(IOR target, String op, boolean oneWay, org.omg.CORBA.Object self,
                                       ClientSubcontract delegate, Request dii) {
        // The connection and version are settled before the constructor runs, because it writes
        // the message header at once.
        return new ClientRequestImpl(this, orb, getConnection(target), target, op, oneWay, (byte) 1, minor(target), self,
                                     dii);
    }
}
