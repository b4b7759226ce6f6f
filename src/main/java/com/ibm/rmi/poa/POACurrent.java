package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.CurrentPackage.NoContext;

/**
 * The POA and object id of the request the current thread serves.
 */
public class POACurrent extends LocalObject implements org.omg.PortableServer.Current {
    /** The innermost invocation of the thread: {POAImpl, object id, Servant, outer invocation}. */
    private static final ThreadLocal invocation = new ThreadLocal();

    static Object[] enter(POAImpl poa, byte[] oid) {
        Object[] c = {poa, oid, null, invocation.get()};
        invocation.set(c);
        return c;
    }

    static void leave(Object[] c) {
        invocation.set(c[3]);
    }

    /** The invocation the thread serves, or null. */
    static Object[] context() {
        return (Object[]) invocation.get();
    }

    public POA get_POA() throws NoContext {
        return (POA) current()[0];
    }

    public byte[] get_object_id() throws NoContext {
        return ((byte[]) current()[1]).clone();
    }

    private static Object[] current() throws NoContext {
        Object[] c = context();
        if (c == null)
            throw new NoContext();
        return c;
    }
}
