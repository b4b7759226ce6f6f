package com.ibm.rmi.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helpers shared by the ORB's marshalling code.
 */
public class Utility {
    public static void writeSystemException(SystemException ex, OutputStream out) { throw new NO_IMPLEMENT("pending"); }
    /** The stubs made for ties, by tie. */
    private static final Map tieStubs = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Forgets the stub made for a tie, so that the tie connected again gets a new one.
     */
    public static void purgeStubForTie(org.omg.CORBA.Object tie) {
        tieStubs.remove(tie);
    }

    public static Object getFactory(Class clazz, String codebase, org.omg.CORBA.ORB orb, String repositoryId) { throw new NO_IMPLEMENT("pending"); }
}
