package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;

import com.ibm.rmi.corba.IorURL;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTF_REPOS;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * The ORB's own server subcontract: it keeps the servants connected to the ORB by object key.
 */
public class ServerDelegate implements ServerSubcontract {
    private static final String CLASS = ServerDelegate.class.getName();

    protected final ORB orb;
    protected final int scid;
    protected final Map servants = new HashMap();
    private static final AtomicInteger keys = new AtomicInteger();
    /** The ORB whose invocation the current thread is serving. */
    protected static final ThreadLocal serving = new ThreadLocal();

    public ServerDelegate(ORB orb, int scid) {
        this.orb = orb;
        this.scid = scid;
    }

    /**
     * Runs the request on its servant: _is_a, _non_existent and _interface are answered here,
     * every other operation by the servant's _invoke. An unknown key gives OBJECT_NOT_EXIST.
     */
    public ServerResponse dispatch(ServerRequest request) {
        ServerRequestImpl req = (ServerRequestImpl) request;
        ObjectKey key = req.getObjectKeyObject();
        Object servant = getServant(key);
        if (servant == null)
            throw new OBJECT_NOT_EXIST("no servant for " + key, 1229126535, CompletionStatus.COMPLETED_NO);
        String op = req.getOperation();
        if (Trc.enabled())
            Trc.info(Trc.FINER, op, " on ", key, CLASS, "dispatch:56");
        if (op.equals("_is_a")) {
            String id = req.read_string();
            boolean is = false;
            String[] ids = ((ObjectImpl) servant)._ids();
            for (int i = 0; i < ids.length && !is; i++)
                is = ids[i].equals(id);
            return reply(req, is);
        }
        if (op.equals("_non_existent") || op.equals("_not_existent"))
            return reply(req, false);
        if (op.equals("_interface")) {
            org.omg.CORBA.Object def = interfaceDef((ObjectImpl) servant);
            OutputStream out = req.createReply();
            out.write_Object(def);
            return (ServerResponse) out;
        }
        if (!(servant instanceof InvokeHandler))
            throw new BAD_OPERATION(op + " on a servant that is no InvokeHandler", 1229125903, CompletionStatus.COMPLETED_NO);
        Object outer = serving.get();
        serving.set(orb);
        try {
            return (ServerResponse) ((InvokeHandler) servant)._invoke(op, req, req);
        } finally {
            serving.set(outer);
        }
    }

    /**
     * Whether the calling thread is serving an invocation of the ORB.
     */
    public static boolean isServing(ORB orb) {
        return serving.get() == orb;
    }

    private static ServerResponse reply(ServerRequestImpl req, boolean b) {
        OutputStream out = req.createReply();
        out.write_boolean(b);
        return (ServerResponse) out;
    }

    /**
     * The servant's interface definition, where its class defines _get_interface_def.
     */
    private static org.omg.CORBA.Object interfaceDef(ObjectImpl servant) {
        try {
            if (servant.getClass().getMethod("_get_interface_def").getDeclaringClass() != ObjectImpl.class)
                return servant._get_interface_def();
        } catch (NoSuchMethodException e) {
            // every ObjectImpl has it
        }
        throw new INTF_REPOS("no interface definition for " + servant.getClass().getName(), 1229125904,
                             CompletionStatus.COMPLETED_NO);
    }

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

    /**
     * Tells the server interceptors the target of a request for the key: the connected object's
     * ids, its user key as object id, the rest of its key as adapter id.
     */
    public void setTarget(ServerRequestInfoImpl info, ObjectKey key) {
        Object servant = getServant(key);
        if (servant instanceof ObjectImpl) {
            byte[] id = key.getUserKey().getBytes();
            info.setTarget(((ObjectImpl) servant)._ids(), id, Arrays.copyOf(key.getBytes(), key.getBytes().length - id.length));
        }
    }

    public Object getServant(ObjectKey key) {
        synchronized (servants) {
            return servants.get(key);
        }
    }

    /**
     * Connects the object: it gets a ClientDelegate over a new IOR (its first repository id, the
     * profile, or the server host without a port when there is none, and a new object key) and is
     * kept under that key. Without a user key, a new one is made. IOR interceptors add their
     * components to the profile.
     */
    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) {
        ObjectImpl servant = (ObjectImpl) obj;
        byte[] user = key != null ? key.getBytes() : ByteBuffer.allocate(4).putInt(keys.incrementAndGet()).array();
        ObjectKey ok = new ObjectKey(scid, orb.getServerId(), user);
        com.ibm.rmi.Profile p = profile != null ? (com.ibm.rmi.Profile) profile
            : com.ibm.rmi.Profile.server(orb, orb.getORBServerHost(), 0);
        p = p.copy(ok);
        ((com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager()).establishComponents(p);
        IorURL.bind(servant, new com.ibm.rmi.IOR(orb, servant._ids()[0], p), orb);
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
