/*
 * Gives servants their object ids and references and routes incoming requests to them. create_POA
 * checks the policies and builds a child whose id joins a stamp to the path of names;
 * create_reference_with_id puts that id and the object id into the object key. For a request, the
 * Dispatcher walks that path down from the root, gates the call through the POA manager and calls
 * invoke. invoke takes the servant from the active object map, the default servant or the servant
 * manager, and records it in POACurrent. The active map is guarded by the POA's own monitor and
 * the child map by its own lock.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.IorURL;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantManager;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.NoServant;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongAdapter;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * A portable object adapter; the root POA is created by the ORB on first request. Its object keys
 * (server subcontract SCID) hold the POA id (a stamp, zero for a PERSISTENT POA, and the names on
 * the path from the root) followed by the object id.
 */
public class POAImpl extends LocalObject implements POA {
    private static final String CLASS = POAImpl.class.getName();
    /** The server subcontract id of POA object keys. */
    static final int SCID = 32;
    /** Policy values by policy type minus THREAD_POLICY_ID. */
    private static final int THREAD = 0, LIFESPAN = 1, UNIQUENESS = 2, ASSIGNMENT = 3, IMPLICIT = 4, RETENTION = 5,
        PROCESSING = 6;
    /** Stamps of TRANSIENT POAs and system object ids: unique in this JVM and after a restart. */
    private static final AtomicLong next = new AtomicLong(System.currentTimeMillis() << 16);

    private final com.ibm.rmi.iiop.ORB orb;
    private final String name;
    private final POAImpl parent;
    private final POAManagerImpl manager;
    /**
     * Seven int policy values indexed by THREAD..PROCESSING, each the standard value of its
     * policy, for example 1 in PROCESSING for USE_DEFAULT_SERVANT and 2 for USE_SERVANT_MANAGER.
     */
    private final int[] policy;
    /** The POA id, which starts each of its object keys. */
    private final byte[] id;
    /**
     * Child POAs by name. Every read and write locks this map itself, not the POA, so creating or
     * finding children never waits on the active object map.
     */
    private final Map children = new HashMap();
    /** The active object map: object id (as ISO-8859-1 string) to servant. */
    private final Map active = new HashMap();
    /** Serializes the requests of a SINGLE_THREAD_MODEL POA. */
    private final ReentrantLock single;
    /**
     * This field and the next two are read without locks; volatile makes a value set in one thread
     * visible to the request threads that read it.
     */
    private volatile AdapterActivator activator;
    private volatile ServantManager servantManager;
    private volatile Servant defaultServant;
    /**
     * Set only on the root by initializeTemplateProfile; create_reference_with_id always reads the
     * root's copy, so that call must come before any reference is made.
     */
    private Profile template;

    /**
     * Builds the POA id and registers with the manager. Because manager.manage runs last, the
     * manager sees the POA only once its fields are set.
     */
    private POAImpl(com.ibm.rmi.iiop.ORB orb, String name, POAImpl parent, POAManagerImpl manager, int[] policy) {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
        this.manager = manager;
        this.policy = policy;
        // A lock exists only for SINGLE_THREAD_MODEL; invoke holds it around each call, so
        // requests to such a POA run one at a time.
        single = policy[THREAD] == ThreadPolicyValue._SINGLE_THREAD_MODEL ? new ReentrantLock() : null;
        List path = new ArrayList();
        // Collects names from this POA up to the root and puts each at the front; the root's own
        // name is left out. For POA b under a under the root, path is [a, b].
        for (POAImpl p = this; p.parent != null; p = p.parent)
            path.add(0, p.name);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        try {
            // A PERSISTENT POA writes stamp 0, so the same path gives the same id after a restart.
            // A TRANSIENT one draws a fresh stamp, which makes keys of an earlier incarnation stop
            // matching in oidOf.
            out.writeLong(policy[LIFESPAN] == LifespanPolicyValue._PERSISTENT ? 0 : next.incrementAndGet());
            out.writeShort(path.size());
            for (int i = 0; i < path.size(); i++)
                out.writeUTF((String) path.get(i));
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        // For [a, b] the id is 8 stamp bytes, a 2-byte count and two writeUTF entries of 3 bytes
        // each: 16 bytes. The root's id is 10 bytes.
        id = b.toByteArray();
        manager.manage(this, true);
    }

    /**
     * The root POA (IMPLICIT_ACTIVATION, otherwise the default policies) with a new POA manager;
     * registers the server subcontract of POA keys.
     */
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) {
        // The policy array means ORB_CTRL_MODEL, TRANSIENT, UNIQUE_ID, SYSTEM_ID,
        // IMPLICIT_ACTIVATION, RETAIN and USE_ACTIVE_OBJECT_MAP_ONLY. The new manager starts in
        // HOLDING, so requests wait until it is activated.
        POAImpl root = new POAImpl(orb, "RootPOA", null, new POAManagerImpl(orb), new int[] {0, 0, 0, 1, 0, 0, 0});
        ((com.ibm.rmi.SubcontractRegistry) orb.getSubcontractRegistry()).registerServerSubcontract(SCID, new Dispatcher(root));
        return root;
    }

    /**
     * Takes this ORB's server profile (host, listener port, GIOP version, components) for the
     * references of all POAs.
     */
    public void initializeTemplateProfile() {
        // References copy this profile with their own object key, so every POA's references share
        // its host, port and components.
        template = orb.getServerIIOPProfile();
        if (Trc.enabled())
            Trc.info(Trc.FINE, template, CLASS, "initializeTemplateProfile:145");
    }

    public POA create_POA(String name, POAManager manager, Policy[] policies) throws AdapterAlreadyExists, InvalidPolicy {
        // Starts from the defaults (the root's set, but NO_IMPLICIT_ACTIVATION). Each PolicyImpl
        // overrides its slot, and at keeps its index in policies for InvalidPolicy. Policies of
        // other classes are ignored. When the same type appears twice, the later one wins.
        int[] p = {0, 0, 0, 1, 1, 0, 0};
        short[] at = new short[7];
        for (short i = 0; i < policies.length; i++) {
            if (policies[i] instanceof PolicyImpl) {
                // Policy types 16 to 22 map onto slots 0 to 6, for example 21 (servant retention)
                // minus 16 gives RETENTION.
                int t = policies[i].policy_type() - org.omg.PortableServer.THREAD_POLICY_ID.value;
                p[t] = ((PolicyImpl) policies[i]).n;
                at[t] = i;
            }
        }
        // NON_RETAIN needs a default servant or a servant manager, since there is no map to find
        // servants in. The index reported is 0 when the offending policy was left at its default.
        if (p[RETENTION] == 1 && p[PROCESSING] == 0)
            throw new InvalidPolicy(at[RETENTION]);
        // IMPLICIT_ACTIVATION needs SYSTEM_ID, to make up an id, and RETAIN, to store the servant.
        if (p[IMPLICIT] == 0 && (p[ASSIGNMENT] == 0 || p[RETENTION] == 1))
            throw new InvalidPolicy(at[IMPLICIT]);
        // USE_DEFAULT_SERVANT is refused with UNIQUE_ID, since one default servant serves many
        // ids.
        if (p[PROCESSING] == 1 && p[UNIQUENESS] == 0)
            throw new InvalidPolicy(at[PROCESSING]);
        // The existence check and the put share one lock, so two threads creating the same name
        // get one POA and one AdapterAlreadyExists.
        synchronized (children) {
            if (children.containsKey(name))
                throw new AdapterAlreadyExists();
            // Without a manager the child gets its own new one, starting in HOLDING. A given
            // manager must be a POAManagerImpl or the cast fails.
            POAImpl poa = new POAImpl(orb, name, this, manager == null ? new POAManagerImpl(orb) : (POAManagerImpl) manager, p);
            children.put(name, poa);
            if (Trc.enabled())
                Trc.info(Trc.FINE, name, " policies ", Arrays.toString(p), CLASS, "create_POA:169");
            return poa;
        }
    }

    public POA find_POA(String name, boolean activate) throws AdapterNonExistent {
        POAImpl poa = child(name);
        AdapterActivator a = activator;
        // The activator runs outside the child lock; it is expected to create the child through
        // create_POA, so the map is read again. A true answer without a child still ends in
        // AdapterNonExistent.
        if (poa == null && activate && a != null && a.unknown_adapter(this, name))
            poa = child(name);
        if (poa == null)
            throw new AdapterNonExistent();
        return poa;
    }

    private POAImpl child(String name) {
        synchronized (children) {
            return (POAImpl) children.get(name);
        }
    }

    /**
     * Destroys the children first, then forgets its objects (etherealizing them when asked).
     */
    public void destroy(boolean etherealize, boolean wait) {
        // Checked before anything changes, so a refused wait leaves the tree intact.
        manager.checkWait(wait);
        POA[] kids = the_children();
        for (int i = 0; i < kids.length; i++)
            kids[i].destroy(etherealize, wait);
        // Unlinked from its parent before the requests drain, so find no longer reaches this POA
        // for new requests.
        if (parent != null)
            synchronized (parent.children) {
                parent.children.remove(name);
            }
        manager.manage(this, false);
        // drain waits on the manager's whole running count, which includes requests in other POAs
        // sharing this manager.
        if (wait)
            manager.drain();
        // Objects are cleared last, after any wait, so requests still running could find their
        // servants.
        deactivateAll(etherealize);
    }

    /**
     * Deactivates every object; etherealizes them through a ServantActivator when asked.
     */
    void deactivateAll(boolean etherealize) {
        Map objects;
        // A copy is taken and the map cleared under the monitor. The activator is then called
        // outside it, so callbacks may use this POA without waiting on a lock this thread holds.
        synchronized (this) {
            objects = new HashMap(active);
            active.clear();
        }
        if (etherealize)
            etherealize(objects, true);
    }

    /** Hands the objects (object id to servant) to the ServantActivator, if there is one. */
    private void etherealize(Map objects, boolean cleanup) {
        if (!(servantManager instanceof ServantActivator))
            return;
        for (Iterator it = objects.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // The entry is removed before the check, so remaining covers only the ids still to be
            // etherealized plus the active map. With servant S under ids A and B, A gets remaining
            // true and B gets false.
            it.remove();
            Servant s = (Servant) e.getValue();
            boolean remaining;
            synchronized (this) {
                remaining = objects.containsValue(s) || active.containsValue(s);
            }
            ((ServantActivator) servantManager).etherealize(bytes((String) e.getKey()), this, s, cleanup, remaining);
        }
    }

    public ThreadPolicy create_thread_policy(ThreadPolicyValue v) {
        return new TP(v);
    }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue v) {
        return new LP(v);
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue v) {
        return new UP(v);
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue v) {
        return new AP(v);
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue v) {
        return new IP(v);
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue v) {
        return new RP(v);
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue v) {
        return new PP(v);
    }

    public String the_name() {
        return name;
    }

    public POA the_parent() {
        return parent;
    }

    public POA[] the_children() {
        synchronized (children) {
            return (POA[]) children.values().toArray(new POA[0]);
        }
    }

    public POAManager the_POAManager() {
        return manager;
    }

    public AdapterActivator the_activator() {
        return activator;
    }

    public void the_activator(AdapterActivator a) {
        activator = a;
    }

    public ServantManager get_servant_manager() throws WrongPolicy {
        check(PROCESSING, 2);
        return servantManager;
    }

    public synchronized void set_servant_manager(ServantManager m) throws WrongPolicy {
        check(PROCESSING, 2);
        // The servant manager can be set only once; a second call fails even with the same
        // manager.
        if (servantManager != null)
            throw new BAD_INV_ORDER("the POA has a servant manager", 1330446342, CompletionStatus.COMPLETED_NO);
        servantManager = m;
    }

    public Servant get_servant() throws NoServant, WrongPolicy {
        check(PROCESSING, 1);
        Servant s = defaultServant;
        if (s == null)
            throw new NoServant();
        return s;
    }

    public void set_servant(Servant s) throws WrongPolicy {
        check(PROCESSING, 1);
        defaultServant = bind(s);
    }

    public byte[] activate_object(Servant s) throws ServantAlreadyActive, WrongPolicy {
        // Requires SYSTEM_ID and RETAIN. A fresh id is never active, so a nonzero result means the
        // servant is already active here under UNIQUE_ID.
        check(ASSIGNMENT, 1);
        check(RETENTION, 0);
        byte[] oid = newId();
        if (put(oid, s) != 0)
            throw new ServantAlreadyActive();
        return oid;
    }

    public void activate_object_with_id(byte[] oid, Servant s) throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy {
        // No id-assignment check, so this also works in a SYSTEM_ID POA with an id the caller
        // chooses.
        check(RETENTION, 0);
        int r = put(oid, s);
        if (r == 1)
            throw new ObjectAlreadyActive();
        if (r == 2)
            throw new ServantAlreadyActive();
    }

    /** Enters the servant in the active object map: 0, or 1 if the id is active, 2 if the (UNIQUE_ID) servant is. */
    private synchronized int put(byte[] oid, Servant s) {
        // The ISO-8859-1 string has one char per byte, so equal id bytes give equal keys and
        // bytes() restores the exact id.
        String k = key(oid);
        if (active.containsKey(k))
            return 1;
        // The servant check applies only to UNIQUE_ID; MULTIPLE_ID lets one servant sit under
        // several ids.
        if (policy[UNIQUENESS] == 0 && active.containsValue(s))
            return 2;
        active.put(k, bind(s));
        if (Trc.enabled())
            Trc.info(Trc.FINER, name, " activates ", Trc.clz(s), CLASS, "put:302");
        return 0;
    }

    public void deactivate_object(byte[] oid) throws ObjectNotActive, WrongPolicy {
        // The id is removed under the monitor, and the activator is called afterwards with cleanup
        // false.
        check(RETENTION, 0);
        Map one = new HashMap();
        synchronized (this) {
            Object s = active.remove(key(oid));
            if (s == null)
                throw new ObjectNotActive();
            one.put(key(oid), s);
        }
        etherealize(one, false);
    }

    public org.omg.CORBA.Object create_reference(String intf) throws WrongPolicy {
        // The id is only made, not activated; a request for it finds no servant until one is
        // activated or supplied.
        check(ASSIGNMENT, 1);
        return create_reference_with_id(newId(), intf);
    }

    /**
     * A reference over an IOR of the template profile whose key holds this POA's id and the object id.
     */
    public org.omg.CORBA.Object create_reference_with_id(byte[] oid, String intf) {
        // The user key is the POA id followed by the object id, for example 10 + 8 = 18 bytes for
        // a system id in the root.
        byte[] user = Arrays.copyOf(id, id.length + oid.length);
        System.arraycopy(oid, 0, user, id.length, oid.length);
        POAImpl root = this;
        while (root.parent != null)
            root = root.parent;
        // A PERSISTENT POA puts server id 0 in the key, the others this ORB's server id.
        ObjectKey key = new ObjectKey(SCID, policy[LIFESPAN] == 1 ? 0 : orb.getServerId(), user);
        // The interceptor manager then adds its tagged components to this copy only.
        Profile p = root.template.copy(key);
        ((InterceptorManager) orb.getInterceptorManager()).establishComponents(p);
        return new IorURL(new com.ibm.rmi.IOR(orb, intf, p), orb).resolve(orb);
    }

    public byte[] servant_to_id(Servant s) throws ServantNotActive, WrongPolicy {
        // With a default servant the call is allowed in any policy set. An invocation in progress
        // on the default servant gives its object id.
        boolean dflt = policy[PROCESSING] == 1;
        return idOf(s, dflt && s == defaultServant, dflt);
    }

    public org.omg.CORBA.Object servant_to_reference(Servant s) throws ServantNotActive, WrongPolicy {
        // Passes current true but allowed false, so without RETAIN this works only inside an
        // invocation on the same servant in this POA.
        return ref(idOf(s, true, false), s);
    }

    /**
     * The id of the active servant, of its implicit activation or, where asked, of the invocation
     * on it this thread serves.
     */
    private byte[] idOf(Servant s, boolean current, boolean allowed) throws ServantNotActive, WrongPolicy {
        Object[] c = POACurrent.context();
        // here is true when this thread is serving this POA and invoke has already recorded this
        // servant in the context.
        boolean here = current && c != null && c[0] == this && c[2] == s;
        // Unless allowed or here, the call needs RETAIN plus UNIQUE_ID or IMPLICIT_ACTIVATION. In
        // the root, servant_to_reference on a new servant passes this check and is then activated
        // implicitly.
        if (!allowed && !here && (policy[RETENTION] != 0 || policy[UNIQUENESS] != 0 && policy[IMPLICIT] != 0))
            throw new WrongPolicy();
        byte[] oid = null;
        if (policy[RETENTION] == 0)
            synchronized (this) {
                // Only UNIQUE_ID searches the map, by identity. Under MULTIPLE_ID the loop never
                // runs, so implicit activation then gives a new id on every call.
                for (Iterator it = active.entrySet().iterator(); policy[UNIQUENESS] == 0 && oid == null && it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    if (e.getValue() == s)
                        oid = bytes((String) e.getKey());
                }
                if (oid == null && policy[IMPLICIT] == 0)
                    put(oid = newId(), s);
            }
        // Falls back to the object id of the invocation in progress, which also serves a
        // NON_RETAIN POA.
        if (oid == null && here)
            oid = (byte[]) c[1];
        if (oid == null)
            throw new ServantNotActive();
        return oid;
    }

    public Servant reference_to_servant(org.omg.CORBA.Object ref) throws ObjectNotActive, WrongPolicy, WrongAdapter {
        return id_to_servant(reference_to_id(ref));
    }

    public byte[] reference_to_id(org.omg.CORBA.Object ref) throws WrongAdapter {
        org.omg.CORBA.portable.Delegate d = ((ObjectImpl) ref)._get_delegate();
        byte[] oid = null;
        if (d instanceof ClientSubcontract) {
            IOR ior = ((ClientSubcontract) d).marshal();
            oid = ior.getProfile() == null ? null : oidOf(ior.getProfile().getObjectKeyObject());
        }
        if (oid == null)
            throw new WrongAdapter();
        return oid;
    }

    public Servant id_to_servant(byte[] oid) throws ObjectNotActive, WrongPolicy {
        // With a default servant the RETAIN check is skipped, and an unknown id gets the default
        // servant.
        if (policy[PROCESSING] != 1)
            check(RETENTION, 0);
        Servant s;
        synchronized (this) {
            s = (Servant) active.get(key(oid));
        }
        if (s == null && policy[PROCESSING] == 1)
            s = defaultServant;
        if (s == null)
            throw new ObjectNotActive();
        return s;
    }

    public org.omg.CORBA.Object id_to_reference(byte[] oid) throws ObjectNotActive, WrongPolicy {
        check(RETENTION, 0);
        Servant s;
        synchronized (this) {
            s = (Servant) active.get(key(oid));
        }
        if (s == null)
            throw new ObjectNotActive();
        return ref(oid, s);
    }

    public byte[] id() {
        return id.clone();
    }

    /** A reference to the object with the servant's most derived interface. */
    org.omg.CORBA.Object ref(byte[] oid, Servant s) {
        // The first repository id of _all_interfaces becomes the reference's type.
        return create_reference_with_id(oid, s._all_interfaces(this, oid)[0]);
    }

    /** Whether the servant is active here or in a POA below. */
    boolean holds(Servant s) {
        // The own map is checked under the monitor, then the children without it, so no two POA
        // monitors are held at once.
        synchronized (this) {
            if (active.containsValue(s))
                return true;
        }
        POA[] kids = the_children();
        for (int i = 0; i < kids.length; i++)
            if (((POAImpl) kids[i]).holds(s))
                return true;
        return false;
    }

    /** WrongPolicy unless the policy has the value. */
    private void check(int type, int value) throws WrongPolicy {
        if (policy[type] != value)
            throw new WrongPolicy();
    }

    /** Gives a servant without a delegate one of this ORB. */
    private Servant bind(Servant s) {
        // Servant._get_delegate throws BAD_INV_ORDER when no delegate is set, and only then is
        // this ORB's delegate set. A null servant passes through unchanged.
        try {
            if (s != null)
                s._get_delegate();
        } catch (BAD_INV_ORDER e) {
            orb.set_delegate(s);
        }
        return s;
    }

    private static byte[] newId() {
        // 8 big-endian bytes of the next counter value, from the same sequence as the stamps.
        return ByteBuffer.allocate(8).putLong(next.incrementAndGet()).array();
    }

    private static String key(byte[] oid) {
        return new String(oid, StandardCharsets.ISO_8859_1);
    }

    private static byte[] bytes(String key) {
        return key.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The object id in a key of this POA; null for any other key. */
    byte[] oidOf(ObjectKey key) {
        byte[] u = key.getUserKey().getBytes();
        // The key must have this subcontract id and begin with this POA's whole id, stamp
        // included. A key of a same-named POA with another stamp gives null.
        if (key.getSubcontractId() != SCID || u.length < id.length || !Arrays.equals(id, 0, id.length, u, 0, id.length))
            return null;
        return Arrays.copyOfRange(u, id.length, u.length);
    }

    /**
     * The POA that made the key, found from this root down (asking adapter activators for missing
     * ones); OBJECT_NOT_EXIST when there is none.
     */
    POAImpl find(ObjectKey key) {
        POAImpl poa = this;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(key.getUserKey().getBytes()));
            // The stamp is skipped because the names alone pick the POA; oidOf checks the stamp
            // afterwards.
            in.readLong();
            // Each name is looked up with activate true, so adapter activators can create missing
            // POAs on the way down.
            for (int n = in.readShort(); n > 0; n--)
                poa = (POAImpl) poa.find_POA(in.readUTF(), true);
        } catch (IOException | AdapterNonExistent e) {
            poa = null;
        }
        // A short or garbled key raises EOFException, and a stale stamp makes oidOf null; both
        // become OBJECT_NOT_EXIST.
        if (poa == null || poa.oidOf(key) == null)
            throw new OBJECT_NOT_EXIST("no object adapter for " + key, 1330446338, CompletionStatus.COMPLETED_NO);
        return poa;
    }

    /**
     * Runs the request on the servant of the object id: the active object map, then the default
     * servant or the servant manager; _is_a, _non_existent and _interface are asked of the servant.
     */
    ServerResponse invoke(ServerRequestImpl req, byte[] oid) {
        String op = req.getOperation();
        // Entered before the lock and left in finally after it, so the servant manager and the
        // servant both see this POA and id through POACurrent.
        Object[] c = POACurrent.enter(this, oid);
        ServantLocator locator = null;
        CookieHolder cookie = new CookieHolder();
        Servant s = null;
        if (single != null)
            single.lock();
        try {
            synchronized (this) {
                s = (Servant) active.get(key(oid));
            }
            // With a default servant, a missing map entry and a missing default servant both give
            // OBJ_ADAPTER.
            if (s == null && policy[PROCESSING] == 1 && (s = defaultServant) == null)
                throw new OBJ_ADAPTER("no default servant", 1330446339, CompletionStatus.COMPLETED_NO);
            if (s == null && policy[PROCESSING] == 2) {
                if (servantManager == null)
                    throw new OBJ_ADAPTER("no servant manager", 1330446340, CompletionStatus.COMPLETED_NO);
                // With RETAIN the ServantActivator's servant is kept in the map; with NON_RETAIN a
                // ServantLocator supplies one for this call only.
                if (policy[RETENTION] == 0) {
                    s = incarnate(oid);
                } else {
                    s = bind(((ServantLocator) servantManager).preinvoke(oid, this, op, cookie));
                    // Set only after preinvoke returns, so postinvoke runs only for a preinvoke
                    // that succeeded.
                    locator = (ServantLocator) servantManager;
                }
                if (s == null)
                    throw new OBJ_ADAPTER("the servant manager gave no servant", 1330446343, CompletionStatus.COMPLETED_NO);
            }
            // Reached only with USE_ACTIVE_OBJECT_MAP_ONLY and no active servant.
            if (s == null)
                throw new OBJECT_NOT_EXIST("no servant for " + key(oid), 1229126535, CompletionStatus.COMPLETED_NO);
            // Recorded so idOf can recognize calls made by this servant during the invocation.
            c[2] = s;
            if (Trc.enabled())
                Trc.info(Trc.FINER, op, " on ", Trc.clz(s), " in ", name, CLASS, "invoke:497");
            OutputStream out;
            // These operations are answered from the servant itself; _is_a first reads its
            // repository id argument from the request.
            if (op.equals("_is_a") || op.equals("_non_existent") || op.equals("_not_existent")) {
                boolean b = op.equals("_is_a") ? s._is_a(req.read_string()) : s._non_existent();
                (out = req.createReply()).write_boolean(b);
            } else if (op.equals("_interface")) {
                (out = req.createReply()).write_Object(s._get_interface_def());
            } else if (s instanceof InvokeHandler) {
                // The generated skeleton reads arguments from the request and writes the reply
                // into the stream it returns.
                out = ((InvokeHandler) s)._invoke(op, req, req);
            } else {
                throw new BAD_OPERATION(op + " on a servant that is no InvokeHandler", 1229125903, CompletionStatus.COMPLETED_NO);
            }
            return (ServerResponse) out;
        } catch (ForwardRequest e) {
            // A ForwardRequest from the servant manager is rethrown wrapped as a portable
            // interceptor ForwardRequest.
            throw new ForwardRequestWrapper(new org.omg.PortableInterceptor.ForwardRequest(e.forward_reference));
        } finally {
            // postinvoke runs even when the call throws, and while the single-thread lock and the
            // context are still held.
            if (locator != null)
                locator.postinvoke(oid, this, op, cookie.value, s);
            if (single != null)
                single.unlock();
            POACurrent.leave(c);
        }
    }

    /** The servant of the ServantActivator for the id, entered in the active object map once. */
    private synchronized Servant incarnate(byte[] oid) throws ForwardRequest {
        // The monitor is held during the activator's incarnate, so concurrent first requests for
        // one id get a single incarnation; the others then find it in the map.
        Servant s = (Servant) active.get(key(oid));
        // put is reentrant here on the same monitor. A nonzero result means a UNIQUE_ID servant is
        // already active under another id.
        if (s == null && (s = ((ServantActivator) servantManager).incarnate(oid, this)) != null && put(oid, s) != 0)
            throw new OBJ_ADAPTER("the incarnated servant is already active", 1330446341, CompletionStatus.COMPLETED_NO);
        return s;
    }

    /**
     * The server subcontract of POA keys: finds the POA by its path and runs the request there while
     * its POA manager lets it.
     */
    static class Dispatcher extends ServerDelegate {
        private final POAImpl root;

        Dispatcher(POAImpl root) {
            super((com.ibm.CORBA.iiop.ORB) root.orb, SCID);
            this.root = root;
        }

        public ServerResponse dispatch(ServerRequest request) {
            ServerRequestImpl req = (ServerRequestImpl) request;
            ObjectKey key = req.getObjectKeyObject();
            POAImpl poa = root.find(key);
            // enter may wait or throw before the try, so exit runs only for a request that was let
            // in.
            poa.manager.enter();
            // Records this ORB as the one being served for the call and restores the previous
            // value afterwards, so nested dispatches on one thread unwind correctly.
            Object outer = serving.get();
            serving.set(orb);
            try {
                return poa.invoke(req, poa.oidOf(key));
            } finally {
                serving.set(outer);
                poa.manager.exit();
            }
        }

        /** The POA's id and the object id, with the ids of the active servant when there is one. */
        public void setTarget(ServerRequestInfoImpl info, ObjectKey key) {
            try {
                POAImpl poa = root.find(key);
                byte[] oid = poa.oidOf(key);
                Servant s;
                synchronized (poa) {
                    s = (Servant) poa.active.get(key(oid));
                }
                // When the object is not active, null interfaces are passed, and the ids still
                // name the target.
                info.setTarget(s == null ? null : s._all_interfaces(poa, oid), oid, poa.id);
            } catch (SystemException e) {
                // the dispatch answers it
            }
        }

        /** Null (the object is here) when its POA is. */
        public IOR locate(ObjectKey key) {
            // find throws OBJECT_NOT_EXIST for a key no POA made, and that exception is the reply
            // to a locate.
            root.find(key);
            return null;
        }

        public boolean isServantSupported() {
            // Servants here are reached only through dispatch.
            return false;
        }
    }

    /** A POA policy: its type and value. */
    static class PolicyImpl<V> extends LocalObject {
        final int type;
        /**
         * n is the int value of the policy and indexes create_POA's array; v keeps the typed value
         * for value().
         */
        final int n;
        final V v;

        PolicyImpl(int type, int n, V v) {
            this.type = type;
            this.n = n;
            this.v = v;
        }

        public V value() {
            return v;
        }

        public int policy_type() {
            return type;
        }

        public Policy copy() {
            // Policies hold nothing mutable, so the policy itself serves as its copy.
            return (Policy) this;
        }

        public void destroy() {
            // holds nothing to release
        }
    }

    static class TP extends PolicyImpl<ThreadPolicyValue> implements ThreadPolicy {
        /**
         * Types 16 to 22 are the standard ids THREAD_POLICY_ID to REQUEST_PROCESSING_POLICY_ID, in
         * the order of the slot constants.
         */
        TP(ThreadPolicyValue v) { super(16, v.value(), v); }
    }

    static class LP extends PolicyImpl<LifespanPolicyValue> implements LifespanPolicy {
        LP(LifespanPolicyValue v) { super(17, v.value(), v); }
    }

    static class UP extends PolicyImpl<IdUniquenessPolicyValue> implements IdUniquenessPolicy {
        UP(IdUniquenessPolicyValue v) { super(18, v.value(), v); }
    }

    static class AP extends PolicyImpl<IdAssignmentPolicyValue> implements IdAssignmentPolicy {
        AP(IdAssignmentPolicyValue v) { super(19, v.value(), v); }
    }

    static class IP extends PolicyImpl<ImplicitActivationPolicyValue> implements ImplicitActivationPolicy {
        IP(ImplicitActivationPolicyValue v) { super(20, v.value(), v); }
    }

    static class RP extends PolicyImpl<ServantRetentionPolicyValue> implements ServantRetentionPolicy {
        RP(ServantRetentionPolicyValue v) { super(21, v.value(), v); }
    }

    static class PP extends PolicyImpl<RequestProcessingPolicyValue> implements RequestProcessingPolicy {
        PP(RequestProcessingPolicyValue v) { super(22, v.value(), v); }
    }
}
