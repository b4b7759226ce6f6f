/*
 * Gives ORB initializers the ORB's arguments, id, initial references, policy factories and
 * interceptor registration while the ORB starts. Every public call except done() reaches the ORB
 * through the private orb() gate, or calls it first. After done(), each of them therefore fails
 * with OBJECT_NOT_EXIST instead of touching a running ORB. Initial-reference errors from the ORB
 * are rethrown as the PortableInterceptor InvalidName. codec_factory and allocate_slot_id resolve
 * their objects through that same checked path.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * What ORB initializers get in pre_init and post_init; once post_init is over, its calls give
 * OBJECT_NOT_EXIST.
 */
public class ORBInitInfoImpl extends LocalObject implements org.omg.PortableInterceptor.ORBInitInfo {
    private final ORB orb;
    private final InterceptorManager manager;
    private boolean done;

    public ORBInitInfoImpl(ORB orb, InterceptorManager manager) {
        this.orb = orb;
        this.manager = manager;
    }

    /** Ends the initializers' use of this object. */
    public void done() {
        // Nothing here clears the flag again, so the cut-off is permanent.
        done = true;
    }

    private ORB orb() {
        if (done)
            throw new OBJECT_NOT_EXIST("the ORB's initialization is over", 0, CompletionStatus.COMPLETED_NO);
        return orb;
    }

    public String[] arguments() {
        return orb().getArguments();
    }

    public String orb_id() {
        return orb().getORBId();
    }

    public CodecFactory codec_factory() {
        return (CodecFactory) resolve("CodecFactory");
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        try {
            orb().register_initial_reference(id, obj);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        try {
            return orb().resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    private org.omg.CORBA.Object resolve(String id) {
        try {
            return resolve_initial_references(id);
        } catch (InvalidName e) {
            // codec_factory and allocate_slot_id declare no checked exception, so a missing
            // reference becomes the unchecked INTERNAL.
            throw new INTERNAL(id + " is not registered", 1229125016, CompletionStatus.COMPLETED_NO);
        }
    }

    public void add_client_request_interceptor(ClientRequestInterceptor i) throws DuplicateName {
        // Called only for its OBJECT_NOT_EXIST check; the returned ORB is not needed.
        orb();
        // The first argument picks the manager's list: 0 for client, 1 for server and 2 for IOR
        // interceptors. A DuplicateName from the manager passes straight through.
        manager.add(0, i);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor i) throws DuplicateName {
        orb();
        manager.add(1, i);
    }

    public void add_ior_interceptor(IORInterceptor i) throws DuplicateName {
        orb();
        manager.add(2, i);
    }

    public int allocate_slot_id() {
        // The slot comes from the PICurrent initial reference, which must be a CurrentImpl for
        // this cast to hold.
        return ((CurrentImpl) resolve("PICurrent")).allocateSlotId();
    }

    public void register_policy_factory(int type, PolicyFactory factory) {
        orb().register_policy_factory(type, factory);
    }
}
