/*
 * Transport connection that exposes the java.net.Socket under it.
 */
package com.ibm.CORBA.transport;

import java.net.Socket;

public interface SocketConnection extends TransportConnection {
    Socket getSocket();
}
