/*
 * Client delegate contract; ServerDelegate.destroyObjref reads the object key from the IOR that
 * marshal returns.
 */
package com.ibm.CORBA.iiop;

public interface ClientSubcontract {
    IOR marshal();
}
