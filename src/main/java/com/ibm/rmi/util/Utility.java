package com.ibm.rmi.util;

import java.util.Arrays;
import java.util.Collections;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.BoxedValueHelper;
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

    /**
     * Forgets the stub made for an RMI-IIOP tie, so that the tie connected again gets a new one.
     */
    public static void purgeStubForTie(org.omg.CORBA.Object tie) {
        if (tie instanceof javax.rmi.CORBA.Tie)
            com.sun.corba.ee.impl.util.Utility.purgeStubForTie((javax.rmi.CORBA.Tie) tie);
    }

    /**
     * The ValueFactory of an IDL value type: the class named as the OMG Java mapping names the
     * type of the repository id, with "DefaultFactory" appended.
     */
    public static Object getFactory(Class clazz, String codebase, org.omg.CORBA.ORB orb, String repositoryId) {
        Object f = newInstance(className(repositoryId) + "DefaultFactory", codebase);
        if (f == null)
            throw new MARSHAL("no value factory for " + repositoryId, 1330446337, CompletionStatus.COMPLETED_MAYBE);
        return f;
    }

    /** The BoxedValueHelper of a boxed value type's class, or null. */
    public static BoxedValueHelper boxedHelper(String className, String codebase) {
        Object h = newInstance(className + "Helper", codebase);
        return h instanceof BoxedValueHelper ? (BoxedValueHelper) h : null;
    }

    private static Object newInstance(String className, String codebase) {
        try {
            return javax.rmi.CORBA.Util.loadClass(className, codebase, null).getConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The Java class of an IDL repository id: the scoped name with a leading prefix (a.b) turned
     * into a package (b.a); "IDL:omg.org/CORBA/WStringValue:1.0" names org.omg.CORBA.WStringValue.
     */
    public static String className(String id) {
        String s = id.substring(id.indexOf(':') + 1, id.lastIndexOf(':'));
        int slash = (s + "/").indexOf('/');
        String[] prefix = s.substring(0, slash).split("\\.");
        Collections.reverse(Arrays.asList(prefix));
        return (String.join(".", prefix) + s.substring(slash)).replace('/', '.');
    }

    /** The class of an RMI repository id ("RMI:name:hash:suid", \Uxxxx escaping a character of the name). */
    public static Class loadClass(String repositoryId, String codebase) {
        StringBuilder name = new StringBuilder(repositoryId.substring(4, (repositoryId + ":").indexOf(':', 4)));
        for (int i; (i = name.indexOf("\\U")) >= 0; )
            name.replace(i, i + 6, String.valueOf((char) Integer.parseInt(name.substring(i + 2, i + 6), 16)));
        try {
            return javax.rmi.CORBA.Util.loadClass(name.toString(), codebase, null);
        } catch (ClassNotFoundException e) {
            throw new MARSHAL(e.toString(), 1330446337, CompletionStatus.COMPLETED_MAYBE);
        }
    }
}
