package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.giop.MessageWriter;

import java.io.IOException;
import java.util.Arrays;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

/**
 * A GIOP message written to a connection. The message starts at index 0 with its 12-byte header.
 * A Request or Reply larger than the ORB's FragmentSize (GIOP 1.1 and later) is sent in parts as
 * it is written: the first message with more-fragments set, then Fragment messages.
 */
public class IIOPOutputStream extends CDROutputStream implements com.ibm.CORBA.iiop.IIOPOutputStream {
    private static final String CLASS = IIOPOutputStream.class.getName();

    protected Connection connection;
    protected Message message;
    protected OutCallDesc call;
    /** Where the message header ends; parts are cut only after it. */
    protected int headerEnd = -1;
    private int fragmentsSent = 0;
    private boolean lastFragSent = false;
    /** A failure to send a part, kept until the message is sent. */
    protected SystemException cached;

    public IIOPOutputStream(ORB orb, Connection connection) {
        this(orb, connection, (byte) 1, orb.getMaxGIOPMinor());
    }

    public IIOPOutputStream(ORB orb, Connection connection, byte major, byte minor) {
        super(orb, connection.getCharCodeSet(), connection.getWCharCodeSet());
        giopMajor = major;
        giopMinor = minor;
        this.connection = connection;
    }

    /**
     * Sets the message sent from this stream; a Request or Reply written before may be sent in
     * parts from here on.
     */
    public void setMessage(Message message) {
        this.message = message;
        headerEnd = index;
    }

    public Message getMessage() { return message; }
    public OutCallDesc getCall() { return call; }
    public void setCall(OutCallDesc call) { this.call = call; }

    protected boolean fragmentable() {
        int type = message == null ? -1 : message.getType();
        return (type == Message.GIOPRequest || type == Message.GIOPReply || type == Message.GIOPFragment)
            && giopMinor >= 1 && orb.getFragmentSize() > 0 && !lastFragSent && cached == null && connection != null
            && chunk < 0;
    }

    /**
     * When a part is full, sends it and goes on in a Fragment message. The part is cut where the
     * rest keeps its alignment behind the Fragment header (16 octets in GIOP 1.2, 12 before); an
     * open chunk of a value is not cut.
     */
    protected void grow(int align, int size) {
        int hdr = giopMinor >= 2 ? 16 : 12;
        int cut = index - (((index - hdr) % 8) + 8) % 8;
        if (!fragmentable() || index + size < orb.getFragmentSize() || cut <= headerEnd) {
            if (index + align + size > buf.length)
                super.grow(align, size);
            return;
        }
        byte[] rest = Arrays.copyOfRange(buf, cut, index);
        index = cut;
        buf[6] |= 2;
        int requestId = message.getRequestId();
        try {
            connection.sendFragment(this, requestId,
                                    fragmentsSent == 0 && message.getType() == Message.GIOPRequest ? 0 : 1, false);
        } catch (SystemException e) {
            cached = e;
        } catch (Exception e) {
            cached = new COMM_FAILURE(e.toString(), 1229124368, CompletionStatus.COMPLETED_NO);
        }
        if (Trc.enabled())
            Trc.info(Trc.FINER, "fragment ", Trc.str(fragmentsSent), " of request ", Trc.str(requestId), " sent", CLASS, "grow:89");
        fragmentsSent++;
        index = 0;
        message = Message.fragment(giopMajor, giopMinor, requestId);
        message.write(this);
        headerEnd = index;
        shift += cut - index;
        if (index + rest.length + size + 8 > buf.length)
            buf = Arrays.copyOf(buf, index + rest.length + size + 8);
        System.arraycopy(rest, 0, buf, index, rest.length);
        index += rest.length;
    }

    /**
     * A part ends at FragmentSize where the headers leave room for a cut behind them.
     */
    protected int end() {
        int f = orb.getFragmentSize();
        return fragmentable() && headerEnd + 24 <= f ? Math.min(buf.length, f) : buf.length;
    }

    protected byte streamFormat() {
        return connection != null && connection.getStreamFormatVersion() >= 2 ? 2 : (byte) 1;
    }

    public boolean isFirstFragSent() {
        return fragmentsSent > 0;
    }

    /**
     * Writes the message (or its last part): its size goes into the header first.
     */
    public void writeTo(java.io.OutputStream out) throws IOException {
        int n = index - Message.HEADER_SIZE;
        buf[8] = (byte) (n >>> 24);
        buf[9] = (byte) (n >>> 16);
        buf[10] = (byte) (n >>> 8);
        buf[11] = (byte) n;
        Message.commTrace(orb, "sent", connection, buf, index);
        // The socket timer watches the write while it lasts.
        connection.inWriteBlock = true;
        try {
            out.write(buf, 0, index);
            out.flush();
        } catch (IOException e) {
            if (connection.writeTimeoutOccured)
                throw new SocketWriteTimeOutException(e);
            throw e;
        } finally {
            connection.inWriteBlock = false;
            connection.stuckInWriteBlock = false;
        }
    }

    /**
     * Writes the message through the channel context's writer. Connection leaves the header of its
     * own messages to the channel (the stream then starts with the body): it is put in front here.
     */
    public void writeTo(CallLink link, GIOPConnectionContext ctx) throws IOException {
        if (headerEnd == 0) {
            byte[] body = Arrays.copyOf(buf, index);
            index = 0;
            message.write(this);
            headerEnd = index;
            write_octet_array(body, 0, body.length);
        }
        writeTo((MessageWriter) ctx.getWriteInterface());
    }

    /**
     * The whole message is out: nothing more may be sent from this stream.
     */
    public void lastFragSent() {
        lastFragSent = true;
    }

    public void close() {
        call = null;
        connection = null;
    }

    /**
     * A socket write that did not finish within the SocketWriteTimeout.
     */
    public static class SocketWriteTimeOutException extends IOException {
        public SocketWriteTimeOutException(Throwable cause) {
            super(cause);
        }
    }
}
