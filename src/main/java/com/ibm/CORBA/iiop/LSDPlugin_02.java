/*
 * Adds a getDirectIOR overload that takes an ObjectKey instead of raw bytes.
 */
package com.ibm.CORBA.iiop;

public interface LSDPlugin_02 extends LSDPlugin {
    IOR getDirectIOR(ObjectKey key, String remoteHost, int remotePort);
}
