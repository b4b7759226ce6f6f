package com.ibm.rmi;

/**
 * The native and conversion code sets of an ORB or of an IOR's code sets component.
 */
public class CodeSetComponentInfo extends com.ibm.CORBA.iiop.CodeSetComponentInfo {
    private int charCodeSet;
    private int wcharCodeSet;

    public CodeSetComponentInfo(int charCodeSet, int wcharCodeSet) {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    public Object negotiate(com.ibm.CORBA.iiop.CodeSetComponentInfo target) {
        throw new org.omg.CORBA.NO_IMPLEMENT("pending");
    }
}
