package com.ibm.rmi.ras;

/**
 * Comm trace settings.
 */
public class Trace {
    /** When set, comm trace of a GIOP message is split into one record a line. */
    public static boolean split = false;
}
