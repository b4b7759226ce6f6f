/*
 * Writes and reads the Reply header, whose field order depends on the GIOP version. Before 1.2 the
 * contexts come first; from 1.2 they follow id and status, and the body is aligned to 8 octets.
 * readHeader keeps the stream and the body offset, so getExceptionId and getSystemException can
 * reread the start of the body. Both therefore need a reply that was parsed, not built.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.SystemException;

/**
 * A GIOP Reply header: request id, reply status and service contexts.
 */
public class ReplyMessage extends Message {
    /**
     * Written as a ulong in the header; the values follow the GIOP reply status codes.
     */
    static final int NO_EXCEPTION = 0;
    static final int USER_EXCEPTION = 1;
    static final int SYSTEM_EXCEPTION = 2;
    static final int LOCATION_FORWARD = 3;
    static final int LOCATION_FORWARD_PERM = 4;
    static final int NEEDS_ADDRESSING_MODE = 5;

    ServiceContext[] contexts;
    private int status;
    /** The stream the reply was read from and the start of its body. */
    private IIOPInputStream in;
    private int body;

    public ReplyMessage(ServiceContext[] ctxs, int requestId, int replyStatus, byte major, byte minor) {
        super(major, minor);
        type = GIOPReply;
        contexts = ctxs;
        this.requestId = requestId;
        status = replyStatus;
    }

    public int getReplyStatus() { return status; }

    /** The repository id of a user exception reply. */
    public String getExceptionId() {
        // The caller's position is saved and restored in finally, so peeking at the exception id
        // does not disturb later reads of the body.
        int at = in.index;
        in.index = body;
        try {
            return in.read_string();
        } finally {
            in.index = at;
        }
    }

    public SystemException getSystemException() {
        int at = in.index;
        in.index = body;
        try {
            return Utility.readSystemException(in);
        } finally {
            in.index = at;
        }
    }

    protected void writeHeader(IIOPOutputStream out) {
        if (minor < 2) {
            writeContexts(out, contexts);
            out.write_ulong(requestId);
            out.write_ulong(status);
        } else {
            out.write_ulong(requestId);
            out.write_ulong(status);
            writeContexts(out, contexts);
            alignBody(out);
        }
    }

    protected void readHeader(IIOPInputStream in) {
        if (minor < 2) {
            contexts = readContexts(in);
            requestId = in.read_ulong();
            status = in.read_ulong();
        } else {
            requestId = in.read_ulong();
            status = in.read_ulong();
            contexts = readContexts(in);
            alignBody(in);
        }
        this.in = in;
        // body is taken after alignBody, so in GIOP 1.2 it points at the 8-aligned start of the
        // body.
        body = in.index;
    }
}
