/*
 * Builds and parses the LocateRequest header, which holds a request id and then a target. Before
 * GIOP 1.2 the target is a bare object key, so the constructor forces key addressing there. From
 * 1.2 it is a tagged Target union. setOrb must be called before needsReAddressing, which reads the
 * ORB's addressing disposition.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

/**
 * A GIOP LocateRequest: request id and target.
 */
public class LocateRequestMessage extends Message {
    /**
     * This empty target is kept when createMessage passes null IORs, and readHeader fills it in
     * later.
     */
    private RequestMessage.Target target = new RequestMessage.Target();
    private com.ibm.CORBA.iiop.ORB orb;

    /**
     * A plugin's target, when given, is the one asked for.
     */
    public LocateRequestMessage(int requestId, IOR target, IOR plugInTarget, byte major, byte minor, short addressingMode) {
        super(major, minor);
        type = GIOPLocateRequest;
        this.requestId = requestId;
        IOR t = plugInTarget != null ? plugInTarget : target;
        if (t != null)
            this.target = new RequestMessage.Target(t, minor < 2 ? RequestMessage.KEY_ADDR : addressingMode);
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public boolean needsReAddressing() {
        return minor >= 2 && target.kind < orb.getAddressingDisposition();
    }

    public boolean preGIOP12() {
        return minor < 2;
    }

    public ObjectKey getObjectKeyObject() {
        return target.key();
    }

    protected void writeHeader(IIOPOutputStream out) {
        out.write_ulong(requestId);
        if (minor < 2)
            target.writeKey(out);
        else
            target.write(out);
    }

    protected void readHeader(IIOPInputStream in) {
        requestId = in.read_ulong();
        if (minor < 2)
            target.readKey(in);
        else
            target.read(in);
    }
}
