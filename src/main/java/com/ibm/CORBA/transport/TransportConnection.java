/*
 * A transport connection's local and remote host and port, its removal, parameter string and data,
 * and hooks before a write and before a reply.
 */
package com.ibm.CORBA.transport;

public interface TransportConnection {
    int getLocalPort();
    String getLocalHost();
    int getRemotePort();
    String getRemoteHost();
    void removeConnection();
    String getConnectionParameterString();
    Object getConnectionData();
    void preWrite(boolean streamIsReused);
    void preReply();
}
