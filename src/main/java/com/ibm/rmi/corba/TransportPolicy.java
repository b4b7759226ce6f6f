package com.ibm.rmi.corba;

/**
 * The ORB's transport mode: the channel framework or pluggable transports.
 */
public class TransportPolicy {
    public static final Mode CFW = new Mode("CFW");
    public static final Mode PLUGGABLE = new Mode("PLUGGABLE");
    /** The mode of an ORB that no property or plugin chose. */
    public static final Mode DEFAULT = PLUGGABLE;

    private Mode mode = DEFAULT;

    public synchronized Mode getMode() {
        return mode;
    }

    public synchronized void setMode(Mode mode) {
        this.mode = mode;
    }

    public static final class Mode {
        private final String name;

        private Mode(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }
}
