package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

/**
 * The client side of an object reference: the delegate of a stub.
 */
public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate {
    public abstract IOR marshal();
}
