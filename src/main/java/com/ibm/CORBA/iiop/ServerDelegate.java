package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB's own server subcontract: it keeps the servants connected to the ORB by object key.
 */
public class ServerDelegate implements ServerSubcontract {
    private static final String CLASS = ServerDelegate.class.getName();

    protected final ORB orb;
    protected final int scid;
    protected final Map servants = new HashMap();

    public ServerDelegate(ORB orb, int scid) {
        this.orb = orb;
        this.scid = scid;
    }

    public ServerResponse dispatch(ServerRequest request) { throw new NO_IMPLEMENT("pending"); }
    public IOR locate(ObjectKey key) { throw new NO_IMPLEMENT("pending"); }
    public boolean isServantSupported() { throw new NO_IMPLEMENT("pending"); }
    public Object getServant(ObjectKey key) { throw new NO_IMPLEMENT("pending"); }
    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) { throw new NO_IMPLEMENT("pending"); }
    public void destroyObjref(org.omg.CORBA.Object obj) { throw new NO_IMPLEMENT("pending"); }

    /**
     * Disconnects every servant of this subcontract.
     */
    public void destroyAllServants() {
        Object[] all;
        synchronized (servants) {
            all = servants.values().toArray();
        }
        if (Trc.enabled())
            Trc.info(Trc.FINER, "servants: ", Trc.str(all.length), CLASS, "destroyAllServants:44");
        for (int i = 0; i < all.length; i++)
            destroyObjref((org.omg.CORBA.Object) all[i]);
    }
}
