package com.ibm.rmi.pi;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Makes Codecs for the CDR encapsulation.
 */
public class CodecFactoryImpl extends LocalObject implements org.omg.IOP.CodecFactory {
    private final com.ibm.rmi.corba.ORB orb;

    public CodecFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public org.omg.IOP.Codec create_codec(org.omg.IOP.Encoding a0) throws org.omg.IOP.CodecFactoryPackage.UnknownEncoding { throw new NO_IMPLEMENT("pending"); }
}
