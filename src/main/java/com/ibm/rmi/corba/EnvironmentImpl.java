/*
 * Stores one exception for a DII request; clear returns to the unset state, null.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Environment;

/**
 * Holds the exception of a DII request.
 */
public class EnvironmentImpl extends Environment {
    private Exception exception;

    public Exception exception() {
        return exception;
    }

    public void exception(Exception e) {
        exception = e;
    }

    public void clear() {
        exception = null;
    }
}
