package com.ibm.rmi.corba;

import java.util.HashMap;
import java.util.Map;

/**
 * The services this ORB publishes under plain object keys, as corbaloc addresses them.
 */
public class INSRegistry {
    private final com.ibm.rmi.iiop.ORB orb;
    private final Map services = new HashMap();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public synchronized void registerService(String name, org.omg.CORBA.Object obj) {
        services.put(name, obj);
    }

    public synchronized org.omg.CORBA.Object getService(String name) {
        return (org.omg.CORBA.Object) services.get(name);
    }
}
