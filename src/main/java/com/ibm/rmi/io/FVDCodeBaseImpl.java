package com.ibm.rmi.io;

/**
 * This ORB's codebase: describes its value types to a partner of the given version.
 */
public class FVDCodeBaseImpl {
    private short partnerMajor;
    private short partnerMinor;
    private short partnerExtended;

    public FVDCodeBaseImpl() {
    }

    public void setPartnerVersion(short major, short minor, short extended) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
    }
}
