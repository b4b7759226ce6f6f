package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * A proxy stub that wraps a real stub.
 */
public interface DynamicStub {
    ObjectImpl getStub();
}
