package com.ibm.rmi.poa;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The servant delegate that ties a Servant to this ORB's POAs.
 */
public class DelegateImpl implements org.omg.PortableServer.portable.Delegate {
    private final com.ibm.rmi.iiop.ORB orb;

    public DelegateImpl(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public org.omg.CORBA.ORB orb(org.omg.PortableServer.Servant a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Object this_object(org.omg.PortableServer.Servant a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.POA poa(org.omg.PortableServer.Servant a0) { throw new NO_IMPLEMENT("pending"); }
    public byte[] object_id(org.omg.PortableServer.Servant a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.POA default_POA(org.omg.PortableServer.Servant a0) { throw new NO_IMPLEMENT("pending"); }
    public boolean is_a(org.omg.PortableServer.Servant a0, java.lang.String a1) { throw new NO_IMPLEMENT("pending"); }
    public boolean non_existent(org.omg.PortableServer.Servant a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Object get_interface_def(org.omg.PortableServer.Servant a0) { throw new NO_IMPLEMENT("pending"); }
}
