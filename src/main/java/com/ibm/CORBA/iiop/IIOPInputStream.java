/*
 * Lets a stream's holder get its com.ibm.rmi.iiop.Connection.
 */
package com.ibm.CORBA.iiop;

public interface IIOPInputStream {
    com.ibm.rmi.iiop.Connection getConnection();
}
