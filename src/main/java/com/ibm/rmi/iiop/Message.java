package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ras.Trace;

import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A GIOP message: the 12-byte header (magic, version, flags, type, body size) and, in the
 * subclasses, the header of each message type.
 */
public class Message {
    private static final String CLASS = Message.class.getName();
    public static final int GIOPRequest = 0;
    public static final int GIOPReply = 1;
    public static final int GIOPCancelRequest = 2;
    public static final int GIOPLocateRequest = 3;
    public static final int GIOPLocateReply = 4;
    public static final int GIOPCloseConnection = 5;
    public static final int GIOPMessageError = 6;
    public static final int GIOPFragment = 7;

    public static final int UNKNOWN_OBJECT = 0;
    public static final int OBJECT_HERE = 1;
    public static final int OBJECT_FORWARD = 2;
    public static final int LOC_SYSTEM_EXCEPTION = 4;
    public static final int LOC_NEEDS_ADDRESSING_MODE = 5;

    static final int HEADER_SIZE = 12;
    private static final String[] typeNames = { "Request", "Reply", "CancelRequest", "LocateRequest", "LocateReply",
                                                "CloseConnection", "MessageError", "Fragment" };

    protected byte major;
    protected byte minor;
    protected byte flags;
    protected int type;
    protected int size;
    protected int requestId;

    public Message(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Parses the header at offset: a message of the type's class, its header still to be read.
     */
    public static Message createMessage(byte[] buf, int offset) throws GIOPVersionException {
        if (buf[offset] != 'G' || buf[offset + 1] != 'I' || buf[offset + 2] != 'O' || buf[offset + 3] != 'P')
            throw new MARSHAL("Not a GIOP message", 1229125825, CompletionStatus.COMPLETED_NO);
        byte major = buf[offset + 4];
        byte minor = buf[offset + 5];
        if (major != 1)
            throw new GIOPVersionException(major + "." + minor);
        Message m;
        switch (buf[offset + 7]) {
        case GIOPRequest: m = new RequestMessage(major, minor); break;
        case GIOPReply: m = new ReplyMessage(null, 0, 0, major, minor); break;
        case GIOPLocateRequest: m = new LocateRequestMessage(0, null, null, major, minor, (short) 0); break;
        case GIOPLocateReply: m = new LocateReplyMessage(0, 0, major, minor); break;
        case GIOPMessageError: m = new MessageErrorMessage(major, minor); break;
        default: m = new Message(major, minor);
        }
        m.type = buf[offset + 7];
        m.flags = buf[offset + 6];
        int b0 = buf[offset + 8] & 0xff, b1 = buf[offset + 9] & 0xff, b2 = buf[offset + 10] & 0xff, b3 = buf[offset + 11] & 0xff;
        m.size = m.isLittleEndian() ? (b3 << 24) | (b2 << 16) | (b1 << 8) | b0 : (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
        return m;
    }

    public void setType(int type) { this.type = type; }
    public int getType() { return type; }
    public byte getGIOPMajor() { return major; }
    public byte getGIOPMinor() { return minor; }

    public String getTypeName() {
        return type >= 0 && type < typeNames.length ? typeNames[type] : "Unknown(" + type + ")";
    }

    public int getRequestId() { return requestId; }

    public boolean isLittleEndian() { return (flags & 1) != 0; }

    /** GIOP 1.0 has no fragments. */
    public boolean isFragmentToFollow() { return minor > 0 && (flags & 2) != 0; }

    /** The length of the whole message, header included. */
    public int getSize() { return size + HEADER_SIZE; }

    /**
     * Reads the rest of a message with fragments to follow into its stream (which read the header
     * when it was made), waiting for each; this may end in a CancelRequestException.
     */
    public void read(CDRReader in) {
        if (isFragmentToFollow())
            ((IIOPInputStream) in).readFragments();
    }

    /**
     * Reads the header of this message type after the 12 GIOP octets. A GIOP 1.1 Fragment has no
     * request id: it belongs to the one fragmented message of its connection.
     */
    protected void readHeader(IIOPInputStream in) {
        if (type == GIOPCancelRequest || (type == GIOPFragment && minor >= 2)) {
            requestId = in.read_ulong();
        } else if (type == GIOPFragment) {
            Hashtable t = in.getConnection().getFragmentsTable();
            if (t.size() == 1)
                requestId = ((Integer) t.keys().nextElement()).intValue();
        }
    }

    /**
     * Writes the 12 GIOP octets (the size is set when the message is sent) and this type's header.
     */
    public void write(IIOPOutputStream out) {
        out.write_octet((byte) 'G');
        out.write_octet((byte) 'I');
        out.write_octet((byte) 'O');
        out.write_octet((byte) 'P');
        out.write_octet(major);
        out.write_octet(minor);
        out.write_octet((byte) 0);
        out.write_octet((byte) type);
        out.write_ulong(0);
        writeHeader(out);
    }

    protected void writeHeader(IIOPOutputStream out) {
        if (type == GIOPCancelRequest || (type == GIOPFragment && minor >= 2))
            out.write_ulong(requestId);
    }

    /** A Fragment message that continues the message with this request id. */
    static Message fragment(byte major, byte minor, int requestId) {
        Message m = new Message(major, minor);
        m.type = GIOPFragment;
        m.requestId = requestId;
        return m;
    }

    /** The body of a GIOP 1.2 Request, Reply or LocateReply starts on an 8-octet boundary. */
    static void alignBody(IIOPOutputStream out) {
        while (out.getPosition() % 8 != 0)
            out.write_octet((byte) 0);
    }

    static void alignBody(IIOPInputStream in) {
        while (in.index % 8 != 0 && in.index < in.size)
            in.index++;
    }

    static void writeContexts(OutputStream out, ServiceContext[] ctxs) {
        int n = ctxs == null ? 0 : ctxs.length;
        out.write_ulong(n);
        for (int i = 0; i < n; i++) {
            out.write_ulong(ctxs[i].getId());
            com.ibm.rmi.IOR.writeOctets(out, ctxs[i].getContextData());
        }
    }

    static ServiceContext[] readContexts(InputStream in) {
        ServiceContext[] ctxs = new ServiceContext[in.read_ulong()];
        for (int i = 0; i < ctxs.length; i++) {
            int id = in.read_ulong();
            ctxs[i] = com.ibm.CORBA.iiop.ORB.createServiceContext(id, com.ibm.rmi.IOR.readOctets(in));
        }
        return ctxs;
    }

    /**
     * Traces a GIOP message sent or received when com.ibm.CORBA.CommTrace is on: a hex dump, in
     * one record or, with CommTraceSplit, one record a line.
     */
    static void commTrace(ORB orb, String what, Connection conn, byte[] buf, int len) {
        if (!orb.CommTraceIsEnabled() || !Trc.enabled())
            return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i += 16) {
            StringBuilder line = new StringBuilder(String.format("%04X: ", i));
            StringBuilder text = new StringBuilder();
            for (int j = i; j < i + 16; j++) {
                line.append(j < len ? String.format("%02X", buf[j]) : "  ").append(j % 4 == 3 ? " " : "");
                text.append(j >= len ? ' ' : buf[j] >= 32 && buf[j] < 127 ? (char) buf[j] : '.');
            }
            line.append(' ').append(text);
            if (Trace.split)
                Trc.info(Trc.FINE, line, CLASS, "commTrace:183");
            else
                sb.append('\n').append(line);
        }
        Trc.info(Trc.FINE, what, " ", conn, " ", createSafe(orb, buf, len), sb, CLASS, "commTrace:187");
    }

    private static String createSafe(ORB orb, byte[] buf, int len) {
        try {
            Message m = createMessage(buf, 0);
            if (m.type <= GIOPLocateReply || (m.type == GIOPFragment && m.minor >= 2)) {
                CDRInputStream in = new CDRInputStream(orb, buf, len, m.isLittleEndian());
                in.index = HEADER_SIZE;
                if (m.type <= GIOPReply && m.minor < 2)
                    readContexts(in);
                m.requestId = in.read_ulong();
            }
            return m.toString();
        } catch (Exception e) {
            return "not a GIOP message";
        }
    }

    public String toString() {
        return "GIOP " + major + "." + minor + " " + getTypeName() + " id=" + requestId + " size=" + size;
    }
}
