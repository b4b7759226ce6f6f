package com.ibm.rmi.util;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helpers shared by the ORB's marshalling code.
 */
public class Utility {
    public static void writeSystemException(SystemException ex, OutputStream out) { throw new NO_IMPLEMENT("pending"); }
    public static void purgeStubForTie(org.omg.CORBA.Object obj) { throw new NO_IMPLEMENT("pending"); }
    public static Object getFactory(Class clazz, String codebase, org.omg.CORBA.ORB orb, String repositoryId) { throw new NO_IMPLEMENT("pending"); }
}
