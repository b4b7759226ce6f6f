package com.ibm.rmi.iiop;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A GIOP message read from a connection. It holds its own copy of the message, header at index
 * 0; the fragments that follow are appended to it when the message is read.
 */
public class IIOPInputStream extends CDRInputStream implements IIOPReader, com.ibm.CORBA.iiop.IIOPInputStream {
    protected Connection connection;
    protected Message header;
    private LinkedList fragments;

    public IIOPInputStream(Connection connection, byte[] buf, Message header, int offset) throws IOException {
        super(connection.getORB(), Arrays.copyOfRange(buf, offset, offset + header.getSize()), header.getSize(),
              header.isLittleEndian(), connection.getCharCodeSet(), connection.getWCharCodeSet());
        setGIOPVersion(header.getGIOPMajor(), header.getGIOPMinor(), true);
        this.connection = connection;
        this.header = header;
        index = Message.HEADER_SIZE;
        header.readHeader(this);
        if (!header.isFragmentToFollow() && isFirstFragment())
            logCommTrace();
    }

    public void setFragmentsList(LinkedList list) {
        fragments = list;
    }

    /**
     * Appends the data of the fragments that follow, waiting for each; the writer cut the message
     * so that each fragment's data keeps its alignment here.
     */
    void readFragments() {
        boolean more = true;
        while (more) {
            IIOPInputStream f = connection.getNextFragment(header.getRequestId(), fragments);
            int n = f.size - f.index;
            if (size + n > buf.length)
                buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + n));
            System.arraycopy(f.buf, f.index, buf, size, n);
            size += n;
            more = f.header.isFragmentToFollow();
        }
        fragments = null;
    }

    protected org.omg.SendingContext.RunTime sender() { return connection.getFVDCodeBase(); }

    public Message getMessage() { return header; }
    public Connection getConnection() { return connection; }

    public boolean isFirstFragment() {
        return header.getType() != Message.GIOPFragment;
    }

    public void logCommTrace() {
        Message.commTrace(orb, "received", connection, buf, size);
    }

    /**
     * Frees the message buffer.
     */
    public void close() throws IOException {
        buf = new byte[0];
        size = 0;
        index = 0;
    }
}
