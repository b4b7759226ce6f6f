package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ServerRequestReader;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The services this ORB publishes under plain object keys, as corbaloc addresses them. As the
 * server subcontract of those keys, it forwards a request or locate to the service's reference.
 */
public class INSRegistry implements ServerSubcontract {
    private static final String CLASS = INSRegistry.class.getName();

    private final com.ibm.rmi.iiop.ORB orb;
    private final Map services = new HashMap();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public synchronized void registerService(String name, org.omg.CORBA.Object obj) {
        services.put(name, obj);
    }

    /**
     * The service whose name is the key's bytes, or null.
     */
    public synchronized org.omg.CORBA.Object getService(byte[] key) {
        return (org.omg.CORBA.Object) services.get(new String(key, StandardCharsets.ISO_8859_1));
    }

    public ServerResponse dispatch(ServerRequest request) {
        ServerRequestReader req = (ServerRequestReader) request;
        return req.createLocationForward(locate(req.getObjectKeyObject()));
    }

    /**
     * The IOR of the service, connected first if need be.
     */
    public IOR locate(ObjectKey key) {
        if (Trc.enabled())
            Trc.info(Trc.FINER, key, CLASS, "locate:49");
        return orb.objectToIOR(getService(key.getBytes()));
    }

    public boolean isServantSupported() {
        return false;
    }

    public Object getServant(ObjectKey key) {
        return null;
    }

    /**
     * Publishes the object under the user key.
     */
    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) {
        registerService(new String(key.getBytes(), StandardCharsets.ISO_8859_1), obj);
    }

    public synchronized void destroyObjref(org.omg.CORBA.Object obj) {
        services.values().remove(obj);
    }
}
