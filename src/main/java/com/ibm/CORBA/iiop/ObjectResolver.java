package com.ibm.CORBA.iiop;

/**
 * Given to ORB.init under com.ibm.CORBA.ObjectResolver; required by ORB.register.
 */
public interface ObjectResolver {
}
