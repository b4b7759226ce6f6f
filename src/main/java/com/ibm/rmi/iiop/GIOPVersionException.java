package com.ibm.rmi.iiop;

/**
 * A GIOP message of a version this ORB does not speak; the text is "major.minor".
 */
public class GIOPVersionException extends Exception {
    public GIOPVersionException(String version) {
        super(version);
    }
}
