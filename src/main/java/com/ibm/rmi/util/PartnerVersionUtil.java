package com.ibm.rmi.util;

/**
 * Partner ORB versions: a major and minor packed into one int, and the extended bits that say
 * what a partner supports.
 */
public class PartnerVersionUtil {
    private static final short ORB_MAJOR = 1;
    private static final short ORB_MINOR = 6;
    /** The major version reported for partners that send no version. */
    private static final short ORB_11 = 1;

    public static short getORB11() { return ORB_11; }
    public static short getORB_MAJOR() { return ORB_MAJOR; }
    public static short getORB_MINOR() { return ORB_MINOR; }

    public static int pack(short major, short minor) {
        return ((major & 0xffff) << 16) | (minor & 0xffff);
    }

    public static short unpackMajor(int packed) {
        return (short) (packed >>> 16);
    }

    public static short unpackMinor(int packed) {
        return (short) packed;
    }

    /** Partners before 1.1 expect the old repository ids; an unknown partner (-1) does not. */
    public static boolean useOldRepID(short major, short minor) {
        return major != -1 && major < ORB_11;
    }

    /** Partners from 1.2 on read wchar value descriptions from the codebase. */
    public static boolean useWChar(short major, short minor) {
        return major > 1 || (major == 1 && minor >= 2);
    }

    /** Extended bit 2: the partner sends the whole message header in the first fragment. */
    public static boolean hasCompleteHeaderInFirstFragment(short extended) {
        return extended != -1 && (extended & 2) != 0;
    }

    /** Extended bit 1: the partner caches request contexts, so they need not be sent again. */
    public static boolean requestContextsAreCached(short major, short minor, short extended) {
        return extended != -1 && (extended & 1) != 0;
    }

    /** Extended bit 4: the partner takes callbacks on the connection it opened. */
    public static boolean useSameConnectionForCallbacks(short extended) {
        return extended != -1 && (extended & 4) != 0;
    }
}
