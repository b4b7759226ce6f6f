package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;

/**
 * A GIOP Reply read from a connection.
 */
public class ClientResponseImpl extends IIOPInputStream implements ClientResponse, ClientResponseReader {
    public ClientResponseImpl(Connection connection, byte[] buf, ReplyMessage header, int offset) throws IOException {
        super(connection, buf, header, offset);
    }

    public boolean isLocationForward() { throw new NO_IMPLEMENT("pending"); }
    public IOR getForwardedIOR() { throw new NO_IMPLEMENT("pending"); }
    public boolean isSystemException() { throw new NO_IMPLEMENT("pending"); }
    public SystemException getSystemException() { throw new NO_IMPLEMENT("pending"); }
    public boolean isUserException() { throw new NO_IMPLEMENT("pending"); }
    public Throwable getUserException() { throw new NO_IMPLEMENT("pending"); }
    public String peekUserExceptionId() { throw new NO_IMPLEMENT("pending"); }
    public ServiceContext getServiceContext(int id) { throw new NO_IMPLEMENT("pending"); }
    public ServiceContext[] getServiceContextList() { throw new NO_IMPLEMENT("pending"); }
    public byte getGIOPMajor() { return header.getGIOPMajor(); }
    public byte getGIOPMinor() { return header.getGIOPMinor(); }
    public boolean isNeedsAddressingMode() { throw new NO_IMPLEMENT("pending"); }
    public short getAddressingDisposition() { throw new NO_IMPLEMENT("pending"); }
}
