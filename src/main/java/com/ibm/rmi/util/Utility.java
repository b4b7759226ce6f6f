package com.ibm.rmi.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helpers shared by the ORB's marshalling code.
 */
public class Utility {
    private static final String OMG_PREFIX = "IDL:omg.org/CORBA/";

    /**
     * Marshals a system exception as GIOP does: repository id, minor code, completion status.
     */
    public static void writeSystemException(SystemException ex, OutputStream out) {
        String name = ex.getClass().getName();
        String id = name.startsWith("org.omg.CORBA.") ? OMG_PREFIX + name.substring(14) + ":1.0"
            : OMG_PREFIX + "UNKNOWN:1.0";
        out.write_string(id);
        out.write_ulong(ex.minor);
        out.write_ulong(ex.completed.value());
    }

    /**
     * Unmarshals a system exception; an id that names no standard exception gives UNKNOWN.
     */
    public static SystemException readSystemException(InputStream in) {
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus completed = CompletionStatus.from_int(in.read_ulong());
        if (id.startsWith(OMG_PREFIX) && id.endsWith(":1.0")) {
            try {
                Class c = Class.forName("org.omg.CORBA." + id.substring(OMG_PREFIX.length(), id.length() - 4));
                if (SystemException.class.isAssignableFrom(c))
                    return (SystemException) c.getConstructor(new Class[] { String.class, int.class, CompletionStatus.class })
                        .newInstance(new Object[] { "", Integer.valueOf(minor), completed });
            } catch (Exception e) {
                // not a standard exception
            }
        }
        return new UNKNOWN(id, minor, completed);
    }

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
