package com.ibm.rmi.io;

/**
 * This ORB's codebase: describes its value types to a partner of the given version.
 */
public class FVDCodeBaseImpl extends com.sun.corba.ee.impl.io.FVDCodeBaseImpl {
    private short partnerMajor;
    private short partnerMinor;
    private short partnerExtended;

    public FVDCodeBaseImpl() {
        super(javax.rmi.CORBA.Util.createValueHandler());
    }

    public void setPartnerVersion(short major, short minor, short extended) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
    }
}
