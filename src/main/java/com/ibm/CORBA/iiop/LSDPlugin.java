/*
 * Plugin that turns object key bytes plus a remote host and port into an IOR.
 */
package com.ibm.CORBA.iiop;

public interface LSDPlugin extends Plugin {
    IOR getDirectIOR(byte[] objectKey, String remoteHost, int remotePort);
}
