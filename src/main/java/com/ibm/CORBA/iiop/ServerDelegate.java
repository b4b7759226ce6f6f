package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;

import com.ibm.rmi.corba.IorURL;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The ORB's own server subcontract: it keeps the servants connected to the ORB by object key.
 */
public class ServerDelegate implements ServerSubcontract {
    private static final String CLASS = ServerDelegate.class.getName();

    protected final ORB orb;
    protected final int scid;
    protected final Map servants = new HashMap();
    private static final AtomicInteger keys = new AtomicInteger();

    public ServerDelegate(ORB orb, int scid) {
        this.orb = orb;
        this.scid = scid;
    }

    public ServerResponse dispatch(ServerRequest request) { throw new NO_IMPLEMENT("pending"); }

    /**
     * Null when the servant is here; OBJECT_NOT_EXIST otherwise.
     */
    public IOR locate(ObjectKey key) {
        if (getServant(key) == null)
            throw new OBJECT_NOT_EXIST("no servant for " + key, 1229126535, CompletionStatus.COMPLETED_NO);
        return null;
    }

    public boolean isServantSupported() {
        return true;
    }

    public Object getServant(ObjectKey key) {
        synchronized (servants) {
            return servants.get(key);
        }
    }

    /**
     * Connects the object: it gets a ClientDelegate over a new IOR (its first repository id, the
     * profile, or the server host without a port when there is none, and a new object key) and is
     * kept under that key. Without a user key, a new one is made.
     */
    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) {
        ObjectImpl servant = (ObjectImpl) obj;
        byte[] user = key != null ? key.getBytes() : ByteBuffer.allocate(4).putInt(keys.incrementAndGet()).array();
        ObjectKey ok = new ObjectKey(scid, orb.getServerId(), user);
        com.ibm.rmi.Profile p = profile != null ? (com.ibm.rmi.Profile) profile
            : com.ibm.rmi.Profile.server(orb, orb.getORBServerHost(), 0);
        IorURL.bind(servant, new com.ibm.rmi.IOR(orb, servant._ids()[0], p.copy(ok)), orb);
        synchronized (servants) {
            servants.put(ok, servant);
        }
        if (Trc.enabled())
            Trc.info(Trc.FINER, ok, CLASS, "createObjref:69");
    }

    /**
     * Forgets the object's servant; both get the ORB's DisconnectedDelegate.
     */
    public void destroyObjref(org.omg.CORBA.Object obj) {
        ObjectImpl o = obj instanceof DynamicStub ? ((DynamicStub) obj).getStub() : (ObjectImpl) obj;
        Delegate d = o._get_delegate();
        if (d instanceof ClientSubcontract) {
            ObjectKey key = ((ClientSubcontract) d).marshal().getProfile().getObjectKeyObject();
            Object servant;
            synchronized (servants) {
                servant = servants.remove(key);
            }
            if (servant != null)
                ((ObjectImpl) servant)._set_delegate(orb.getDisconnectedDelegate());
            if (Trc.enabled())
                Trc.info(Trc.FINER, key, CLASS, "destroyObjref:87");
        }
        o._set_delegate(orb.getDisconnectedDelegate());
    }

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
