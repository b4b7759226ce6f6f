/*
 * Subclass of org.omg.CORBA.portable.ServantObject that adds no members.
 */
package com.ibm.CORBA.iiop;

public class ServantObject extends org.omg.CORBA.portable.ServantObject {
}
