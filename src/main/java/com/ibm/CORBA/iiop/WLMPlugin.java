/*
 * Plugin consulted per client delegate and IOR: it initialises, picks the next target, maps a
 * SystemException to an IOR, and is told after each invocation.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

public interface WLMPlugin extends Plugin {
    boolean initialize(ClientSubcontract delegate, IOR ior);
    IOR getNextTarget(ClientSubcontract delegate, IOR current);
    IOR handleRemoteException(ClientSubcontract delegate, IOR ior, SystemException se);
    void postInvoke(ClientSubcontract delegate, IOR ior);
}
