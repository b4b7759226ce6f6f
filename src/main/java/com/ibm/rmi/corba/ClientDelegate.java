/*
 * Client-side delegate for a remote CORBA object reference: it holds the object's IOR, builds
 * outgoing requests, sends them and turns replies into results or exceptions.
 * invoke(ClientRequest) sends a request, runs the client interceptors and reads the service
 * contexts. On a location forward, an addressing-mode reply or a retryable failure it picks a new
 * target IOR, then either re-sends in place or caches the request per thread and throws
 * RemarshalException so that the next createRequest on that thread carries over the retry count
 * and target. When setOrb installs a WLM plugin, per-delegate target IORs live in the PI current
 * and the plugin chooses targets; otherwise locatedIOR is updated directly. setOrb must follow
 * unmarshal, because WLM and locate setup only run once ior is set.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientDelegate
	     extends ClientSubcontract
	  implements com.ibm.CORBA.iiop.ClientSubcontract
{
    /**
     * Class name passed to every trace and ffdc call in this class.
     */
    private static final String CLASS = ClientDelegate.class.getName() ;

    protected ORB   orb ;
    protected IOR   ior ;
    /**
     * Set equal to ior by unmarshal; later replaced by a locate reply or, without a WLM plugin, by
     * a location-forward target.
     */
    protected IOR   locatedIOR ; // have connected to this IOR or equivalent

    // State for WLM support
    private WLMPlugin WLMClient = null; 
    /**
     * Assigned only when WLMClient.initialize succeeds; every WLM path reads and writes this
     * delegate's current target IOR through it.
     */
    private CurrentImpl piCurrent; 

    // State for LOCATE_REQUEST/LOCATE_REPLY
    private boolean needLocateRequest = false; 
    /**
     * True after a locate returned an IOR equivalent to its target; while true, setOrb and the
     * retry paths do not turn needLocateRequest back on.
     */
    private boolean isDirect = false;

    // State for is_a 
    private static Vector isACache = new Vector(); 
    /**
     * Indices into the shared static isACache of repository ids this delegate's server answered
     * true for; numTrues counts the slots in use, and the array grows when full.
     */
    private int[] isATrues   = new int[10]; 
    private int   numTrues   =  0;
    private int[] isAFalses  = new int[10];
    private int   numFalses  =  0;
    /**
     * Separate locks for the true and false lists, so appends to one list do not block appends to
     * the other.
     */
    private Object syncObjectTrue = new Object();
    private Object syncObjectFalse = new Object();

    // PMI support starts here
    private PMIPlugin pmiServer;

    // thread cache, keeps track of current thread and its original request
private Hashtable threadCache = new Hashtable(1);
	/**
	 * Read from the ORB in setRetries; a count of zero disables every retry path that compares
	 * against it, and the delay is a sleep in milliseconds.
	 */
	private int requestRetriesCount = 0;
	private int requestRetriesDelay = 0;

    private final String traceThis = super.toString();

    /**
     * States of the loop in _createRequest_WLM: send, ask the plugin after a failure, or stop.
     */
    private static final int REQUEST = 0;
    private static final int HANDLE_EXCEPTION = 1;
    private static final int END = 2;

    /**
     * Cause attached to the TRANSIENT thrown by the public createRequest when no request can be
     * built; filled in by the private createRequest when it swallows a failure.
     */
    private Throwable initial_Cause = null;
 
    // starts here => from ClientSubcontract
    public IOR marshal() {
	// Returns the original IOR, not locatedIOR, so forward targets are not written out when this
	// reference is marshalled.
	return ior ;
    }

    /**
     * Resets locatedIOR and isDirect so that a later setOrb or retry works out needLocateRequest
     * again for the new IOR.
     */
    public void unmarshal( IOR ior ) {
	this.ior   = ior;
	this.locatedIOR = ior;
	isDirect = false;

	if (Trc.enabled()) {
	    Trc.warn("ior and locatedIOR=",(ior==null? null:ior.stringify()),ior, CLASS, "unmarshal:279") ;
	}
    }

    public IOR getInitialIOR() {
	return ior;
    }

    /**
     * With a WLM plugin, the IOR stored for this delegate in the PI current wins; locatedIOR is
     * used when there is no plugin or the PI current holds nothing.
     */
    public final IOR locatedIOR() {
	IOR ior = null;
	if (null != WLMClient) {
	     ior = piCurrent.getIOR(this);
	     if(Trc.enabled()) {
		 Trc.warn("<piCurrent.getIOR",ior,CLASS,"locatedIOR:306");
	     }
	}
	if (ior == null) {
	     ior = locatedIOR;
	}
	return ior;
    }

    /**
     * WLM setup runs once per delegate and only when ior is already set. If initialize returns
     * false, WLMClient is put back to null and the delegate behaves as if no plugin existed. PMI
     * and retry settings are read every time.
     */
    public void setOrb( com.ibm.CORBA.iiop.ORB orb ) {
	this.orb = orb;

	if (Trc.enabled()) {
	    Trc.begin(Trc.FINEST,CLASS, "setOrb (ORB):331");
	}

   	if (ior != null) {
            
             if (WLMClient == null ) {
                WLMClient = orb.getWLMPlugin();

                if (WLMClient != null) {
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINER,
                                 ">WLMClient.initialize", 
                                 CLASS, 
                                 "setOrb (ORB):344");
                    }
    
                    // piCurrent is fetched only after the plugin accepts this delegate, so it is
                    // non-null whenever WLMClient is non-null.
                    if (WLMClient.initialize(this, ior)) {
                        piCurrent = ((InterceptorManager)orb.getInterceptorManager()).getPICurrent();
                    } else {
                        WLMClient = null;
                    }

                    if (Trc.enabled()) {
                        Trc.info(Trc.FINER,
                                 "<WLMClient.initialize",
                                 piCurrent,
                                 CLASS,
                                 "setOrb (ORB):354");
                    }
                }
           }
           else {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINER,
                             "WLMClient already initialized", 
                             CLASS,
                             "setOrb (ORB):364");
                }
           }
            // A previous locate that showed the IOR to be direct suppresses further locate
            // requests.
            if (!isDirect) {
	      needLocateRequest = orb.getLocateRequest();
	    }
   	}
	pmiServer = orb.getPMIServer();
	setRetries();

	if (Trc.enabled()) {
	    Trc.complete(Trc.FINEST,CLASS, "setOrb (ORB):380");
	}

    }

    /**
     * Copies the ORB's retry limit and delay into this delegate.
     */
    private final void setRetries(){
	requestRetriesCount = orb.getRequestRetriesCount();
	requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    /**
     * Each pass of the loop sends the request once. The method then returns the response, returns
     * null for one-way calls, throws, throws RemarshalException after caching the request, or
     * calls reInvoke with a new target and loops.
     */
    public ClientResponse invoke( ClientRequest  request )
	throws RemarshalException {
	Throwable caught = null;
	ClientResponse response = null;

	ClientRequestImpl clientRequestImpl = (ClientRequestImpl)request;

	IOR targetIOR = null;

	boolean isAddressingModeRequest = false;

	if (Trc.enabled()) {
	    Trc.begin(Trc.FINE, CLASS, "invoke:414");
	}
	
	while (true) {
	    		targetIOR = null;
	    try {
		try{

			// A failure stored earlier on the request is rethrown here, so it reaches the
			// interceptors the same way as a send failure.
			clientRequestImpl.throwCachedException();
   
			response = request.invoke();
		} catch( Throwable e1 ) {
		// Any Throwable is kept for the interceptors; ThreadDeath alone is rethrown at once.
		caught = e1;
			Trc.ffdc("Caught Throwable_1"+e1,CLASS,"invoke:427");
			if (e1 instanceof ThreadDeath)
	   			throw (ThreadDeath)e1;
		}

		// Rethrows the pending failure, or whatever an interceptor replaced it with:
		// ForwardRequest lands in the ForwardRequest handler below, SystemException in the
		// SystemException handler.
		intercept(request, response, caught);

		// A one-way call has no reply to inspect, so it returns as soon as the plugin has been
		// told.
		if (request.isOneWay()) {
		    // We only notify WLMPlug for one way calls at this time
		    if (WLMClient != null) {
			IOR ior = piCurrent.getIOR(this);
			if (Trc.enabled()) {
			    Trc.info(Trc.FINER, ">WLMClient.postInvoke",ior,CLASS,"invoke:438");
			}
			WLMClient.postInvoke(this,ior);
		    }
			if (Trc.enabled()) {
			    Trc.complete(Trc.FINE, "one-way",CLASS,"invoke:442");
			}
		    return null;
		}

		// Partner codebase and version are recorded on the connection before the reply is
		// examined.
		consumeServiceContexts(response);

		Connection connection = null;
		// The connection is marked at most once, after a reply that is not a forward or an
		// addressing-mode request, carries no system exception or one completed YES, and targets a
		// non-bootstrap IOR. Failures here are traced and ignored.
		if (!orb.useChannelFramework()) {
                    try {
  		        connection = ((IIOPInputStream)response).getConnection();
                        if (connection != null 
                            && 
                            !connection.isPostInitialRequestContexts() 
                            && 
                            !response.isLocationForward() 
                            && 
                            !((ClientResponseReader)response).isNeedsAddressingMode() 
                            && 
                            (
                                !response.isSystemException() || response.getSystemException().completed==CompletionStatus.COMPLETED_YES
                            ) 
          		    && 
                            !this.ior.isBootstrap() 
                            ) {
			      //this compound boolean condition is entered once per connection in the life of an ORB.
        		      connection.setPostInitialRequestContexts();
      		        }
                    } 
                    catch(Throwable e1) {
                    Trc.ffdc("Caught Throwable_2"+e1,CLASS,"invoke:469");
                      if (e1 instanceof ThreadDeath) 
                         throw (ThreadDeath) e1;
                    }
		}
		   
		// Without WLM the forward target goes into locatedIOR, so later requests from this
		// delegate go straight to it.
		if(response.isLocationForward()) {	
		    // can be multiple forwards  or forward->
		    // addressing mode->
		    // reference data request->
		    // system exception 

		    targetIOR = response.getForwardedIOR();
		    
		    if (Trc.enabled()) {
			Trc.info(Trc.FINER, "isLocationForward to", (targetIOR==null?null:targetIOR.stringify()),targetIOR,CLASS,"invoke:480");
		    }

			if (WLMClient != null) {  
			    if (Trc.enabled()) {
			       Trc.info(Trc.FINER,
                                        ">piCurrent.setIOR", 
                                        CLASS, 
                                        "invoke:483");
			    }
			piCurrent.setIOR(this,targetIOR);
		    } 
		    else {		
			locatedIOR = targetIOR;
		    }
		} else if (((ClientResponseReader)response).isNeedsAddressingMode()) {
		    // The client will re-create IIOP request message
		    // using the new addressing mode..
		    connection = ((IIOPInputStream)response).getConnection();
		    // The reply asks for another addressing disposition. It is stored on the connection,
		    // and the flag forces a remarshal below because the already-built message uses the old
		    // addressing.
		    connection.setAddressingDisposition(((ClientResponseReader)response).getAddressingDisposition());
		    isAddressingModeRequest = true;

		    // This is an internal retry!!..so getting forwarded IOR is ok..
		    targetIOR = locatedIOR();
		    
		    if (Trc.enabled()) {
			Trc.info(Trc.FINER, "isNeedsAddressingMode", targetIOR, CLASS, "invoke:497");
		    }
		} else if (response.isSystemException()) {
		    // With WLM, the plugin decides. If it throws or returns null, the response is returned
		    // unchanged, and the caller sees the system exception.
		    SystemException se = response.getSystemException();

		    if (Trc.enabled()) {
			Trc.info(Trc.FINER, "isSystemException", se.toString(),CLASS,"invoke:501");
		    }

		    if (WLMClient != null) {
			IOR ior = piCurrent.getIOR(this);
			if (Trc.enabled()) {
			    Trc.info(Trc.FINER, ">WLMClient.handleRemoteException",ior,CLASS,"invoke:506");
			}
			try {
			    targetIOR = WLMClient.handleRemoteException(this,ior,se);
			} catch (Exception e1 ) {
			    // don't retry -- this is behaving as if there was nothing to be caught
			    if (Trc.enabled()) {
				Trc.warn(e1,CLASS,"invoke:512");
				Trc.complete(Trc.FINE, CLASS, "invoke:513");
			    }
			    return response;
			}

			if (Trc.enabled()) {
			    Trc.warn("<WLMClient.handleRemoteException", (targetIOR==null? null:targetIOR.stringify()),targetIOR,CLASS,"invoke:519");
			}

			if (targetIOR == null ) {
			    if (Trc.enabled()) {
				Trc.complete(Trc.FINE, CLASS, "invoke:522");
			    }
			    return response;
			}
		                if (Trc.enabled()) {
				    Trc.warn(">piCurrent.setIOR",targetIOR,CLASS,"invoke:526");
				}
			piCurrent.setIOR(this,targetIOR);
		    }
		    else if (request.getRetryCount() < requestRetriesCount && exceptionIsRetryable(se)) {
			// Without WLM, only exceptionIsRetryable failures are retried. With
			// requestRetriesCount 2, failures at counts 0 and 1 are retried and the third is
			// returned.
			request.incRetryCount();
			// Retries go back to the original ior, and a fresh locate is requested unless the last
			// locate was direct.
			targetIOR = ior;
			if (ior != null) {
			    if (!isDirect) {
				needLocateRequest = orb.getLocateRequest();
			    }
			} 
			if (requestRetriesDelay > 0) {
			    if(Trc.enabled()) {
				Trc.warn("Sleeping: Delay("+(requestRetriesDelay)+")",CLASS,"invoke:544");
			    }
			    _CDSleep(requestRetriesDelay);
			}
		    }
		}
	} 
	catch (ForwardRequest frequest) {
	    // An interceptor raised ForwardRequest; the forward object becomes the retry target, and
	    // locatedIOR is left unchanged.
	    if (Trc.enabled()) {
		Trc.warn(frequest.toString(), CLASS, "invoke:554");
	    }
	    targetIOR = orb.objectToIOR(frequest.forward);
	    if (Trc.enabled()) {
		Trc.warn("ForwardRequest to", (targetIOR==null? null:targetIOR.stringify()),targetIOR,CLASS,"invoke:558");
	    }
	} 
	catch(SystemException se) {
	    // Thrown system exceptions: COMM_FAILURE with that minor code is retried against ior while
	    // the count allows; anything else is rethrown unless the WLM plugin returns a new target.
	    if (Trc.enabled()) {
		Trc.warn(se, CLASS, "invoke:562");
	    }
	    // Retry transport errors with minor code 1229124368
	    if (request.getRetryCount() < requestRetriesCount &&
		se instanceof COMM_FAILURE && ((COMM_FAILURE)se).minor == 1229124368 ) {
		request.incRetryCount();
		targetIOR = ior;
	    } else {
		// Without a plugin, there is nothing left to try.
		if(WLMClient == null) {
		    throw se;
		}
		IOR ior = piCurrent.getIOR(this);
		if (Trc.enabled()) {
		    Trc.warn(">WLMClient.handleRemoteException", ior, CLASS,"invoke:573");
		}
		targetIOR = WLMClient.handleRemoteException(this,ior,se);
		if (Trc.enabled()) {
		    Trc.warn("<WLMClient.handleRemoteException", (targetIOR==null? null:targetIOR.stringify()),targetIOR,CLASS,"invoke:578");
		} 
  		if (targetIOR == null) {
		    throw se;
		} 
		piCurrent.setIOR(this,targetIOR);
	    } 
	} // system exception
	
	// A null target means no retry applies, so the last response is handed back.
	if (targetIOR == null) {
	    if (WLMClient != null) {
		IOR ior = piCurrent.getIOR(this);
		if (Trc.enabled()) {
		    Trc.info(Trc.FINER, ">WLMClient.postInvoke",ior,CLASS,"invoke:629");
		}
	    }
	    if (Trc.enabled()) {
		Trc.complete(Trc.FINE, CLASS, "invoke:633");
	    }

	    return response;
		}
	// remarshal when a locate or a new addressing mode is needed,
	// or the request cannot be resent as it is
	if (needLocateRequest
	||
		isAddressingModeRequest
	||
		!clientRequestImpl.isMarshalComplete()
	||
	    (clientRequestImpl.isFragmentable()
	     &&
	     clientRequestImpl.isFirstFragSent())) { 
	// The retry IOR and the per-thread cache entry let the createRequest that the stub calls next
	// rebuild the request with the same retry count and target.
	request.setRetryIOR(targetIOR);
	threadCache.put(Thread.currentThread(),request);
	throw new RemarshalException();
	} 
	else {
            // The request can be resent as it is, so it goes to the new target and the loop runs
            // again.
            request.reInvoke(targetIOR);
        }
    }
}

// subcontract invoke(object, stream)
    public InputStream invoke(org.omg.CORBA.Object self , OutputStream s)
	throws ApplicationException , RemarshalException {
	// Stub entry point: the stream must be a ClientRequest from createRequest, and the reply is
	// translated into the portable exceptions a stub expects.
	if (Trc.enabled()) {
	    Trc.begin2(Trc.FINE,(self==null ? null : self.getClass()), (s==null ? null : s.getClass()),CLASS, "invoke:667");
	}

	ClientRequest request = (ClientRequest)s;
	ClientResponse response = invoke(request);

	// The start time was stamped in createRequest; the difference is taken after invoke returns.
	if (pmiServer != null) {
	    long now = System.currentTimeMillis();
	    long marshalTime = now - request.getMarshalStartTime();
	    pmiServer.postRequestMarshalling(marshalTime);
	}

	if (request.isOneWay()) {
	    if (Trc.enabled()) {
		Trc.complete(Trc.FINE, "one-way", CLASS, "invoke:683");
	    }
	    ((ClientRequestImpl)s).releaseBuffer();
	    return null;
	}

	if (response.isSystemException()) {
	    Connection connection = null;
		       
	    SystemException   se = response.getSystemException();
	    Trc.ffdc("Received SystemException "+se,CLASS,"invoke:693");
	    // A server-sent UnknownExceptionInfo context holds a CDR-encoded Throwable value. It is
	    // decoded and thrown wrapped in UnknownException, with the system exception's non-empty
	    // message copied into it. If decoding fails, the original system exception is thrown
	    // instead.
	    ServiceContext sc = response.getServiceContext(UnknownExceptionInfo.value);
	    if (sc != null) {          
		byte[] data = sc.getContextData();
		try {
		    connection = ((IIOPInputStream)response).getConnection();
		} catch( Throwable e ) {
		    Trc.ffdc("Caught Throwable "+e,CLASS,"invoke:705");
		    if (e instanceof ThreadDeath) 
			throw (ThreadDeath) e;
		} 
		// The stream is tied to the reply's connection when one is available, and its GIOP version
		// is set from the reply before the endian flag is consumed.
		CDRInputStream in = (CDRInputStream)com.ibm.CORBA.iiop.ORB.createCDRInputStream((com.ibm.CORBA.iiop.ORB)orb, data, data.length, connection);
		((com.ibm.rmi.iiop.CDRInputStream)in).setGIOPVersion(response.getGIOPMajor(), response.getGIOPMinor(), true);
		in.consumeEndian();

		Throwable myex = null;
		try {
		    myex = (Throwable)(in.read_value());
		    if (myex!=null) {
			Trc.ffdc("Throwable from UnknownExceptionInfo "+myex,CLASS,"invoke:726");
		    }
		    if( se != null && se.getMessage() != null && se.getMessage().length() > 0 ) {
		        setDetailMessage(myex, se.getMessage());
		    }
		}
		catch( ThreadDeath th ) {
		    Trc.ffdc("Caught ThreadDeath "+th,CLASS,"invoke:739");
		    throw th;
		}
		catch( Throwable t ) {
		    Trc.ffdc("Caught Throwable "+t,CLASS,"invoke:743");
		    throw se; 
		}
		throw new UnknownException(myex);
	    } 

		       

	    // MARSHAL with minor 0 drives suidRetry: at 0, with a partner for which useOldRepID holds,
	    // it becomes 1 and a remarshal is forced. Any later pass sets it to 2 and throws. No shown
	    // code resets it.
	    if ((se instanceof MARSHAL) && ((se.minor==0) && (suidRetry < 2))) {
		PartnerVersion dest=null;
		try {
		    dest = ((IIOPInputStream)response).getConnection(); 
		} catch( Exception e ) {
		    Trc.ffdc(e,CLASS,"invoke:764");
		    suidRetry = 2; // do not retry on unable to get connection
		}
		if (dest != null) {
		    if ((suidRetry == 0) && PartnerVersionUtil.useOldRepID(dest.getPartnerMajor(),dest.getPartnerMinor())) {
			// retry once with old repository ids
			suidRetry = 1;
			throw new RemarshalException();
		    } 
		    suidRetry = 2;
		} 
	    }
	    throw se;
	} 

	// The repository id and the reply stream go into ApplicationException, and the stub unmarshals
	// the user exception from that stream.
	if (response.isUserException()) {

	    throw new ApplicationException(response.peekUserExceptionId(),(InputStream)response);
	} 

	// Reached when invoke returned a forward reply whose forwarded IOR was null; the stub is told
	// to remarshal.
	if (response.isLocationForward()) {
	    throw new RemarshalException();
	} 

	if (Trc.enabled()) {
	    Trc.complete(Trc.FINE, CLASS, "invoke:790");
	}
	((ClientRequestImpl)s).releaseBuffer();
	return (InputStream)response;
    }

    /**
     * Per-delegate state of the old-repository-id retry: 0 not tried, 1 retry sent, 2 no further
     * retries.
     */
    private int suidRetry;

    /**
     * Writes Throwable's private detailMessage field by reflection inside a privileged block, then
     * restores its accessibility flag. A failure is only traced, so the exception keeps its own
     * message.
     */
    private void setDetailMessage(final Throwable th, final String newMessage ) {
        AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    try {
                        Field detailMessageField = java.lang.Throwable.class.getDeclaredField("detailMessage");
                        boolean accessible = detailMessageField.isAccessible(); 
                        detailMessageField.setAccessible(true);
                        detailMessageField.set(th, newMessage);
                        detailMessageField.setAccessible(accessible);
                    } 
		            catch( Exception e ) {
		                Trc.ffdc("Caught Exception "+e,CLASS,"setDetailMessage:813");
		            }
                    return null;
                }
            }
        );
    }

    /**
     * Runs the client receive interception points. If an interceptor throws, the new exception
     * replaces the pending one and the points run again as receive_exception, until a pass
     * completes. Example: a reply carrying a system exception and an interceptor throwing
     * ForwardRequest leads to receive_other with the forward, and then the ForwardRequest is
     * rethrown.
     */
    private void intercept(ClientRequest clientRequest,
			   ClientResponse clientResponse,
			   Throwable finalPendingException)
	throws ForwardRequest {

	InterceptorManager im = (InterceptorManager)(orb.getInterceptorManager());
	// With no client interceptors, only the rethrow at the end applies.
	if (im.haveClientInterceptors()) {

	    ClientRequestInfoImpl info =
		((ClientRequestImpl)clientRequest).getClientRequestInfo();
	    info.setReply(clientResponse);

	    // A send failure has priority; otherwise the exception carried in the reply is reported. A
	    // user exception from the reply is reported but never rethrown here, since
	    // finalPendingException only takes send failures and interceptor throws.
	    Throwable workingException = finalPendingException;

	    while (true) {
		if (workingException == null) {
		    if (clientResponse != null) {
			if (clientResponse.isSystemException()) {
			    workingException =
				clientResponse.getSystemException();
			} else if (clientResponse.isUserException()) {
			    workingException =
				clientResponse.getUserException();
			}
		    }
		}
		try {
		    if (workingException != null) {
			if (workingException instanceof ForwardRequest) {
			    info.setLocationForward(
				((ForwardRequest)workingException).forward);
			    im.iterateReceiveOther(info);
			} else {
			    info.setException (workingException);
			    im.iterateReceiveException(info);
			}
		    } else if (clientResponse != null &&
			       clientResponse.isLocationForward()) {
			info.setLocationForward(null);
			im.iterateReceiveOther(info);
		    } else {
			// One-way calls have no reply, so receive_other is used instead of receive_reply.
			if (clientRequest.isOneWay()) {
			    im.iterateReceiveOther(info);
			} else {
			    im.iterateReceiveReply(info);
			}
		    }
		    break;
		} catch (Throwable t) {
		    // A system exception raised by an interceptor takes the previous completion status, or
		    // COMPLETED_YES after a user exception, because the server already ran the call.
		    if (workingException != null && t instanceof SystemException) {
			if (workingException instanceof SystemException) {
			    ((SystemException)t).completed
				= ((SystemException)workingException).completed;
			} else if (workingException instanceof UserException) {
			    ((SystemException)t).completed
				= CompletionStatus.COMPLETED_YES;
			} 
		    }
		    workingException = t;
		    finalPendingException = t;
		}
	    } // while
	}

	// Runtime exceptions and ForwardRequest are rethrown as they are; any other checked Throwable
	// is wrapped in UNKNOWN with COMPLETED_MAYBE.
	if (finalPendingException != null) {
	    if (finalPendingException instanceof RuntimeException) {
		throw (RuntimeException)finalPendingException;
	    } else if (finalPendingException instanceof ForwardRequest) {
		throw (ForwardRequest)finalPendingException;
	    } else {
		Trc.ffdc(finalPendingException.toString()+finalPendingException, CLASS, "intercept:901");
		throw new org.omg.CORBA.UNKNOWN(
			"Unexpected exception found while rethrowing pending exception after processing client-side response interceptor: " +
			finalPendingException.getMessage(),
				1229127331,
				org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
	    }
	}
    }

    /**
     * When the channel framework is in use and a connection exists, no contexts are read.
     * Otherwise the codebase context and the version context are stored on the connection;
     * contexts are still parsed when there is no connection, but nothing is stored.
     */
    public final void consumeServiceContexts(ClientResponse response)
    {
	ServiceContext[] contexts = response.getServiceContextList();
	Connection conn = ((IIOPInputStream)response).getConnection();
       
	    
	int length = contexts.length;
	if (conn != null ){
	    if (orb.useChannelFramework()){
		return;
	    }   
	}

	for (int i = 0; i < length; i++) {
            switch (contexts[i].getId()) {
		case SendingContextRunTime.value:
		    // codebase of the partner
	            byte[]      data = contexts[i].getContextData();
		    if (conn != null) {
	            conn.setCodeBaseRefByteArray(data);
		    }
		    break;

		// Version encapsulation: endian flag, then an unsigned short RMI-IIOP version, then an
		// unsigned long packed ORB version split by PartnerVersionUtil.
		case 1229081874       : 
		    // partner ORB version and RMI-IIOP version
		    data = contexts[i].getContextData();
		    CDRInputStream vin = orb.newInputStream(data, data.length); 

		    vin.consumeEndian();
		    short iiopRMIVer = vin.read_ushort();
	            int REVOrJVM;
		    REVOrJVM = vin.read_ulong();

		    short newMajor;
		    short newMinor;

		    newMajor = PartnerVersionUtil.unpackMajor(REVOrJVM);
		    newMinor = PartnerVersionUtil.unpackMinor(REVOrJVM);
     
		    if(conn != null){
			// A packed value of 0 is recorded as the getORB11 major with minor 0 instead of the
			// unpacked fields.
			if (REVOrJVM == 0) {
			    newMajor = PartnerVersionUtil.getORB11();
			    conn.setPartnerVersion(newMajor, (short)0, iiopRMIVer);
			}
			else{
			    conn.setPartnerVersion(newMajor, newMinor, 
			    		       iiopRMIVer);
			}
		    }
		    break;

		default:
		    break;
	    }
	}
    }

    /**
     * Convenience form with no DII Request attached.
     */
    public ClientRequest createRequest( org.omg.CORBA.Object self ,
					String operation ,
					boolean responseExpected ) {
	return createRequest( self , operation, responseExpected , null ) ;
    }

    // WLM specific createRequest call 
    private ClientRequest createRequest(org.omg.CORBA.Object self, IOR ior, String operation, boolean responseExpected, Request request, boolean retry) {
	// Returns null instead of throwing. For a TRANSIENT the recorded cause is its own cause, left
	// as before when it has none; any other exception is recorded itself.
	ClientRequest cr = null;

	try {
	    if (WLMClient != null) {
		cr = _createRequest_WLM(self, ior, operation, responseExpected, request, retry);

	    } else {
		cr = _createRequest(self,ior,operation,responseExpected,request);
	    }
	} catch(Exception e) {
	    if (Trc.enabled()) {
		Trc.warn(e.toString(), " for ",ior,CLASS,"createRequest:1026");
		}

        if (e instanceof TRANSIENT) {
        	Throwable ex = e.getCause();
        	if (ex != null)
        		initial_Cause = ex;
        }
        else
        	initial_Cause = e;
	}

	return cr;

    }

    /**
     * Consumes any request that invoke cached for this thread, then tries the retry IOR (or
     * locatedIOR) first and the original ior second. If both yield null, it throws TRANSIENT with
     * COMPLETED_NO and the recorded cause.
     */
    public ClientRequest createRequest( final org.omg.CORBA.Object  self ,
        				final String        operation ,
        				final boolean       responseExpected ,
        				Request request ) {
	if (Trc.enabled()) {
	    Trc.begin2(Trc.FINE,(self==null ? null : self.getClass()),operation,CLASS,"createRequest:1073");
	}

	ClientRequest retryRequest;
	int retryRequestCount = 0;
	IOR retryIOR = locatedIOR;
	boolean isRetry = false;

	// remove, not get, so a cached request steers exactly one following createRequest on this
	// thread.
	retryRequest = (ClientRequest)threadCache.remove(Thread.currentThread());
	if (retryRequest != null) {
	    retryRequestCount = retryRequest.getRetryCount();
	    retryIOR = retryRequest.getRetryIOR();
	    isRetry = true;
	}

	ClientRequest cr = null;

	cr = createRequest(self,retryIOR,operation,responseExpected,request,isRetry);
	if (cr == null) {
	   if (Trc.enabled()) {
		Trc.info(Trc.FINE, "retry with ior ", ior,CLASS,"createRequest:1098");
	   }
	   cr = createRequest(self,ior,operation,responseExpected,request,isRetry);
	}
	if (cr == null) {
		TRANSIENT t = new TRANSIENT("initial and forwarded IOR inaccessible",
                			1229127175,
                			CompletionStatus.COMPLETED_NO);
   		if (initial_Cause != null)
   			t.initCause(initial_Cause);
   			
   		throw t;
   		}

	// Carrying the count over makes the retry limit span remarshals; new calls start at 0.
	cr.setRetryCount(retryRequestCount);

	if (pmiServer != null) {
	    cr.setMarshalStartTime(System.currentTimeMillis());
	}

	if (Trc.enabled()) {
	    Trc.complete(Trc.FINE, CLASS, "createRequest:1124");
	}
	return cr;                                                      
    }

    /**
     * Both releaseReply forms do nothing.
     */
    public final  void releaseReply( ClientResponse response ,
				     String operation ,
				     Exception e ) 
    throws WrongTransaction , SystemException {
    }

    public void releaseReply( org.omg.CORBA.Object own , InputStream service ) {
    }

    /**
     * The other object is unwrapped from a DynamicStub first. The same delegate means true; a
     * delegate of another class means false; otherwise the original IORs are compared, not the
     * located ones.
     */
    public final boolean is_equivalent(org.omg.CORBA.Object thisObj, org.omg.CORBA.Object other){
	if (Trc.enabled()) {
	    Trc.begin2(Trc.FINEST,(thisObj==null ? null : thisObj.getClass()),(other==null ? null : other.getClass()),CLASS,"is_equivalent:1176");
	}
	if (other == null) {
	    if (Trc.enabled()) {
		Trc.complete(Trc.FINEST, "false", CLASS, "is_equivalent:1180");
	    }
	    return false;
	} 
	else {
	    ObjectImpl object;
	    if ( other instanceof DynamicStub ) {
		object = ((DynamicStub)other).getStub();
	    } 
	    else {
		object = (ObjectImpl)other;
	    }
	    ClientSubcontract delegate = 
		(ClientSubcontract)(object._get_delegate());

	    if (delegate == this) {
		if (Trc.enabled()) { 
		    Trc.complete(Trc.FINEST, "true", CLASS, "is_equivalent:1193");
		}
		return true;
	    } 
	    else if (!(delegate instanceof ClientDelegate)) {
		if (Trc.enabled()) { 
		    Trc.complete(Trc.FINEST, "false", CLASS, "is_equivalent:1198");
		}
		return false;
	    }

	    boolean result = ior.isEquivalent( delegate.marshal());
	    if (Trc.enabled()) {
		Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "is_equivalent:1204");
	    }
	    return result;

	}
    }

    /**
     * Uses the hash code of the stringified original IOR, made non-negative, reduced modulo
     * maximum+1. Example: hash code -17 and maximum 9 give 17 % 10 = 7; a negative maximum is
     * treated as 0, giving 0.
     */
    public final int hash(org.omg.CORBA.Object obj,
			  int maximum) {
	int intIOR = ior.stringify().hashCode() ;
	if (maximum<0) {
	    maximum = 0;
	} // no OBJ_ADAPTER exception from here

	if (intIOR<0) {
	    intIOR = -intIOR ;
	}

	return ( intIOR%(maximum+1) ) ;
    }

    /**
     * Duplicate returns the same object, and release does nothing.
     */
    public final org.omg.CORBA.Object duplicate( org.omg.CORBA.Object obj ) {
	return obj ;
    }

    public final void release( org.omg.CORBA.Object self ) {
    }

    /**
     * DII requests are wrapped in RequestImpl with this delegate's ORB; this form passes no
     * exception or context lists.
     */
    public final Request create_request(org.omg.CORBA.Object self,
					Context ctx,
					String operation,
					NVList arg_list,
					NamedValue result){
	return new RequestImpl(orb,self,ctx,operation,arg_list,result,null,null);
    }


    public Request request(org.omg.CORBA.Object self, String operation) {
	if (Trc.enabled()) {
	    Trc.begin2(Trc.FINE,(self==null ? null : self.getClass()),operation,CLASS,"request:1293");
	}
	if (Trc.enabled()) {
	    Trc.complete(Trc.FINE, CLASS, "request:1295");
	}
	return new RequestImpl(orb,self,null,operation,null,null,null,null);
    }

    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
	return orb ;
    }

    public final Request create_request( org.omg.CORBA.Object self,
					 Context ctx,
					 String operation,
					 NVList arg_list,
					 NamedValue result,
					 ExceptionList exceptions,
					 ContextList contexts) {
	return new RequestImpl(orb,self,ctx,operation,arg_list,result,exceptions,contexts);
    }

    /**
     * A system exception in the reply is thrown. RemarshalException is handled by calling again,
     * which lets createRequest pick up the cached retry state.
     */
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
	if (Trc.enabled()) {
	    Trc.begin1(Trc.FINEST,(self==null ? null : self.getClass()),CLASS,"get_interface_def:1350");
	}

	ClientRequest request = createRequest( self , "_interface" , false ) ;
	try {
	    ClientResponse response = invoke( request ) ;
	    if( response.isSystemException() ) {
		throw response.getSystemException() ;
	    } 
	    if (Trc.enabled()) {
		Trc.complete(Trc.FINEST, CLASS, "get_interface_def:1362");
	    }
	    return response.read_Object() ;
	} 
	catch( RemarshalException e ) {
	    if (Trc.enabled()) {
		Trc.warn(e.toString(), CLASS, "get_interface_def:1367");
	    }
	    return get_interface_def(self);
	}       
    }

    /**
     * Answers locally: destination matches the IOR's type id or one of the stub's _ids. self must
     * be an ObjectImpl.
     */
    protected final boolean is_a_byRepid(org.omg.CORBA.Object self ,
                                         String                destination )
    {
	String[] ids = ((ObjectImpl)self)._ids();
	if( destination.equals( ior.getTypeId() ) ) {
	    return true; 
	}
	for( int i=0; i < ids.length; i++ ) {
	    if( destination.equals( ids[i] ) ) {
		return true ;
	    }
	} 

	return false ;
    }


    public boolean is_a( org.omg.CORBA.Object self , String destination ) {
	if (Trc.enabled()) {
	    Trc.begin2(Trc.FINEST,destination,(self==null ? null : self.getClass()),CLASS,"is_a:1404");
	}

	// The local check avoids a remote call for types the stub or IOR already names.
	if( is_a_byRepid( self , destination ) ) {
	    if (Trc.enabled()) {
		Trc.complete(Trc.FINEST, "true", CLASS, "is_a:1410");
	    }
	    return true;
	}

	boolean answer = is_a_byServer( self , destination ) ;
	if (Trc.enabled()) {
	    Trc.complete(Trc.FINEST, String.valueOf(answer), CLASS, "is_a:1416");
	}
	return answer;
    }

    /**
     * Looks for destination's index in the shared static isACache, then in this delegate's true
     * and false lists. On a miss it sends _is_a and caches the reply. The vector is only appended
     * to, so an index keeps pointing to the same string.
     */
    protected final boolean is_a_byServer(org.omg.CORBA.Object self ,
                                          String destination )
    {

        int destStringIndex;
        int i;

	destStringIndex = isACache.indexOf(destination);
	if (destStringIndex > -1) {
	    for (i=0; i<numTrues; i++) {
		if (destStringIndex == isATrues [i]) {
                    if (Trc.enabled()) {
			Trc.info(Trc.FINEST, "cached true", CLASS, "is_a_byServer:1434");
		    }
		    return true;
		}
	    }
	    for (i=0; i<numFalses; i++) {
		if (destStringIndex == isAFalses [i]) {
                    if (Trc.enabled()) {
			Trc.info(Trc.FINEST, "cached false", CLASS, "is_a_byServer:1441");
		    }
		    return false;
		}
	    }
	}
	ClientRequest request = createRequest( self , "_is_a" , false ) ;
	request.write_string( destination ) ;

	try {
	    ClientResponse response = invoke( request ) ;
	    if( response.isSystemException() ) {
		throw response.getSystemException() ;
	    } 
	    boolean b =  response.read_boolean() ;
	    addDestStringToCache(destination, b, destStringIndex);
	    return b;
	} 
	catch( RemarshalException e ) {
	    if (Trc.enabled()) {
		Trc.warn(e.toString(), CLASS, "is_a_byServer:1466");
	    }
	    // Remarshal restarts from is_a, so the local check runs again before a new server call.
	    return is_a(self,destination);
	}   
    }

    /**
     * Index -1 means the string is new: it is appended to the shared vector and its position is
     * used. A full list grows to n*3/2+1, e.g. from 10 to 16 slots.
     */
    private void addDestStringToCache(String destString, boolean b, int destStringIndex) {

	if (destStringIndex == -1) {
	    synchronized (isACache) {
		isACache.addElement(destString);
		destStringIndex = isACache.size() -1;
	    }
	}
	if (b) {
	    synchronized (syncObjectTrue) {
		if (numTrues == isATrues.length) {
		    int[] grow = new int[numTrues * 3 / 2 + 1];
		    System.arraycopy(isATrues, 0, grow, 0, isATrues.length);
		    isATrues = grow;
		}
		isATrues[numTrues++] = destStringIndex;
	    }
	} else {
	    synchronized (syncObjectFalse) {
		if (numFalses == isAFalses.length) {
		    int[] grow = new int[numFalses * 3 / 2 + 1];
		    System.arraycopy(isAFalses, 0, grow, 0, isAFalses.length);
		    isAFalses = grow;
		}
		isAFalses[numFalses++] = destStringIndex;
	    }
	}
    }

    /**
     * OBJECT_NOT_EXIST and OBJ_ADAPTER, whether carried in the reply or thrown, answer true. Any
     * other system exception is rethrown, and a normal reply gives the server's boolean.
     */
    public boolean non_existent( org.omg.CORBA.Object self ) {
	if (Trc.enabled()) {
	    Trc.begin1(Trc.FINEST,(self==null ? null : self.getClass()),CLASS,"non_existent:1522");
	}

        try {
            ClientResponse response = 
		invoke( createRequest( self , "_non_existent" , false ) ) ;
		if( response.isSystemException() ) {
			SystemException se = response.getSystemException();
			if (se instanceof OBJECT_NOT_EXIST) {
				if (Trc.enabled()) {
					Trc.info(Trc.FINER,se.toString(),CLASS,"non_existent:1533");
				}
				return true;
			}
			else if (se instanceof OBJ_ADAPTER) {
    				if (Trc.enabled()) {
					Trc.info(Trc.FINER,se.toString(),CLASS,"non_existent:1539");
				}
				return true;		
			}
			Trc.ffdc(se,CLASS,"non_existent:1543");
			throw se;
		}
		boolean b = response.read_boolean();
		if (Trc.enabled()) {
	    	Trc.complete(Trc.FINEST, String.valueOf(b), CLASS, "non_existent:1549");
		}
		return b;
    	} 
    	catch( RemarshalException e ) {
		if (Trc.enabled()) {
		    Trc.warn(e.toString(), CLASS, "non_existent:1554");
		}
		// Remarshal re-runs the whole check, and createRequest consumes the cached retry state.
		boolean b = non_existent( self );
		if (Trc.enabled()) {
		    Trc.complete(Trc.FINEST, String.valueOf(b), CLASS, "non_existent:1558");
		}
		return b;
    	}
    	catch( SystemException se ) {	
		if (se instanceof OBJECT_NOT_EXIST) {
			if (Trc.enabled()) {
				Trc.info(Trc.FINER,se.toString(),CLASS, "non_existent:1565");
			}
			return true;
		}
		else if (se instanceof OBJ_ADAPTER) {
    			if (Trc.enabled()) {
				Trc.info(Trc.FINER,se.toString(),CLASS, "non_existent:1571");
			}
			return true;		
		}
		Trc.ffdc(se,CLASS,"non_existent:1575");
		throw se;
   	} 
    }


    public OutputStream request( org.omg.CORBA.Object self ,
                                 String            operation , 
                                 boolean           responseExpected )
    {
	if (Trc.enabled()) {
	    Trc.begin2(Trc.FINEST,operation,(self==null ? null : self.getClass()),CLASS,"request:1610");
	}
	if (Trc.enabled()) {
	    Trc.complete(Trc.FINEST, CLASS, "request:1612");
	}
	// The created request is returned as the stream the stub marshals arguments into before
	// passing it to invoke(Object, OutputStream).
	return (OutputStream) createRequest( self , operation , !responseExpected ) ;
    }
    // ends here => from ClientSubcontract

    // starts here => from com.ibm.CORBA.iiop.ClientSubcontract
    public boolean is_local(org.omg.CORBA.Object object) {
	// This delegate always reports the target as remote.
	if (Trc.enabled()) {
	    Trc.begin1(Trc.FINEST,(object==null ? null : object.getClass()),CLASS,"is_local:1633");
	}
	if (Trc.enabled()) {
	    Trc.complete(Trc.FINEST, "false", CLASS, "is_local:1635");
	}
	return false;
    }

    /**
     * This delegate never reports itself as a client callback.
     */
    public boolean isClientCallback()
    {
	return false;
    }

    /**
     * The codebase comes from the original IOR; it is null before unmarshal.
     */
    public final String get_codebase(org.omg.CORBA.Object obj) {
	if (Trc.enabled()) {
	    Trc.begin1(Trc.FINEST,(obj==null ? null : obj.getClass()),CLASS,"get_codebase:1661");
	}
	String codebase = null;
	if (ior != null) {
	    codebase=ior.getCodebase();
	}
	if (Trc.enabled()) {
	    Trc.complete(Trc.FINEST, codebase, CLASS, "get_codebase:1669");
	}
	return codebase;
    }
    // ends here => from com.ibm.CORBA.iiop.ClientSubcontract

    // misc
    public final String toString() {
	// Returns the stringified IOR, or null before unmarshal.
	if (ior != null) {
	    return ior.stringify();
	}
	return null;
    }

    /**
     * Synchronized so threads run one locate at a time. isDirect is cleared first, so a locate
     * that throws leaves it false, and needLocateRequest stays set until a locate returns.
     */
    private final synchronized IOR locate(ClientGIOP giopClient, IOR targetIOR) {

	if (needLocateRequest)
	{  
	    isDirect = false;
	    locatedIOR = giopClient.locate( targetIOR,this );
	    isDirect = targetIOR.isEquivalent(locatedIOR);
	    needLocateRequest = false;
	    return locatedIOR;

	}  
	return targetIOR;    
    }

    /**
     * Makes up to requestRetriesCount+1 attempts, each preceded by a locate if one is pending.
     * With a count of 2, failures at attempts 0 and 1 are retried after the delay, and the failure
     * at attempt 2 is thrown.
     */
    private final ClientRequest _createRequest( org.omg.CORBA.Object self ,
        					IOR ior,
        					String operation ,
        					boolean responseExpected, Request request )
    {
	ClientGIOP giopClient = orb.getClientGIOP();
	IOR targetIOR = ior;

	int retryCount = 0; 
	while (retryCount <= requestRetriesCount) {
	try {
	    if( needLocateRequest ){ 
		targetIOR = locate(giopClient, targetIOR);
	    }
	    return giopClient.createRequest( targetIOR, operation , responseExpected , self ,this, request);
	} 
	catch( RuntimeException e ) {
	    if (retryCount < requestRetriesCount && exceptionIsRetryable(e)){
		if (Trc.enabled()) {
		    Trc.warn(e.toString(),CLASS,"_createRequest:1724");
		}
		// After a retryable failure, a new locate is requested unless the target was found direct.
		needLocateRequest = !isDirect && orb.getLocateRequest();
		if (requestRetriesDelay > 0) {
		    if (Trc.enabled()) {
			Trc.warn("Sleeping: Delay("+(requestRetriesDelay)+")",CLASS,"_createRequest:1729");
		    }
		    _CDSleep(requestRetriesDelay);
		}
		retryCount++;
	    }
	    else {
		Trc.ffdc(e,CLASS,"_createRequest:1737");
		throw e;
	    }
	}
    } // while
    INTERNAL ie = new INTERNAL("Reached unreachable code: requestRetriesCount="+requestRetriesCount); 
    Trc.ffdc(ie,CLASS,"_createRequest:1747");
    throw ie;
    }

    /**
     * Unless this is a retry, the plugin picks the next target from the PI current IOR or from
     * locatedIOR and the choice is stored. If it yields null, the passed ior is used. Each
     * SystemException from createRequest goes to the plugin, which returns another target or null
     * to stop. Example: creation on A throws COMM_FAILURE, the plugin returns B, and creation on B
     * succeeds.
     */
    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object self , 
        					   IOR ior,
        					   String operation , 
        					   boolean responseExpected,
        					   Request request, boolean retry){

	if (Trc.enabled()) {
	    Trc.begin2(Trc.FINEST,"operation=",operation,"targetIOR=", ior.stringify(),
		    CLASS,"_createRequest_WLM:1759");
	}

	boolean doneProcessing;
	IOR previousIOR = null;

	SystemException previousSystemException = null;
	ClientRequest cr = null;
	ClientGIOP giopClient = orb.getClientGIOP();

        IOR newIOR = piCurrent.getIOR(this);

	if (!retry) {
            if (newIOR != null) {
	        newIOR = WLMClient.getNextTarget(this,newIOR); 
            } else {
	        newIOR = WLMClient.getNextTarget(this,locatedIOR); 
            }
        piCurrent.setIOR(this,newIOR);
	}

	if (newIOR == null) {
	    newIOR = ior;
	}

	int myTarget = REQUEST;
	doneProcessing = false;
	while (!doneProcessing) {
	    // Remembers the target of this pass so the plugin is told which IOR failed.
	    previousIOR = newIOR;
	    try {
		switch (myTarget)  {
		case REQUEST :
		    cr =  giopClient.createRequest( newIOR, operation , 
						    responseExpected , self , this, request );
		    previousSystemException = null;
		    myTarget = END;
		    break;

		case HANDLE_EXCEPTION :
		    newIOR = null;

		    newIOR = WLMClient.handleRemoteException(this,previousIOR,previousSystemException);

		    // return null => end 
		    if (newIOR  == null) {
			myTarget = END;
			break;
	    		}

		    // The located IOR becomes both locatedIOR and the new target.
		    needLocateRequest = (!isDirect && orb.getLocateRequest() ?true: false);
		    if (needLocateRequest) {
			locatedIOR = locate(giopClient,newIOR);
			newIOR = locatedIOR;
	    		}

		    piCurrent.setIOR(this, newIOR);
		    myTarget = REQUEST;
		    break;

		} // end of switch
	    }
	    catch (SystemException se) {
		previousSystemException = se;

		// An exception thrown by the plugin itself leaves newIOR null from the step above, so the
		// loop ends and that exception is rethrown.
		if (myTarget == HANDLE_EXCEPTION && newIOR == null)
		    myTarget = END;
	    else
		myTarget = HANDLE_EXCEPTION;
	    } // end of catch

       		if (myTarget == END) {
			   doneProcessing = true;
		    }
		} // end of while

       // A failure is thrown only if no request was created.
       if (cr == null && previousSystemException != null) {
		    throw previousSystemException;
	    }

	if (Trc.enabled()) {
	    Trc.complete(Trc.FINEST,"operation=",operation,CLASS,"_createRequest_WLM:1831");
	}
	    
	    return cr;
	}

    /**
     * An interrupt ends the delay early and is only traced.
     */
    private void _CDSleep(int value) {
		try {
		    Thread.sleep(value);
		} catch (InterruptedException e) {
			if (Trc.enabled()) {
		    Trc.warn("Interrupted Sleep", e.toString(),CLASS,"_CDSleep:1849");
			}
		}
	    }

	/**
	 * Retryable means the request surely did not run (COMPLETED_NO) and the failure is
	 * COMM_FAILURE, TRANSIENT or NO_RESOURCES; e.g. TRANSIENT with COMPLETED_MAYBE is not retried.
	 */
	private static boolean exceptionIsRetryable(RuntimeException e) {
		return	(
				(e instanceof org.omg.CORBA.SystemException)
			&&
					((org.omg.CORBA.SystemException)e).completed == CompletionStatus.COMPLETED_NO
			&&
			(
				(e instanceof org.omg.CORBA.COMM_FAILURE)
			||
				(e instanceof org.omg.CORBA.TRANSIENT)
			||
				(e instanceof org.omg.CORBA.NO_RESOURCES)
			)
		);
	}

	}
