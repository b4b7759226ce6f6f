/*
 * Wraps a GIOP Reply whose header the superclass constructor has already read, and answers status
 * questions from that header. The forward IOR, system exception and addressing disposition are
 * read from the body only on first request, each from the stream's current position. Each is
 * cached under the object's lock, so later calls return the same value without reading again.
 * Service contexts come from the reply header, not from the body.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.Utility;

import java.io.IOException;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.UnknownUserException;

/**
 * A GIOP Reply read by the client: its status, contexts, and a body of results, an exception or
 * a forward reference.
 */
public class ClientResponseImpl extends IIOPInputStream implements ClientResponse, ClientResponseReader {
    private final ReplyMessage reply;
    private SystemException systemException;
    private IOR forward;
    /**
     * -1 means the disposition has not been read yet.
     */
    private short disposition = -1;

    public ClientResponseImpl(Connection connection, byte[] buf, ReplyMessage header, int offset) throws IOException {
        super(connection, buf, header, offset);
        reply = header;
    }

    public boolean isLocationForward() {
        int s = reply.getReplyStatus();
        return s == ReplyMessage.LOCATION_FORWARD || s == ReplyMessage.LOCATION_FORWARD_PERM;
    }

    /**
     * Synchronized so that two callers cannot both read an IOR and move the stream twice; the
     * second caller gets the cached one.
     */
    public synchronized IOR getForwardedIOR() {
        if (forward == null) {
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
            ior.read(this);
            forward = ior;
        }
        return forward;
    }

    public boolean isSystemException() {
        return reply.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION;
    }

    public synchronized SystemException getSystemException() {
        if (systemException == null)
            systemException = Utility.readSystemException(this);
        return systemException;
    }

    public boolean isUserException() {
        return reply.getReplyStatus() == ReplyMessage.USER_EXCEPTION;
    }

    /**
     * The user exception as the ORB knows it without its helper class.
     */
    public Throwable getUserException() {
        // The exception carries no data from the reply; the repository id is only available
        // through peekUserExceptionId.
        return new UnknownUserException();
    }

    /** The user exception's repository id; the stream stays where it is. */
    public String peekUserExceptionId() {
        return reply.getExceptionId();
    }

    public ServiceContext getServiceContext(int id) {
        ServiceContext[] ctxs = getServiceContextList();
        // Linear scan that returns the first context with a matching id, or null when none matches
        // or the list is empty.
        for (int i = 0; i < ctxs.length; i++)
            if (ctxs[i].getId() == id)
                return ctxs[i];
        return null;
    }

    public ServiceContext[] getServiceContextList() {
        // An empty array stands in for a missing list, so callers can loop without a null check.
        return reply.contexts == null ? new ServiceContext[0] : reply.contexts;
    }

    public byte getGIOPMajor() { return reply.getGIOPMajor(); }
    public byte getGIOPMinor() { return reply.getGIOPMinor(); }

    public boolean isNeedsAddressingMode() {
        return reply.getReplyStatus() == ReplyMessage.NEEDS_ADDRESSING_MODE;
    }

    public synchronized short getAddressingDisposition() {
        // Reads one short at the current position, only while nothing has been cached.
        if (disposition < 0)
            disposition = read_short();
        return disposition;
    }
}
