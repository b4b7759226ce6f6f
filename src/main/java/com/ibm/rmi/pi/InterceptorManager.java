package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ORBInitInfoImpl;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * Runs the ORB initializers and holds the portable interceptors they register.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {
    private static final String CLASS = InterceptorManager.class.getName();

    private final com.ibm.rmi.corba.ORB orb;
    private final List clientInterceptors = new ArrayList();
    private final List serverInterceptors = new ArrayList();
    private final List iorInterceptors = new ArrayList();
    private CurrentImpl piCurrent;

    public InterceptorManager(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public CurrentImpl getPICurrent() {
        return piCurrent;
    }

    public boolean haveClientInterceptors() {
        return !clientInterceptors.isEmpty();
    }

    public boolean haveServerInterceptors() {
        return !serverInterceptors.isEmpty();
    }

    public Interceptor[] getInterceptors() {
        List all = new ArrayList(clientInterceptors);
        all.addAll(serverInterceptors);
        all.addAll(iorInterceptors);
        return (Interceptor[]) all.toArray(new Interceptor[all.size()]);
    }

    /**
     * Adds a client (kind 0), server (1) or IOR (2) interceptor; a named one only once.
     */
    public void add(int kind, Interceptor interceptor) throws DuplicateName {
        List list = kind == 0 ? clientInterceptors : kind == 1 ? serverInterceptors : iorInterceptors;
        String name = interceptor.name();
        for (int i = 0; i < list.size() && name.length() > 0; i++)
            if (name.equals(((Interceptor) list.get(i)).name()))
                throw new DuplicateName(name);
        list.add(interceptor);
    }

    /**
     * Loads each ORBInitializer class and runs its pre_init; returns the initializers that ran
     * and the ORBInitInfo they share.
     */
    public Object runPreInit(List initializerClassNames) {
        List initializers = new ArrayList();
        ORBInitInfoImpl info = new ORBInitInfoImpl(orb, this);
        for (int i = 0; i < initializerClassNames.size(); i++) {
            String name = (String) initializerClassNames.get(i);
            try {
                ORBInitializer init = (ORBInitializer) javax.rmi.CORBA.Util.loadClass(name, null, null).newInstance();
                init.pre_init(info);
                initializers.add(init);
            } catch (Exception e) {
                // An initializer that cannot be loaded or fails is skipped, as the spec allows.
                Trc.ffdc(e, CLASS, "runPreInit:58");
            }
        }
        return new Object[] {initializers, info};
    }

    public void runPostInit(Object initializers) {
        List list = (List) ((Object[]) initializers)[0];
        ORBInitInfoImpl info = (ORBInitInfoImpl) ((Object[]) initializers)[1];
        for (int i = 0; i < list.size(); i++) {
            try {
                ((ORBInitializer) list.get(i)).post_init(info);
            } catch (Exception e) {
                Trc.ffdc(e, CLASS, "runPostInit:77");
            }
        }
        info.done();
    }

    public void initComplete(CurrentImpl current) {
        piCurrent = current;
    }

    /**
     * Runs send_request; an interceptor that raises ends the run, and its exception is the call's.
     */
    public void sendRequest(ClientRequestInfoImpl info) throws ForwardRequest {
        for (; info.flow < clientInterceptors.size(); info.flow++)
            ((ClientRequestInterceptor) clientInterceptors.get(info.flow)).send_request(info);
    }

    public void iterateReceiveReply(ClientRequestInfoImpl info) throws ForwardRequest {
        iterate(info, 0);
    }

    public void iterateReceiveException(ClientRequestInfoImpl info) throws ForwardRequest {
        iterate(info, 1);
    }

    public void iterateReceiveOther(ClientRequestInfoImpl info) throws ForwardRequest {
        iterate(info, 2);
    }

    /**
     * Runs an ending point on the interceptors whose send_request ran, in reverse order; after an
     * interceptor raises, the caller goes on with the others from where this stopped.
     */
    private void iterate(ClientRequestInfoImpl info, int point) throws ForwardRequest {
        while (info.flow > 0) {
            ClientRequestInterceptor ci = (ClientRequestInterceptor) clientInterceptors.get(--info.flow);
            if (point == 0)
                ci.receive_reply(info);
            else if (point == 1)
                ci.receive_exception(info);
            else
                ci.receive_other(info);
        }
    }

    /**
     * Runs receive_request_service_contexts, then receive_request on the interceptors whose first
     * point ran; then the thread's PICurrent takes the request's slots while the servant runs.
     */
    public void receiveRequest(ServerRequestInfoImpl info) throws ForwardRequest {
        for (; info.flow < serverInterceptors.size(); info.flow++)
            ((ServerRequestInterceptor) serverInterceptors.get(info.flow)).receive_request_service_contexts(info);
        for (int i = 0; i < info.flow; i++)
            ((ServerRequestInterceptor) serverInterceptors.get(i)).receive_request(info);
        info.saved = piCurrent.getSlots();
        piCurrent.setSlots(info.slots.clone());
    }

    /**
     * Runs send_reply, send_exception or send_other as the reply status asks, in reverse order; a
     * system exception or a ForwardRequest raised by one becomes the reply for the rest. Gives the
     * thread its slots back.
     */
    public void sendReply(ServerRequestInfoImpl info) {
        while (info.flow > 0) {
            ServerRequestInterceptor si = (ServerRequestInterceptor) serverInterceptors.get(--info.flow);
            short status = info.reply_status();
            try {
                if (status == SUCCESSFUL.value)
                    si.send_reply(info);
                else if (status <= USER_EXCEPTION.value)
                    si.send_exception(info);
                else
                    si.send_other(info);
            } catch (ForwardRequest f) {
                info.setReply(3, orb.objectToIOR(f.forward));
            } catch (SystemException e) {
                if (Trc.enabled())
                    Trc.info(Trc.FINE, e, CLASS, "sendReply:170");
                info.setReply(2, e);
            }
        }
        if (info.saved != null)
            piCurrent.setSlots(info.saved);
    }

    /**
     * Runs establish_components for a reference being made: the components they add go into its
     * profile. Their exceptions are ignored.
     */
    public void establishComponents(Profile profile) {
        IORInfo info = new IORInfoImpl(profile);
        for (int i = 0; i < iorInterceptors.size(); i++) {
            try {
                ((IORInterceptor) iorInterceptors.get(i)).establish_components(info);
            } catch (RuntimeException e) {
                Trc.ffdc(e, CLASS, "establishComponents:189");
            }
        }
    }

    /**
     * What IOR interceptors see of a reference made without an object adapter.
     */
    private static class IORInfoImpl extends LocalObject implements IORInfo {
        private final Profile profile;

        IORInfoImpl(Profile profile) {
            this.profile = profile;
        }

        public Policy get_effective_policy(int type) {
            throw new INV_POLICY("no policy of type " + type, RequestInfoImpl.OMG | 2, CompletionStatus.COMPLETED_NO);
        }

        public void add_ior_component(TaggedComponent c) {
            profile.addComponent(c.tag, c.component_data);
        }

        public void add_ior_component_to_profile(TaggedComponent c, int profileId) {
            if (profileId != 0)
                throw new BAD_PARAM("no profile " + profileId, RequestInfoImpl.OMG | 29, CompletionStatus.COMPLETED_NO);
            add_ior_component(c);
        }

        public int manager_id() { throw RequestInfoImpl.unavailable("manager_id"); }
        public short state() { throw RequestInfoImpl.unavailable("state"); }
        public ObjectReferenceTemplate adapter_template() { throw RequestInfoImpl.unavailable("adapter_template"); }
        public ObjectReferenceFactory current_factory() { throw RequestInfoImpl.unavailable("current_factory"); }
        public void current_factory(ObjectReferenceFactory f) { throw RequestInfoImpl.unavailable("current_factory"); }
    }
}
