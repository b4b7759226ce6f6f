/*
 * Declares what a GIOP message reader exposes: message, connection, fragment state, close.
 */
package com.ibm.rmi.iiop;

import java.io.IOException;

public interface IIOPReader {
    Message getMessage();
    Connection getConnection();
    boolean isFirstFragment();
    void logCommTrace();
    void close() throws IOException;
}
