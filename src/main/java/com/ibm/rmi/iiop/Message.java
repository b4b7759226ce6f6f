package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A GIOP message header.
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

    protected byte major;
    protected byte minor;
    protected int type;

    public Message(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    public static Message createMessage(byte[] buf, int offset) { throw new NO_IMPLEMENT("pending"); }

    public void setType(int type) { this.type = type; }
    public int getType() { return type; }
    public byte getGIOPMajor() { return major; }
    public byte getGIOPMinor() { return minor; }
    public String getTypeName() { throw new NO_IMPLEMENT("pending"); }
    public int getRequestId() { throw new NO_IMPLEMENT("pending"); }
    public boolean isFragmentToFollow() { throw new NO_IMPLEMENT("pending"); }
    public int getSize() { throw new NO_IMPLEMENT("pending"); }
    public void read(CDRReader in) { throw new NO_IMPLEMENT("pending"); }
    public void write(IIOPOutputStream out) { throw new NO_IMPLEMENT("pending"); }
}
