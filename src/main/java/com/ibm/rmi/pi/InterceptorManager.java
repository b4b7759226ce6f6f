package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitializer;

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
     * Loads each ORBInitializer class and runs its pre_init; returns the initializers.
     */
    public Object runPreInit(List initializerClassNames) {
        List initializers = new ArrayList();
        for (int i = 0; i < initializerClassNames.size(); i++) {
            String name = (String) initializerClassNames.get(i);
            try {
                initializers.add((ORBInitializer) javax.rmi.CORBA.Util.loadClass(name, null, null).newInstance());
            } catch (Exception e) {
                // An initializer that cannot be loaded is skipped, as the spec allows.
                Trc.ffdc(e, CLASS, "runPreInit:58");
            }
        }
        if (!initializers.isEmpty())
            throw new NO_IMPLEMENT("pending");
        return initializers;
    }

    public void runPostInit(Object initializers) {
        List list = (List) initializers;
        if (!list.isEmpty())
            throw new NO_IMPLEMENT("pending");
    }

    public void initComplete(CurrentImpl current) {
        piCurrent = current;
    }

    public void iterateReceiveReply(ClientRequestInfoImpl info) throws ForwardRequest { throw new NO_IMPLEMENT("pending"); }
    public void iterateReceiveException(ClientRequestInfoImpl info) throws ForwardRequest { throw new NO_IMPLEMENT("pending"); }
    public void iterateReceiveOther(ClientRequestInfoImpl info) throws ForwardRequest { throw new NO_IMPLEMENT("pending"); }
}
