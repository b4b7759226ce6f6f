package com.ibm.rmi.iiop;

import com.ibm.rmi.util.Utility;

import org.omg.CORBA.SystemException;

/**
 * A GIOP LocateReply: request id and locate status; the body is the forward IOR, a system
 * exception or the addressing disposition the server needs.
 */
public class LocateReplyMessage extends Message {
    private int status;
    private IIOPInputStream in;

    public LocateReplyMessage(int requestId, int status, byte major, byte minor) {
        super(major, minor);
        type = GIOPLocateReply;
        this.requestId = requestId;
        this.status = status;
    }

    public int getLocateReplyStatus() { return status; }

    public SystemException getSystemException() {
        return Utility.readSystemException(in);
    }

    public short getAddressingDisposition() {
        return in.read_short();
    }

    protected void writeHeader(IIOPOutputStream out) {
        out.write_ulong(requestId);
        out.write_ulong(status);
        if (minor >= 2)
            alignBody(out);
    }

    protected void readHeader(IIOPInputStream in) {
        requestId = in.read_ulong();
        status = in.read_ulong();
        if (minor >= 2)
            alignBody(in);
        this.in = in;
    }
}
