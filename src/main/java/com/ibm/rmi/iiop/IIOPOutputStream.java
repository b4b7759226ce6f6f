package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.orb.CallLink;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A GIOP message written to a connection.
 */
public class IIOPOutputStream extends CDROutputStream implements com.ibm.CORBA.iiop.IIOPOutputStream {
    protected Connection connection;
    protected Message message;
    protected OutCallDesc call;

    public IIOPOutputStream(ORB orb, Connection connection) {
        super(orb);
        this.connection = connection;
    }

    public IIOPOutputStream(ORB orb, Connection connection, byte major, byte minor) {
        super(orb, major, minor);
        this.connection = connection;
    }

    public void setMessage(Message message) { this.message = message; }
    public Message getMessage() { return message; }
    public OutCallDesc getCall() { return call; }
    public void setCall(OutCallDesc call) { this.call = call; }
    public void writeTo(java.io.OutputStream out) throws IOException { throw new NO_IMPLEMENT("pending"); }
    public void writeTo(CallLink link, GIOPConnectionContext ctx) { throw new NO_IMPLEMENT("pending"); }
    public void lastFragSent() { throw new NO_IMPLEMENT("pending"); }
    public void close() { throw new NO_IMPLEMENT("pending"); }

    /**
     * A socket write that did not finish within the SocketWriteTimeout.
     */
    public static class SocketWriteTimeOutException extends IOException {
        public SocketWriteTimeOutException(Throwable cause) {
            super(cause);
        }
    }
}
