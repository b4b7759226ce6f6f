/*
 * Builds and runs the configuration and lifecycle core of a CORBA ORB. orbParameters gathers
 * settings from orb.properties files, system properties, ORB.init arguments and command-line or
 * applet parameters, parses them into typed fields, and then boots plugins, transport,
 * interceptors and initial references in a fixed order. The orbState field moves from NOTREADY to
 * ACTIVE while that runs and to INITIALIZED at its end, and many public operations call checkState
 * first. References become IORs and strings through client and server subcontracts, factory
 * methods hand out TypeCode, Any, NVList and policy objects bound to this ORB, and subclasses
 * supply stream creation.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.AsynchronousServantPlugin;
import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractInit;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.ColocatedOutputStream;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.FragmentObserver;
import com.ibm.rmi.iiop.SocketTimerThread;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Validator;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 * Abstract base holding parsed ORB settings and lifecycle state. Several casts assume the concrete
 * object is also a com.ibm.CORBA.iiop.ORB and a com.ibm.rmi.iiop.ORB: the constructor,
 * orbParameters, initializePOA and publishINSService all cast this.
 */
public abstract class ORB extends com.ibm.rmi.ORB  implements TypeCodeFactory, GIOPVersionProvider
{

/**
 * Class name passed as the location owner to the trace and first-failure-data calls throughout the
 * class.
 */
private static final String CLASS = ORB.class.getName();
/**
 * Plugin interface class names double as keys in the PluginRegistry, so initPlugin, getInstance
 * and getUnloadedInstanceList are called with these strings rather than with Class objects.
 */
public static final String LSD_PLUGIN = LSDPlugin.class.getName();
public static final String PMI_PLUGIN = PMIPlugin.class.getName();
public static final String ASYNCH_PLUGIN = AsynchronousServantPlugin.class.getName();
public static final String WLM_PLUGIN = WLMPlugin.class.getName();
public static final String J2EE_CONTAINER_PLUGIN = J2EEContainerPlugin.class.getName();

/**
 * Keys for the plugins booted by initializePrereqPlugins itself, in an order that depends on
 * whether the channel-framework transport mode is active.
 */
private static final String THREADPOOL_PLUGIN = com.ibm.CORBA.iiop.ThreadPool.class.getName();
private static final String TRANSPORT_PLUGIN = com.ibm.CORBA.transport.Transport.class.getName();
private static final String READERPOOL_PLUGIN = com.ibm.CORBA.transport.ReaderPool.class.getName();
private static final String IIOPCHANNEL_PLUGIN = IIOPChannelPlugin.class.getName();
private static final String GIOPCHANNEL_PLUGIN = GIOPChannelPlugin.class.getName();

//plugins that can be initialized in any order but must be initialized 
// before SECOND_PREREQ_PLUGINS
private static final String[] FIRST_PREREQ_PLUGINS = new String[] {   
	PMI_PLUGIN,
	com.ibm.CORBA.iiop.PropertyManager.class.getName(),
	ASYNCH_PLUGIN};
	
//plugins that must be initialized after FIRST_PREREQ_PLUGINS are
// initialized but can be initialized in any order
private static final String[] SECOND_PREREQ_PLUGINS = new String[] { 
	SubcontractInit.class.getName()};

/**
 * Requests handed to send_multiple_requests_deferred; get_next_response removes each one once its
 * response has been read. Vector methods are synchronized, and get_next_response also locks this
 * object explicitly while it scans.
 */
private Vector                      _dynamicRequests;
/**
 * Flag that notifyResponse sets and get_next_response waits on; it is reset after each wake-up so
 * the next wait blocks again.
 */
SynchVariable                       _svResponseReceived;

/**
 * Bootstrap host, read from com.ibm.CORBA.BootstrapHost; without it, the applet's code-base host
 * or the local host address is used.
 */
protected String					ORBInitialHost = null;
/**
 * Bootstrap port, read from com.ibm.CORBA.BootstrapPort, defaulting to defaultInitialServicesPort.
 */
protected int						ORBInitialPort;
/**
 * Host the server side listens on. parseLocalHost sets it first, and parseListenEndpoints may
 * later replace it with the endpoint's host.
 */
protected String					ORBServerHost = null;
/**
 * Listening port; it stays 0 unless ListenerPort or ORBListenEndpoints supplies a number, and the
 * traces call that case system assigned.
 */
protected int						ORBServerPort = 0;
protected String					appletHost = null;
protected java.net.URL				appletCodeBase = null;
/**
 * Native char code-set number sent to peers; parseORBCharEncoding replaces it when
 * com.ibm.CORBA.ORBCharEncoding is set.
 */
protected int						charEncoding  =       65537;
/**
 * Native wchar code-set number; the default is the same number that parseORBWCharDefault assigns
 * for the UCS2 setting.
 */
protected int						wcharEncoding  =      65792;
/**
 * Stays 0 unless com.ibm.CORBA.ORBWCharDefault names UCS2 or UTF16, in which case it takes the
 * same value as wcharEncoding.
 */
protected int						wcharDefault  = 0;
/**
 * Server id from org.omg.CORBA.ORBServerId, kept at -1 when unset; applets never parse it.
 */
private int                         serverId = -1;
/**
 * ORB id from org.omg.CORBA.ORBId; null when the property is absent.
 */
private String                      orbId = null;

/**
 * Parsed from org.omg.CORBA.ORBNoProprietaryActivation, a property that
 * checkForUnimplementedProperties also reports as having no effect.
 */
private boolean                     noProprietaryActivation = false;
/**
 * The init arguments, properties and applet are kept so readProperties can replay the same sources
 * later for any PropertyManager that asks.
 */
protected String[]					arguments     = null;
protected Properties				initProps      = null;
protected Applet                    initApplet    = null;
/**
 * Parsed from com.ibm.CORBA.BufferSize with 24 as the lower bound.
 */
protected int						bufferSize    = 2048;
/**
 * GIOP fragment size in bytes; 0 means fragmentation is off, and a positive non-default size makes
 * orbParameters build a dedicated buffer pool.
 */
protected int						fragmentSize  = CDRWriter.getDefaultBufferSize();
/**
 * Size of large-data buffers; orbParameters builds largeDataBufferPool only when this is positive
 * and differs from CDRWriter's default size.
 */
protected int 						largeDataBufferSize = fragmentSize;
/**
 * Capacity passed to the fragment BufferPool, read from com.ibm.CORBA.MaxBufferPoolSize.
 */
protected int						outputBufferListSize = 100;
protected int						outputLargeDataBufferListSize = 20;

/**
 * Parsed from com.ibm.CORBA.enableLocateRequest and exposed through getLocateRequest.
 */
protected boolean					useLocateRequest = false;
/**
 * Server socket queue depth; 0 is kept as is, while a smaller non-zero value is re-parsed against
 * MIN_SOCKET_QUEUE_DEPTH.
 */
protected int					    queueDepth = 0;
/**
 * Index into {"false","true","always"} for com.ibm.CORBA.DynamicStubs: 1 or more enables proxy
 * stubs and 2 forces them.
 */
protected int                       proxyStubs = 0; //Default is false
private boolean                     alwaysUseOMG4796 = false;
private boolean                     useOMG5689 = true;
private boolean                     allowUserInterrupt = false;
private boolean                     enableWCharSend = false;
private boolean                     enableWCharReceive = false;

private boolean                     useHarmonyClassLibrary = false;


/**
 * Created in orbParameters; it is null before then, which is why the plugin getters test it before
 * use.
 */
protected PluginRegistry            pluginRegistry;
protected SubcontractRegistry       subcontractRegistry;

/**
 * Created in orbParameters and driven through pre-init and post-init by initializeInterceptors.
 */
protected InterceptorManager        interceptorManager;
/**
 * Taken only from the "com.ibm.CORBA.ObjectResolver" entry of the ORB.init properties in the
 * non-applet set_parameters; both register overloads refuse to work while it is null.
 */
protected ObjectResolver            objectResolver  = null;
/**
 * Port used for bootstrap when com.ibm.CORBA.BootstrapPort is not given.
 */
static final  int                   defaultInitialServicesPort = 2809;
protected boolean					debug = false; 
protected boolean					isRunningInApplet = false;
/**
 * Monitor on which run() waits until the state reaches SHUTDOWN.
 */
protected Object					shutdownObj = new Object();

/**
 * Holds registered and default initial references and resolves names, locally or from the
 * bootstrap host or URLs.
 */
protected InitialReferenceClient    initialReferenceClient;

/**
 * Static, so TypeCodes stored through setTypeCode are shared by every ORB instance of this class
 * in the same class loader.
 */
private static ConcurrentHashMap            typeCodeMap = new ConcurrentHashMap();
private String                      savedId = null;
private TypeCodeImpl                savedCode = null;

/**
 * Cache of registered ValueFactories
 */
protected ConcurrentHashMap         valueFactoryCache = new ConcurrentHashMap();


/**
 * Thread-pool limits from the com.ibm.CORBA.ThreadPool properties; parseThreadPoolSettings keeps
 * the minimum at or below the maximum.
 */
private int tpMaxSize = Integer.MAX_VALUE;
private int tpMinSize = 1;
private int tpTimeOut = -1;
private boolean tpIsGrowable = false;
/**
 * Retry count bounded 1 to 10; the delay below is in milliseconds and bounded 0 to 60000.
 */
private int requestRetriesCount = 1;
private int requestRetriesDelay = 0; // millis
/**
 * The request, locate, fragment, connect and socket-write timeouts below are stored in seconds;
 * the public getters multiply by 1000 to return milliseconds.
 */
private int requestTimeout = 0; // seconds
private int locateRequestTimeout = 0; // seconds
private int fragmentTimeout = 300; // seconds
private int connectTimeout = 0; // seconds
private int socketWriteTimeout = 0; // seconds
/**
 * Created and started by orbParameters only when socketWriteTimeout is positive, which
 * parseProperties forbids in channel-framework mode.
 */
private SocketTimerThread socketTimer = null;
private boolean clientCallback = false;
private boolean noLocalInterceptors = false;
private boolean cbSupported = true; // IIOP only
/**
 * Cleared when LocalHost or the host part of ORBListenEndpoints is given;
 * getUserSpecifiedLocalHost returns null while it is true.
 */
private boolean usingDefaultLocalHost = true;
/**
 * Cleared when a listener port is given; set_parameters then initialises the transports straight
 * away instead of waiting.
 */
private boolean usingDefaultListenerPort = true;

private boolean codebaseURLEnabled = false;

/**
 * Set only when com.ibm.CORBA.iiop.noLocalCopies appears among the properties read by
 * readProperties.
 */
private boolean noLocalCopies = false;

/**
 * Keep connections returned to a reference count of zero alive when this
 * JVM is acting as a server
 */
private boolean serverKeepAlive = false;

/**
 * True only when com.ibm.CORBA.SendConnectionContexts is "always"; "once" and any unrecognised
 * value leave it false.
 */
private boolean alwaysSendConnectionContexts = false;

/**
 * Translates the boolean values of the deprecated com.ibm.CORBA.sendCodeSetContext property into
 * the values of com.ibm.CORBA.SendConnectionContexts, so "true" becomes "always".
 */
private static HashMap sendConnectionContextsMap = null;

static{
	sendConnectionContextsMap = new HashMap();
	sendConnectionContextsMap.put("true", "always");
	sendConnectionContextsMap.put("false", "once");
}

// RMI
private int connectionMultiplicity = 1;

// IIOP Connection Table properties
private int highWaterMark = DEFAULT_HIGH_WATER_MARK;
/**
 * Connection-table low mark; it is parsed after highWaterMark and bounded by it, so it never
 * exceeds the high mark.
 */
private int lowWaterMark = DEFAULT_LOW_WATER_MARK;

// PMI plugin
private PMIPlugin pmiServer;
private LSDPlugin lsdPlugin;
private WLMPlugin fWLMPlugin;
private J2EEContainerPlugin j2EEPlugin;
private AsynchronousServantPlugin asynchPlugin;
/**
 * Once true, the matching getter returns the cached field without touching the registry or
 * checking the ORB state again.
 */
private boolean checkedPMIPlugin = false;
private boolean checkedLSDPlugin = false;
private boolean checkedWLMPlugin = false;
private boolean checkedJ2EEPlugin = false;
private boolean checkedAsynchPlugin = false;

/**
 * Stay null when the configured size is 0 or equals CDRWriter's default size.
 */
private BufferPool bufferPool;
private BufferPool largeDataBufferPool;
/**
 * GIOP addressing disposition, parsed with bounds 0 to 2 and changeable later through
 * setAddressingDisposition.
 */
private short addressingDisposition = 0;

/**
 * CodeBase servants cached per partner generation: the old one for partners whose version fails
 * PartnerVersionUtil.useWChar, the new one for the rest.
 */
protected org.omg.CORBA.portable.ObjectImpl servantOld = null;
protected org.omg.CORBA.portable.ObjectImpl servantNew = null;
/**
 * Created on first request and then reused.
 */
private DisconnectedDelegate disconnectedDelegate = null;

/**
 * True by default; while true, parseInitialReferencesURL rejects
 * com.ibm.CORBA.InitialReferencesURL.
 */
private boolean isSINOClient = true;

/**
 * Highest GIOP minor version; its default of 2 is also the upper bound when parsed, so the
 * property can only lower it to 1.
 */
private byte maxGIOPMinor = 2;

/**
 * -1 means the extended partner version has not been computed yet; getPartnerExtended fills it on
 * first call.
 */
private short extendedVersionId = -1;
/**
 * Service context carrying this ORB's partner version, built once by getPartnerServiceCtx.
 */
private ServiceContext partnerVersionCtx = null;
private final TransportPolicy transportPolicy = new TransportPolicy();
/**
 * Replaced from the IIOP channel plugin in channel-framework mode; every value except NEVER makes
 * useWorkQueue return true.
 */
private ORBWorkQueueUsePolicy workQueueUsePolicy = 
     ORBWorkQueueUsePolicy.ALWAYS;



/**
 * Trace buffered before RAS setup, kept by initializeORBRas and replayed once by
 * traceBufferedTrace.
 */
private static BufferedTrcLogger traceBuffer = null;

// Native codesets sent on initial contact
private CodeSetComponentInfo nativeCodeset = null;


/**
 * Created on demand by initializePOA, either when resolve_initial_references is asked for
 * "RootPOA" or directly.
 */
private com.ibm.rmi.poa.POAImpl rootPOA;

/**
 * The ORB's own properties as gathered by orbPropMgr; orbParameters scans and parses them.
 */
protected Properties propList;
/**
 * Maps each property name to the PropertyManager that last claimed it through readProperties;
 * getProperty and setProperty route through it.
 */
protected Map propManagers;
protected BuiltinPropertyManager orbPropMgr;

/**
 * Sets up the pieces that exist before configuration. The state stays NOTREADY, so operations that
 * call checkState throw until set_parameters has run orbParameters.
 */
protected ORB() {
    _dynamicRequests = new Vector();
    _svResponseReceived = new SynchVariable();
    initialReferenceClient = new InitialReferenceClient(this);
    subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB) this);
}

public int getSocketWriteTimeout() {
    return socketWriteTimeout;
}

public SocketTimerThread getSocketTimer() {
    return socketTimer;
}

public PluginRegistry pluginRegistry() {
    return pluginRegistry;
}

public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager() {
    // Throws after shutdown or destruction; use the method below when the interceptor manager is
    // needed regardless of state.
    checkState(false);
    return interceptorManager;
}

public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManagerWithoutStateCheck()
{
    return interceptorManager;
}

public DisconnectedDelegate getDisconnectedDelegate() {
    // Not synchronized, so concurrent first calls may each build a DisconnectedDelegate; only the
    // last one stored is kept.
    if (null == disconnectedDelegate)
	disconnectedDelegate = new DisconnectedDelegate();
	return disconnectedDelegate;
}

private void initializePrereqPlugins(String[] prereqPlugins) {
	
	//Initialize the given plugins in array order.
	for(int i = 0; i < prereqPlugins.length; i++) {
		// Array order is also the initialization order, although the comments above the two arrays
		// allow any order within a group.
		pluginRegistry.initPlugin(prereqPlugins[i]);
	}

}

/*
 * This method will initialize the ThreadPool
 */    
private void initializeThreadPoolPlugin() {
	// The plugin must be initialized before getInstance is asked for it; the pool is then
	// installed through setThreadPool, which cleans up any earlier pool.
	pluginRegistry.initPlugin(THREADPOOL_PLUGIN);
	setThreadPool(((ThreadPool)  pluginRegistry.getInstance(THREADPOOL_PLUGIN)));
}

/**
 * Does the ORB want to use the WorkQueue thread pool for dispatching?
 */
public boolean useWorkQueue()
{
    // The default policy is ALWAYS, so this is true unless the IIOP channel plugin reports NEVER.
    return workQueueUsePolicy != ORBWorkQueueUsePolicy.NEVER;
}
/*
 * This method preloads plugins in a specific order.
 */
private void initializePrereqPlugins() {
	
	// Initialize the prereq plugins in a predetermined order.
	initializePrereqPlugins(FIRST_PREREQ_PLUGINS);
	
	//Then initialize all plugins that must be loaded after the first
	// set of prerequisites.
	initializePrereqPlugins(SECOND_PREREQ_PLUGINS);

  /*register default subcontract configurations */
    getSubcontractRegistry().registerDefaultSubcontracts();
    // Registering the default subcontracts first makes server subcontract 0 available; when it is
    // exactly ServerDelegate, a bootstrap server is created with a null argument.
    if(getSubcontractRegistry().getServerSubcontract(0).getClass() 
      == ServerDelegate.class){

       ((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);
    }
    		
    // The mode was fixed by decideTransportMode or the TransportMode property before this point,
    // and it picks between the channel-framework path and the reader-pool and transport-plugin
    // path.
    if (useCFW()) {		
        //get plugin instances 
     	pluginRegistry.initPlugin(GIOPCHANNEL_PLUGIN);
    	// The GIOP channel plugin is initialized before the IIOP one, and the IIOP plugin must be
    	// initialized before getPlugin can return it for the work-queue policy.
    	pluginRegistry.initPlugin(IIOPCHANNEL_PLUGIN);

        // get the useWorkQueuePolicy from the plugin. 
        workQueueUsePolicy = 
            ((IIOPChannelPlugin) getPlugin(IIOPCHANNEL_PLUGIN)).
                getOrbWorkQueueUsePolicy();
            
        // In channel-framework mode the thread pool is created only when requests are dispatched
        // on the work queue; with NEVER, getThreadPool will throw.
        if (useWorkQueue()) {
            // the ORB will dispatch requests on the WorkQueue Thread Pool
            initializeThreadPoolPlugin();
        }
        setTransportMode();
	}
	else {
        // The ThreadPool is loaded first since the transport and the
        // reader threads use it.
        initializeThreadPoolPlugin();
        
        // The ReaderPool is set before the Transport is initialized.
        pluginRegistry.initPlugin(READERPOOL_PLUGIN);
        // The reader pool has to be installed before the transport plugin is initialized, because
        // the transport relies on it.
        setReaderPool(((ReaderPool)  pluginRegistry.getInstance(READERPOOL_PLUGIN)));
        setTransportMode();
        
		// The transport is initialized last and handed to the TransportManager through
		// setTransport.
		pluginRegistry.initPlugin(TRANSPORT_PLUGIN);
		setTransport(((Transport)  pluginRegistry.getInstance(TRANSPORT_PLUGIN)));
	}

	if(Trc.enabled())Trc.info(Trc.FINEST, pluginRegistry, CLASS, "initializePrereqPlugins:627");
}

private void initializePlugins() {

	// Initializes whatever registered plugins initializePrereqPlugins has not already handled;
	// orbParameters calls this after interceptors are set up.
	pluginRegistry.initPlugins();
	if(Trc.enabled())Trc.info(Trc.FINEST, pluginRegistry, CLASS, "initializePlugins:637");
}


protected void initializeInterceptors(List initializerList) {
    if (Trc.enabled())
        Trc.begin(Trc.FINE, CLASS, "initializeInterceptors:647");

    // CodecFactory and PICurrent are registered before any initializer runs, so ORBInitializers
    // can resolve them during pre-init and post-init.
    CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
    CurrentImpl     current   = new CurrentImpl(this);

    try {
	this.register_initial_reference("CodecFactory", codecFactory);
	this.register_initial_reference("PICurrent", current);
    } catch (InvalidName e) {
        Trc.ffdc(e, CLASS, "initializeInterceptors:657");
        throw new INTERNAL("initializeInterceptors:"+e.toString(),
                            1229125016,
                            CompletionStatus.COMPLETED_NO);
    }

    // Runs during orbParameters while the state is ACTIVE, which checkState accepts.
    InterceptorManager i = (InterceptorManager)getInterceptorManager();

    // Post-init receives whatever runPreInit returns, and initComplete is told about the PICurrent
    // only after both phases have finished.
    i.runPostInit(i.runPreInit(initializerList));
    i.initComplete(current);

    if (Trc.enabled())
        Trc.complete(Trc.FINE, CLASS, "initializeInterceptors:676");
}

private void initializeDynAnyFactory() {
    if (Trc.enabled())
        Trc.begin(Trc.FINE, CLASS, "initializeDynAnyFactory:687");

    try {
	// Any failure during DynAnyFactory registration, not only InvalidName, is reported as
	// INTERNAL.
	this.register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(this));
    } catch (Exception e) {
        Trc.ffdc(e, CLASS, "initializeDynAnyFactory:694");
        throw new INTERNAL("initializeDynAnyFactory:"+e.toString(),
                            1229125016,
                            CompletionStatus.COMPLETED_NO);
    }

    if (Trc.enabled())
        Trc.complete(Trc.FINE, CLASS, "initializeDynAnyFactory:701");
}

private synchronized void initializePOA() {
    if (Trc.enabled())
        Trc.begin1(Trc.FINE, Trc.clz(rootPOA), CLASS, "initializePOA:711");

    // Synchronized with a null check, so concurrent callers create the root POA only once.
    if (rootPOA == null) {
        try {
            // POACurrent is registered before the root POA is created, and RootPOA only after
            // creation succeeds; a failure leaves rootPOA null and throws INTERNAL.
            register_initial_reference("POACurrent", new POACurrent());

            rootPOA = POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB)this);

            register_initial_reference("RootPOA",rootPOA);
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "initializePOA:722");
            throw new INTERNAL("initializePOA:"+ex.toString(),
                    1229125016,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    if (Trc.enabled())
        Trc.complete(Trc.FINE, Trc.clz(rootPOA), CLASS, "initializePOA:729");
}

/**
 * Static flag shared by every ORB, so RAS logging is set up only by the first ORB to reach
 * parseProperties.
 */
private static Boolean ORBRasInitialized = Boolean.FALSE;

/**
 * Builds the RAS manager named by com.ibm.CORBA.RasManager, or the default one, and installs its
 * message and trace loggers as the global Trc loggers.
 */
private static void initializeORBRas(String rasManagerClassName, boolean inApplet) {
    // Don't initialize twice
    synchronized(ORBRasInitialized) {
	if (ORBRasInitialized.booleanValue() ) return;

	boolean useDefaultManager = (
	    rasManagerClassName == null || rasManagerClassName.equals(""));
	ORBRasManager rasman = null;
	if (!useDefaultManager) {
            try {
		// Loaded through javax.rmi.CORBA.Util with no code base and no loader, then created with
		// its no-argument constructor.
		rasman = (ORBRasManager) Util.loadClass(
		rasManagerClassName,
		null,
		null).newInstance();
	    } catch (Exception e) {
		// A class that cannot be loaded or created falls back to the default manager after the
		// error is printed to stderr.
		useDefaultManager = true;
		System.err.println("Could not start RAS Manager " +
				   rasManagerClassName);
		e.printStackTrace();
	    }	
        }

	if (useDefaultManager ) {
            rasman = new DefaultORBRasManager();
	}
	
	// Keep the trace buffered so far so it can be replayed later
	if (Trc.logger() instanceof BufferedTrcLogger)
	    traceBuffer = (BufferedTrcLogger) Trc.logger();
	// Logging on the current logger, possibly the buffering one, is switched off before the
	// loggers are replaced; what it buffered stays in traceBuffer for later replay.
	Trc.logger().setLogging(false);
	Trc.msgLogger(rasman.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas"));
	Trc.logger   (rasman.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas"));
	Trc.inApplet(inApplet);
	// Set only after the loggers are installed, so an exception during setup leaves the flag
	// false.
	ORBRasInitialized = Boolean.TRUE;
        }
    }

protected int    getServerId() { return serverId; }
protected String getORBId() { return orbId; }

/**
 * Gets current property settings.
 *
 * @param name the property to query about
 * @return The property value, or null
 */
protected String getProperty(String name) 
    {
    // propManagers is created in orbParameters, so this and setProperty need initialization to
    // have started; a name that no PropertyManager has claimed yields null.
    if (name != null && propManagers.containsKey(name)) {
	return ((PropertyManager) propManagers.get(name)).getProperty(name);
	}
    else {
	return null;
	}
    }

/**
 * Sets current property settings.
 *
 * @param name the property to set
 * @param value the value to set the property to
 * @return result of PropertyManager.setProperty(), or false
 */
public boolean setProperty(String name, String value) 
    {
    // Returns false for names no PropertyManager claimed; otherwise the result comes from that
    // manager's setProperty.
    if (name != null && propManagers.containsKey(name)) {
	return ((PropertyManager) propManagers.get(name)).setProperty(name, value);
	}
    else {
	return false;
	}
    }

protected String getBootstrapHost() {
	return ORBInitialHost;
}
protected String getLocalHost() {
	return ORBServerHost;
}

public String getUserSpecifiedLocalHost() {
    // Gives the host only when LocalHost or the host of ORBListenEndpoints set it explicitly; the
    // default local address yields null.
    return (usingDefaultLocalHost ? null : ORBServerHost);
}

protected int getBootstrapPort() {
	return ORBInitialPort;
}

protected URL getInitialReferencesURL() {
	return initialReferenceClient.getServicesURL();
}

/**
 * Synchronized so the value is read under this ORB's monitor.
 */
public synchronized int getListenerPort() {
	return ORBServerPort;
}

private ThreadPool fThreadPool = null;
/**
 * Object to synchronize access to fThreadPool
 */
private Boolean fThreadPoolKey = new Boolean(true);
/**
 * Get the ThreadPool used by this ORB. 
 * 
 * @return The ThreadPool instance
 */
public ThreadPool getThreadPool() {
	// A missing pool is reported as NullPointerException with a localised message, which happens
	// when the channel-framework path never created one because the work queue is unused.
	if(fThreadPool == null) {
        String msg =Utility.getMessage("ORB.NullgetThreadPool");
        if(Trc.enabled()) {
            Trc.fail(msg," useWorkQueue=",Trc.str(useWorkQueue()) ,CLASS,"getThreadPool:929");
        }
        throw new NullPointerException(msg);
	}
    synchronized(fThreadPoolKey){
        return fThreadPool;
    }
}

/**
 * Set a new thread pool
 */
protected void setThreadPool(ThreadPool  threadPool) {
    if(threadPool == null) {
        String msg =Utility.getMessage("ORB.NullsetThreadPool");
        if(Trc.enabled()) {
            Trc.fail(msg,CLASS,"setThreadPool:949");
        }
        throw new NullPointerException(msg);
    }
    
    synchronized(fThreadPoolKey){
        if(Trc.enabled()) {
            Trc.info(Trc.FINE,"Setting ThreadPool plugin=", threadPool,CLASS,"setThreadPool:954");
        }
        
        // A different pool replaces the old one only after cleanup() has run on the old pool;
        // setting the same instance again skips cleanup.
        if(threadPool != fThreadPool              // New threadpool specified, and
          && fThreadPool !=null) {                // old threadpool exists.
            fThreadPool.cleanup();
        }
        fThreadPool = threadPool;
    }
}

private ReaderPool fReaderPool = null;
/**
 * Object to synchronize access to fReaderPool
 */
private Boolean fReaderPoolKey = new Boolean(true);
/**
 * Get the ReaderPool used by this ORB. 
 * 
 * @return The ReaderPool instance
 */
public ReaderPool getReaderPool() {
	// Throws rather than returning null; the reader pool exists only on the pluggable-transport
	// path.
	if(fReaderPool == null) {
        String msg =Utility.getMessage("ORB.NullgetReaderPool");
        if(Trc.enabled()) {
	    Trc.fail(msg,CLASS,"getReaderPool:985");
        }
        throw new NullPointerException(msg);
	}
    synchronized(fReaderPoolKey){
        return fReaderPool;
    }
}
/**
 * Set a new reader pool
 */
private void setReaderPool(ReaderPool readerPool) {
    if(readerPool == null) {
        String msg =Utility.getMessage("ORB.NullsetReaderPool");
        if(Trc.enabled()) {
	    Trc.fail(msg,CLASS,"setReaderPool:1004");
        }
        throw new NullPointerException(msg);
    }
    synchronized(fReaderPoolKey){
        if(Trc.enabled()) {
        	Trc.info(Trc.FINE,"Setting reader pool plugin = ", readerPool,CLASS,"setReaderPool:1009");
        }
        
        // Unlike setThreadPool, any previous reader pool is overwritten without cleanup.
        fReaderPool = readerPool;
    }
}

/**
 * Object to synchronize setting the Transport
 */
private Boolean fTransportKey = new Boolean(true);

/**
 * Property prefixes; the rest of the key after the prefix is the interceptor or plugin class name,
 * and a value of "false" removes that class.
 */
private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";
private static final int DEFAULT_MULTIPLICITY = 1;
/**
 * Defaults for the MaxOpenConnections and MinOpenConnections properties.
 */
private static final int DEFAULT_HIGH_WATER_MARK = 240;
private static final int DEFAULT_LOW_WATER_MARK = 100;
private static final int MIN_HIGH_WATER_MARK = 0;
/**
 * Non-zero socket queue depths below this are re-parsed with this as their lower bound.
 */
private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

/**
 * Set a new Transport
 */
protected void setTransport(Transport transport) {
    if(transport == null) {
	String msg =Utility.getMessage("ORB.NullsetTransport");
        if(Trc.enabled()) {
	    Trc.fail(msg,CLASS,"setTransport:1038");
        }
        throw new NullPointerException(msg);
    }    

    // The new transport is handed to the TransportManager returned by getTransport(); that object
    // is not replaced.
    synchronized(fTransportKey){
        if(Trc.enabled()) {
        	Trc.info(Trc.FINE,"Setting Transport plugin = ", transport,CLASS,"setTransport:1044");
        }
        

        ((TransportManager) getTransport()).setTransport(transport);
    }

}

public boolean useCFW() {
    // True only when the policy mode is exactly TransportPolicy.CFW, set by the TransportMode
    // property or by decideTransportMode.
    return (transportPolicy.getMode() == TransportPolicy.CFW);
} 

public WLMPlugin getWLMPlugin() {
        if (checkedWLMPlugin)
            return fWLMPlugin;

        // checkState(true) lets the lookup run after shutdown while still throwing before
        // initialization and after destruction.
        int state = checkState(true);

        if (pluginRegistry != null) {
            fWLMPlugin =
                (WLMPlugin) pluginRegistry.getInstance(WLM_PLUGIN);
        }

	// A null result is cached only once the state is past ACTIVE; during initialization the plugin
	// may still appear, so the lookup is retried.
	if (fWLMPlugin != null || state > ACTIVE)
	    checkedWLMPlugin = true;

        return fWLMPlugin;
}

protected ObjectResolver getObjectResolver() {
	return objectResolver;
}

/**
 * IIOP specific method for registering an object - expects a user-specified profile
 */
public void register(org.omg.CORBA.Object obj, Profile profile){
    if(Trc.enabled()) {
   		Trc.begin1(Trc.FINE, obj.getClass().getName(), CLASS,"register:1128");
  	 }

    // Without an ObjectResolver from the ORB.init properties, registering with a user profile is
    // refused with OBJ_ADAPTER.
    if(objectResolver == null) {
        if(Trc.enabled()) {
            Trc.warn(Utility.getMessage("ORB.noObjectResolver"),CLASS,"register:1132");
        }
        throw new OBJ_ADAPTER("error registering - objectResolver is null"
                              ,1229126548,CompletionStatus.COMPLETED_NO);
    }

    try {
     // Uses server subcontract 1, whereas connect and internalConnect use subcontract 0; a null
     // key lets the subcontract choose the object key.
     ServerSubcontract ssc = getSubcontractRegistry().
                            getServerSubcontract(1);
     ssc.createObjref(null,obj,profile);

    }catch (Exception e){
        // Any failure in creating the reference becomes OBJ_ADAPTER with COMPLETED_NO.
        Trc.ffdc(e, CLASS, "register:1144");
        throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):"+e.toString()
                              ,1229126539,CompletionStatus.COMPLETED_NO);
    }
	if(Trc.enabled())
		Trc.complete(Trc.FINE, "File read successfully", CLASS,"register:1152");
}

public void register(org.omg.CORBA.Object obj, byte[] key, Profile profile){
    // Wraps the raw key bytes in a UserKeyImpl and defers to the UserKey overload.
    register(obj, new UserKeyImpl(key), profile);
}

/**
 * Same flow as the Profile-only overload, but the caller's key is passed to createObjref.
 */
public void register(org.omg.CORBA.Object obj, UserKey key, Profile profile){
   if(Trc.enabled()) {
	  Trc.begin1(Trc.FINE, obj.getClass().getName(), CLASS,"register:1179");
   }

      if(objectResolver == null) {
          if(Trc.enabled()) {
	         Trc.warn(Utility.getMessage("ORB.noObjectResolver"),CLASS,"register:1183");
    	 }
     	 throw new OBJ_ADAPTER("error registering - objectResolver is null"
                               ,1229126549,CompletionStatus.COMPLETED_NO);
   	}

   try {
     ServerSubcontract ssc = getSubcontractRegistry().
                           getServerSubcontract(1);
       ssc.createObjref(key,obj,profile);

    }catch (Exception e){
        Trc.ffdc(e, CLASS, "register:1196");
        throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:"
                              +e.toString()
                              ,1229126540,CompletionStatus.COMPLETED_NO);
    }
	if(Trc.enabled()){
	    Trc.complete(Trc.FINE, CLASS, "register:1204");
	}
}

public void unregister(org.omg.CORBA.Object obj){
	try{
		// Unregistering is a disconnect; any exception, including an OBJ_ADAPTER from disconnect,
		// is rewrapped as OBJ_ADAPTER with COMPLETED_MAYBE.
		disconnect(obj);
	}catch(Exception e){
        Trc.ffdc(e, CLASS, "unregister:1220");
        throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:"+e.toString()
                              ,1229126541,CompletionStatus.COMPLETED_MAYBE);
	}

}


//=================================  start init methods ==========================

/**
 * Accept the parameters for running in an Applet.
 */
protected void set_parameters(Applet app, java.util.Properties props)
{
    // The applet flag must be set before orbParameters, because readProperties and parseProperties
    // choose applet-specific sources and defaults from it.
    isRunningInApplet = true;
    initApplet = app;
    initProps = props;
    if ( app != null) {
	// The code-base host becomes the default bootstrap host through defaultBootstrapHost.
	appletHost = app.getCodeBase().getHost();
	appletCodeBase = app.getCodeBase();
	    }
    orbParameters(null, app, props);

}

/**
 * Accept the parameters for not running in an Applet.
 */
protected void set_parameters(String[] args, java.util.Properties props)
{
    String methodName = "set_parameters";
    isRunningInApplet = false;
    arguments = args;
    initProps = props;

    if(props != null) {
        // The resolver is taken as an object from the Properties map, so it must be put there with
        // put rather than setProperty.
        objectResolver = (ObjectResolver) props.get("com.ibm.CORBA.ObjectResolver");
    }
    
    
    orbParameters(args, null, props);
    
    // If the ListenerPort is specified then create the Transport data
    // structures now.
    if (!usingDefaultListenerPort ) {
       // With an explicit listener port, either ListenerPort or ORBListenEndpoints, the transports
       // are created during init rather than later.
       getTransport().initTransports();
    }
}

private void orbParameters(String[] args, Applet app, java.util.Properties props)
{
    // ACTIVE is set first so the init steps below pass checkState while the ORB is still being
    // built.
    setState(ACTIVE);

    // The registry and interceptor manager must exist before plugins are extracted and
    // interceptors run.
    pluginRegistry = new PluginRegistry((com.ibm.CORBA.iiop.ORB) this);

    interceptorManager = new InterceptorManager(this);

    List    initializers        = new ArrayList();
    List    plugins             = new ArrayList();

    // propManagers must exist before the BuiltinPropertyManager is created, because reading
    // properties through readProperties registers names in this map.
    propManagers = new HashMap();
    orbPropMgr = new BuiltinPropertyManager(this);

    propList = orbPropMgr.getProperties();
    
    // Plugin and interceptor names come from the property files, system properties and ORB.init
    // properties, scanned in that order so later sources can disable earlier entries.
    extractPlugins(initializers, plugins, getSysProps(), props);

    // Parsing has to finish before the buffer pools below, since fragmentSize and
    // largeDataBufferSize come from it.
    parseProperties(propList);

    //Now that the fragment size has been read from parseProperties
    // construct a BufferPool for fragments if the fragment size is not the
	// default value and fragment size has not been turned off (0).	
	if(fragmentSize > 0)
	if(fragmentSize != CDRWriter.getDefaultBufferSize())
		bufferPool = new BufferPool("fragBufferPool",fragmentSize, outputBufferListSize);

	// For example, LargeDataBufferSize set to a valid non-default size builds a pool holding up to
	// outputLargeDataBufferListSize buffers, 20 unless MaxLargeDataBufferPoolSize is set.
	if(largeDataBufferSize > 0)
	if(largeDataBufferSize != CDRWriter.getDefaultBufferSize()) {
			if(Trc.enabled())
				Trc.info(Trc.FINE,"Creating a pool of ", Trc.str(largeDataBufferSize), 
				  "-byte buffers. The capacity of the pool is ", 
				  Trc.str(outputLargeDataBufferListSize), CLASS,
				  "orbParameters:1360");
		largeDataBufferPool = new BufferPool("LargeDataBufferPool", largeDataBufferSize, outputLargeDataBufferListSize);
	}

    // Plugins are instantiated before decideTransportMode because the mode depends on which plugin
    // kinds are present.
    instantiatePlugins(plugins);
    
    // Based upon what plugins are loaded, determine and set the transport mode
    // we are using.
    decideTransportMode();

    // Prerequisite plugins and the transport must exist before initial references are set and
    // DynAny or interceptors are registered.
    initializePrereqPlugins();

    // Now set the default initial references.
    initialReferenceClient.setDefaultRefs(args);
    
    // Also set the default initial references
    // that the user has specified as properties
    initialReferenceClient.setDefaultRefsFromProperties(props);

    initializeDynAnyFactory();

    initializeInterceptors(initializers);

    // Remaining plugins are initialized after interceptors, and the socket timer is built last
    // because it needs the connection table of the transport.
    initializePlugins();
    if (socketWriteTimeout > 0) {
        // The timeout is converted to milliseconds as a long, so the largest accepted value,
        // 2147483 seconds, gives 2147483000 ms.
        socketTimer = new SocketTimerThread( ((TransportManager) getTransport()).getConnectionTable(), socketWriteTimeout * 1000L);
        socketTimer.start();
    }
    // Only reached when every step succeeded; an exception above leaves the state at ACTIVE.
    setState(INITIALIZED);

    return;
}

//
// decideTransportMode()
//
// Determine and set the transport mode for the ORB.  This is determined by
// the plugins that have been loaded.  This should only be called after
// instantiatePlugins is called.
//
private void decideTransportMode() {
    
    // A non-null list means at least one plugin of that kind was named but is not yet loaded.
    List transports = pluginRegistry.getUnloadedInstanceList(TRANSPORT_PLUGIN);
    List iiop = pluginRegistry.getUnloadedInstanceList(IIOPCHANNEL_PLUGIN);
    List giop = pluginRegistry.getUnloadedInstanceList(GIOPCHANNEL_PLUGIN);
    
    boolean usingTransports = (transports != null);
    boolean usingIIOPChannels = (iiop != null);
    boolean usingGIOPChannels = (giop != null);
    
    // Transport and channel plugins cannot be mixed: a transport plugin alone selects PLUGGABLE,
    // channels alone select CFW, and neither keeps the mode already chosen.
    if (usingTransports) {
        if (usingIIOPChannels || usingGIOPChannels) {
            // A transport plug-in and one or more channel plug-ins have been
            // identified.  Mixing is not allowed.  So throw an exception and exit.
            StringBuffer msg = new StringBuffer("Plugin ");
            if (usingIIOPChannels) {
                msg.append(IIOPCHANNEL_PLUGIN);
                if (usingGIOPChannels) {
                    // With both channel plugins named, an 's' is inserted at index 6, turning
                    // "Plugin " into "Plugins " for the plural message.
                    msg.insert(6, 's');
                    msg.append(" and ").append(GIOPCHANNEL_PLUGIN);
                    msg.append(" are ");
                }
                else {
                    msg.append(" is ");
                }
            }
            else {
                msg.append(GIOPCHANNEL_PLUGIN).append(" is ");
            }
            msg.append("not compatible with plugin ");
            msg.append(TRANSPORT_PLUGIN);
            msg.append(". Review the specified ORB properties ");
            msg.append("to resolve this conflict.");
            String error = msg.toString();
            Trc.ffdc(error, CLASS, "decideTransportMode:1439");
            
            // The conflict aborts init as INTERNAL carrying the assembled message.
            throw new INTERNAL(error, 1229125016,
                                       CompletionStatus.COMPLETED_NO); 
        }
        else {
            transportPolicy.setMode(TransportPolicy.PLUGGABLE);
        }
    }
    else {
        if (usingIIOPChannels || usingGIOPChannels) {
            transportPolicy.setMode(TransportPolicy.CFW);
        }
        else {
            // Leaves the mode as TransportMode set it, or as the policy default when the property
            // was absent.
            transportPolicy.setMode(transportPolicy.getMode());
        }            
    }
    
  }

//
// instantiatePlugins
//
private void instantiatePlugins(List classNames)
{    
    // Instantiation only; the plugins are initialized later by initializePrereqPlugins and
    // initializePlugins.
    pluginRegistry.instantiatePlugins(classNames);
    if(Trc.enabled())Trc.info(Trc.FINE, pluginRegistry, CLASS, "instantiatePlugins:1462");
	return;
}

//
// No -ORB argument is currently treated as a value-less flag.
//
private boolean singleParam(String str) 
    {
	// Always false, so every -ORB argument takes the following argument as its value.
	return false;
    }

//
// loadSettingsFromArgs()
//
// Loads the -ORB command line arguments into the given properties.
//
private void loadSettingsFromArgs(Properties props, String[] args,
				  String[] propnames) 
    {
    // Accepts only pairs like "-ORBInitialPort 2809", storing "org.omg.CORBA.ORBInitialPort" and
    // "com.ibm.CORBA.InitialPort" both as 2809; a trailing flag without a value, or a null value,
    // is skipped.
    if (args == null) return;
    Properties ps = new Properties();
    for (int i = 0; i < args.length; i++) 
    {
       if (args[i] != null && args[i].startsWith("-ORB")) 
       {
	if (singleParam(args[i])) 
	      {
		ps.put("org.omg.CORBA."+args[i].substring(1), args[i]);
		ps.put("com.ibm.CORBA."+args[i].substring(4), args[i]);
	      } 	else 
		{
		    // Check for index out of bounds or a null arg in the
		    // next position.
		    if (i+1 < args.length && args[i+1] != null) 
		    {
			ps.put("org.omg.CORBA."+args[i].substring(1), args[i+1]);
			ps.put("com.ibm.CORBA."+args[i].substring(4), args[i+1]);
			// Skips the consumed value so it is not scanned as a flag.
			i++;
        	    }
		}
        }
    }
    // Only names in propnames are copied, so unrelated -ORB flags are dropped.
    loadSettings(props, ps, propnames);
}

//
// loadSettingsFromApplet()
//
private void loadSettingsFromApplet(Properties props, Applet app,
				    String[] propnames, String[] urlPropnames) 
    {
    if (app == null) return;
    Properties ps = new Properties();
    for (int i = 0; i < propnames.length; i++) 
    {
       // Applet parameters are looked up under the full property names, one per requested name.
       String val = app.getParameter(propnames[i]);
       if (val != null) {
	   ps.put(propnames[i], val);
	   }
    }
    loadSettings(props, ps, propnames);
    // Treat some parameters as URL names that should be
    // relative to the document base.
    for (int i = 0; i < urlPropnames.length; i++) 
    {
	// Values for URL-type names are resolved against the applet's document base; a value that
	// cannot form a URL is left as given.
	String urlName = props.getProperty(urlPropnames[i]);
	if (urlName != null) {
	    try {
		URL docBaseURL =  new URL(app.getDocumentBase(), urlName);
		props.put(urlPropnames[i], docBaseURL.toExternalForm());
	    } catch (MalformedURLException e) {}
	}
    } 
    }

/**
 * Runs under doPrivileged so the read works when the caller lacks property permissions.
 */
private static String getSystemProperty(final String propertyName) {
	return (String)
	    AccessController.doPrivileged(new PrivilegedAction() {
		public Object run() {
		    return System.getProperty(propertyName);
		}
	    });
}

/**
 * Returns the live system Properties object, wrapped in doPrivileged for the same reason.
 */
private static Properties getSysProps() {
    return (Properties) AccessController.doPrivileged(new PrivilegedAction() {
	public Object run() {
	return System.getProperties();
	}
	});
}
//
// readProperties()
//
// This method is invoked by the client plugin to request ORB property settings.
// These are cascaded from orb.properties file or applet/command line
// parameters. A specific set of desired properties must be indicated.
//
protected Properties readProperties(PropertyManager propMgr, 
				    String[] propnames, String[] urlPropnames) {
    // Returns the chosen properties, each recording its source, for the names the manager asks
    // for, and records that manager as owner of those names.
    if(Trc.enabled()) Trc.begin1(Trc.FINE, propMgr.getClass().getName(), CLASS,"readProperties:1608");
    SourcedProperties props = new SourcedProperties();
    // An empty or null name list returns an empty result before the manager is checked or
    // registered.
    if (propnames == null || propnames.length == 0) {
	return props;
	}
    if(propMgr == null) {
    	throw new BAD_PARAM("PropertyManager is null"
                                       ,1229124129,CompletionStatus.COMPLETED_NO);

    }
    
    int sz = propnames.length;
    
    for (int i=0; i < sz; i++) {
	// A name already owned by another manager is handed over: the old one is told through
	// override, then the map points at the new one.
	if (propManagers.containsKey(propnames[i])) {
	    ((PropertyManager) propManagers.get(propnames[i])).override(propnames[i], propMgr);
	    }
	propManagers.put(propnames[i], propMgr);
	}

    // For both applets and normal applications, the
    // order of precedence is:
    //
    // Ex. of applets:
    //
    // [low]  1. orb.properties in java.home/lib
    // [low]  2. orb.properties in user.home
    // [med]  3. ORB.init(applet, props)
    // [high] 4. applet args.
    //
    // Ex. of apps:
    //
    // [low]  1. orb.properties in java.home/lib
    // [low]  2. orb.properties in user.home
    // [low]  3. System.getProperties() (passed into VM)
    // [med]  4. ORB.init(args, props)
    // [high] 5. command line arguments.
    //
    String localOrbProps = getSystemProperty("java.home") + File.separator + "lib" +
                File.separator + "orb.properties";
    // Each later loadSettings call overwrites earlier values, giving the precedence in the comment
    // above; the source label set before each call is stored with every value it adds.
    String homeOrbProps = getSystemProperty("user.home") + File.separator + "orb.properties";
    // For example, a BufferSize of 4096 in user.home/orb.properties and 8192 passed to ORB.init
    // ends at 8192, labelled with the ORB.init source.
    if (!isRunningInApplet) {
       props.setDefaultSource("File: " + localOrbProps);
       loadSettings(props, loadPropsFromFile(localOrbProps), propnames);
       props.setDefaultSource("File: " + homeOrbProps);
       loadSettings(props, loadPropsFromFile(homeOrbProps), propnames);
       props.setDefaultSource("System properties");
       loadSettings(props, getSysProps(), propnames);
       props.setDefaultSource("ORB.init");
       loadSettings(props, initProps, propnames);
       props.setDefaultSource("Command line args");
       loadSettingsFromArgs(props, arguments, propnames);
       }
    else {
       // Applets skip system properties, and their file sources are labelled with the bare path.
       props.setDefaultSource(localOrbProps);
       loadSettings(props, loadPropsFromFile(localOrbProps), propnames);
       props.setDefaultSource(homeOrbProps);
       loadSettings(props, loadPropsFromFile(homeOrbProps), propnames);
       props.setDefaultSource("ORB.init");
       loadSettings(props, initProps, propnames);
       props.setDefaultSource("Applet parameter");
       loadSettingsFromApplet(props, initApplet, propnames, urlPropnames);
       }
    // Clearing the default source keeps later puts from inheriting the last label.
    props.setDefaultSource(null);

    if (Trc.enabled() && orbPropMgr != null) {
       orbPropMgr.traceProperties(props);
       }

    // Put approved WAS properties out to trace 
    checkForSupportedWASProperties(props);

    // Before returning, the noLocalCopies flag is taken from the result when present.
    return props;
}


private Properties loadPropsFromFile(final String fileName) 
    {
    return (Properties) AccessController.doPrivileged(new PrivilegedAction() {
	public Object run() {

	    if (Trc.enabled()) Trc.info(Trc.FINE, "Looking for file: '",
		    fileName,"'",CLASS,"loadPropsFromFile:1685");
        Properties props = new Properties();
	    try {
		// A missing file yields an empty Properties object, so callers never receive null from
		// this method.
		File dict = new File(fileName);
		/* need to check if the file exists first or else -- It throws an exception */
		if(!dict.exists()){
			if(Trc.enabled())Trc.info(Trc.FINE, "File '", fileName,"' not found",CLASS,"loadPropsFromFile:1691");
			return props;
		}
		FileInputStream stream = new FileInputStream(dict);
		try {
		    props.load(stream);
		} finally {
		    // The stream is closed in finally, even when load fails.
		    stream.close();
		}
		if (Trc.enabled()) Trc.info(Trc.FINE, "File '", fileName,
		    "' read successfully",CLASS,"loadPropsFromFile:1704");
	    } catch (IOException ex) {
		if (Trc.enabled()) {
		    Trc.warn("File '", fileName, "' could not be read",CLASS,"loadPropsFromFile:1707");
        }
        // A read error is traced and recorded, and whatever was loaded so far is returned.
        Trc.ffdc(ex, CLASS, "loadPropsFromFile:1708");
	    }
	    return props;
        }
    });
}

//
// loadSettings()
//
private void loadSettings(Properties destProps,  Properties sourceProps,
			  String[] propnames) 
    {
    loadSettings(destProps, sourceProps, propnames, null);
    }

private void loadSettings(Properties destProps,  Properties sourceProps,
			  String[] propnames, String prefix) 
    {
    // A null source, such as absent ORB.init properties, adds nothing.
    if (sourceProps == null) return;
    for (int i = 0; i < propnames.length; i++) 
    {
      // With a prefix, only names matching it as a regular expression are copied; null copies
      // every requested name.
      if(prefix == null || propnames[i].matches(prefix)) {
       String val = sourceProps.getProperty(propnames[i]);
       if (val != null) {
	 //Only keys and values of valid length are added
	 boolean validKey = com.ibm.rmi.util.Validator.isValidPropertyKeyLength(propnames[i]);
	 boolean validValue = com.ibm.rmi.util.Validator.isValidPropertyValueLength(val);
	// Values whose key or value length fails the Validator checks are dropped silently.
	if(validKey && validValue)
		destProps.put(propnames[i], val);
       }
      }
    }
}

//
// extractPlugins()
//
private void extractPlugins(List interceptors, List plugins, Properties sysProps, Properties orbProps)
{
	//                               The order at which they should be parsed:
	//                                    1 orb.properties in java.home/lib directory
	//                                    2 orb.properties in user.home directory
	//                                    3 system Properties
	//                                    4 ORB.INIT Properties
    String localOrbProps = getSystemProperty("java.home") + File.separator + "lib" +
                File.separator + "orb.properties";
    String homeOrbProps = getSystemProperty("user.home") + File.separator + "orb.properties";
    // Order matters: a later source can remove a class an earlier one added by giving it the value
    // "false".
    extractPlugins(interceptors, plugins, loadPropsFromFile(localOrbProps));
    extractPlugins(interceptors, plugins, loadPropsFromFile(homeOrbProps));
    extractPlugins(interceptors, plugins, sysProps);
    extractPlugins(interceptors, plugins, orbProps);

}


private void extractPlugins(List interceptors, List plugins, Properties props)
{
	String key;
	String className;
    Enumeration keys;

    //For readability...
    final String interceptorIndicator = INIT_CLASS;
    final String pluginIndicator = PLUG_CLASS;
    
    // Each matching key adds its class name once; for example, "...ORBPluginClass.a.B=false" in
    // the ORB.init properties removes a.B added from a file earlier.
    if(props == null) return;

	keys = props.propertyNames();
    while (keys.hasMoreElements()) {
    	key = (String) keys.nextElement();

    	if(key.startsWith(interceptorIndicator) ) {
    		//Found a PI Class
    		className = key.substring(interceptorIndicator.length());
	        boolean enabled = true;
	        // Any value other than "false", ignoring case, including "true" or an empty string,
	        // counts as enabled.
	        String val = (String)props.get(key);
	        if(val == null) {
                //Do nothing - assume it is enabled
            } else {
                if(val.equalsIgnoreCase("false")) {
                    enabled = false;
                }
            }
	        // A key that is exactly the prefix has an empty class name and is ignored.
	        if(className.length() > 0) {
                if(enabled == false) {
                    //Interceptor is disabled so remove it from the list if it
                    //exists
                    if(Trc.enabled())Trc.info(Trc.FINE,"Disable interceptor: ",className,CLASS,"extractPlugins:1808");
                    try {
                        // Removing a name that is not in the list leaves the list unchanged.
                        interceptors.remove(className);
                    } catch (IllegalArgumentException e) {
                        if(Trc.enabled())Trc.info(Trc.FINE,"interceptor: ", className, " not on list",CLASS,"extractPlugins:1814");
                    }
                } else {
                    //Interceptor is enabled so add it if it doesn't exist already
                    if(interceptors.contains(className)) {
                        if(Trc.enabled())Trc.warn("Already specified - skipping interceptor: ", className,CLASS,"extractPlugins:1818");
                    } else {
                        if(Trc.enabled())Trc.info(Trc.FINE,"Add interceptor: ",className,CLASS,"extractPlugins:1821");
                        interceptors.add(className);
                    }
                }
	        }
	    } else if (key.startsWith(pluginIndicator)){
                // found plugin class
    		className = key.substring(pluginIndicator.length());
    		
    		if(Trc.enabled())Trc.info(Trc.FINE, "className : " + className, CLASS, "extractPlugins:1828");
    		
	        boolean enabled = true;
            String val = (String)props.get(key);
            if(val == null) {
                //Do nothing - assume it is enabled
            } else {
                if(val.equalsIgnoreCase("false")) {
                    enabled = false;
                }
            }
            
            if(className.length() > 0) {
                if(enabled == false) {
                    //Plugin is disabled (set to false) so remove the plugin if
                    //it exists
                    try {
                        if(Trc.enabled())Trc.info(Trc.FINE,"Disable Plugin: ",className,CLASS,"extractPlugins:1839");
                        // Same add and remove rules as for interceptors, applied to the plugin
                        // list.
                        plugins.remove(className);
                    } catch(IllegalArgumentException e) {
                        if(Trc.enabled())Trc.info(Trc.FINE,"Plugin ", className, " not on list",CLASS,"extractPlugins:1844");
                    }
                } else {
                    //Plugin is enabled, add it if not already in the list
                    if(plugins.contains(className)) {
                        if(Trc.enabled())Trc.warn("Already specified - skipping plugin: ", className,CLASS,"extractPlugins:1848");
                    } else {
                        if(Trc.enabled())Trc.info(Trc.FINE,"Add Plugin: ",className,CLASS,"extractPlugins:1851");
                        plugins.add(className);
                    }
                }
            }
        }
    }
}

private void checkForDeprecatedProperty(SourcedProperties props, String newName, String oldName) {
	checkForDeprecatedProperty(props, newName, oldName, null);
	}
    
private void checkForDeprecatedProperty(SourcedProperties props, String newName, String oldName, 
		HashMap map) {
           
	final String methodName = "checkForDeprecatedProperty";
	String newValue = props.getProperty(newName);
	String oldValue = props.getProperty(oldName);
	String mappedValue = null;

	// With a map, the old value is translated first, so sendCodeSetContext=false becomes "once",
	// and an old value the map lacks is rejected with a warning.
	if (map != null)
		mappedValue = (String) map.get(oldValue);


	if (newValue == null || newValue.equals("")) {
	// newName property is not specified so check to see if oldName
	// is set to a valid value
		if (oldValue != null) {
			// Used only when the new property is absent or empty; the carried value is labelled
			// with the latest source plus a deprecation note.
			String valueToCheck = (map != null) ? mappedValue : oldValue;
				if (valueToCheck == null) {
					if (Trc.enabled())
					Trc.warn("Invalid value (", oldValue, ") given for deprecated property ",
						oldName, ". The property will not be set.", CLASS, methodName+":1904");
				}
				else {
					// Carry the value over to the new property name.
                    BuiltinPropertyManager.setSourcedProperty(props, newName, valueToCheck, 
					BuiltinPropertyManager.getLatestSource(props) + " ("+oldName+": Deprecated)");
				}
		}
	}
	else {
		// Both the old and new property are specified; report a clash if they differ.
		if (oldValue != null && !newValue.equalsIgnoreCase((mappedValue == null ? oldValue : mappedValue))) {
			// When both are set and differ, ignoring case and after mapping, a clash is traced and
			// the new property's value is kept.
			orbPropMgr.tracePropertyError(oldName, oldValue, newValue, props.getSource(oldName),
                    methodName+":1920", 
                    "Deprecated property '"+oldName+"' clashes with " + 
						"property '"+newName+"' - property ignored.");
            	}
	}
}

/**
 * Each call carries a deprecated name over to its replacement before parseProperties reads the
 * replacements.
 */
private void checkForDeprecatedProperties(SourcedProperties props) {
    checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost"   , "org.omg.CORBA.ORBInitialHost");
    checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort"   , "org.omg.CORBA.ORBInitialPort");
    checkForDeprecatedProperty(props, "com.ibm.CORBA.InitialReferencesURL"   , "org.omg.CORBA.ORBInitialServices");
    checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort"    , "com.sun.CORBA.ORBServerPort");
    checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost"       , "com.sun.CORBA.ORBServerHost");
    checkForDeprecatedProperty(props, "com.ibm.CORBA.SendConnectionContexts"  , "com.ibm.CORBA.sendCodeSetContext",
    		sendConnectionContextsMap);
    checkForDeprecatedProperty(props, "org.omg.CORBA.ORBServerId"  , "com.ibm.CORBA.ServerId");
}

private void checkForUnimplementedProperty(Properties props, String key) {
    if (props != null && props.containsKey(key)) {
	// Reported through ffdc whenever the key is present, regardless of its value.
	Trc.ffdc("PLEASE NOTE that '"+key+"' is currently not implemented and has no effect on ORB behaviour.", CLASS, "checkForUnimplementedProperty:1976");
	}
    }

private void checkForUnimplementedProperties(Properties props) {
    checkForUnimplementedProperty(props, "org.omg.CORBA.ORBNoProprietaryActivation");
    }

/**
 * Provide support for the following WebSphere Application Server properties
 */
private void checkForSupportedWASProperties(SourcedProperties props) 
    {
    // Only reads the property when it is present, so the current value otherwise stays and no
    // default is traced.
    if (props.containsKey("com.ibm.CORBA.iiop.noLocalCopies")) {
	noLocalCopies = parseBooleanProperty(noLocalCopies, "com.ibm.CORBA.iiop.noLocalCopies", props, "checkForSupportedWASProperties:2005");
	}
    }

/**
 * Determines the default bootstrap host to use. This depends on 
 * system vs. applet environment.
 */
private String defaultBootstrapHost() {
    // In an applet, the code-base host recorded by set_parameters is the default; otherwise the
    // local host address is.
    return isRunningInApplet ? appletHost : defaultLocalHost();
    }

/**
 * Determines the default bootstrap port to use. 
 */
private int defaultBootstrapPort() {
    return defaultInitialServicesPort;
    }

private String defaultLocalHost() {
    try {
	// Failure to resolve the local address becomes INTERNAL, which aborts property parsing.
	return InetAddress.getLocalHost().getHostAddress();
    } catch (Exception ex) {
        Trc.ffdc(ex, CLASS, "defaultLocalHost:2037");
	throw new INTERNAL("defaultLocalHost:"+ex.toString()
                           , 1229124995
                           ,CompletionStatus.COMPLETED_NO);
    }
}

//
// parseProperties()
//
private void parseProperties(Properties props)
{
    // Plain Properties are wrapped with "[unknown]" as their source.
    SourcedProperties sp = toSourcedProperties(props);

    // If Debug.Output is explicitly set to stdout or stderr, then don't look
    // for a RasManager property.
    String rasManagerName = null;
    String debugOutput = sp.getProperty("com.ibm.CORBA.Debug.Output");
    // When Debug.Output is stdout or stderr, any RasManager property is ignored and the default
    // RAS manager is used.
    if (!"stderr".equals(debugOutput) && !"stdout".equals(debugOutput)) {
	rasManagerName = sp.getProperty("com.ibm.CORBA.RasManager");
	}

    // Initialization of RAS System
    initializeORBRas(rasManagerName, isRunningInApplet);

    // The debug properties are processed first as the version checks
    // depend on them.
    String debugString = parseDebugProperties(sp);

    // Version logging runs after debug parsing so its output respects the trace settings just
    // applied, and the buffered early trace is replayed right after.
    Version.logVersions();
    Version.checkVersions();
    traceBufferedTrace();

    if (Trc.enabled()) {
	Trc.info(Trc.FINE, "ORB.init call sequence: ", 
		    Trc.stack("org.omg.CORBA.ORB.init"), CLASS, "parseProperties:2105");
        checkForUnimplementedProperties(sp);
	}
	
	// The int parser reads and validates numeric properties against the bounds passed to each call
	// below.
	BuiltinPropertyManager.IntParser intParser = orbPropMgr.intParser;

    traceDebugProperties(sp, debugString, "parseProperties:2117");
	// Deprecated names must be mapped before the new names are parsed below, or their values would
	// be missed.
	checkForDeprecatedProperties(sp);

    serverKeepAlive          = parseBooleanProperty(serverKeepAlive          , "com.ibm.CORBA.EnableServerKeepAlive"              ,sp, "parseProperties:2126");
    codebaseURLEnabled       = parseBooleanProperty(codebaseURLEnabled       , "com.ibm.CORBA.CodebaseURLEnabled"              ,sp, "parseProperties:2129");
    isSINOClient             = parseBooleanProperty(isSINOClient             , "com.ibm.CORBA.SINOClient"                      ,sp, "parseProperties:2134");

    // Lower bound 1 and upper bound 2, so MaxGIOPMinor can only choose 1 or 2.
    maxGIOPMinor = (byte) intParser.boundedValueOf(sp, "com.ibm.CORBA.MaxGIOPMinor",
	    1, maxGIOPMinor, maxGIOPMinor, "parseProperties:2140", false);
    // The BootstrapHost default is computed eagerly, so resolving the local host happens even when
    // the property is set.
    ORBInitialHost = parseStringProperty(sp, "com.ibm.CORBA.BootstrapHost", defaultBootstrapHost()       ,"parseProperties:2146");  
    ORBInitialPort = intParser.valueOf(sp, "com.ibm.CORBA.BootstrapPort"  , defaultBootstrapPort()       , "parseProperties:2150");

    // LocalHost and ListenerPort are parsed here, and parseListenEndpoints near the end may
    // override both.
    parseLocalHost(sp);
    parseListenerPort(sp);
    parseInitialReferencesURL(sp);
	// Char encoding must be parsed before the wchar default, and both before they are traced.
	parseORBCharEncoding(sp);
    
    if (Trc.enabled()) traceCharEncoding();

	parseORBWCharDefault(sp);
    clientCallback           = parseBooleanProperty(clientCallback           , "com.ibm.CORBA.enableClientCallbacks"     ,sp, "parseProperties:2164");
	useLocateRequest         = parseBooleanProperty(useLocateRequest         , "com.ibm.CORBA.enableLocateRequest"       ,sp, "parseProperties:2168");
    noLocalInterceptors      = parseBooleanProperty(noLocalInterceptors      , "com.ibm.CORBA.NoLocalInterceptors"       ,sp, "parseProperties:2172");

    // Bounded below by 24 bytes.
    bufferSize               = intParser.boundedValueOf(sp, "com.ibm.CORBA.BufferSize",
	    24, Integer.MAX_VALUE,
	    bufferSize, "bytes", "parseProperties:2176", false);


	// Prevent fragmentation by setting the fragment size property to 0.
	if("0".equals(sp.getProperty("com.ibm.CORBA.FragmentSize"))) {
		// The literal "0" bypasses the bounded parse, whose lower bound of 64 would otherwise
		// reject it.
		fragmentSize = 0;
	} else {
		// Bounds 64 to Integer.MAX_VALUE, with 8 given as the multiple.
		fragmentSize = intParser.boundedMultipleValueOf(sp, "com.ibm.CORBA.FragmentSize", 
			64,	Integer.MAX_VALUE,
			fragmentSize, 8, "bytes", "parseProperties:2185", false);
	}
	
	outputBufferListSize     = intParser.valueOf(sp, "com.ibm.CORBA.MaxBufferPoolSize", 
	        outputBufferListSize, "parseProperties:2191");


	// The lower bound is CDRWriter's default size, and 8 is given as the multiple.
	largeDataBufferSize     = intParser.boundedMultipleValueOf(sp, "com.ibm.CORBA.LargeDataBufferSize", 
		CDRWriter.getDefaultBufferSize(), Integer.MAX_VALUE, 
		largeDataBufferSize, 8, "bytes", "parseProperties:2198", false);
	outputLargeDataBufferListSize     = intParser.boundedValueOf(sp, "com.ibm.CORBA.MaxLargeDataBufferPoolSize", 
		1, Integer.MAX_VALUE, outputLargeDataBufferListSize, "parseProperties:2203", true);

    // Bounds 1 to 10 attempts and 0 to 60000 ms delay.
    requestRetriesCount      = intParser.boundedValueOf(sp, "com.ibm.CORBA.requestRetriesCount", 
        1, 10,  requestRetriesCount,  "parseProperties:2208", false);
    requestRetriesDelay      = intParser.boundedValueOf(sp, "com.ibm.CORBA.requestRetriesDelay",
        0, 60*1000,  requestRetriesDelay, "ms", "parseProperties:2213", false);
    // Upper bound 2147483 seconds keeps the millisecond getter inside int range: 2147483 times
    // 1000 is 2147483000, below Integer.MAX_VALUE.
    requestTimeout           = intParser.boundedValueOf(sp, "com.ibm.CORBA.RequestTimeout"     ,
        0, 2147483, requestTimeout, "s", "parseProperties:2218", false);
    locateRequestTimeout     = intParser.boundedValueOf(sp, "com.ibm.CORBA.LocateRequestTimeout"     ,
        0, 2147483, locateRequestTimeout, "s", "parseProperties:2224", false);
    // Upper bounds of 600 and 300 seconds for fragment and connect timeouts.
    fragmentTimeout           = intParser.boundedValueOf(sp, "com.ibm.CORBA.FragmentTimeout"     ,
        0, 600, fragmentTimeout, "s", "parseProperties:2230", false);
    connectTimeout          = intParser.boundedValueOf(sp, "com.ibm.CORBA.ConnectTimeout"     ,
        0, 300, connectTimeout, "s", "parseProperties:2235", false);


	// Only parsed outside applets; an applet keeps -1.
	if (!isRunningInApplet)
        serverId = intParser.boundedValueOf(sp, "org.omg.CORBA.ORBServerId", -1,
            Integer.MAX_VALUE,serverId, "parseProperties:2242", true);

    connectionMultiplicity   = intParser.boundedValueOf(sp, "com.ibm.CORBA.ConnectionMultiplicity",
                                    DEFAULT_MULTIPLICITY , Integer.MAX_VALUE,
                                    connectionMultiplicity, "parseProperties:2248", true);
    // Parsed before lowWaterMark because its result is the upper bound there.
    highWaterMark            = intParser.boundedValueOf(sp, "com.ibm.CORBA.MaxOpenConnections", 
        MIN_HIGH_WATER_MARK, Integer.MAX_VALUE,
        highWaterMark, "parseProperties:2255", false);
    lowWaterMark             = 
        intParser.boundedValueOf(sp, "com.ibm.CORBA.MinOpenConnections", 
                0, highWaterMark, lowWaterMark, "parseProperties:2261", false);
    // Re-parses values below MIN_SOCKET_QUEUE_DEPTH; see the method for the example.
    parseServerSocketQueueDepth(sp, intParser);
    addressingDisposition    = (short)intParser.boundedValueOf(sp, "com.ibm.CORBA.GIOPAddressingDisposition", 
        0, 2,
        addressingDisposition, "parseProperties:2268", true);

    // RMI
    cbSupported              = parseBooleanProperty(cbSupported, "com.ibm.CORBA.SendingContextRunTimeSupported", sp, "parseProperties:2273");

    // Matching ignores case: "ALWAYS" yields 2, and an unrecognised value keeps index 0 with an
    // error trace.
    proxyStubs = parseStringPropertyIndex(sp, "com.ibm.CORBA.DynamicStubs",
                                               new String[]{"false","true","always"}, 0, false, "parseProperties:2278");
	
	// Thread-pool size and growth are parsed together so their cross-checks see consistent values.
	parseThreadPoolSettings(sp, intParser);

    // -1 is the lowest accepted inactivity timeout and also the default.
    tpTimeOut                = intParser.boundedValueOf(sp, "com.ibm.CORBA.ThreadPool.InactivityTimeout"       ,
        -1, Integer.MAX_VALUE, tpTimeOut, "ms", "parseProperties:2288", false);

	// Index 1, "always", sets the flag; "once", unknown values and absence leave it false.
	alwaysSendConnectionContexts = (1 == parseStringPropertyIndex(sp, "com.ibm.CORBA.SendConnectionContexts", 
	    new String[] {"once", "always"}, 0, false, "parseProperties:2293"));
	
    alwaysUseOMG4796         = parseBooleanProperty(alwaysUseOMG4796, "com.ibm.CORBA.AlwaysUseOMG4796", sp, "parseProperties:2297");
    useOMG5689               = parseBooleanProperty(useOMG5689, "com.ibm.CORBA.UseOMG5689", sp, "parseProperties:2301");

	// Parsed before SocketWriteTimeout because the check below depends on the mode.
	parseTransportMode(sp);

	socketWriteTimeout       = intParser.boundedValueOf( sp,
		"com.ibm.CORBA.SocketWriteTimeout", 0, 2147483, socketWriteTimeout, "s",  "parseProperties:2309", false);

    // The mode seen here comes from the TransportMode property only; decideTransportMode runs
    // later, in orbParameters.
    if (socketWriteTimeout > 0 && transportPolicy.getMode() == TransportPolicy.CFW) {
       Trc.ffdc("Disregarding SocketWriteTimeout value because ChannelFramework is used ", CLASS, "parseProperties");
       socketWriteTimeout = 0;
    }

	allowUserInterrupt       = parseBooleanProperty(allowUserInterrupt, "com.ibm.CORBA.AllowUserInterrupt", sp, "parseProperties:2321");

    // DisableOMG3681 set true enables both sending and receiving of the wchar handling exposed by
    // the two GIOP 1.0 wchar methods; false or absent changes nothing.
    if( parseBooleanProperty( false, "com.ibm.CORBA.DisableOMG3681", sp, "parseProperties:2324") ) {
        enableWCharReceive = true;
        enableWCharSend = true;
    }

    orbId = parseStringProperty(sp, "org.omg.CORBA.ORBId", null,
        "parseProperties:2330");

    // CORBA-defined host/port endpoint property
    parseListenEndpoints(sp);
    
    noProprietaryActivation = parseBooleanProperty(noProprietaryActivation, "org.omg.CORBA.ORBNoProprietaryActivation", sp, "parseProperties:2336");

    useHarmonyClassLibrary = parseBooleanProperty(useHarmonyClassLibrary, "com.ibm.CORBA.UseHarmonyClassLibrary", sp, "parseProperties:2340");

    // Mark CommTrace as a dynamic property.
    sp.setDynamicProperty("com.ibm.CORBA.CommTrace");

	// interop is not declared in this class; its readProperties is called before unused properties
	// are reported.
	interop.readProperties();
  	// Must be last, so every property parsed above counts as used and is not reported.
  	traceUnparsedProperties(sp);
}

private SourcedProperties toSourcedProperties(Properties props) {
	if (props instanceof SourcedProperties) {
		return (SourcedProperties) props;
	} else {
		return new SourcedProperties(props, "[unknown]");
	}
}

/**
 * For all unparsed properties in the Properties object, we'll generate a trace message
 */
private void traceUnparsedProperties(SourcedProperties props) {
    	
	// Properties that no getProperty call consumed are listed at FINE for diagnosis.
	Iterator iter = props.getUnusedProperties().iterator();
	while (iter.hasNext()) {
	    final String key = (String) iter.next();
        if(Trc.enabled())Trc.info(Trc.FINE, "The following property was not parsed during ORB init: ",
                         key, CLASS, "traceUnusedProperties:2383");
	}
}

private final String debugPropName = "com.ibm.CORBA.Debug";
private final String outputPropName = "com.ibm.CORBA.Debug.Output";
private final String hpvPropName = "com.ibm.CORBA.HidePropertyValues";

private String parseDebugProperties(SourcedProperties props) 
    {
    //  If tracing is already enabled by an earlier ORB, record that
    // and do nothing else. 
    if (Trc.enabled()) {
	debug = true;
	return "true (already enabled by an earlier ORB)";
    }
    String debugString = Boolean.toString(debug);
	// "trace" turns on only the trace logger, "message" only the message logger, and anything else
	// is read as a boolean that turns both on.
	switch (parseStringPropertyIndex(props, debugPropName, new String[] {"trace", "message"}, -1, true, "parseDebugProperties:2429"))
	    {
	    case 0:
		debugString = "trace";
		debug = true;
		Trc.logger().setLogging(true);
		Trc.msgLogger().setLogging(false);
		break;
	    case 1:
		debugString = "message";
		debug = true;
		Trc.logger().setLogging(false);
		Trc.msgLogger().setLogging(true);
		break;
	    default:
		// For example Debug=yes matches the true pattern and enables both loggers; Debug=maybe
		// keeps debug false and traces an error.
		debug = parseBooleanProperty(debug, debugPropName, props, "parseDebugProperties:2446");
		if (debug)
		    {
		    debugString = "true";
		    Trc.logger().setLogging(true);
		    Trc.msgLogger().setLogging(true);		
		    }
		break;
	    }

    // Check for Debug.Output property.
    String debugOutputProp       = props.getProperty(outputPropName);
    if (debugOutputProp != null) {
        // The output setting is applied to both loggers when present, whatever the Debug value.
        Trc.logger().setLoggingOutput(debugOutputProp);
	    Trc.msgLogger().setLoggingOutput(debugOutputProp);
    }
    
    // Check for HidePropertyValues property
    String hpv = props.getProperty(hpvPropName);
    if (hpv != null) {
    	// Comma-separated names whose values are hidden when properties are traced.
    	StringTokenizer st = new StringTokenizer(hpv, ",");
    	while (st.hasMoreElements()) {
    		String key = (String) st.nextElement();
	        orbPropMgr.addHiddenProperty(key);
    	}
    }
    
    return debugString;
	
	}

/**
 * Traces the debug-related properties through the property manager after RAS setup, since they
 * were read before the real loggers existed.
 */
private void traceDebugProperties(SourcedProperties props, String debugString, String loc) {
	// The following is just to get it displayed in '-Dcom.ibm.CORBA.Debug.Output=file' output.
	String debugProp       = props.getProperty(debugPropName);
	String debugPropSource = props.getSource(debugPropName);
	if (debugProp != null) {
	    orbPropMgr.traceProperty(debugPropName, debugString, debugPropSource, loc);
    } else {
        orbPropMgr.traceProperty(debugPropName, debugString, loc);
    }

	String debugOutputProp       = props.getProperty(outputPropName);
	String debugOutputPropSource = props.getSource(outputPropName);
	if (debugOutputProp != null) {
	    orbPropMgr.traceProperty(outputPropName, debugOutputProp, debugOutputPropSource, loc);
	}

	// The following is just to get it displayed in '-Dcom.ibm.CORBA.Debug.Output=file' output.
	String hpv       = props.getProperty(hpvPropName);
	String hpvSource = props.getSource(hpvPropName);
	if (hpv != null) {
	    orbPropMgr.traceProperty(hpvPropName, hpv, hpvSource, loc);
	}
}

/**
 * Static and synchronized, so only the first caller replays the buffer; the buffer is then dropped
 * whether or not tracing was on.
 */
private static synchronized void traceBufferedTrace() {
    if (Trc.enabled()) Trc.begin(Trc.FINE, CLASS, "traceBufferedTrace:2517");
    if (traceBuffer != null) {
	if (Trc.enabled()) traceBuffer.traceTo(Trc.logger());
	traceBuffer.clear();
	traceBuffer = null;
	}

    if (Trc.enabled()) Trc.complete(Trc.FINE, CLASS, "traceBufferedTrace:2526");
    }

private void parseServerSocketQueueDepth(SourcedProperties props, BuiltinPropertyManager.IntParser intParser) 
    {

    // For example 10 is re-parsed with a lower bound of 50, while 0 is left alone.
    queueDepth = intParser.valueOf(props, "com.ibm.CORBA.ServerSocketQueueDepth" , queueDepth, "parseServerSocketQueueDepth:2543");

    // A non-zero depth below the minimum is re-parsed with the minimum as lower bound.
    if (queueDepth != 0 && queueDepth < MIN_SOCKET_QUEUE_DEPTH) queueDepth = intParser.boundedValueOf(
        props, "com.ibm.CORBA.ServerSocketQueueDepth", 
        MIN_SOCKET_QUEUE_DEPTH, Integer.MAX_VALUE, queueDepth, "parseServerSocketQueueDepth:2549",  false);
    }

/**
 * Check on whether connections which are returned to a reference
 * count of zero are destroyed. If true, this JVM is behaving as
 * a standalone server
 */
public boolean getServerKeepAlive() 
    {
	// The call stack is traced so callers querying the keep-alive setting can be identified.
	String methodName = "getServerKeepAlive";
    if (Trc.enabled()) Trc.info(Trc.FINE, "ORB.getServerKeepAlive call stack: ", 
		    Trc.stack("ORB.getServerKeepAlive"), CLASS, methodName+":2560");
    return serverKeepAlive;
    }

private void parseThreadPoolSettings(SourcedProperties props, BuiltinPropertyManager.IntParser intParser) 
    {
    boolean forceDefault = true; 

    tpIsGrowable = parseBooleanProperty(tpIsGrowable , "com.ibm.CORBA.ThreadPool.IsGrowable", props, "parseThreadPoolSettings:2580");

    // The previous maximum is saved so it can be restored when the new one is rejected.
    int ovMax = tpMaxSize;
    tpMaxSize = intParser.boundedValueOf(props, 
				    "com.ibm.CORBA.ThreadPool.MaximumSize", 
				     0, Integer.MAX_VALUE, 
				     tpMaxSize, "parseThreadPoolSettings:2586", forceDefault);
    tpMinSize = intParser.boundedValueOf(props, 
				     "com.ibm.CORBA.ThreadPool.MinimumSize", 
				     0, Integer.MAX_VALUE, 
				     tpMinSize, "parseThreadPoolSettings:2592", forceDefault);
    // A zero maximum with a non-growable pool would leave no threads
    // to process requests, so restore the previous maximum.
    if ((tpMaxSize == 0) && (!tpIsGrowable)) {
	// A zero maximum is allowed only for growable pools; otherwise the saved value comes back.
	tpMaxSize = ovMax;
	Trc.ffdc("com.ibm.CORBA.ThreadPool.MaximumSize cannot be zero when com.ibm.CORBA.ThreadPool.IsGrowableis false. Property set to default ("+ovMax+").", 
        CLASS, "parseThreadPoolSettings:2598");
		    }
    // For example, MinimumSize 20 with MaximumSize 10 sets the minimum to 10.
    if (tpMinSize > tpMaxSize) {
		int oldMin = tpMinSize;
	tpMinSize = tpMaxSize;
	Trc.ffdc("com.ibm.CORBA.ThreadPool.MinimumSize cannot be " + oldMin + " as this is larger than " + "com.ibm.CORBA.ThreadPool.MaximumSize" + ". Property set to maximum (" + tpMaxSize + ").", CLASS,
        "parseThreadPoolSettings:2606");
            }
    }

private void parseORBWCharDefault(SourcedProperties props) 
    {
    String wcharProp       = props.getProperty("com.ibm.CORBA.ORBWCharDefault");
    String wcharPropSource = props.getSource("com.ibm.CORBA.ORBWCharDefault");
    if (wcharProp != null) {
		if (wcharProp.equalsIgnoreCase("UCS2")) 
	    {
	    // UCS2 and UTF16 set both the default and the encoding to the same number; any other value
	    // leaves both untouched without an error trace.
	    wcharDefault  = 65792;
	    wcharEncoding = 65792;
	    orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", wcharProp, "UCS2 (Unicode)", wcharPropSource, "parseORBWCharDefault:2625", "0x"+Integer.toHexString(wcharDefault));
        } else if (wcharProp.equalsIgnoreCase("UTF16")) 
        {
	    wcharDefault  = 65801;
	    wcharEncoding = 65801;
	    orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", wcharProp, "UTF16", wcharPropSource, "parseORBWCharDefault:2630", "0x"+Integer.toHexString(wcharDefault));
	}
    }
    }

private void parseORBCharEncoding(SourcedProperties props) 
    {
    String charProp       = props.getProperty("com.ibm.CORBA.ORBCharEncoding");
    String charPropSource = props.getSource("com.ibm.CORBA.ORBCharEncoding");
    if (charProp != null) {
	// The Java encoding name is mapped to a code-set number through CodeSetMapping.
	charEncoding  = CodeSetMapping.mapFromJavaEncoding(charProp);
	// Unknown and wide encodings fall back to UTF-8
	if (charEncoding == 0 || charEncoding == 65792 || charEncoding == 65801) {
	    // An unmapped name, or one that maps to either of the two wide code sets used above, is
	    // replaced by the value traced as UTF8.
	    charEncoding = 83951617;
	    orbPropMgr.tracePropertyError("com.ibm.CORBA.ORBCharEncoding", charProp, "UTF8", charPropSource, "parseORBCharEncoding:2653", "Unrecognized ORBCharEncoding specified");
        } else {
	    orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", charProp, charPropSource, "parseORBCharEncoding:2657");
	}
    }
    else {
        // When unset, the default number is mapped back to a Java encoding name only for the
        // trace.
        String defaultCharJavaEncoding = CodeSetMapping.mapToJavaEncoding(charEncoding);
	orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", defaultCharJavaEncoding, "parseORBCharEncoding:2662");
    }
    }

private void parseInitialReferencesURL(SourcedProperties props) 
    {
    String urlProp = props.getProperty("com.ibm.CORBA.InitialReferencesURL");
    String urlPropSource = props.getSource("com.ibm.CORBA.InitialReferencesURL");
    if (urlProp != null) {
	// Rejected while SINOClient is true, its default, so the URL only takes effect with
	// SINOClient=false.
	if (isSINOClient()) {
	    orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", urlProp, "", urlPropSource, "parseInitialReferencesURL:2681", "not compatible with com.ibm.CORBA.SINOClient=true");
        } else {
	    try { 
		// A malformed URL is traced and leaves the services URL unset; MalformedURLException is an
		// IOException.
		URL initialReferencesURL = new URL(urlProp);
		initialReferenceClient.setServicesURL(initialReferencesURL);
		orbPropMgr.traceProperty("com.ibm.CORBA.InitialReferencesURL", urlProp, 
				       initialReferencesURL.toString(), urlPropSource, "parseInitialReferencesURL:2689");
	    } catch (IOException ex) {
                orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", urlProp, "n/a", urlPropSource, 
		    "parseInitialReferencesURL:2692", "exception - see below");
		Trc.ffdc(ex, CLASS, "parseInitialReferencesURL:2693");
				    }
				}
			    }
    }

private void parseTransportMode(SourcedProperties props)
{
	String tModeProp       = props.getProperty("com.ibm.CORBA.TransportMode");
	String tModeSource = props.getSource("com.ibm.CORBA.TransportMode");
	if (tModeProp != null) {
		// Matched exactly against the policy constants' string forms, with case significant;
		// anything else is traced and left for decideTransportMode.
		if(tModeProp.equals(TransportPolicy.CFW.toString())){
                    transportPolicy.setMode(TransportPolicy.CFW);
                    orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", tModeProp, tModeSource, "parseTransportMode:2714");
        } else if (tModeProp.equals(TransportPolicy.PLUGGABLE.toString())) {
			transportPolicy.setMode(TransportPolicy.PLUGGABLE);
			orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", tModeProp, tModeSource, "parseTransportMode:2718");
        } else {				
			Trc.ffdc("Invalid value ("+tModeProp+") given for com.ibm.CORBA.TransportMode - will " 
                    + "try to determine mode from plugin initialization.", CLASS, "parseTransportMode:2723");
		}
	} else {
		String dModeProp = TransportPolicy.DEFAULT.toString() + " (subject to plugin initialization)";
		orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", dModeProp, "parseTransportMode:2728");
	}
}

private void parseLocalHost(SourcedProperties props) 
    {
    String locProp       = props.getProperty("com.ibm.CORBA.LocalHost");
    String locPropSource = props.getSource("com.ibm.CORBA.LocalHost");
    if (locProp != null) {
	// An explicit host also marks the local host as user-specified.
	ORBServerHost = locProp;
        usingDefaultLocalHost = false;
	orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", locProp, ORBServerHost, locPropSource, "parseLocalHost:2747");        
    }
    else {
	// Without the property, the local host address is resolved here.
	ORBServerHost = defaultLocalHost();
	orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", ORBServerHost, "parseLocalHost:2752");
    }
}

private void parseListenerPort(SourcedProperties props) {
    String sysAssigned = "system assigned";
    String portProp       = props.getProperty("com.ibm.CORBA.ListenerPort");
    String portPropSource = props.getSource("com.ibm.CORBA.ListenerPort");
    if (portProp != null) {
	try {
	    // A non-numeric value leaves the port at 0 and usingDefaultListenerPort true, and traces
	    // the error.
	    ORBServerPort = Integer.parseInt(portProp);
            usingDefaultListenerPort = false;
	    orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", portProp, Integer.toString(ORBServerPort), portPropSource, "parseListenerPort:2773");
	} catch (NumberFormatException ex) {
	    orbPropMgr.tracePropertyError("com.ibm.CORBA.ListenerPort", portProp, sysAssigned, portPropSource, "parseListenerPort:2776", "exception - see below");
	    Trc.ffdc(ex, CLASS, "parseListenerPort:2777");			
	}
	}
    else {
	orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", sysAssigned, "parseListenerPort:2780");
	}
    }

// When specified, the host and port of org.omg.CORBA.ORBListenEndpoints
// override com.ibm.CORBA.LocalHost and com.ibm.CORBA.ListenerPort.
private void parseListenEndpoints(SourcedProperties props) {

    final String endPointProp = "org.omg.CORBA.ORBListenEndpoints";
    // Only the first comma-separated endpoint is used, and a warning is recorded when more are
    // given.
    String endPointProperty =  props.getProperty(endPointProp); 
    final String endPointPropSource = props.getSource(endPointProp);

        if (endPointProperty != null) {

            // Just read the first value specified in the list. User may 
            // have specified many using comma delimiter.
            String[] endpoints = endPointProperty.split(",");
            if(endpoints.length > 1) {
                Trc.ffdc("org.omg.CORBA.ORBListenEndpoints currently only uses the first specified endpoint. All other endpoints will be discarded.", CLASS, "parseListenEndpoints2801");
            }
                   
            IIOPAddrImpl parsedAddress = null;
                 
            // Create a parsed representation of the host:port
            try {
	        // The endpoint is parsed into host and port; an invalid endpoint throws BAD_PARAM,
	        // which is caught below and leaves the earlier host and port in place.
	        parsedAddress = new IIOPAddrImpl(endpoints[0]);
                 
                 // Override the Localhost property
                 String tmpHost = parsedAddress.getHost();
                 // An empty host keeps the current ORBServerHost, and a non-empty one overrides
                 // LocalHost with a warning when that was also set.
                 if(tmpHost != null && !tmpHost.equals("")) {
                     ORBServerHost = tmpHost;
                     if(!usingDefaultLocalHost) {
                         Trc.ffdc("com.ibm.CORBA.LocalHost" + " was specified as was the host part of " +
                                "org.omg.CORBA.ORBListenEndpoints. The latter, CORBA-defined property overrides " +
                                "the former, so localhost will be set to " + ORBServerHost + "\".", CLASS, "parseListenEndpoints:2812");
                     } else {
                         usingDefaultLocalHost = false;
                     }
                 }
                 
                 // Override the listenerport property
                 if(!parsedAddress.usingDefaultPort()) {
                     // Only an explicit port overrides ListenerPort; a default port in the
                     // endpoint leaves the earlier value.
                     ORBServerPort = parsedAddress.getPort();
                     if(!usingDefaultListenerPort) {
                         Trc.ffdc("com.ibm.CORBA.ListenerPort" + " was specified as was the port in " +
                                "org.omg.CORBA.ORBListenEndpoints. The latter, CORBA-defined property overrides " +
                                "the former, so the listener port will be set to " + ORBServerPort + "\".", CLASS, "parseListenEndpoints:2822");
                     } else {
                         usingDefaultListenerPort = false;
                     }
                 }                 
            } catch(BAD_PARAM bp) {
                Trc.ffdc(bp, CLASS, "parseListenEndpoints:2829");
            }

	        // The effective host and port are traced even when parsing failed.
	        String endPoints      =  ORBServerHost + ":" + ORBServerPort;   
	        orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints", endPointProperty, endPoints, endPointPropSource, "parseListenEndpoints:2832",
                        "ORBServerHost=" + ORBServerHost + 
                        ", " + 
                        "ORBServerPort=" + ORBServerPort );
        }
        else {
            String msg = "Host = " + ORBServerHost + ", Port = system assigned";  
	        orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints", msg, "parseListenEndpoints:2838");
        }
}

private void traceCharEncoding() {
    if (Trc.enabled()){
	Trc.warn("ORB Native Codeset (char) = "  , CodeSetMapping.mapToJavaEncoding(charEncoding), " (",Trc.hex(charEncoding),")", CLASS, "traceCharEncoding:2852");
    Trc.warn("ORB Native Codeset (wchar) = ",CodeSetMapping.mapToJavaEncoding(wcharEncoding), " (",Trc.hex(wcharEncoding),")",CLASS,"traceCharEncoding:2853");
	
    }
}

/**
 * Case-insensitive regular expressions; "ON" and "Enabled" count as true, "Off" and "DISABLE" as
 * false.
 */
private final String trueValues = "(?i)(true|yes|on|enable|enabled)";
private final String falseValues = "(?i)(false|no|off|disable|disabled)";

private boolean parseBooleanProperty(boolean currentValue, String prop, SourcedProperties props, String methodNameAndLocation) 
    {
    String booleanProperty       = props.getProperty(prop);
    String booleanPropertySource = props.getSource(prop);
    boolean rc = currentValue;

    if (booleanProperty != null) {
	// The whole value must match, so "true " with a trailing space is neither and keeps the
	// current value.
	if (booleanProperty.matches(trueValues)){
	     rc = true;
	     orbPropMgr.traceProperty(prop, booleanProperty, String.valueOf(rc), booleanPropertySource, methodNameAndLocation);
	 }
	else if(booleanProperty.matches(falseValues)) {
	     rc = false;
	     orbPropMgr.traceProperty(prop, booleanProperty, String.valueOf(rc), booleanPropertySource, methodNameAndLocation);
	 }
	else {
	    orbPropMgr.tracePropertyError(prop, booleanProperty, String.valueOf(rc), booleanPropertySource, methodNameAndLocation, "value could not be identified as a boolean");
	}
    }
    else {
	// Absent properties keep the current value and trace it as the default.
	orbPropMgr.traceProperty(prop, String.valueOf(rc), methodNameAndLocation);
	}
    return rc;
    }

String parseStringProperty(SourcedProperties props, String prop, String currentValue, String methodNameAndLocation)  
    {
    String stringProperty       = props.getProperty(prop);
    String stringPropertySource = props.getSource(prop);
    String rc;
    if (stringProperty != null) {
	// Any present value, including an empty string, replaces the current one.
	rc = stringProperty;
        orbPropMgr.traceProperty(prop, rc, stringPropertySource, methodNameAndLocation);
	}
    else {
	rc = currentValue;
        orbPropMgr.traceProperty(prop, currentValue, methodNameAndLocation);
	}
    return rc;
    }

int parseStringPropertyIndex(SourcedProperties props,  String prop,  String[] values,  int currentIndex,  boolean quietForDefault,  String methodNameAndLocation)  
    {
    // Returns the index of the first entry equal to the property value, ignoring case; otherwise
    // returns currentIndex.
    assert  (values != null && values.length > 0);
    String stringProperty       = props.getProperty(prop);
    String stringPropertySource = props.getSource(prop);
    String deflt = "(default)"; 
    // A current index of 0 or below keeps the "(default)" label, so with index 0 the first value
    // is never named in traces.
    if (currentIndex > 0 && currentIndex < values.length)
	deflt = values[currentIndex];
    int tmpIndex = currentIndex;
    if (stringProperty != null) {
	for (int i=0; i < values.length; i++)
	    if (values[i].equalsIgnoreCase(stringProperty))
	    {   
		orbPropMgr.traceProperty(prop, stringProperty, stringPropertySource, methodNameAndLocation);
		return i; // return the chosen value immediately
	    }
	// if we didn't return above, property wasn't found in array
	if (!quietForDefault) {
		// Lists the accepted values joined by " | " in the error trace unless the caller asked for
		// quiet defaults.
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < values.length; i++) {
			if (i != 0)
			    sb.append(" | ");
			sb.append(values[i]);
		}
		orbPropMgr.tracePropertyError(prop, stringProperty, deflt, stringPropertySource, 
				   methodNameAndLocation, "property should be one of: "+sb.toString());
	}
    }
    else {
		// With a missing property only a named default is traced; "(default)" itself is not.
		if (!"(default)".equals(deflt))
		    orbPropMgr.traceProperty(prop, deflt, methodNameAndLocation);
    }
    return tmpIndex;  // property is either missing or failed checks, return default value
}

	protected String getORBInitialHost()        { return ORBInitialHost; }
	protected int    getORBInitialPort()        { return ORBInitialPort; }

	public int    getCharEncoding()							{ return charEncoding;   }
	public int    getWCharEncoding()							{ return wcharEncoding;   }
	public        int getWCharDefault()                     { return wcharDefault; }
	public String getORBServerHost() { return ORBServerHost; }

	protected int getBufferSize()						    { return bufferSize; }	
	public boolean getClientCallback()						{ return clientCallback; }
	protected int getFragmentSize()							{ return fragmentSize; }
	public BufferPool getBufferPool() {						return bufferPool; }
	public BufferPool getLargeDataBufferPool()				{ return largeDataBufferPool; } 
	public int getLargeDataBufferSize() {					return largeDataBufferSize; }	
	protected int getSocketQueueDepth()						{ return queueDepth; }
	/**
	 * Index 1 or 2 enables proxy stubs; only index 2, "always", forces them.
	 */
	public boolean useProxyStubs()                          { return proxyStubs > 0; }
	public boolean forceProxyStubs()                          { return proxyStubs > 1; }
	protected boolean getAlwaysUseOMG4796()                 { return alwaysUseOMG4796; }
	public boolean getUseOMG5689()                          { return useOMG5689; }
	protected boolean getAllowUserInterrupt ()              { return allowUserInterrupt; }
    public boolean getUseHarmonyClassLibrary() { return useHarmonyClassLibrary; }
	
	protected String getAppletHost(){ return appletHost; }
	protected java.net.URL getAppletCodeBase() { return appletCodeBase; }
 
    /**
     * Factory method to return an OutputStream which can be
     * used to marshal data in GIOP format.
     *
     * @return the CDROutputStream
     */
    public OutputStream create_output_stream(){
    	// Throws before initialization or after shutdown; the stream comes from the subclass
    	// factory.
    	checkState();
    	return newOutputStream();
    }

    /**
     * Not a CORBA-defined method.
     */
    public org.omg.CORBA_2_3.portable.OutputStream create_colocated_outputstream(FragmentObserver observer, ClassLoader loader){
        // The observer and class loader go straight to the subclass's colocated stream factory.
        checkState();
        return newOutputStream(observer, loader);
    }


/**
 * Returns the packed version number of this ORB.
 */
public int getPartnerVersion() 
    {
    // Packs this ORB's major and minor version into one int for the partner-version exchange.
    return PartnerVersionUtil.pack(PartnerVersionUtil.getORB_MAJOR(),
        PartnerVersionUtil.getORB_MINOR());
    }

/* RMI */
public short getPartnerExtended() 
    {
	// time to evaluate the version ID
    if (extendedVersionId == -1)
	{
	// Computed once: bit 1 for cached request contexts, 2 for the channel framework, 4 for client
	// callbacks, 0x1000 when getUseHarmonyClassLibrary is true; cached contexts and the framework
	// together give 3.
	extendedVersionId = 0;

	// request contexts cached
	if(requestContextsAreCached())
	    extendedVersionId |= 1;
	
	// channel framework transport
	if(useCFW()) 
	    extendedVersionId |= 2;
		
	// Harmony class library
	if (getUseHarmonyClassLibrary())
	    extendedVersionId |= 0x1000;

	// client callbacks
	if (clientCallback)
	    extendedVersionId |= 4;
	}
    return extendedVersionId;
    }

/**
 * See the comments in
 * com.ibm.rmi.ORB
 */
protected boolean requestContextsAreCached() 
    {
    // Subclasses whose class name starts with com.ibm.cics report uncached request contexts.
    if (getClass().getName().startsWith("com.ibm.cics") )
			return false;
    return true;
    }

// ====================================================================
// Start: Version exchange support
// ====================================================================

protected ServiceContext getPartnerServiceCtx() 
    {
    if (partnerVersionCtx == null)
		{
		// Written as an endian marker, then the extended flags as ushort, then the packed version
		// as ulong; the buffer is released once copied into the context.
		CDROutputStream tos = newOutputStream();
        tos.putEndian();
		tos.write_ushort(getPartnerExtended());
		tos.write_ulong(getPartnerVersion());
		// Built once, so later changes to the extended flags are not reflected.
		partnerVersionCtx = new com.ibm.rmi.ServiceContext(1229081874, tos.toByteArray());
		tos.releaseBuffer();
		}
    return partnerVersionCtx;
    }

protected CodeSetComponentInfo getCodeSetComponentInfo() 
    {
    // Cached on first use, so charEncoding and wcharEncoding must be final before anything asks
    // for it.
    if (nativeCodeset == null)
	{
        nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(
                          getCharEncoding(),
	                  getWCharEncoding());
	}
    return nativeCodeset;
    }

// ====================================================================
// End: Version exchange support
// ====================================================================

protected String[] getArguments()
{
      return arguments;
}

//*****************
//Public ORB methods
//*****************
public Current get_current() {
      throw new NO_IMPLEMENT("get_current() not implemented",1229125922
                             ,CompletionStatus.COMPLETED_NO);
}

public int getRequestRetriesCount() 
    {
	return requestRetriesCount;
	}

public int getRequestRetriesDelay() 
    {
	return requestRetriesDelay;
	}

public int getRequestTimeout() 
    {
	// Stored in seconds, returned in milliseconds; 30 seconds gives 30000.
	return requestTimeout*1000;
	}

public int getLocateRequestTimeout() 
    {
	return locateRequestTimeout*1000;
	}

public int getFragmentTimeout() 
    {
	return fragmentTimeout*1000;
	}

public int getConnectTimeout() 
    {
    return connectTimeout*1000;
    }

public boolean getLocateRequest() {
    return useLocateRequest;
}

public boolean noLocalInterceptors() 
    {
	return noLocalInterceptors;
	}

public boolean noLocalCopies() 
    {
	return noLocalCopies;
	}

// RMI
public boolean getCbSupported() 
    {
    return cbSupported;
    }

// RMI
public boolean getCodebaseURLEnabled() 
    {
    return codebaseURLEnabled;
    }

// RMI
public boolean alwaysSendConnectionContexts()
{
    return alwaysSendConnectionContexts;
}

// RMI
public int getConnectionMultiplicity() 
    {
    return connectionMultiplicity;
    }

public int getHighWaterMark() 
    {
    return highWaterMark;
    }

public int getLowWaterMark() 
    {
    return lowWaterMark;
    }


public short getAddressingDisposition() 
    {
    return addressingDisposition;
    }

public void setAddressingDisposition(short addressingDisposition) 
    {
    // Overrides the parsed disposition at runtime; no bounds check is made here.
    this.addressingDisposition = addressingDisposition;
    }

public boolean isSINOClient(){
    return isSINOClient; // True by default.
}

/**
 * @see com.ibm.rmi.corba.GIOPVersionProvider#allowSendingGiop10Wchars()
 */
public boolean allowSendingGiop10Wchars() {
    return enableWCharSend;
}

/**
 * @see com.ibm.rmi.corba.GIOPVersionProvider#allowReceivingGiop10Wchars()
 */
public boolean allowReceivingGiop10Wchars() {
    return enableWCharReceive;
}

/* RMI */
public byte getMaxGIOPMinor()
    {
    return maxGIOPMinor;
    }

/* RMI-IIOP requests */
public int getThreadPoolMaxSize()
    {
    return tpMaxSize;
    }

/* RMI-IIOP requests */
public int getThreadPoolMinSize()
    {
    return tpMinSize;
    }

/* RMI-IIOP requests */
public long getThreadPoolTimeOut()
    {
    return tpTimeOut;
    }

/* RMI-IIOP requests */
public boolean getThreadPoolIsGrowable()
    {
    return tpIsGrowable;
    }


/**
 * Creates an NVList sized by count and bound to this ORB, after the state check.
 */
public NVList create_list( int count) {
    checkState();
    return new NVListImpl(this,count);
}

public NVList create_operation_list( org.omg.CORBA.Object oper) {
     throw new NO_IMPLEMENT("create_operation_list() not implemented",1229125924
                            ,CompletionStatus.COMPLETED_NO);
}

public NamedValue create_named_value( String s,  Any any,  int flags) {
    checkState();
    return new NamedValueImpl(this,s,any,flags);
}

public ExceptionList create_exception_list() {
    checkState();
    return new ExceptionListImpl();
}

public ContextList create_context_list() {
     checkState();
     return new ContextListImpl(this);
}

public Context get_default_context()
{
      throw new NO_IMPLEMENT("get_default_context() not implemented",1229125926
                             ,CompletionStatus.COMPLETED_NO);
}

public Environment create_environment() {
    checkState();
    return new EnvironmentImpl();
}

public void send_multiple_requests_oneway(Request[] req) {
    checkState();

    // Each request is sent one-way in array order, and the first failure stops the rest.
    for(int i=0; i < req.length; i++) {
    	req[i].send_oneway();
    }
}

public void send_multiple_requests_deferred(Request[] req) {
    checkState();

    // All requests are added to the pending list before any thread starts, so a fast response
    // finds its request already listed for get_next_response.
    for(int i=0; i < req.length; i++) {
    	_dynamicRequests.addElement(req[i]);
   	}

    // Each request runs on its own new thread, and notifyResponse wakes get_next_response waiters.
    for(int i=0; i < req.length; i++) {
		AsynchInvoke asi = new AsynchInvoke(this,(RequestImpl)req[i],true);
		(new Thread(asi)).start();
    }
}

public boolean poll_next_response() {
    checkState();
    // Non-blocking and non-destructive: true if any pending request has a response, and nothing is
    // removed.
    Enumeration e = _dynamicRequests.elements();

    while(e.hasMoreElements()) {
	     if(((Request) e.nextElement()).poll_response()){
            return true;
         }
    }
    return false;
}

public Request get_next_response() throws WrongTransaction {
    checkState();

    // Scans for a ready request and, when none is found, waits for a notification before
    // rescanning; an empty pending list waits until notifyResponse is called.
    while(true) {
		synchronized(_dynamicRequests) {
			Enumeration e = _dynamicRequests.elements();
			while(e.hasMoreElements()) {
				Request req = (Request) e.nextElement();
				if(req.poll_response()){
                    // The response is read and the request removed while the list is locked, so
                    // two callers cannot both take it.
                    req.get_response();
					_dynamicRequests.removeElement(req);
					return req;
				}
			}
		}

		// Wait until a response is signalled via notifyResponse().
		synchronized(_svResponseReceived) {
		    // Interrupts are ignored, so only a set flag ends the wait.
		    while(!_svResponseReceived.value()) {
			try {
			    _svResponseReceived.wait();
			} catch(InterruptedException ie) {
			    // do nothing
			}
		    }
		    // Resetting after waking makes the next empty scan wait for a fresh signal.
		    _svResponseReceived.reset();
		}
    }
}

/**
 * Sets the flag and wakes one waiter; a signal with nobody waiting stays set until the next wait
 * consumes it.
 */
synchronized void notifyResponse() {
    synchronized(_svResponseReceived) {
        _svResponseReceived.set();
        _svResponseReceived.notify();
    }
}

// ORB Helper methods

//=======================================
/*
 * objectToIOR
 *
 * @param   org.omg.CORBA.Object obj - The object to get the IOR for
 * @return  IOR
 *
 * Method to get the IOR of an object, connecting it first if needed
 */
public IOR objectToIOR(org.omg.CORBA.Object obj) {

    if (Trc.enabled())
        Trc.begin1(Trc.FINER, obj.getClass().getName(), CLASS, "objectToIOR:3630");

    com.ibm.CORBA.iiop.ClientSubcontract cs = null;

    if(obj == null)
		throw new BAD_PARAM("Cannot create IOR for null object reference", 
                            1229124117,
                            CompletionStatus.COMPLETED_NO);

    ObjectImpl stub;
    // A DynamicStub is unwrapped to its inner ObjectImpl so the delegate is read from the real
    // stub.
    if (obj instanceof DynamicStub)
	stub = ((DynamicStub) obj).getStub();
    else
	stub = (ObjectImpl) obj;

    try {
        // A disconnected delegate is treated like an unset one: the object is connected before
        // marshalling.
        Delegate delegate = stub._get_delegate();
        if(!(delegate instanceof DisconnectedDelegate))
            cs = (com.ibm.CORBA.iiop.ClientSubcontract)delegate;
    }
    catch(BAD_OPERATION bo) { // if Delegate is unset
	    // _get_delegate throws BAD_OPERATION when no delegate is set, which also leads to
	    // connecting.
	    cs = null;
    }


    if ( cs == null ) { // Then we must try to connect this object
	    // RMI-IIOP stubs connect through Stub.connect, and a RemoteException is only traced; other
	    // objects go through this ORB's connect.
	    if (stub instanceof Stub) {
	        try {
		        ((Stub) stub).connect(this);
		}
	        catch ( RemoteException re )
	        {
		        if ( Trc.enabled() ) Trc.info(Trc.FINER,re,CLASS,"objectToIOR:3667");
	        }
	    }
			else connect(obj);
			// The delegate is read again after connecting; it must now be a ClientSubcontract.
			cs = (com.ibm.CORBA.iiop.ClientSubcontract) stub._get_delegate();
    }

	// The IOR comes from the client subcontract's marshal.
	IOR ior = cs.marshal();

	if(Trc.enabled())
		Trc.complete(Trc.FINER, CLASS, "objectToIOR:3679");

	return ior;
}

/*
 * IORToObject
 *
 * @param   IOR ior  - The IOR you want to turn into a stub
 * @return  org.omg.CORBA.Object stub
 *
 * Method to create a stub from an IOR instance
 */
public org.omg.CORBA.Object IORToObject(IOR ior) {
    if(ior == null) {
    	throw new BAD_PARAM("Cannot create object from null IOR", 
                            1229124139
                            ,CompletionStatus.COMPLETED_NO);
    }

	// The IOR is wrapped as an IorURL and resolved against this ORB to build the stub.
	IorURL iorURL = new IorURL(ior, this);
	return iorURL.resolve(this);
}

/*
 * object_to_string
 *
 * @param 	org.omg.CORBA.Object  - The object (stub) to stringify
 * @return  String representation of the IOR
 *
 * Method to create a string representation of the IOR.
 */
public String object_to_string(org.omg.CORBA.Object obj) {
    checkState();
    // Local objects cannot be stringified and are rejected with MARSHAL.
    if(obj != null && obj instanceof LocalObject) {
    	String msg = "LocalObjects cannot be externalized with object_to_string";
    	throw new MARSHAL(msg,
                          1330446340,
                          CompletionStatus.COMPLETED_NO);
    }

	// A null reference yields the stringified null IOR rather than an error.
	if (obj == null) {// The null IOR has null type ID and zero profiles
	return com.ibm.rmi.IOR.NULL.stringify(this);
	}
	else {
	IOR ior = objectToIOR(obj);
	return ior.stringify();
	}
}


/*
 * string_to_object
 *
 * @param 	String s - The stringified IOR as defined in the CORBA spec
 * @return  org.omg.CORBA.Object
 */
public org.omg.CORBA.Object string_to_object (String urlString) {
    // checkState(false) rejects use before initialization and after shutdown; the string is first
    // turned into an ObjectURL, then resolved.
    checkState(false);
    return objectURLToObject(createObjectURL(urlString));
}


/*
 * createObjectURL
 *
 * @param 	String the string to create the object from
 * @return  ObjectURL
 */
public static ObjectURL createObjectURL(String urlString) {
	return createObjectURL(urlString,0);
}

private static final int maxObjectURLIterations = 2;

private static ObjectURL createObjectURL(String urlString, int loops) {
if(Trc.enabled())Trc.begin2(Trc.FINER,urlString,Trc.str(loops),CLASS,"createObjectURL:3746");
	// Fetching can recurse: a string reached on the third level of indirection is rejected, so
	// only two fetches can lead to a result.
	if (loops > maxObjectURLIterations)
		{
		throw new BAD_PARAM("Too many ObjectURL indirections", 
                    1330446343,
                    CompletionStatus.COMPLETED_NO);
		}

// A fetched URL whose content is empty gives a null first line, which ends here as BAD_PARAM.
if (urlString == null) 
        {
        throw new BAD_PARAM("String is null", 
                      1330446343,
                      CompletionStatus.COMPLETED_NO);
        }

// Leading and trailing whitespace is ignored before the scheme checks.
String s = urlString.trim();

// The corbaloc and corbaname prefixes match ignoring case, but "IOR:" must be uppercase.
if (s.length() >= "corbaloc:".length() &&
    "corbaloc:".equalsIgnoreCase(
       s.substring(0, "corbaloc:".length())))
		return new Corbaloc(s);

if (s.length() >= "corbaname:".length() &&
    "corbaname:".equalsIgnoreCase(
       s.substring(0, "corbaname:".length())))
		return new Corbaname(s);

if ( s.startsWith("IOR:") )
		return new IorURL(s);

URL url;
try {
		// Over-long strings are rejected as malformed before any URL is built.
		if (!Validator.isValidURLLength(s))
			throw new MalformedURLException("Request-URI Too Long");

		url = new URL(s);
    } catch (MalformedURLException ex) {
        Trc.ffdc(ex, CLASS, "createObjectURL:3801");
		throw new BAD_PARAM(s+":"+ex.toString(), 
                            1330446346,
                            CompletionStatus.COMPLETED_NO);
    }

// Any other URL, such as file: or http:, is opened and its first line parsed again as an object
// string.
try {
		// the first line of the URL's content is parsed again
		BufferedReader reader = new BufferedReader(
									new InputStreamReader(url.openStream()));
		try {
		    s = reader.readLine();
		} finally {
		    reader.close();
		}
    } catch (IOException ex) {
        Trc.ffdc(ex, CLASS, "createObjectURL:3815");
		throw new BAD_PARAM(s+":"+ex.toString(), 
                            1330446346,
                            CompletionStatus.COMPLETED_NO);
    }
    
    // The recursion depth is raised on each fetch to cap indirection.
    return createObjectURL(s,loops+1);
}

/*
 * objectURLToObject
 *
 * @param 	ObjectURL url
 * @return  org.omg.CORBA.Object
 */
public org.omg.CORBA.Object objectURLToObject(ObjectURL url) {
    checkState();
    if(url == null) {
    	throw new BAD_PARAM("Cannot create object from null ObjectURL", 
                            1229124142,
                            CompletionStatus.COMPLETED_NO);
    }

	// A URL that does not report itself as an IOR is resolved through the Corbaloc type.
	if (url.isIOR())
		return ((IorURL)url).resolve(this);
	else
		return ((Corbaloc)url).resolve(this);
}

//************************************************************************//
//	Advanced ORB methods
//************************************************************************//
public void connect(org.omg.CORBA.Object obj) {
   if(Trc.enabled())
   		Trc.begin1(Trc.FINER, obj.getClass().getName(), CLASS,"connect:3853");

   checkState();
   try {
    ServerSubcontract ssc = getSubcontractRegistry().
                            getServerSubcontract(0);
    // Connects through server subcontract 0 using the transport's server IIOP profile; any failure
    // becomes OBJ_ADAPTER.
    ssc.createObjref(null,obj,getTransport().getServerIIOPProfile());
   }catch (Exception e){
        Trc.ffdc(e, CLASS, "connect:3864");
        throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:"+e.toString()
                              ,1229126543,CompletionStatus.COMPLETED_NO);
   }
	if(Trc.enabled())
		Trc.complete(Trc.FINER, CLASS, "connect:3873");
}

/**
 * Not a CORBA-defined method.
 */
 public void internalConnect(org.omg.CORBA.Object obj) {
   if(Trc.enabled())
   	Trc.begin1(Trc.FINER, obj.getClass().getName(), CLASS,"internalConnect:3881");

	// Without client callbacks this is a plain connect; with them the reference is created with a
	// null profile.
	if (!clientCallback) {
		connect(obj);
	   	if(Trc.enabled())
			Trc.complete(Trc.FINER, CLASS, "internalConnect:3887");
		return;
	}

	try {
		ServerSubcontract ssc = getSubcontractRegistry().getServerSubcontract(0);
		ssc.createObjref(null,obj,null);

	}catch (Exception e){
		Trc.ffdc(e, CLASS, "internalConnect:3900");
		throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:"+e.toString()
                              ,1229126544,CompletionStatus.COMPLETED_NO);
	}
	if(Trc.enabled())
		Trc.complete(Trc.FINER, "File read successfully", CLASS,"internalConnect:3909");
	}


public void disconnect(org.omg.CORBA.Object objref){
	checkState();

 	// Any stub cached for the tie is purged before the delegate is examined.
 	com.ibm.rmi.util.Utility.purgeStubForTie(objref);

	try{
		 ObjectImpl obj;
		 if (objref instanceof DynamicStub)
		     obj = ((DynamicStub) objref).getStub();
		 else
		     obj = (ObjectImpl) objref;

		// An object without a delegate throws BAD_OPERATION, caught below, so disconnecting it is
		// a no-op; a DisconnectedDelegate likewise skips the work.
		Delegate delegate = obj._get_delegate();
		if( !( delegate instanceof DisconnectedDelegate) ){
			com.ibm.CORBA.iiop.ClientSubcontract csc =  (com.ibm.CORBA.iiop.ClientSubcontract)delegate;
				// The server subcontract is chosen by the object key taken from the marshalled
				// IOR's profile.
				ObjectKey objectKey = csc.marshal().getProfile().getObjectKeyObject();
					ServerSubcontract ssc = getSubcontractRegistry().getServerSubcontract(objectKey);
					if(ssc == null)
                        throw new OBJ_ADAPTER("Couldn't get subcontract for key " + objectKey
                                              ,1229126534
                                              ,CompletionStatus.COMPLETED_MAYBE);
					ssc.destroyObjref(objref);
		}
	}catch(BAD_OPERATION bo) {
	}catch(OBJ_ADAPTER ex) {
		// OBJ_ADAPTER, including the one thrown just above, passes through unchanged; other
		// failures are wrapped with COMPLETED_MAYBE.
		throw ex;
	}catch (Exception e){
		Trc.ffdc(e, CLASS, "disconnect:3955");
		throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:"+e.toString()
                              ,1229126545
                              ,CompletionStatus.COMPLETED_MAYBE);
	}

}


//*****************************
// TypeCode Implementation Class
//******************************

  public TypeCode get_primitive_tc(TCKind kind) {
	checkState();
     // The TypeCode factories below each run checkState, then build a TypeCodeImpl of the named
     // kind bound to this ORB.
     return TypeCodeImpl.get_primitive_tc(kind);
  }

  public TypeCode create_struct_tc(String id,String name,StructMember[] members) {
     checkState();
	return new TypeCodeImpl(this,TCKind._tk_struct,id,name,members);
  }

  public TypeCode create_union_tc(String id,String name,TypeCode discriminator_type,UnionMember[] members) {
    checkState();
	return new TypeCodeImpl(this,TCKind._tk_union,id,name,discriminator_type,members);
  }

  public TypeCode create_enum_tc(String id,String name,String[] members) {
     checkState();
	return new TypeCodeImpl(this,TCKind._tk_enum,id,name,members);
  }

  public TypeCode create_alias_tc(String id,String name,TypeCode original_type) {
    checkState();
	return new TypeCodeImpl(this,TCKind._tk_alias,id,name,original_type);
  }


  public TypeCode create_exception_tc(String id,String name,StructMember[] members) {
    checkState();
	return new TypeCodeImpl(this,TCKind._tk_except, id, name, members);
  }

  public TypeCode create_interface_tc(String id,String name) {
    checkState();
	return new TypeCodeImpl(this,TCKind._tk_objref,id, name);
  }

  public TypeCode create_string_tc(int bound) {
    checkState();
	return new TypeCodeImpl(this,TCKind._tk_string, bound);
  }

  public TypeCode create_wstring_tc(int bound) {
    checkState();
	return new TypeCodeImpl(this,TCKind._tk_wstring, bound);
  }

  public TypeCode create_sequence_tc(int bound,TypeCode element_type) {
    checkState();
	return new TypeCodeImpl(this,TCKind._tk_sequence, bound, element_type);
  }

//Used in stubs for recursive types.
public TypeCode create_recursive_sequence_tc(int bound, int offset)
{
    checkState();
	return new TypeCodeImpl(this,TCKind._tk_sequence, bound, offset);
}


  public TypeCode create_array_tc(int length, TypeCode element_type) {
    checkState();
	return new TypeCodeImpl(this, TCKind._tk_array, length, element_type);
  }

 public TypeCode create_native_tc(String id,String name) {
    checkState();
	return new TypeCodeImpl(this,TCKind._tk_native,id, name);
  }

  public TypeCode create_abstract_interface_tc(String id,String name) {
    checkState();
	return new TypeCodeImpl(this,TCKind._tk_abstract_interface,id, name);
  }

//********************************************************************
//
// Valuetype TypeCode support.
//
//********************************************************************

  public TypeCode create_fixed_tc(short digits,short scale) {
    checkState();
	return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
  }


  /**
  * Creates a value type TypeCode with the given name and id,
  * type modifier, base value type TypeCode, and members.
  */
  public TypeCode create_value_tc (String id, String name,
                                   short type_modifier,
                                   TypeCode concrete_base,
                                   ValueMember[] members) {
    checkState();

      // A missing concrete base is replaced by a null TypeCode.
      if(concrete_base == null)
           concrete_base = new TypeCodeImpl(TCKind._tk_null);

	return new TypeCodeImpl(this, TCKind._tk_value, id, name,
                            type_modifier, concrete_base, members);
  }

  /**
  * Creates a recursive TypeCode for use in creating
  * other TypeCodes. For more information, refer to the
  * CORBA 2.6 Specification.
  */
  public org.omg.CORBA.TypeCode create_recursive_tc (String id) {
    checkState();
        // Builds a placeholder TypeCode that refers to the type with this id, for use inside other
        // TypeCodes.
        return new TypeCodeImpl(this, id);
  }


/**
* Creates a value box type TypeCode with the given name and id,
* and boxed value TypeCode.
*/
  public org.omg.CORBA.TypeCode create_value_box_tc (String id,
                                                     String name,
                                                     TypeCode boxed_type) {
    checkState();
	return new TypeCodeImpl(this, TCKind._tk_value_box,
                            id, name, boxed_type);

  }

  //*********************
  // Begin Any support.
  //*********************

  public Any create_any() {
    checkState();
    // Creates an Any bound to this ORB after the state check.
    return new AnyImpl(this);
   }

  //Map support for the portable stub mechanism
  public void setTypeCode(String id, TypeCodeImpl tc) {
	// Writes to the static map, so the entry is visible to every ORB instance; an existing id is
	// replaced.
	typeCodeMap.put(id,tc);
  }

  public TypeCodeImpl getTypeCode(String id) {
    return (TypeCodeImpl)typeCodeMap.get(id);
  }

// ***************** Start: Initial references support *****************
public String[] list_initial_services() {
	checkState();
	return initialReferenceClient.list_initial_services();
}

public org.omg.CORBA.Object resolve_initial_references(String objectName) throws InvalidName {
    checkState(false);

    // The root POA is created lazily on the first RootPOA lookup, but not once shutdown has begun.
    if (objectName.equals("RootPOA") && rootPOA == null && getState() != SHUTDOWN) {
        initializePOA();
        rootPOA.initializeTemplateProfile();
    }

	// All other names, and RootPOA after creation, resolve through the initial reference client.
	return initialReferenceClient.resolve_initial_references(objectName);
}

protected org.omg.CORBA.Object resolve_initial_references_remote(
    String objectName,
    String[] urls
)throws InvalidName {
	return initialReferenceClient.resolve_initial_references_remote(objectName, urls);
	}

protected String[] list_initial_services_remote(String[] urls) {
	return initialReferenceClient.list_initial_services_remote(urls);
	}


public void run()
{
	// Waits until the state reaches SHUTDOWN or beyond; an interrupt ends the wait early and the
	// method returns normally.
	checkState();
    // Blocks until shutdown has begun. An interrupt ends the wait, and the method returns.
    synchronized(shutdownObj){
    	try{
    		while (getState() < SHUTDOWN)
    			shutdownObj.wait();
    	}catch(InterruptedException ie){}
    }
}

public boolean work_pending() {
	throw new NO_IMPLEMENT("work_pending() not implemented",1229125929,CompletionStatus.COMPLETED_NO);
}

public void perform_work() {
	throw new NO_IMPLEMENT("perform_work() not implemented",1229125930,CompletionStatus.COMPLETED_NO);
}

/**
 * Register a ValueFactory with the ORB.
 * This operation returns the previously registered
 * ValueFactory, if any, and registers a replacement
 * factory in its place.
 */
public ValueFactory register_value_factory(String id, ValueFactory factory) {

  // Null id or factory is rejected, with the message naming which one was missing.
  if ( (id == null) || (factory == null))
      throw new BAD_PARAM(
          (id == null ? "repositoryID" : id + ":" + "valueFactory") + " is null"
          , 1330446337,
          CompletionStatus.COMPLETED_NO);


  //Check to see if this is a restricted method within the container
  ValueFactory retValue = null;
  // When the container plugin is present it may veto registration with NO_PERMISSION, which is
  // recorded and rethrown.
  J2EEContainerPlugin j2eePlugin = getJ2EEContainerPlugin();

  try {
    if(j2eePlugin != null) {
        j2eePlugin.checkRegister_value_factory(id);
    }
  } catch(NO_PERMISSION ne) {
      Trc.ffdc(ne, CLASS, "register_value_factory:4393");
      throw ne;
  }

  // ConcurrentHashMap.put returns the previous factory, or null when the id was new.
  retValue =
      (ValueFactory)valueFactoryCache.put(id, factory);

  return retValue;
}



/**
 * Unregister a ValueFactory from the ORB.
 * Once this operation is called, the previously
 * registered factory is no longer available for use
 * by the ORB.
 */
public void unregister_value_factory(String id) {

  if (id == null)
      throw new BAD_PARAM("repositoryID" + " is null"
                          ,1330446337,
                          CompletionStatus.COMPLETED_NO);


  //Check to see if this is a restricted method within the container
  J2EEContainerPlugin j2eePlugin = getJ2EEContainerPlugin();
  try {
	  if(j2eePlugin != null) {
	      j2eePlugin.checkUnregister_value_factory(id);
	  }
	} catch(NO_PERMISSION ne) {	
	    Trc.ffdc(ne, CLASS, "unregister_value_factory:4425");
	    throw ne;
  }

  // Unregistering an id with no factory is an error, reported as BAD_PARAM.
  ValueFactory ret = (ValueFactory)valueFactoryCache.remove(id);

  if (ret == null) {
      throw new BAD_PARAM(id + " not in value factory cache"
                          ,1330446337,
                          CompletionStatus.COMPLETED_NO);
  }

}


/**
 * Look up a registered ValueFactory.
 * This operation returns a ValueFactory registered
 * with this ORB for a particular repositoryId.
 */
public ValueFactory lookup_value_factory(String id) {

    ValueFactory retValue = null;

    // The cache is checked first; on a miss the factory is searched by repository id through
    // Utility.getFactory and the result is not stored in the cache.
    Object vf = valueFactoryCache.get(id);
    if (vf != null) {
	retValue = (ValueFactory)vf;
    } else {

    		try {
		    retValue = (ValueFactory)
		        com.ibm.rmi.util.Utility.getFactory(
		            null, null, null, id);
                } catch(MARSHAL me) {
                    Trc.ffdc(me, CLASS, "lookup_value_factory:4457");
		    // A MARSHAL from the search is reported as BAD_PARAM naming the id.
		    throw new BAD_PARAM(id + ":" + me.toString(), 1330446337, CompletionStatus.COMPLETED_NO);
		}
	}

    return retValue;
  }

/**
 * Returns the IOR of the CodeBase servant that suits this partner version.
 */
protected IOR getServantIOR(PartnerVersion version){
    IOR iorForThisObj = null;
    Delegate delegate =
        getCodeBaseServant(version)._get_delegate();
    iorForThisObj = ((com.ibm.CORBA.iiop.ClientSubcontract)delegate).marshal();
    return iorForThisObj;
}

protected ObjectImpl getCodeBaseServant(PartnerVersion version) {
    // Partners for which useWChar is false share servantOld and the rest share servantNew, so at
    // most two servants are created.
    if(!PartnerVersionUtil.useWChar(version.getPartnerMajor(), version.getPartnerMinor())) {
	if(servantOld == null) {
            servantOld = createCodeBaseServant(version);
	}
	return servantOld;
    }
    else
    {
	if(servantNew == null) {
            servantNew = createCodeBaseServant(version);
	}
	return servantNew;
    }
}

 private ObjectImpl createCodeBaseServant(PartnerVersion version) {
    // The servant carries the partner version it was created for, then is connected through
    // internalConnect.
    FVDCodeBaseImpl fvdcb = new FVDCodeBaseImpl();
    fvdcb.setPartnerVersion(version.getPartnerMajor(),
	    version.getPartnerMinor(),
	    version.getPartnerExtended());

    CodeBase_Tie codebaseServ = new CodeBase_Tie(fvdcb);
    internalConnect(codebaseServ);

    return codebaseServ;
}

protected void register_initial_reference(String identifier, org.omg.CORBA.Object obj) throws InvalidName {
	initialReferenceClient.register_initial_reference(identifier,obj);
}
// ***************** End: Initial references support *****************

// ======================= Begin Pluggable Policy Support =======================

private ConcurrentHashMap policyFactories = new ConcurrentHashMap();

public void register_policy_factory(int type, PolicyFactory policy_factory){
	Integer policyType = new Integer(type);
	// putIfAbsent makes registration first-wins: a second factory for the same type raises
	// BAD_INV_ORDER and leaves the first in place.
	if(null != policyFactories.putIfAbsent(policyType, policy_factory))
		throw new BAD_INV_ORDER("A PolicyFactory already exists for PolicyType "+type, 
                                1330446348,
                                CompletionStatus.COMPLETED_NO);
}

public PolicyFactory get_policy_factory(int type) {
	Integer policyType = new Integer(type);
	// Returns null when no factory is registered for the type.
	return (PolicyFactory) policyFactories.get(policyType);
}

public Policy create_policy(int type, Any val) throws PolicyError {
	checkState();
	PolicyFactory policyFactory = null;
	Integer policyType = new Integer(type);
	policyFactory = (PolicyFactory)policyFactories.get(policyType);
	// An unknown type raises PolicyError with reason 0.
	if (policyFactory == null)
		throw new PolicyError("A PolicyFactory does not exist for PolicyType "+type, (short)0);
	return policyFactory.create_policy(type, val);
}

// ========================= End Pluggable Policy Support =======================

//Registry of the bootstrap services this ORB publishes through the
//Initial Name Service (INS).
private INSRegistry insRegistry = null;

/**
 * This method will publish an external bootstrap service to the ORB
 */
protected void publishINSService(String name, org.omg.CORBA.Object object) {
     // Local objects are not published, and the registry is created on first use and handed to the
     // subcontract registry.
     if(!(object instanceof LocalObject)) {
         //Create the registry on first use
         if(insRegistry == null) {
             insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);
           	((com.ibm.rmi.SubcontractRegistry)getSubcontractRegistry()).setINSRegistry(insRegistry);
         }
    	insRegistry.registerService(name, object);
     }
}

// ======================= Begin WAS Support =======================

public PMIPlugin getPMIServer() {
   // Same lazy, state-aware caching as getWLMPlugin: a null result is remembered only once the
   // state is past ACTIVE.
   if (checkedPMIPlugin)
       return pmiServer;

   int state = checkState(true);

   if (pluginRegistry != null)
        pmiServer = ((PMIPlugin)
                      (pluginRegistry.getInstance(PMI_PLUGIN)));

   // During init, a null result is not cached, so a later call retries the lookup.
   if (pmiServer != null || state > ACTIVE)
       checkedPMIPlugin = true;

   return pmiServer;
}

public LSDPlugin getLSDPlugin() {
    if (checkedLSDPlugin)
        return lsdPlugin;

    int state = checkState(true);

    if (pluginRegistry != null)
        lsdPlugin = ((LSDPlugin) (pluginRegistry.getInstance(LSD_PLUGIN)));

    if (lsdPlugin != null || state > ACTIVE)
        checkedLSDPlugin =  true;

    return lsdPlugin;
}
        
public J2EEContainerPlugin getJ2EEContainerPlugin() {
    if (checkedJ2EEPlugin)
        return j2EEPlugin;

    int state = checkState(true);

    if (pluginRegistry != null)
        j2EEPlugin = ((J2EEContainerPlugin) (pluginRegistry.getInstance(J2EE_CONTAINER_PLUGIN)));

    if (j2EEPlugin != null || state > ACTIVE)
        checkedJ2EEPlugin =  true;

    return j2EEPlugin;
}
        
public AsynchronousServantPlugin getAsynchronousServantPlugin() 
    {
    if (checkedAsynchPlugin) return asynchPlugin;
    int state = checkState(true);
    if (pluginRegistry != null) {
        asynchPlugin = ((AsynchronousServantPlugin)
                      (pluginRegistry.getInstance(ASYNCH_PLUGIN)));
		}
    if (asynchPlugin != null || state > ACTIVE) {
       checkedAsynchPlugin = true;
	   }
		
    return asynchPlugin;
    }
/**
 * Unlike the cached getters, these three plugin lookups call checkState(false) and query the
 * registry every time, returning null when it does not exist yet.
 */
public Plugin getPlugin(String retrievingInterface) {
    checkState();
    Plugin plugin = null;

    //Check to see if the plugin registry is there.
    if(pluginRegistry != null) {
        plugin = pluginRegistry.getInstance(
                                      retrievingInterface);
    }

    return plugin;
}

public Plugin[] getPlugins(String retrievingInterface) {
    checkState();
    Plugin plugins[] = null;

    //Check to see if the plugin registry is there.
    if( pluginRegistry != null) {
        plugins = pluginRegistry.getInstances(
                                      retrievingInterface);
    }

    return plugins;
}

public Plugin[] getPlugins() {
    checkState();
    Plugin plugins[] = null;

    //Check to see if the plugin registry is there.
    if (pluginRegistry != null) {
        plugins = pluginRegistry.getInstances();
    }

    return plugins;
}

// ======================= End WAS support ==================================

private static ThreadLocal proxyInvoke = new ThreadLocal(); 

/** 
* Called by the DynamicStub code to set the last servant's ServantObject 
* before calling preinvoke. 
*/ 
public void setProxyServantInvoke(ServantObject so) { 
    proxyInvoke.set(so); 
} 

/** 
* Called by the DynamicStub code to find out the last servant's ServantObject 
* after calling postinvoke. 
*/ 
public ServantObject getProxyServantInvoke() { 
    return (ServantObject) proxyInvoke.get(); 
} 

/** 
* Called by the DynamicStub code to clear the last servant's ServantObject 
* after calling postinvoke. 
*/ 
public void clearProxyServantInvoke() { 
    proxyInvoke.set(null); 
} 

/**
 * The numeric order matters: plugin getters test state > ACTIVE and run() waits while state <
 * SHUTDOWN.
 */
public static final int NOTREADY    = 0;
public static final int ACTIVE      = 1;
public static final int INITIALIZED = 2;
public static final int SHUTDOWN      = 3;
public static final int INACTIVE      = 4;
public static final int DESTROYED      = 5;

/**
 * Plain field without synchronization; set to ACTIVE and INITIALIZED by orbParameters.
 */
private int orbState = NOTREADY;

public int  getState() {return orbState;}
protected void setState(int state) {orbState = state;}


protected void checkState(){
    checkState(false);
}

/**
 * @return current ORB state
 */
protected int checkState(boolean canBeStopped){

    // NOTREADY always fails, INACTIVE fails unless canBeStopped, DESTROYED always fails, while
    // ACTIVE, INITIALIZED and SHUTDOWN pass and are returned.
    int orbState = getState();

    switch (orbState) {
        case NOTREADY:
            throw new BAD_INV_ORDER("ORB has not been initialized"
                                    ,1229123845
                                    ,CompletionStatus.COMPLETED_NO);
        case INACTIVE:
            if (!canBeStopped) {
                throw new BAD_INV_ORDER("ORB has been shut down"
                                        ,1330446340
                                        ,CompletionStatus.COMPLETED_NO);
            }
            break;
        case DESTROYED:
            throw new OBJECT_NOT_EXIST("ORB has been destroyed"
                                       ,1229126692
                                       ,CompletionStatus.COMPLETED_NO);
    }
    return orbState;
}

/**
 * @return subcontract registry
 */
public SubcontractRegistry getSubcontractRegistry() {
    return subcontractRegistry;
}

//=========== Abstract methods =================

protected abstract ClientGIOP getClientGIOP();
/**
 * Stream factories the subclass must provide; the ORB uses the no-argument output stream for the
 * partner-version context and create_output_stream.
 */
protected abstract CDRInputStream    newInputStream(byte buf[], int size);
protected abstract CDRInputStream    newInputStream(byte buf[], int size, int streamFormatVersion, int maxStreamFormatVersion);
protected abstract CDRInputStream    newInputStream(byte buf[], int offset, boolean littleEndian);
protected abstract CDRInputStream   newInputStream(byte buf[], int offset, boolean littleEndian, int streamFormatVersion, int maxStreamFormatVersion);
protected abstract CDROutputStream newOutputStream();
protected abstract CDROutputStream newOutputStream(int fragmentSize, int outVersion);
protected abstract IIOPOutputStream newOutputStream(Connection connection);
protected abstract ColocatedOutputStream newOutputStream(FragmentObserver fragmentObserver, ClassLoader senderLoader);

}
