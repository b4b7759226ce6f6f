package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

/**
 * The ORB's version and the Java runtime it runs on.
 */
public class Version {
    private static final String CLASS = Version.class.getName();
    private static final int MIN_JAVA = 8;

    public static void logVersions() {
        if (Trc.enabled())
            Trc.info(Trc.FINE, "ORB version ", PartnerVersionUtil.getORB_MAJOR() + "." + PartnerVersionUtil.getORB_MINOR(),
                     ", Java ", System.getProperty("java.version"), ", ", System.getProperty("java.vendor"),
                     CLASS, "logVersions:17");
    }

    /**
     * Warns when the Java runtime is older than the ORB needs.
     */
    public static void checkVersions() {
        if (Runtime.version().feature() < MIN_JAVA)
            Trc.ffdc("Java " + System.getProperty("java.version") + " is older than Java " + MIN_JAVA, CLASS, "checkVersions:26");
    }
}
