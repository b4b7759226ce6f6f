package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.OutputStream;

/**
 * An interoperable object reference: a type id and the profiles that reach the object.
 */
public interface IOR {
    String stringify();
    boolean isBootstrap();
    boolean isEquivalent(IOR ior);
    String getTypeId();
    String getCodebase();
    Profile getProfile();
    CodeSetComponentInfo getCodeSetComponentInfo();
    short getPartnerExtended();
    void write(OutputStream os);
}
