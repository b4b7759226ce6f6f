/*
 * Exposes a connection's info, untyped read and write interfaces, and completion of a request by
 * its id.
 */
package com.ibm.CORBA.channel.giop;

public interface GIOPConnectionContext {
    GIOPConnectionInfo getGIOPConnectionInfo();
    Object getReadInterface();
    Object getWriteInterface();
    void finishRequest(int requestId);
}
