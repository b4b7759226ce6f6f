package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.INSRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Server subcontracts by id: 0 serves connect(), 1 serves profile-based register().
 */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {
    private static final String CLASS = SubcontractRegistry.class.getName();

    private final com.ibm.CORBA.iiop.ORB orb;
    private final Map serverSubcontracts = new HashMap();
    private INSRegistry insRegistry;

    public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public synchronized void registerDefaultSubcontracts() {
        if (!serverSubcontracts.containsKey(Integer.valueOf(0)))
            serverSubcontracts.put(Integer.valueOf(0), new ServerDelegate(orb, 0));
        if (!serverSubcontracts.containsKey(Integer.valueOf(1)))
            serverSubcontracts.put(Integer.valueOf(1), new ServerDelegate(orb, 1));
        if (Trc.enabled())
            Trc.info(Trc.FINER, serverSubcontracts, CLASS, "registerDefaultSubcontracts:36");
    }

    /**
     * Registers a server subcontract under its id, as the root POA does for its keys.
     */
    public synchronized void registerServerSubcontract(int scid, ServerSubcontract subcontract) {
        serverSubcontracts.put(Integer.valueOf(scid), subcontract);
    }

    public synchronized ServerSubcontract getServerSubcontract(int scid) {
        return (ServerSubcontract) serverSubcontracts.get(Integer.valueOf(scid));
    }

    /**
     * The subcontract named in the key; for another key, the INS registry when it publishes a
     * service under it, else null.
     */
    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        ServerSubcontract sc = getServerSubcontract(key.getSubcontractId());
        return sc == null && insRegistry != null && insRegistry.getService(key.getBytes()) != null ? insRegistry : sc;
    }

    public boolean registerServerSubcontract(String repositoryId, int subcontractId, int serverScid) {
        return getServerSubcontract(serverScid) != null;
    }

    public void setINSRegistry(INSRegistry registry) {
        insRegistry = registry;
    }
}
