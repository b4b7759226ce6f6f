package com.ibm.rmi.corba;

/**
 * A flag that threads set and wait on.
 */
public class SynchVariable {
    private boolean value = false;

    public synchronized void set() {
        value = true;
    }

    public synchronized void reset() {
        value = false;
    }

    public synchronized boolean value() {
        return value;
    }
}
