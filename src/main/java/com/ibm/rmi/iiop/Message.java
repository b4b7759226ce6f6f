package com.ibm.rmi.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A GIOP message: the 12-byte header (magic, version, flags, type, body size) and, in the
 * subclasses, the header of each message type.
 */
public class Message {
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

    public void read(CDRReader in) { throw new NO_IMPLEMENT("pending"); }
    public void write(IIOPOutputStream out) { throw new NO_IMPLEMENT("pending"); }

    public String toString() {
        return "GIOP " + major + "." + minor + " " + getTypeName() + " id=" + requestId + " size=" + size;
    }
}
