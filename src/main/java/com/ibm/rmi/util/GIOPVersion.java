package com.ibm.rmi.util;

/**
 * A GIOP version and what it allows.
 */
public class GIOPVersion {
    private static final GIOPVersion[] versions = { new GIOPVersion(1, 0), new GIOPVersion(1, 1), new GIOPVersion(1, 2) };

    private final int major;
    private final int minor;

    private GIOPVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static GIOPVersion getGIOPVersion(byte major, byte minor) {
        if (major == 1 && minor >= 0 && minor < versions.length)
            return versions[minor];
        return new GIOPVersion(major, minor);
    }

    /**
     * The stream format version context (17) is sent from GIOP 1.2 on.
     */
    public boolean advertiseCustomMarshalStreamFormatVersion() {
        return major > 1 || (major == 1 && minor >= 2);
    }

    public String toString() {
        return major + "." + minor;
    }
}
