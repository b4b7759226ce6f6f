package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerResponse;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;

/**
 * A GIOP Request read by the server.
 */
public class ServerRequestImpl extends IIOPInputStream implements ServerRequestReader {
    public ServerRequestImpl(Connection connection, byte[] buf, RequestMessage header, int offset) throws IOException {
        super(connection, buf, header, offset);
    }

    public boolean isOneWay() { throw new NO_IMPLEMENT("pending"); }
    public boolean hasException() { throw new NO_IMPLEMENT("pending"); }
    public boolean needsDelayedProcessing() { throw new NO_IMPLEMENT("pending"); }
    public void runInterceptors() { throw new NO_IMPLEMENT("pending"); }
    public ObjectKey getObjectKeyObject() { throw new NO_IMPLEMENT("pending"); }
    public ServerResponse createNeedsAddressingMode(short disposition) { throw new NO_IMPLEMENT("pending"); }
    public ServerResponse createSystemExceptionResponse(SystemException ex) { throw new NO_IMPLEMENT("pending"); }
    public ServerResponse createLocationForward(IOR forward) { throw new NO_IMPLEMENT("pending"); }
    public void createDummyExceptionResponse(SystemException ex) { throw new NO_IMPLEMENT("pending"); }
}
