package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The POA and object id of the request the current thread serves.
 */
public class POACurrent extends LocalObject implements org.omg.PortableServer.Current {
    public POACurrent() {
    }

    public org.omg.PortableServer.POA get_POA() throws org.omg.PortableServer.CurrentPackage.NoContext { throw new NO_IMPLEMENT("pending"); }
    public byte[] get_object_id() throws org.omg.PortableServer.CurrentPackage.NoContext { throw new NO_IMPLEMENT("pending"); }
}
