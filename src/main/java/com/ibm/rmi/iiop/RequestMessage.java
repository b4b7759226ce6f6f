/*
 * Writes and reads the Request header in its two GIOP layouts. Before 1.2 it holds contexts, id, a
 * response-expected boolean (plus three reserved octets in 1.1 only), object key, operation and an
 * empty principal. From 1.2 it holds id, response flags, three reserved octets, a tagged Target,
 * operation and contexts, then pads to 8-alignment. Target yields the object key whichever
 * addressing form arrived.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.Profile;

/**
 * A GIOP Request header: service contexts, request id, whether a reply is awaited, the target
 * (GIOP 1.2: by object key, profile or reference) and the operation.
 */
public class RequestMessage extends Message {
    /**
     * needsReAddressing compares these numerically. For example, kind KEY_ADDR (0) against a
     * disposition of PROFILE_ADDR (1) gives 0 < 1, so the request must be re-addressed.
     */
    static final short KEY_ADDR = 0;
    static final short PROFILE_ADDR = 1;
    static final short REFERENCE_ADDR = 2;

    private ServiceContext[] contexts;
    private boolean oneWay;
    private String operation;
    private Target target = new Target();
    private com.ibm.CORBA.iiop.ORB orb;

    /**
     * Used by createMessage; the fields stay empty until readHeader fills them.
     */
    public RequestMessage(byte major, byte minor) {
        super(major, minor);
        type = GIOPRequest;
    }

    RequestMessage(ServiceContext[] contexts, int requestId, boolean oneWay, IOR ior, short addressing, String operation,
                   byte major, byte minor) {
        this(major, minor);
        this.contexts = contexts;
        this.requestId = requestId;
        this.oneWay = oneWay;
        this.operation = operation;
        target = new Target(ior, addressing);
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /**
     * A GIOP 1.2 request addressed with less than the server's GIOPAddressingDisposition asks.
     */
    public boolean needsReAddressing() {
        return minor >= 2 && target.kind < orb.getAddressingDisposition();
    }

    public ObjectKey getObjectKeyObject() {
        return target.key();
    }

    public String getOperation() { return operation; }
    public boolean isOneWay() { return oneWay; }
    public ServiceContext[] getServiceContexts() { return contexts; }

    protected void writeHeader(IIOPOutputStream out) {
        if (minor < 2) {
            writeContexts(out, contexts);
            out.write_ulong(requestId);
            // This boolean means a response is expected, so it is the inverse of oneWay.
            out.write_boolean(!oneWay);
            if (minor == 1)
                out.write_octet_array(new byte[3], 0, 3);
            target.writeKey(out);
            out.write_string(operation);
            out.write_ulong(0); // requesting principal
        } else {
            out.write_ulong(requestId);
            // readHeader treats any flag value with bit 0 clear as one-way, so a flag of 1 still
            // reads as two-way.
            out.write_octet(oneWay ? (byte) 0 : (byte) 3);
            out.write_octet_array(new byte[3], 0, 3);
            target.write(out);
            out.write_string(operation);
            writeContexts(out, contexts);
            alignBody(out);
        }
    }

    protected void readHeader(IIOPInputStream in) {
        if (minor < 2) {
            contexts = readContexts(in);
            requestId = in.read_ulong();
            oneWay = !in.read_boolean();
            if (minor == 1)
                in.read_octet_array(new byte[3], 0, 3);
            target.readKey(in);
            operation = in.read_string();
            com.ibm.rmi.IOR.readOctets(in); // requesting principal
        } else {
            requestId = in.read_ulong();
            oneWay = (in.read_octet() & 1) == 0;
            in.read_octet_array(new byte[3], 0, 3);
            target.read(in);
            operation = in.read_string();
            contexts = readContexts(in);
            alignBody(in);
        }
    }

    /**
     * A GIOP target: an object key (GIOP 1.0, 1.1 and KeyAddr), a profile or a reference.
     */
    static class Target {
        /**
         * Defaults to KEY_ADDR so the key-only path of GIOP 1.0 and 1.1 works on an empty Target.
         */
        short kind = KEY_ADDR;
        byte[] key;
        Profile profile;
        IOR ior;

        Target() {
        }

        /**
         * The IOR must not be null. The key bytes are taken from its profile here so that key
         * addressing needs nothing else, while the IOR itself is kept for reference addressing.
         */
        Target(IOR ior, short kind) {
            this.ior = ior;
            this.kind = kind;
            profile = (Profile) ior.getProfile();
            key = profile.getObjectKeyObject().getBytes();
        }

        /**
         * Each kind fills a different field: a Target read as PROFILE_ADDR has no key bytes or
         * IOR, so the key comes from the field that kind set.
         */
        ObjectKey key() {
            if (kind == PROFILE_ADDR)
                return profile.getObjectKeyObject();
            if (kind == REFERENCE_ADDR)
                return ior.getProfile().getObjectKeyObject();
            return new ObjectKey(key);
        }

        void writeKey(IIOPOutputStream out) {
            com.ibm.rmi.IOR.writeOctets(out, key);
        }

        void readKey(IIOPInputStream in) {
            key = com.ibm.rmi.IOR.readOctets(in);
        }

        /**
         * Writes the GIOP 1.2 TargetAddress union: a short discriminator, then the key octets, a
         * tagged profile encapsulation, or a profile index followed by the IOR.
         */
        void write(IIOPOutputStream out) {
            out.write_short(kind);
            if (kind == KEY_ADDR) {
                writeKey(out);
            } else if (kind == PROFILE_ADDR) {
                out.write_ulong(0); // TAG_INTERNET_IOP
                com.ibm.rmi.IOR.writeOctets(out, profile.toEncapsulation());
            } else {
                out.write_ulong(0); // selected profile index
                ior.write(out);
            }
        }

        /**
         * Mirrors write. The profile tag and the profile index are read and dropped, and building
         * the profile or IOR takes the ORB from the stream's connection.
         */
        void read(IIOPInputStream in) {
            kind = in.read_short();
            if (kind == KEY_ADDR) {
                readKey(in);
            } else if (kind == PROFILE_ADDR) {
                in.read_ulong();
                profile = new Profile(in.getConnection().getORB(), com.ibm.rmi.IOR.readOctets(in));
            } else {
                in.read_ulong();
                com.ibm.rmi.IOR r = new com.ibm.rmi.IOR(in.getConnection().getORB());
                r.read(in);
                ior = r;
            }
        }
    }
}
