package com.ibm.rmi.iiop;

import java.io.IOException;
import java.util.LinkedList;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A GIOP message read from a connection.
 */
public class IIOPInputStream extends CDRInputStream implements IIOPReader, com.ibm.CORBA.iiop.IIOPInputStream {
    protected Connection connection;
    protected Message header;

    public IIOPInputStream(Connection connection, byte[] buf, Message header, int offset) throws IOException {
        super(connection.getORB(), buf, buf.length);
        this.connection = connection;
        this.header = header;
    }

    public void setFragmentsList(LinkedList list) { throw new NO_IMPLEMENT("pending"); }
    public Message getMessage() { return header; }
    public Connection getConnection() { return connection; }
    public boolean isFirstFragment() { throw new NO_IMPLEMENT("pending"); }
    public void logCommTrace() { throw new NO_IMPLEMENT("pending"); }
    public void close() throws IOException { throw new NO_IMPLEMENT("pending"); }
}
