package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * What server request interceptors see of a request and of the reply made to it.
 */
public class ServerRequestInfoImpl extends RequestInfoImpl implements org.omg.PortableInterceptor.ServerRequestInfo {
    /** The interceptors' reply status for each GIOP reply status. */
    private static final short[] STATUS = {0, 2, 1, 3, 3, 4};

    private String[] ids;
    private byte[] objectId, adapterId;
    private int status = -1;
    private Object detail;
    /** The thread's slots while the servant runs with the request's. */
    Any[] saved;

    public ServerRequestInfoImpl(com.ibm.rmi.corba.ORB orb, int requestId, String operation, boolean oneWay,
                                 ServiceContext[] contexts) {
        super(orb, requestId, operation, oneWay, contexts,
              new Any[((InterceptorManager) orb.getInterceptorManagerWithoutStateCheck()).getPICurrent().getSlots().length]);
    }

    /**
     * What the object adapter knows of the target: the repository ids of its servant, most
     * derived first, its object id and the adapter's id.
     */
    public void setTarget(String[] ids, byte[] objectId, byte[] adapterId) {
        this.ids = ids;
        this.objectId = objectId;
        this.adapterId = adapterId;
    }

    /**
     * The reply: a GIOP reply status and its system exception or forward IOR.
     */
    public void setReply(int status, Object detail) {
        this.status = status;
        this.detail = detail;
    }

    public int getReplyStatus() { return status; }
    public Object getReplyDetail() { return detail; }

    /** The contexts the reply carries. */
    public ServiceContext[] getReplyContexts() {
        return array(replyContexts);
    }

    public short reply_status() {
        if (status < 0)
            throw notYet("reply_status");
        return STATUS[status];
    }

    public org.omg.CORBA.Object forward_reference() {
        if (!(detail instanceof IOR))
            throw notYet("forward_reference");
        return orb.IORToObject((IOR) detail);
    }

    public Any sending_exception() {
        if (status != 1 && status != 2)
            throw notYet("sending_exception");
        return exceptionAny(system(status == 2 ? (Throwable) detail : null));
    }

    public byte[] object_id() {
        if (objectId == null)
            throw unavailable("object_id");
        return objectId;
    }

    public byte[] adapter_id() {
        if (adapterId == null)
            throw unavailable("adapter_id");
        return adapterId;
    }

    public String server_id() {
        return String.valueOf(((com.ibm.rmi.iiop.ORB) orb).getServerId());
    }

    public String orb_id() {
        return ((com.ibm.rmi.iiop.ORB) orb).getORBId();
    }

    public String[] adapter_name() {
        throw unavailable("adapter_name");
    }

    public String target_most_derived_interface() {
        if (ids == null)
            throw unavailable("target_most_derived_interface");
        return ids[0];
    }

    public boolean target_is_a(String id) {
        if (ids == null)
            throw unavailable("target_is_a");
        return Arrays.asList(ids).contains(id);
    }

    public Policy get_server_policy(int type) {
        throw new INV_POLICY("no policy of type " + type, OMG | 2, CompletionStatus.COMPLETED_NO);
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        get_slot(id);
        slots[id] = data;
    }

    public void add_reply_service_context(org.omg.IOP.ServiceContext sc, boolean replace) {
        add(replyContexts, sc, replace);
    }
}
