package com.ibm.rmi;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CDRReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An interoperable object reference: a type id, the IIOP profile and any other tagged profiles.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    /** The null reference: no type id and no profiles. */
    public static final IOR NULL = new IOR(null);

    private static final int TAG_INTERNET_IOP = 0;

    private com.ibm.rmi.iiop.ORB orb;
    private String typeId;
    private Profile profile;
    /** The other tagged profiles, as {Integer tag, byte[] encapsulation}. */
    private final List others = new ArrayList();

    public IOR(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public IOR(com.ibm.rmi.iiop.ORB orb, String typeId, Profile profile) {
        this.orb = orb;
        this.typeId = typeId;
        this.profile = profile;
    }

    /**
     * Reads the IOR from its encapsulation.
     */
    public IOR(com.ibm.rmi.iiop.ORB orb, byte[] data) {
        this(orb);
        read(open(orb, data));
    }

    public void read(CDRReader reader) {
        InputStream in = (InputStream) reader;
        typeId = in.read_string();
        for (int n = in.read_ulong(); n > 0; n--) {
            int tag = in.read_ulong();
            byte[] data = readOctets(in);
            if (tag == TAG_INTERNET_IOP && profile == null)
                profile = new Profile(orb, data);
            else
                others.add(new Object[] { Integer.valueOf(tag), data });
        }
    }

    public void write(OutputStream os) {
        os.write_string(typeId == null ? "" : typeId);
        os.write_ulong((profile == null ? 0 : 1) + others.size());
        if (profile != null) {
            os.write_ulong(TAG_INTERNET_IOP);
            writeOctets(os, profile.toEncapsulation());
        }
        writeTagged(os, others);
    }

    /**
     * "IOR:" and the hex digits of the encapsulated IOR.
     */
    public String stringify() {
        return stringify(orb);
    }

    public String stringify(org.omg.CORBA.ORB orb) {
        CDROutputStream out = start((com.ibm.rmi.iiop.ORB) orb);
        write(out);
        byte[] b = finish(out);
        StringBuilder sb = new StringBuilder("IOR:");
        for (int i = 0; i < b.length; i++)
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        return sb.toString();
    }

    /**
     * True for the null reference (no profiles at all).
     */
    public boolean isNull() {
        return profile == null && others.isEmpty();
    }

    /**
     * A reference to a bootstrap server: its object key is "INIT".
     */
    public boolean isBootstrap() {
        return profile != null && Arrays.equals(profile.getObjectKeyObject().getBytes(), new byte[] { 'I', 'N', 'I', 'T' });
    }

    public boolean isEquivalent(com.ibm.CORBA.iiop.IOR ior) {
        if (!(ior instanceof IOR))
            return false;
        Profile p = ((IOR) ior).profile;
        return profile == null ? p == null : profile.isEquivalent(p);
    }

    public String getTypeId() {
        return typeId;
    }

    public String getCodebase() {
        return profile == null ? null : profile.getCodebase();
    }

    public com.ibm.CORBA.iiop.Profile getProfile() {
        return profile;
    }

    public CodeSetComponentInfo getCodeSetComponentInfo() {
        return profile == null ? null : profile.getCodeSetComponentInfo();
    }

    public short getPartnerExtended() {
        return profile == null ? -1 : profile.getPartnerExtended();
    }

    public String toString() {
        return "IOR(" + typeId + ", " + profile + ")";
    }

    /** A new stream that starts an encapsulation. */
    static CDROutputStream start(com.ibm.rmi.iiop.ORB orb) {
        CDROutputStream out = new CDROutputStream(orb);
        out.putEndian();
        return out;
    }

    /** The bytes of the encapsulation; the stream is released. */
    static byte[] finish(CDROutputStream out) {
        byte[] b = out.toByteArray();
        out.releaseBuffer();
        return b;
    }

    /** A stream over an encapsulation, past its byte-order flag. */
    static CDRInputStream open(com.ibm.rmi.iiop.ORB orb, byte[] data) {
        CDRInputStream in = new CDRInputStream(orb, data, data.length);
        in.consumeEndian();
        return in;
    }

    public static byte[] readOctets(InputStream in) {
        int n = in.read_ulong();
        if (n < 0)
            throw new MARSHAL("negative length " + n, 1229125447, CompletionStatus.COMPLETED_NO);
        byte[] b = new byte[n];
        in.read_octet_array(b, 0, b.length);
        return b;
    }

    public static void writeOctets(OutputStream out, byte[] b) {
        out.write_ulong(b.length);
        out.write_octet_array(b, 0, b.length);
    }

    /** Writes {Integer tag, byte[] data} entries, as tagged profiles or components. */
    static void writeTagged(OutputStream out, List tagged) {
        for (int i = 0; i < tagged.size(); i++) {
            Object[] t = (Object[]) tagged.get(i);
            out.write_ulong(((Integer) t[0]).intValue());
            writeOctets(out, (byte[]) t[1]);
        }
    }
}
