/*
 * Answers a Servant's questions about itself for this ORB. Most answers come from
 * POACurrent.context(), whose entries are the POA, object id and servant of the thread's current
 * invocation. That entry counts only when its servant is the very one asked about. Without it,
 * this_object falls back to the servant's default POA, non_existent to the RootPOA, and interface
 * lookups to _all_interfaces(null, null). poa and object_id need that invocation and raise
 * OBJ_ADAPTER without it.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INTF_REPOS;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The servant delegate that ties a Servant to this ORB's POAs.
 */
public class DelegateImpl implements org.omg.PortableServer.portable.Delegate {
    private final com.ibm.rmi.iiop.ORB orb;

    public DelegateImpl(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public org.omg.CORBA.ORB orb(Servant s) {
        return orb;
    }

    /**
     * The reference being served on the servant, else the one of its (implicit) activation in its
     * default POA.
     */
    public org.omg.CORBA.Object this_object(Servant s) {
        Object[] c = serving(s);
        try {
            // Inside an invocation on s, the reference comes from that POA and object id; outside
            // one, servant_to_reference may implicitly activate s.
            return c != null ? ((POAImpl) c[0]).ref((byte[]) c[1], s) : s._default_POA().servant_to_reference(s);
        } catch (UserException e) {
            // A UserException from the POA, such as a servant it cannot map, is reported as
            // OBJ_ADAPTER.
            throw new OBJ_ADAPTER(e.toString(), 1229126529, CompletionStatus.COMPLETED_NO);
        }
    }

    public POA poa(Servant s) {
        return (POA) invocation(s)[0];
    }

    public byte[] object_id(Servant s) {
        // A copy, so callers cannot change the invocation's object id.
        return ((byte[]) invocation(s)[1]).clone();
    }

    public POA default_POA(Servant s) {
        try {
            return (POA) orb.resolve_initial_references("RootPOA");
        } catch (InvalidName e) {
            throw new INTERNAL(e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
    }

    public boolean is_a(Servant s, String id) {
        String[] ids = interfaces(s);
        for (int i = 0; i < ids.length; i++)
            if (ids[i].equals(id))
                return true;
        // Every servant is also an Object, whether or not its interface list names it.
        return id.equals("IDL:omg.org/CORBA/Object:1.0");
    }

    /** False while it serves a request or is active in a POA of this ORB. */
    public boolean non_existent(Servant s) {
        // True only when no invocation on s runs on this thread and the RootPOA's holds(s) returns
        // false.
        return serving(s) == null && !((POAImpl) default_POA(s)).holds(s);
    }

    /** The definition of its most derived interface in the ORB's InterfaceRepository. */
    public org.omg.CORBA.Object get_interface_def(Servant s) {
        String id = interfaces(s)[0];
        try {
            ObjectImpl ir = (ObjectImpl) orb.resolve_initial_references("InterfaceRepository");
            // Builds the lookup_id call by hand: one string argument and one object reference in
            // the reply, which is then released.
            OutputStream out = ir._request("lookup_id", true);
            out.write_string(id);
            InputStream in = ir._invoke(out);
            org.omg.CORBA.Object def = in.read_Object();
            ir._releaseReply(in);
            return def;
        } catch (InvalidName | org.omg.CORBA.portable.ApplicationException | RemarshalException e) {
            throw new INTF_REPOS("no interface definition for " + id + ": " + e, 1229125904, CompletionStatus.COMPLETED_NO);
        }
    }

    private static String[] interfaces(Servant s) {
        Object[] c = serving(s);
        // The current invocation's POA and object id are passed only when it is on s.
        return c != null ? s._all_interfaces((POA) c[0], (byte[]) c[1]) : s._all_interfaces(null, null);
    }

    /** The invocation on the servant this thread serves, or null. */
    private static Object[] serving(Servant s) {
        Object[] c = POACurrent.context();
        // Compares by identity, so an equal but separate servant does not count.
        return c != null && c[2] == s ? c : null;
    }

    private static Object[] invocation(Servant s) {
        Object[] c = serving(s);
        if (c == null)
            throw new OBJ_ADAPTER("no invocation on the servant", 1229126529, CompletionStatus.COMPLETED_NO);
        return c;
    }
}
