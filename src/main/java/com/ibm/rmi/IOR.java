package com.ibm.rmi;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.rmi.iiop.CDRReader;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.OutputStream;

/**
 * An interoperable object reference.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    /** The null reference: no type id and no profiles. */
    public static final IOR NULL = new IOR(null);

    private com.ibm.rmi.iiop.ORB orb;

    public IOR(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public void read(CDRReader in) { throw new NO_IMPLEMENT("pending"); }
    public String stringify(org.omg.CORBA.ORB orb) { throw new NO_IMPLEMENT("pending"); }
    public String stringify() { throw new NO_IMPLEMENT("pending"); }
    public boolean isBootstrap() { throw new NO_IMPLEMENT("pending"); }
    public boolean isEquivalent(com.ibm.CORBA.iiop.IOR ior) { throw new NO_IMPLEMENT("pending"); }
    public String getTypeId() { throw new NO_IMPLEMENT("pending"); }
    public String getCodebase() { throw new NO_IMPLEMENT("pending"); }
    public com.ibm.CORBA.iiop.Profile getProfile() { throw new NO_IMPLEMENT("pending"); }
    public CodeSetComponentInfo getCodeSetComponentInfo() { throw new NO_IMPLEMENT("pending"); }
    public short getPartnerExtended() { throw new NO_IMPLEMENT("pending"); }
    public void write(OutputStream os) { throw new NO_IMPLEMENT("pending"); }
}
