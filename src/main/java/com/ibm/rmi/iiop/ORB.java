package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.DelegateImpl;
import com.ibm.rmi.poa.POAManagerImpl;
import com.ibm.rmi.ras.Trace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableServer.Servant;

/**
 * Implementation of the org.omg.CORBA.ORB class.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB
    implements RequestHandler {
    private static final String CLASS = ORB.class.getName();

    protected GIOPImpl giopTransport;

    private int transientServerId = 0;
    protected ThreadGroup threadGroup;
    /**
     * The millisecond count modulo 1000000 keeps the last six digits, 0 to 999999; for example
     * 1700000123456 gives 123456.
     */
    public static long orbLoadTime = System.currentTimeMillis() % 1000000;
    protected static int lastTransientServerId = -1;
    private static final Object lock_obj = new Object();

    public static int instanceCounter = 0;
    public int thisInstanceNumber;

    private static final Class[] oldConnectRemoteArgs = new Class[] { Remote.class, boolean.class };
    protected boolean hasOldConnectRemote = false;

    /**
     * Hashtable of identifier/CurrentCreator pairs for local services.
     */
    private Hashtable currentCreators = new Hashtable();

    /**
     * Shutdown hook that shuts down the transport when the VM exits.
     */
    private Thread exitHook = null;

    private ServiceContext streamFormatCtx = null;

    protected ORB() {
        super();

        /*
         * Record the current thread group for use by internal threads.
         */
        this.threadGroup = Thread.currentThread().getThreadGroup();

        /*
         * Generate a transient server ID, which is essentially a time stamp.
         * It must differ from -1 and from the ID handed to the previous ORB instance.
         */
        synchronized (lock_obj) {
            // The loop spins until the clock moves when the new value equals the previous ORB's
            // ID, so two ORBs built within the same millisecond get different IDs. Only the
            // immediately preceding ID and -1 are excluded, not every earlier one.
            do {
                // The cast keeps the low 32 bits of the millisecond count, so the ID can be
                // negative; for example 4294967301 ms becomes 5.
                transientServerId = (int) (System.currentTimeMillis() & 0xffffffff);
            } while (transientServerId == -1 || transientServerId == lastTransientServerId);
            // This is written under lock_obj together with the check above, so concurrent
            // constructors cannot both accept the same value.
            lastTransientServerId = transientServerId;
        }

        /*
         * Now initialize giopTransport. This needs transientServerId
         * which has to be init'd first.
         */
        giopTransport = new GIOPImpl(this, this);
        // The first ORB gets instance number 0, and the counter is shared by every instance of
        // this class.
        synchronized (lock_obj) { thisInstanceNumber = instanceCounter++; }
        String name = Thread.currentThread().getName();
        if (name == null || name.length() == 0 || name.equals("main")) {
            // Only a thread with no name or the name "main" is renamed. The name combines
            // orbLoadTime and this ORB's instance number, e.g. "P=123456:O=0:CT" for the first
            // ORB. The rename runs under doPrivileged so the permission check is made against this
            // class's domain rather than the caller's.
            final String threadName = "P=" + orbLoadTime + ":" + "O=" + thisInstanceNumber + ":CT";
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Thread.currentThread().setName(threadName);
                    return null;
                }
            });
        }

        /*
         * Register a shutdown hook that shuts down the transport when the VM exits.
         */
        try {
            // The hook is kept so shutdown can remove it. If registration fails, for example with
            // a SecurityException or because the VM is already exiting, the failure is only
            // traced. In that case exitHook stays null, which shutdown checks before removing it.
            exitHook = (Thread) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Thread hook = new Thread() {
                        public void run() {
                            try {
                                getTransport().shutdown();
                            } catch (Exception e) {
                            } // Never fail.
                        }
                    };
                    Runtime.getRuntime().addShutdownHook(hook);
                    return hook;
                }
            });
        } catch (Exception e) {
            // The cause is unwrapped when the failure arrives as a PrivilegedActionException, so
            // the trace shows the underlying exception.
            Exception t = e instanceof PrivilegedActionException ? ((PrivilegedActionException) e).getException() : e;
            if (Trc.enabled()) {
                Trc.info(Trc.FINE, t, CLASS, "<init>:313");
            }
        }

        /*
         * Check to see if we have the connectRemote(Remote, boolean) method.
         * Just ignore it if we don't have it.
         */
        try {
            // getDeclaredMethod sees only methods declared by the runtime class itself. The flag
            // is therefore true only when the concrete subclass declares connectRemote(Remote,
            // boolean); an inherited one, including the default below, is not found.
            // NoSuchMethodException or a security failure leaves it false.
            hasOldConnectRemote = null != (getClass().getDeclaredMethod("connectRemote", oldConnectRemoteArgs));
        } catch (Exception e) {
        } // Leave hasOldConnectRemote as default

    }

    /**
     * Associates an existing server object (a servant) with a new
     * ORB object delegate that provides new protocol management code.
     */
    public void set_delegate(java.lang.Object o) {
        // Servants get a new DelegateImpl bound to this ORB on every call; any other object goes
        // to the superclass.
        if (o instanceof Servant) {
            DelegateImpl delegate = new DelegateImpl(this);
            ((Servant) o)._set_delegate(delegate);
        } else
            super.set_delegate(o);
    }

    public ClientGIOP getClientGIOP() {
        checkState();

        // checkState runs before the transport is handed out, so an ORB rejected by checkState
        // never exposes it.
        return (ClientGIOP) giopTransport;
    }

    public ServerGIOP getServerGIOP() {
        checkState();

        return (ServerGIOP) giopTransport;
    }

    public TransportInterface getTransport() {
        checkState();

        return giopTransport.getTransportInterface();
    }

    public boolean useChannelFramework() {
        return useCFW();
    }

    public void setTransportMode() {
        if (useCFW()) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINE, "ChannelFramework", CLASS, "setTransportMode:377");
            }
            giopTransport.useChannelFrameworkTransport();
        } else {
            if (Trc.enabled()) {
                Trc.info(Trc.FINE, "Pluggable", CLASS, "setTransportMode:381");
            }
            giopTransport.usePluggableTransport();
        }
    }

    /**
     * Returns the IIOP profile used for this server's ORB.
     *
     * @return the IIOP profile.
     */
    public Profile getServerIIOPProfile() {
        return getTransport().getServerIIOPProfile();
    }

    /**
     * This returns a new CDRInputStream object. Subclasses may override
     * this to provide their own.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream() {
        final com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) this;
        // Streams are constructed inside doPrivileged so permission checks made by their
        // constructors are against this class's protection domain rather than the caller's. The
        // default buffer is 1024 bytes.
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public java.lang.Object run() {
                return new CDRInputStream(orb, new byte[1024], 1024);
            }
        });
    }

    /**
     * This returns a new CDRInputStream object. Subclasses may override
     * this to provide their own.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(final byte[] buffer, final int size) {
        final com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) this;
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public java.lang.Object run() {
                return new CDRInputStream(orb, buffer, size);
            }
        });
    }

    /**
     * This returns a new CDRInputStream object. Subclasses may override
     * this to provide their own.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(final byte[] buffer, final int size, final int charCodeSet, final int wcharCodeSet) {
        final com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) this;
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public java.lang.Object run() {
                return new CDRInputStream(orb, buffer, size, charCodeSet, wcharCodeSet);
            }
        });
    }

    /**
     * This returns a new CDRInputStream object. Subclasses may override
     * this to provide their own.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(final byte[] buffer, final int size, final boolean littleEndian) {
        final com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) this;
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public java.lang.Object run() {
                return new CDRInputStream(orb, buffer, size, littleEndian);
            }
        });
    }

    /**
     * This returns a new CDRInputStream object. Subclasses may override
     * this to provide their own.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(final byte[] buffer, final int size, final boolean littleEndian, final int charCodeSet, final int wcharCodeSet) {
        final com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) this;
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public java.lang.Object run() {
                return new CDRInputStream(orb, buffer, size, littleEndian, charCodeSet, wcharCodeSet);
            }
        });
    }

    /**
     * This returns a new CDROutputStream object. Subclasses may override
     * this to provide their own.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        final com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) this;
        return (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public java.lang.Object run() {
                return new CDROutputStream(orb);
            }
        });
    }

    /**
     * This returns a new ColocatedOutputStream object. Subclasses may override
     * this.
     */
    protected ColocatedOutputStream newOutputStream(final FragmentObserver fragmentObserver,
                                                    final java.lang.ClassLoader readerClassLoader) {
        final com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) this;
        return (ColocatedOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public java.lang.Object run() {
                return new ColocatedOutputStream(orb, fragmentObserver, readerClassLoader);
            }
        });
    }

    /**
     * This returns a new CDROutputStream object. Subclasses may override
     * this to provide their own.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(final byte GIOPMajor, final byte GIOPMinor) {
        final com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) this;
        return (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public java.lang.Object run() {
                return new CDROutputStream(orb, GIOPMajor, GIOPMinor);
            }
        });
    }

    /**
     * This returns a new CDROutputStream object. Subclasses may override
     * this to provide their own.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(final int charCodeSet, final int wcharCodeSet) {
        final com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) this;
        return (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public java.lang.Object run() {
                return new CDROutputStream(orb, charCodeSet, wcharCodeSet);
            }
        });
    }

    /**
     * This returns a new IIOPOutputStream object for the given connection.
     * Subclasses may override this to provide their own.
     */
    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(final Connection connection) {
        final com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) this;
        return (com.ibm.CORBA.iiop.IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public java.lang.Object run() {
                return new IIOPOutputStream(orb, connection);
            }
        });
    }

    /**
     * This returns a new IIOPOutputStream object for the given connection and
     * GIOP version. Subclasses may override this to provide their own.
     */
    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(final Connection connection, final byte GIOPMajor, final byte GIOPMinor) {
        final com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) this;
        return (com.ibm.CORBA.iiop.IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public java.lang.Object run() {
                return new IIOPOutputStream(orb, connection, GIOPMajor, GIOPMinor);
            }
        });
    }

    /**
     * @see com.ibm.CORBA.iiop.ORB
     */
    public int getTransientServerId() {
        // This returns the configured server ID when one is set, and the transient ID only
        // otherwise.
        return getServerId();
    }

    public String getORBId() {
        String retVal = super.getORBId();
        if (null == retVal) {
            // This falls back to the transient ID in hex, e.g. 0x1A2B3C4D gives "1a2b3c4d" and -2
            // gives "fffffffe".
            return Integer.toHexString(transientServerId);
        }
        return retVal;
    }

    public int getServerId() {
        int val = super.getServerId();
        // A negative value from the superclass means no server ID was configured, so the transient
        // one is used; zero counts as configured.
        if (val < 0) {
            return transientServerId;
        }

        return val;
    }

    public Interceptor[] getInterceptors() {
        return ((InterceptorManager) getInterceptorManager()).getInterceptors();
    }

    public boolean registerServerSubcontract(String repositoryID,
                                             int subcontractID,
                                             int serverScid) {
        return getSubcontractRegistry()
                .registerServerSubcontract(repositoryID, subcontractID, serverScid);
    }

    /**
     * Process a server request.
     *
     * @param serverRequest
     *         the ServerRequest object.
     * @return a ServerResponse object.
     */
    public ServerResponse process(ServerRequest serverRequest) {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINER, "serverRequest=", serverRequest, CLASS, "process:606");
        }

        ServerRequestReader request = (ServerRequestReader) serverRequest;

        ObjectKey objectKey = request.getObjectKeyObject();
        if (Trc.enabled()) {
            Trc.info(Trc.FINER, "got object key: ", objectKey, CLASS, "process:610");
        }

        ServerSubcontract serverScm = subcontractRegistry.getServerSubcontract(objectKey);
        if (Trc.enabled()) {
            Trc.info(Trc.FINER, "got server subcontract: ", serverScm, CLASS, "process:613");
        }

        if (serverScm == null) {
            // A missing subcontract becomes an OBJ_ADAPTER reply for the client instead of an
            // exception on this thread, and the request is reported as not completed.
            return request.createSystemExceptionResponse(new OBJ_ADAPTER(1229126529, CompletionStatus.COMPLETED_NO));
        }

        try {
            // A server interceptor's exception or forward is the reply; the request is not dispatched.
            if (request.hasException())
                throw ((ServerRequestImpl) request).exception;
            return serverScm.dispatch(request);
        } catch (ForwardRequestWrapper forward) {
            // A forward raised during dispatch is answered with a location-forward reply carrying
            // the IOR of the forward target. Any other exception propagates to the caller.
            return request.createLocationForward(objectToIOR(forward.forward.forward));
        }
    }

    /**
     * Locate a server request.
     *
     * @param objectKey
     *         the ObjectKey object.
     * @return an IOR object.
     */
    public IOR locate(ObjectKey objectKey) {
        ServerSubcontract serverScm = subcontractRegistry.getServerSubcontract(objectKey);

        if (serverScm != null) {
            return serverScm.locate(objectKey);
        } else {
            // Unlike process, locate reports a missing subcontract by throwing.
            throw new OBJECT_NOT_EXIST("Couldn't find subcontract for key " + objectKey,
                                       1229126533,
                                       CompletionStatus.COMPLETED_NO);
        }
    }

    public java.lang.ThreadGroup threadGroup() {
        return threadGroup;
    }

    /**
     * This looks to see whether an object exists in this server that matches
     * the key. If an object exists then it returns that object, otherwise
     * <code>null</code> is returned.
     *
     * @param rmiClass
     *         only used for tracing.
     * @param interfaceclass
     *         not used.
     * @param ior
     *         contains the server's address.
     * @param objectKey
     *         represents the object that we are trying to find.
     * @return the local servant, or <code>null</code>.
     */
    protected org.omg.CORBA.Object lookupLocalObject(Class rmiClass,
                                                     Class interfaceclass,
                                                     IOR ior,
                                                     ObjectKey objectKey) {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINER, rmiClass, CLASS, "lookupLocalObject:659");
        }

        Profile profile = (Profile) ior.getProfile();

        String targetAddress = profile.getHost();

        // The case-insensitive host name comparison is tried first. Only when the names differ is
        // the ORB server host resolved and its address compared, which can cost a name lookup.
        if (!targetAddress.equalsIgnoreCase(getORBServerHost())) {
            try {
                if (!profile.getHostIPAddress().equals(InetAddress.getByName(getORBServerHost()).getHostAddress())) {
                    if (Trc.enabled()) {
                        Trc.complete(Trc.FINER, "host = ", targetAddress, " - returning null.", CLASS, "lookupLocalObject:678");
                    }
                    return null;
                }
            } catch (UnknownHostException e) {
                if (Trc.enabled()) {
                    Trc.fail("host = ", targetAddress, " - returning null.", CLASS, "lookupLocalObject:683");
                }
                // A host that cannot be resolved is treated as remote, so the object is not looked
                // up locally.
                return null;
            }
        }

        int targetSid = objectKey.getServerId();

        /*
         * Check that the server ID is ours, as an additional check to the
         * address check above. This helps for a multi-ORB VM, where we
         * may have an ORB using our address.
         */
        if (targetSid != getServerId()) {
            if (Trc.enabled()) {
                Trc.complete(Trc.FINER, "serverId=0x", Trc.hex(targetSid), " - returning null", CLASS, "lookupLocalObject:695");
            }
            return null;
        }

        ServerSubcontract serverScm = subcontractRegistry.getServerSubcontract(objectKey);
        // Each failing check returns null, meaning no local object is used.
        if (serverScm == null) {
            if (Trc.enabled()) {
                Trc.complete(Trc.FINER, "no subcontract for ObjectKey=", objectKey, " - returning null", CLASS, "lookupLocalObject:705");
            }
            return null;
        }

        if (!serverScm.isServantSupported()) {
            if (Trc.enabled()) {
                Trc.complete(Trc.FINER, "servant not supported - returning null", CLASS, "lookupLocalObject:712");
            }
            return null;
        }

        java.lang.Object servant = serverScm.getServant(objectKey);

        if (servant == null) {
            if (Trc.enabled()) {
                Trc.complete(Trc.FINER, "no servant for ObjectKey=", objectKey, ":returning null", CLASS, "lookupLocalObject:719");
            }
            return null;
        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINER, servant.getClass().getName(), ", CL:", servant.getClass().getClassLoader(), CLASS, "lookupLocalObject:724");
        }
        // The servant must implement org.omg.CORBA.Object, otherwise this cast throws
        // ClassCastException.
        return (org.omg.CORBA.Object) servant;
    }

    /**
     * Default implementation; always returns <code>null</code>.
     */
    public java.lang.Object connectRemote(Remote remote, boolean preferIIOP) {
        // Only a subclass that declares its own connectRemote(Remote, boolean) sets
        // hasOldConnectRemote in the constructor.
        return null;
    }

    //--------------------------------------------------------------------------
    // Services
    //--------------------------------------------------------------------------

    protected Current get_current(String identifier) {
        // Look up a registered creator for this local service.
        CurrentCreator cc =
                (CurrentCreator) currentCreators.get(identifier);
        if (cc != null) {
            return cc.create_current();
        } else {
            return null;
        }
    }

    /**
     * Implementation of resolve_initial_references(java.lang.String) method in org.omg.CORBA.ORB
     */
    public org.omg.CORBA.Object resolve_initial_references(String identifier)
            throws InvalidName {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINER, identifier, CLASS, "resolve_initial_references:792");
        }

        // Locally registered creators are consulted first, so they shadow a superclass reference
        // with the same identifier. A creator that returns null also falls through to the
        // superclass.
        org.omg.CORBA.Object result = get_current(identifier);

        if (result == null) {
            result = super.resolve_initial_references(identifier);
        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINER, result, CLASS, "resolve_initial_references:801");
        }

        return result;
    }

    /**
     * Resolves an initial reference remotely; delegates to the superclass.
     */
    protected org.omg.CORBA.Object resolve_initial_references_remote(String object_id,
                                                                     String[] modifier_list)
            throws InvalidName {
        if (Trc.enabled()) {
            Trc.beginN(Trc.FINER, object_id, "modifierList=", modifier_list, CLASS, "resolve_initial_references_remote:811");
        }

        org.omg.CORBA.Object result = super.resolve_initial_references_remote(object_id, modifier_list);

        if (Trc.enabled()) {
            Trc.complete(Trc.FINER, result, CLASS, "resolve_initial_references_remote:817");
        }

        return result;
    }

    /**
     * Implementation of the list_initial_services method in org.omg.CORBA.ORB
     */

    public java.lang.String[] list_initial_services() {
        // First ask the other supported services.
        String[] serviceNames = super.list_initial_services();

        // The array is sized for both lists, and an identifier present in both appears twice. For
        // example, 3 superclass names and 2 creators give 5 entries.
        String[] newServiceNames = new String[serviceNames.length +
                                              currentCreators.size()];

        int count = -1;
        for (Enumeration e = currentCreators.keys();
             e.hasMoreElements(); ) {
            // count starts at -1 and is pre-incremented, so the first name lands at index 0.
            // Locally registered names come first, in the Hashtable's unspecified enumeration
            // order.
            newServiceNames[++count] = (String) e.nextElement();
        }
        for (int i = 0; i < serviceNames.length; i++) {
            newServiceNames[++count] = serviceNames[i];
        }
        return newServiceNames;
    }

    /**
     * This is for local use - it adds an identifier/CurrentCreator instance
     * pair to an internal HashTable used by get_current that is used by
     * resolve_initial_references, to obtain the appropriate Current instance
     * given an identifier.
     */
    protected void registerCurrentCreator(String identifier,
                                          CurrentCreator creator) {
        // A later registration under the same identifier replaces the earlier creator. Hashtable
        // throws NullPointerException for a null identifier or creator.
        currentCreators.put(identifier, creator);
    }

    private boolean commTraceEnabled = false;
    private boolean commTraceVarSet = false;

    protected boolean CommTraceIsEnabled() {
        // The properties are read only on the first call, and later property changes are ignored.
        // After enableCommTrace or disableCommTrace they are never read.
        if (commTraceVarSet == false) {
            commTraceVarSet = true;
            String value = propList.getProperty("com.ibm.CORBA.CommTrace");

            commTraceEnabled = (value != null) ? value.equalsIgnoreCase("true") : false;
            value = propList.getProperty("com.ibm.CORBA.CommTraceSplit");

            // Only the presence of CommTraceSplit matters; its value is not examined, and nothing
            // here sets Trace.split back to false.
            if (value != null) {
                Trace.split = true;
            }

        }
        return commTraceEnabled;
    }

    protected void enableCommTrace() {
        commTraceVarSet = true;
        commTraceEnabled = true;
        String value = propList.getProperty("com.ibm.CORBA.CommTraceSplit");

        if (value != null) {
            Trace.split = true;
        }
    }

    protected void disableCommTrace() {
        commTraceVarSet = true;
        commTraceEnabled = false;
    }

    protected String getProperty(String key) {
        return super.getProperty(key);
    }

    protected int getFragmentSize() {
        return super.getFragmentSize();
    }

    protected int getBufferSize() {
        return super.getBufferSize();
    }

    public int getReceiveBufferSize() {
        return super.getBufferSize();
    }

    public ThreadPool getThreadPool() {
        return super.getThreadPool();
    }

    protected ObjectImpl getCodeBaseServant(PartnerVersion pv) {
        return super.getCodeBaseServant(pv);
    }

    protected ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    protected int getSocketQueueDepth() {
        return super.getSocketQueueDepth();
    }

    protected ServiceContext getStreamFormatVersionCtx() {
        // The context is built once on first use, and the same instance is returned afterwards.
        if (streamFormatCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream os = newOutputStream();
            // The payload is the endian flag written by putEndian followed by the single version
            // octet.
            os.putEndian();
            os.write_octet((byte) 2); // format version
            streamFormatCtx = new com.ibm.rmi.ServiceContext(RMICustomMaxStreamFormat.value, os.toByteArray());
            // The bytes are taken with toByteArray before releaseBuffer gives the stream's buffer
            // back.
            os.releaseBuffer();
        }
        return streamFormatCtx;
    }

    protected boolean getAlwaysUseOMG4796() {
        return super.getAlwaysUseOMG4796();
    }

    protected boolean getAllowUserInterrupt() {
        return super.getAllowUserInterrupt();
    }

    //------------------------------------------------------------------------
    // Internal methods called by other classes.
    //------------------------------------------------------------------------

    public void createListener(int address) {
        getTransport().createListener(address);
    }

    public void destroyListener(int address) {
        getTransport().destroyListener(address);
    }

    protected void createBootstrapServer(Properties properties) {
        publishINSService("INIT", new BootstrapServer(this, properties));
    }

    protected void createBootstrapServer(int serverPort, Properties properties) {
        publishINSService("INIT", new BootstrapServer(this, serverPort, properties));
    }

    com.ibm.rmi.corba.InitialReferenceClient initialReferences() {
        return initialReferenceClient;
    }

    public boolean isShortExceptionDetails() {
        String value = propList.getProperty("com.ibm.CORBA.ShortExceptionDetails");

        // The presence of the property alone enables short details; its value is not examined.
        return value != null ? true : false;
    }

    /**
     * Shuts down the ORB: the POAs, the shutdown hook, the transport and the
     * thread pool, then destroys all servants of the default server delegate.
     *
     * @param waitForCompletion
     *         passed on to the POA manager shutdown.
     */
    public synchronized void shutdown(boolean waitForCompletion) {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINE, CLASS, "shutdown");
        }

        // The container check runs before any state is read or changed, so a caller refused with
        // NO_PERMISSION leaves the ORB untouched. The exception is recorded and rethrown.
        J2EEContainerPlugin container = getJ2EEContainerPlugin();
        try {
            if (container != null) {
                container.checkShutdown();
            }
        } catch (NO_PERMISSION secEx) {
            Trc.ffdc(secEx, CLASS, "shutdown:1060");

            throw secEx;
        }

        checkState();

        int currentState = getState();
        if (currentState == ACTIVE ||
            currentState == INITIALIZED) {
            // The state moves to SHUTDOWN before any teardown and to INACTIVE only after every step
            // below completes. If the POA shutdown throws, the state goes back to what it was and the
            // transport, thread pool and socket timer are left as they were.
            setState(SHUTDOWN);

            try {
                POAManagerImpl.shutdown(this, waitForCompletion);
            } catch (BAD_INV_ORDER binv) {
                setState(currentState);

                // Only this one minor code is translated into a SERVANT_MANAGER_EXISTS exception
                // with a different minor code; any other BAD_INV_ORDER is rethrown unchanged.
                if (binv.minor == 1330446342) {
                    throw new BAD_INV_ORDER("SERVANT_MANAGER_EXISTS",
                                            1330446339, CompletionStatus.COMPLETED_NO);
                } else {
                    throw binv;
                }
            }

            synchronized (shutdownObj) {
                // Every thread waiting in run() returns.
                shutdownObj.notifyAll();
            }

            // The shutdown hook is no longer needed, so remove it.
            try {
                if (exitHook != null) {
                    // Removing the hook keeps VM exit from running a second transport shutdown.
                    // removeShutdownHook throws IllegalStateException once the VM is already
                    // exiting, and the catch keeps shutdown going.
                    Runtime.getRuntime().removeShutdownHook(exitHook);
                }
            } catch (Exception e) {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINER, e, CLASS, "shutdown:1092");
                }
            }// Don't fail on shutdown because of security exceptions.

            getTransport().shutdown();

            if (useWorkQueue()) {
                // The thread pool is cleaned up only when the work queue is in use.
                getThreadPool().cleanup();
            }

            if (getSocketTimer() != null) {
                getSocketTimer().setShutdownPending();
            }

            setState(INACTIVE);
        }


        // This runs on every call, including when the state was neither 1 nor 2, so a repeated
        // shutdown destroys the default delegate's servants again.
        ServerSubcontract serverScm = getSubcontractRegistry().getServerSubcontract(0);
        // The exact-class comparison excludes subclasses of ServerDelegate.
        if (serverScm.getClass() == ServerDelegate.class) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINER, Trc.clz(this), "shutdown:1111");
            }

            ((ServerDelegate) serverScm).destroyAllServants();
        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINE, CLASS, "shutdown");
        }
    }

    /**
     * Destroys the ORB, shutting it down first if it is still running.
     * Throws <code>BAD_INV_ORDER</code> if a request is still being serviced.
     */
    public synchronized void destroy() {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINE, CLASS, "destroy");
        }

        J2EEContainerPlugin container = getJ2EEContainerPlugin();
        try {
            if (container != null) {
                container.checkDestroy();
            }
        } catch (NO_PERMISSION secEx) {
            Trc.ffdc(secEx, CLASS, "destroy:1145");

            throw secEx;
        }

        int currentState = getState();
        // A running ORB is shut down with waitForCompletion true before destruction; an ORB in any
        // other state goes straight to the check below. Both methods synchronize on this ORB, so
        // the nested call re-enters the same monitor.
        if (currentState == INITIALIZED || currentState == ACTIVE) {
            shutdown(true);
        }

        // Refuse to destroy the ORB while an invocation is still outstanding.
        if (servicing_an_invocation()) {
            throw new BAD_INV_ORDER("ORB destroying while servicing a request",
                                    1330446339,
                                    CompletionStatus.COMPLETED_NO);
        }

        // This is reached only when the container allowed the destroy and no invocation was
        // reported.
        setState(DESTROYED);

        if (Trc.enabled()) {
            Trc.complete(Trc.FINE, CLASS, "destroy");
        }
    }

    // Reports whether the calling thread is serving an invocation of this ORB.
    private boolean servicing_an_invocation() {
        return ServerDelegate.isServing((com.ibm.CORBA.iiop.ORB) this);
    }

}
