package com.ibm.rmi.iiop;

/**
 * A connection that CDR streams read and write through.
 */
public interface CDRConnection {
}
