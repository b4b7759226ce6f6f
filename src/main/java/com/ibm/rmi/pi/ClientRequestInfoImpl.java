/*
 * Exposes a client request to portable interceptors. Construction captures the call, target IOR,
 * contexts and PICurrent slots. setReply, setLocationForward and setException then record the
 * outcome. reply_status derives the status from the forwarded flag and the exception. The outcome
 * accessors throw notYet until the matching setter has run. Target-related answers are read from
 * the profile of the IOR the request goes to.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ParameterMode;
import org.omg.CORBA.Policy;
import org.omg.CORBA.Request;
import org.omg.CORBA.UserException;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * What client request interceptors see of a request and its outcome.
 */
public class ClientRequestInfoImpl extends RequestInfoImpl implements org.omg.PortableInterceptor.ClientRequestInfo {
    private final org.omg.CORBA.Object self;
    private final Request dii;
    private final IOR target;
    private ClientResponse reply;
    private boolean forwarded;
    private org.omg.CORBA.Object forward;
    private Throwable exception;

    /**
     * @param self the object the call is made on, if known
     * @param dii the DII request, if the call is one
     * @param target the reference the request goes to
     */
    public ClientRequestInfoImpl(com.ibm.rmi.corba.ORB orb, int requestId, String operation, boolean oneWay,
                                 org.omg.CORBA.Object self, Request dii, IOR target, ServiceContext[] contexts) {
        // The slots come from the interceptor manager's PICurrent at the moment the request info
        // is made.
        super(orb, requestId, operation, oneWay, contexts,
              ((InterceptorManager) orb.getInterceptorManager()).getPICurrent().getSlots());
        this.self = self;
        this.dii = dii;
        this.target = target;
    }

    /** The contexts the request carries. */
    public ServiceContext[] getRequestContexts() {
        return array(requestContexts);
    }

    public void setReply(ClientResponse reply) {
        this.reply = reply;
        // Cleared first, so a later reply replaces the earlier reply's contexts; a null reply
        // leaves none.
        replyContexts.clear();
        if (reply != null)
            replyContexts.addAll(Arrays.asList(reply.getServiceContextList()));
    }

    /** A null forward means the reply's. */
    public void setLocationForward(org.omg.CORBA.Object forward) {
        this.forward = forward;
        // The flag is kept apart from forward, because a null forward means taking the reference
        // from the reply's forwarded IOR.
        forwarded = true;
        // Forward and exception clear each other, so the last setter called decides reply_status.
        exception = null;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
        forwarded = false;
    }

    public short reply_status() {
        // The order of checks matters: a forward wins, then a user exception, then any other
        // exception, else SUCCESSFUL.
        if (forwarded)
            return LOCATION_FORWARD.value;
        if (exception instanceof UserException)
            return USER_EXCEPTION.value;
        return exception != null ? SYSTEM_EXCEPTION.value : SUCCESSFUL.value;
    }

    public org.omg.CORBA.Object forward_reference() {
        if (!forwarded)
            throw notYet("forward_reference");
        // A null forward needs a reply to have been set before this is called.
        return forward != null ? forward : orb.IORToObject(reply.getForwardedIOR());
    }

    public Any received_exception() {
        if (exception == null)
            throw notYet("received_exception");
        return exceptionAny(system(exception));
    }

    public String received_exception_id() {
        if (exception == null)
            throw notYet("received_exception_id");
        // A user exception's id is peeked from the reply stream; with no reply it falls through to
        // the generic path.
        if (exception instanceof UserException && reply != null)
            return reply.peekUserExceptionId();
        return exceptionId(system(exception));
    }

    /** The arguments of a DII request. */
    public Parameter[] arguments() {
        NVList args = dii == null ? null : dii.arguments();
        if (args == null)
            return super.arguments();
        Parameter[] p = new Parameter[args.count()];
        try {
            for (int i = 0; i < p.length; i++) {
                NamedValue nv = args.item(i);
                // CORBA NamedValue flags run ARG_IN=1, ARG_OUT=2, ARG_INOUT=3, while ParameterMode
                // starts at PARAM_IN=0. For example, ARG_OUT 2 becomes PARAM_OUT 1.
                p[i] = new Parameter(nv.value(), ParameterMode.from_int(nv.flags() - 1));
            }
        } catch (Bounds e) {
            // Bounds arises only if item disagrees with count, and it is reported as unavailable.
            throw unavailable("arguments");
        }
        return p;
    }

    public org.omg.CORBA.Object target() {
        // The invoked object is preferred; without it, the target is rebuilt from the IOR.
        return self != null ? self : effective_target();
    }

    public org.omg.CORBA.Object effective_target() {
        return orb.IORToObject(target);
    }

    public TaggedProfile effective_profile() {
        // Tag 0 is TAG_INTERNET_IOP.
        return new TaggedProfile(0, ((Profile) target.getProfile()).toEncapsulation());
    }

    public TaggedComponent get_effective_component(int id) {
        // Returns the first match; the call below throws BAD_PARAM when there is none, so index 0
        // always exists.
        return get_effective_components(id)[0];
    }

    public TaggedComponent[] get_effective_components(int id) {
        List found = new ArrayList();
        List all = ((Profile) target.getProfile()).getComponents();
        for (int i = 0; i < all.size(); i++) {
            // Each component is an Object[] holding an Integer tag and its byte[] data.
            Object[] c = (Object[]) all.get(i);
            if (((Integer) c[0]).intValue() == id)
                found.add(new TaggedComponent(id, (byte[]) c[1]));
        }
        if (found.isEmpty())
            throw new BAD_PARAM("no component " + id, OMG | 28, CompletionStatus.COMPLETED_NO);
        return (TaggedComponent[]) found.toArray(new TaggedComponent[found.size()]);
    }

    /** The ORB has no client-side policy overrides. */
    public Policy get_request_policy(int type) {
        throw new INV_POLICY("no policy of type " + type, OMG | 2, CompletionStatus.COMPLETED_NO);
    }

    public void add_request_service_context(org.omg.IOP.ServiceContext sc, boolean replace) {
        // With replace false, the handling of an existing context of the same id is left to add.
        add(requestContexts, sc, replace);
    }
}
