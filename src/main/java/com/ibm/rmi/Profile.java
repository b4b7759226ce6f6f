package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.Connection;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.portable.InputStream;

/**
 * An IIOP profile (version 1.0 to 1.2): host, port, object key and, from 1.1 on, tagged components.
 */
public class Profile implements com.ibm.CORBA.iiop.Profile, Cloneable {
    static final int TAG_ORB_TYPE = 0;
    static final int TAG_CODE_SETS = 1;
    static final int TAG_JAVA_CODEBASE = 25;
    /** The partner version, laid out as the partner-version service context. */
    static final int TAG_PARTNER_VERSION = 1229081874;
    /** The ORB type this ORB writes. */
    static final int ORB_TYPE = 0x49424d0a;

    private final com.ibm.rmi.iiop.ORB orb;
    private byte major = 1;
    private byte minor;
    private String host;
    private int port;
    private ObjectKey key;
    /** All tagged components in order, as {Integer tag, byte[] encapsulation}. */
    private List components = new ArrayList();
    private CodeSetComponentInfo codeSets;
    private short partnerExtended = -1;
    private String codebase;
    private Connection connection;

    /**
     * A profile without components.
     */
    public Profile(com.ibm.rmi.iiop.ORB orb, byte major, byte minor, String host, int port, ObjectKey key) {
        this.orb = orb;
        this.major = major;
        this.minor = minor;
        this.host = host;
        this.port = port;
        this.key = key;
    }

    /**
     * Reads a profile body from its encapsulation.
     */
    public Profile(com.ibm.rmi.iiop.ORB orb, byte[] data) {
        this.orb = orb;
        InputStream in = IOR.open(orb, data);
        major = in.read_octet();
        minor = in.read_octet();
        host = in.read_string();
        port = in.read_ushort() & 0xffff;
        key = new ObjectKey(IOR.readOctets(in));
        if (minor > 0)
            for (int n = in.read_ulong(); n > 0; n--)
                addComponent(in.read_ulong(), IOR.readOctets(in));
    }

    /**
     * The profile this ORB puts in its own references (key still unset): IIOP 1.MaxGIOPMinor and,
     * from 1.1 on, the ORB type, native code sets, partner version and Java codebase components.
     */
    public static Profile server(com.ibm.rmi.iiop.ORB orb, String host, int port) {
        Profile p = new Profile(orb, (byte) 1, orb.getMaxGIOPMinor(), host, port, null);
        if (p.minor == 0)
            return p;
        CDROutputStream out = IOR.start(orb);
        out.write_ulong(ORB_TYPE);
        p.addComponent(TAG_ORB_TYPE, IOR.finish(out));
        out = IOR.start(orb);
        ((CodeSetComponentInfo) ((ORB) orb).getCodeSetComponentInfo()).write(out);
        p.addComponent(TAG_CODE_SETS, IOR.finish(out));
        out = IOR.start(orb);
        out.write_ushort(orb.getPartnerExtended());
        out.write_ulong(orb.getPartnerVersion());
        p.addComponent(TAG_PARTNER_VERSION, IOR.finish(out));
        String cb = System.getProperty("java.rmi.server.codebase");
        if (cb != null) {
            out = IOR.start(orb);
            out.write_string(cb);
            p.addComponent(TAG_JAVA_CODEBASE, IOR.finish(out));
        }
        return p;
    }

    /** Keeps the component and reads the ones this ORB understands. */
    public void addComponent(int tag, byte[] data) {
        components.add(new Object[] { Integer.valueOf(tag), data });
        if (tag == TAG_CODE_SETS) {
            codeSets = new CodeSetComponentInfo();
            codeSets.read(IOR.open(orb, data));
        } else if (tag == TAG_PARTNER_VERSION) {
            partnerExtended = IOR.open(orb, data).read_ushort();
        } else if (tag == TAG_JAVA_CODEBASE) {
            codebase = IOR.open(orb, data).read_string();
        }
    }

    public byte[] toEncapsulation() {
        CDROutputStream out = IOR.start(orb);
        out.write_octet(major);
        out.write_octet(minor);
        out.write_string(host);
        out.write_ushort((short) port);
        IOR.writeOctets(out, key.getBytes());
        if (minor > 0) {
            out.write_ulong(components.size());
            IOR.writeTagged(out, components);
        }
        return IOR.finish(out);
    }

    /**
     * This profile with another object key.
     */
    public Profile copy(ObjectKey key) {
        try {
            Profile p = (Profile) clone();
            p.key = key;
            p.connection = null;
            p.components = new ArrayList(components);
            return p;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** The tagged components, as {Integer tag, byte[] encapsulation}. */
    public List getComponents() {
        return components;
    }

    boolean isEquivalent(Profile p) {
        return p != null && port == p.port && host.equalsIgnoreCase(p.host) && key.equals(p.key);
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    /**
     * Binds this (codebase) profile to the connection it came on, for callbacks; null unbinds.
     */
    public synchronized void setConnection(Connection connection) {
        this.connection = connection;
    }

    public synchronized Connection getConnection() {
        return connection;
    }

    public String getHost() {
        return host;
    }

    public String getHostIPAddress() throws UnknownHostException {
        return InetAddress.getByName(host).getHostAddress();
    }

    public int getPort() {
        return port;
    }

    public byte getMinor() {
        return minor;
    }

    CodeSetComponentInfo getCodeSetComponentInfo() {
        return codeSets;
    }

    short getPartnerExtended() {
        return partnerExtended;
    }

    String getCodebase() {
        return codebase;
    }

    public String toString() {
        return "IIOP " + major + "." + minor + " " + host + ":" + port + " " + key;
    }
}
