/*
 * Keeps what request interceptors may ask about a request on either side, and the state
 * InterceptorManager uses to run them. flow counts the interceptors whose ending points are still
 * due. The request and reply contexts are lists that lookups search by id and copy out as IOP
 * ServiceContexts. Static helpers build the system exceptions the interceptor interfaces require,
 * with minor codes in the OMG range. A system exception is marshalled so its repository id can be
 * read back and wrapped in an Any with an exception TypeCode.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.Messaging.SYNC_WITH_TRANSPORT;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * What request interceptors see of a request on either side: its id, operation, service contexts
 * and slots.
 */
public abstract class RequestInfoImpl extends LocalObject implements org.omg.PortableInterceptor.RequestInfo {
    /** The OMG's vendor minor code id. */
    static final int OMG = 0x4f4d0000;

    protected final com.ibm.rmi.corba.ORB orb;
    private final int requestId;
    private final String operation;
    private final boolean oneWay;
    /** The request's slots. */
    Any[] slots;
    /** How many interceptors' starting points ran whose ending points are still due. */
    int flow;
    /** The contexts of the request and of its reply (com.ibm.CORBA.iiop.ServiceContext). */
    final List requestContexts = new ArrayList(), replyContexts = new ArrayList();

    RequestInfoImpl(com.ibm.rmi.corba.ORB orb, int requestId, String operation, boolean oneWay,
                    ServiceContext[] contexts, Any[] slots) {
        this.orb = orb;
        this.requestId = requestId;
        this.operation = operation;
        this.oneWay = oneWay;
        // The array is kept, not copied, so set_slot writes go into the caller's array.
        this.slots = slots;
        // Null contexts leave the request context list empty.
        if (contexts != null)
            requestContexts.addAll(Arrays.asList(contexts));
    }

    public int request_id() { return requestId; }
    public String operation() { return operation; }
    public boolean response_expected() { return !oneWay; }

    /** A oneway request returns once it is written to the connection. */
    public short sync_scope() { return SYNC_WITH_TRANSPORT.value; }

    /**
     * These members always throw NO_RESOURCES, minor OMG | 1, through unavailable().
     */
    public Parameter[] arguments() { throw unavailable("arguments"); }
    public TypeCode[] exceptions() { throw unavailable("exceptions"); }
    public String[] contexts() { throw unavailable("contexts"); }
    public String[] operation_context() { throw unavailable("operation_context"); }
    public Any result() { throw unavailable("result"); }

    /** Stubs and skeletons marshal their values themselves: interceptors do not see them. */
    static NO_RESOURCES unavailable(String what) {
        return new NO_RESOURCES(what + " is not known to the ORB", OMG | 1, CompletionStatus.COMPLETED_NO);
    }

    static BAD_INV_ORDER notYet(String what) {
        return new BAD_INV_ORDER(what + " is not available at this point", OMG | 14, CompletionStatus.COMPLETED_NO);
    }

    public Any get_slot(int id) throws InvalidSlot {
        // The bound is this array's own length, fixed when the info was made, not the PICurrent's
        // current slot count.
        if (id < 0 || id >= slots.length)
            throw new InvalidSlot();
        // An unset slot reads as a new empty Any, which is not stored.
        return slots[id] != null ? slots[id] : orb.create_any();
    }

    public org.omg.IOP.ServiceContext get_request_service_context(int id) {
        return find(requestContexts, id);
    }

    public org.omg.IOP.ServiceContext get_reply_service_context(int id) {
        return find(replyContexts, id);
    }

    /**
     * A linear search that returns the first context of that id, or -1 when there is none.
     */
    private static int indexOf(List contexts, int id) {
        for (int i = 0; i < contexts.size(); i++)
            if (((ServiceContext) contexts.get(i)).getId() == id)
                return i;
        return -1;
    }

    private static org.omg.IOP.ServiceContext find(List contexts, int id) {
        int i = indexOf(contexts, id);
        if (i < 0)
            throw new BAD_PARAM("no service context " + id, OMG | 26, CompletionStatus.COMPLETED_NO);
        // A new IOP ServiceContext is made for each call, with the given id and the stored context
        // data.
        return new org.omg.IOP.ServiceContext(id, ((ServiceContext) contexts.get(i)).getContextData());
    }

    /** Adds the context; one of the same id is replaced only when replace is set. */
    static void add(List contexts, org.omg.IOP.ServiceContext sc, boolean replace) {
        // Contexts are held as com.ibm.rmi.ServiceContext, so the IOP one is converted before
        // insertion.
        ServiceContext c = new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data);
        int i = indexOf(contexts, sc.context_id);
        // An absent id is appended; a present one is replaced in place when replace is set;
        // otherwise BAD_INV_ORDER, minor OMG | 15, is raised and the list is left unchanged.
        if (i < 0)
            contexts.add(c);
        else if (replace)
            contexts.set(i, c);
        else
            throw new BAD_INV_ORDER("service context " + sc.context_id + " is already there", OMG | 15,
                                    CompletionStatus.COMPLETED_NO);
    }

    static ServiceContext[] array(List contexts) {
        return (ServiceContext[]) contexts.toArray(new ServiceContext[contexts.size()]);
    }

    /** Anything but a system exception is UNKNOWN here: a user exception's type is not known. */
    static SystemException system(Throwable e) {
        // A null argument also becomes UNKNOWN, with the message "null".
        return e instanceof SystemException ? (SystemException) e
            : new UNKNOWN(String.valueOf(e), OMG | 1, CompletionStatus.COMPLETED_MAYBE);
    }

    private OutputStream marshal(SystemException e) {
        OutputStream out = orb.create_output_stream();
        Utility.writeSystemException(e, out);
        return out;
    }

    String exceptionId(SystemException e) {
        // Takes the first string writeSystemException writes as the exception's repository id.
        return marshal(e).create_input_stream().read_string();
    }

    /** The system exception in an Any, with its exception TypeCode. */
    Any exceptionAny(SystemException e) {
        OutputStream out = marshal(e);
        String id = out.create_input_stream().read_string();
        TypeCode completion = orb.create_enum_tc("IDL:omg.org/CORBA/CompletionStatus:1.0", "CompletionStatus",
                                                 new String[] {"COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE"});
        // The name is the id's last path part less its last 4 characters:
        // "IDL:omg.org/CORBA/NO_RESOURCES:1.0" gives "NO_RESOURCES". Its members, minor then
        // completed, follow the order writeSystemException uses.
        TypeCode tc = orb.create_exception_tc(id, id.substring(id.lastIndexOf('/') + 1, id.length() - 4), new StructMember[] {
            new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null),
            new StructMember("completed", completion, null)});
        Any a = orb.create_any();
        // Reads the marshalled exception again from the start, id included, into the Any under tc.
        a.read_value(out.create_input_stream(), tc);
        return a;
    }
}
