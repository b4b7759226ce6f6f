/*
 * Runs one GIOP connection of a CORBA ORB, on the client or the server side: it sends calls,
 * frames the incoming byte stream into messages and dispatches them. A caller's send registers an
 * OutCallDesc in out_calls under the request id, writes the stream and blocks in getCallStream
 * until a reader fills in the response. The reader side runs doReaderWorkOnce: createInputStream
 * cuts one message out of the shared read buffer and processInput routes it. Replies complete
 * waiting calls, requests run in doWork inline or on the thread pool, and fragments queue in the
 * fragments table for getNextFragment. Partner version, code sets and stream format version keep
 * their first value, each under its own lock, while service contexts and the remote codebase IOR
 * are built lazily and cached. State changes only through setState, which wakes threads blocked in
 * checkEstablished or isClosed, and purge_calls fails every pending call and ends in CLOSED.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.GIOPConnectionProfile;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.SocketConnection;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.giop.GIOPClientLink;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.MessageReader;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.IOP.CodeSets;
import org.omg.IOP.SendingContextRunTime;

/**
 * Implements GIOPConnectionInfo itself, so getCodeBaseRef(buffers) and cacheCodeBaseRef ignore the
 * buffers and use this connection's own codebase state.
 */
public class Connection implements
                       CDRConnection,
                       PartnerVersion,
                       ORBConnection,
                       GIOPConnectionInfo {
    //-------------------------------------------
    //
    private static final String	CLASS = Connection.class.getName();

    private static final boolean NO_RESPONSE_EXPECTED = false;
    private static final boolean RESPONSE_EXPECTED = true;

    /**
     * Marker appended to a fragment list after the last fragment; getNextFragment turns it into a
     * MARSHAL error when a reader asks for data past the end.
     */
    public static final Object END_FRAG = new Object();

    /**
     * Marker that processInput puts at the head of a fragment list when a GIOPCancelRequest
     * arrives; getNextFragment throws CancelRequestException on taking it, and doWork and
     * doRequestWork treat that as a cancelled request.
     */
    public static final Object CANCEL_REQUEST = new Object();
    /**
     * Counter shared by every connection in the process; nextGlobalTimeStamp advances it and
     * returns the new value, getGlobalTimeStamp reads it without advancing.
     */
    private static  AtomicLong globalTimeCounter = new AtomicLong(0);
    private int localPort = -1;
    private int remotePort = -1;
    private String remoteHost;
    private String localHost;
    /**
     * Volatile, so a value written by one thread is seen by others without a lock.
     */
    public volatile boolean inWriteBlock	= false;
    public volatile boolean stuckInWriteBlock = false;
    /**
     * When set, send, sendFragment, sendReply, purge_calls and checkEstablished report failures
     * with their write-timeout minor code instead of the usual one.
     */
    public volatile boolean writeTimeoutOccured = false;
    /**
     * Lets getRemoveToken hand out removeToken at most once: the first compareAndSet wins and
     * every later caller gets null.
     */
    private  AtomicBoolean tokenAddedInRemovalList = new  AtomicBoolean(false);
    //    -------------------------------------------
    //
    protected ORB orb;
    /**
     * Read from the ORB at construction; only when it is above 1 does send decrement usage and
     * offer the connection back to freeList once no caller holds it.
     */
    private int connectionMultiplicity;

    /**
     * Compared by isMoreStaleThan, where a smaller value means older; 0 after construction.
     */
    protected volatile long timeStamp;

    /**
     * use count used to help prioritize connection reuse
     */
    private long useCount=0;

    /**
     * Holds the calling thread's UseMeter for this connection; a null value means nothing has been
     * recorded for that thread.
     */
    private ThreadLocal threadLocal = new ThreadLocal();

    // entry lock for 'counting' state
    private static class CountLock {
    };

    /**
     * Monitor guarding the read of useCount in considerForCurrentThread.
     */
    private Object countMutex = new CountLock();

    protected boolean isServer = false;
    
    /**
     * Maps an Integer request id to the LinkedList that feeds getNextFragment: fragment streams in
     * arrival order, END_FRAG after the last, and failure markers (a SystemException, a user
     * exception id String, CANCEL_REQUEST) pushed to the head. Each list is also the lock and
     * wait/notify monitor for its own contents.
     */
    private final Hashtable fragments;
    
    /**
     * Maps an Integer request id to the OutCallDesc of a call still waiting for its reply; send
     * adds and always removes its entry, processInput completes it and purge_calls fails every
     * entry.
     */
    private final ConcurrentHashMap out_calls;
    
    /**
     * Requests handled inline on this connection, raised by requestBegins and lowered by
     * requestEnds; while it is above zero isBusy reports true and cleanUp refuses to run.
     */
    protected int requestCount;

    //	-------------------------------------------
    //
    protected ServerGIOP server;

    //	-------------------------------------------
    //
    private byte GIOPMajor;
    /**
     * Together with GIOPMajor, the GIOP version of the first message read (1.0 until then);
     * sendCloseConnection writes its CloseConnection in this version.
     */
    private byte GIOPMinor;
    /**
     * True until createInputStream has parsed the first message header.
     */
    private boolean firstMessage;

    /**
     * True from construction until the first send, sendFragment or doWork; on the old-style path
     * isBusy counts the connection as busy while it is set.
     */
    private boolean newConnection;

    /**
     * Once postInitialRequestContexts is set, getServiceContexts stops returning the full
     * connection set, and setConnectionContexts clears it whenever that set is rebuilt;
     * postInitialReplyContexts plays the same part for getServiceContextReplyList and is set by
     * sendReply.
     */
    private boolean postInitialRequestContexts;
    private boolean postInitialReplyContexts;

    /**
     * Negotiated char and wchar code sets under codesetLock; 0 means unset, and setCodeSets only
     * ever fills a 0.
     */
    private int tcsChar;
    private int tcsWChar;

    /**
     * The remote codebase IOR kept in up to three forms: pooled buffers, a byte array and the
     * parsed IOR, plus the FVD delegate built from it. Each setter clears the forms it does not
     * supply and the getters rebuild a missing form from another, all under codeBaseServerIORLock,
     * which is also the monitor checkCodeBaseInformation waits on.
     */
    private WsByteBuffer[] codeBaseServerIORBytes;
    private byte[] codeBaseServerIORByteArray;
    private IOR codeBaseServerIOR;
    private FVDCodeBaseDelegate codeBaseDelegate;
    private final Object codeBaseServerIORLock = new Object();

    private String connectionString = null;

    //    -------------------------------------------
    //
    private State state;

    /**
     * connectionContexts is the full set sent until the initial request is marked, requestContexts
     * the per-request set built once after that, and replyContexts the reply set built on first
     * use; cleanUp drops all three.
     */
    private ServiceContext requestContexts[] = null;
    private ServiceContext replyContexts[] = null;
    private ServiceContext connectionContexts[] = null;

    //	-------------------------------------------
    //
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected boolean versionIdSent = false;

    //	-------------------------------------------
    //
    byte[] buf;

    // Read buffer state, used by createInputStream and readMoreData
    private int startMsgOffset = 0;
    /**
     * Read window in buf: startMsgOffset is where the next unconsumed message begins and
     * endDataOffset is one past the last byte received, so the bytes between them were read ahead.
     * bytesAlreadyRead is recomputed from the two at the start of each createInputStream.
     */
    private int endDataOffset = 0;
    private int bytesAlreadyRead = 0;
    /**
     * Default read buffer size, replaced by the ORB's size in the constructor; createInputStream
     * reads ahead only within the first half and compacts once data passes 80% of that half.
     */
    private int bufferSize = 2048;
    private int halfBufferSize = bufferSize/2;


    /**
     * Timeouts in milliseconds taken from the ORB. A 0 request or locate timeout gives
     * getCallStream no deadline, a 0 fragTimeout makes finiteFragTimeout false so getNextFragment
     * waits without limit, and requestTimeout also bounds checkCodeBaseInformation.
     */
    private final int requestTimeout;
    private final int locateTimeout;
    private int fragTimeout		= 0;
    private final boolean finiteFragTimeout;
    /**
     * When true, an interrupt of a thread waiting in getCallStream or getNextFragment ends the
     * wait with NO_RESPONSE; when false the interrupt is traced and the wait goes on.
     */
    private final boolean allowUserInterrupt;

    /**
     * Null until setStreams; while it is null the endpoint getters return the localPort,
     * remotePort and host fields that purge_calls filled.
     */
    private TransportConnection transportConnection = null;
    private Object removeToken;

    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;
    /**
     * Addressing disposition for outgoing messages, seeded from the ORB and replaced by
     * setAddressingDisposition; doWork and doLocateRequestWork send this value in their
     * needs-addressing replies.
     */
    private short addressingDisposition = 0;
    /**
     * Partner ORB version; -1 in partnerMajor means not yet known, and setPartnerVersion fills all
     * three fields at once under the instance lock.
     */
    private short partnerMajor = -1;
    private short partnerMinor = -1;
    private short partnerExtended = -1;
    /**
     * Stream format version; while it is 0 the next value set is kept, later different values are
     * only recorded.
     */
    private byte streamFormatVersion = 0;

    /**
     * Each lock guards only its own data, so these updates do not contend with the instance
     * monitor used by state changes and purge_calls.
     */
    private final Object codesetLock=new Object();
    private final Object addrDispLock=new Object();
    private final Object replyContextsLock=new Object();

    /**
     * Set once a CodeSets context has been added; until then getServiceContexts tries negotiation
     * again for every target IOR that carries code set components.
     */
    private boolean codeSetNegotiationCompleted = false;

    /**
     * Channel read interface set by setContext; it also becomes inputStream, as outputContext
     * below becomes outputStream.
     */
    private MessageReader inputContext;

    private MessageWriter outputContext;

    /**
     * Cleared only while readMoreData is blocked on the first byte of a message and set again when
     * that read returns, so it is false while the connection sits idle; guarded by the accessors
     * at the end of the class.
     */
    private boolean processingInput=false;

    // new style connection flag
    private boolean useCFW = false;

    // GIOPConnectionContext from the channel framework
    private GIOPConnectionContext giopConnCtx;

    //	CallLink object used for the given connection
    private CallLink callLink;

    //	GIOPClientLink object associated with the current Connection object
    private GIOPClientLink giopClientLink;

    /**
     * Derived from the partner's extended version in setPartnerVersion and reported by
     * partnerSendCompleteMsgHeader.
     */
    private boolean fragHasCompleteMsgHdr = false;

    /**
     * Tells setCodeBaseRef whether the pooled buffers given to setCodeBaseRefBytes may be released
     * back to the pool when they are discarded.
     */
    private boolean toReleaseCodeBaseServerIORBytes;

    public ORB getORB() {
        return orb;
    }

    public LinkedList getFragmentsList(int requestId) {
        // Returns null before handleFirstFragment registered a list for the id, and after the list
        // has been removed.
        return (LinkedList) fragments.get(requestId);
    }

    //-------------------------------------------
    // Client call to locate an object
    public IOR locate( int reqId,
                       IOR target,
                       IOR plugInTarget,
                       byte GIOPmajor,
                       byte GIOPminor,
                       short addrMode) {

        // Starts with zero retries; _locate allows exactly one retry with a new addressing mode.
        return _locate(reqId, target, plugInTarget, GIOPmajor, GIOPminor, addrMode, 0);

    }

    /**
     * Returns the forwarding IOR from the LocateReply, or null when the object is here.
     * LOC_NEEDS_ADDRESSING_MODE restarts the call once with the disposition the server named: with
     * currentTries 0 it recurses with 1, and a second such reply is INTERNAL. UNKNOWN_OBJECT
     * becomes OBJECT_NOT_EXIST, LOC_SYSTEM_EXCEPTION rethrows the server's exception and any other
     * status is INTERNAL.
     */
    private IOR _locate( int reqId,
                         IOR target,
                         IOR plugInTarget,
                         byte GIOPmajor,
                         byte GIOPminor,
                         short addrMode,
                         int currentTries) {

        IOR object = null;

        // --- create LocateRequest message
        LocateRequestMessage msg =
                new LocateRequestMessage(reqId, target, plugInTarget,
                                         GIOPmajor, GIOPminor, addrMode);

        // --- create corresponding stream
        IIOPOutputStream os =
                (IIOPOutputStream)orb.newOutputStream(this, GIOPmajor, GIOPminor);

        // --- write message to buffer
        if (!useCFW)
            msg.write( os );

        // --- set message into stream
        os.setMessage( msg );

        // --- invoke and wait for the reply
        IIOPReader is = send(os, false);
        // send blocks until the reply arrives and throws a stored SystemException, including a
        // timeout, instead of returning it.
        LocateReplyMessage responseMsg = (LocateReplyMessage) is.getMessage();

        // --- analyze/decode response
        switch (responseMsg.getLocateReplyStatus()) {
        case Message.UNKNOWN_OBJECT:
            OBJECT_NOT_EXIST exc =
                    new OBJECT_NOT_EXIST(
                            "LocateRequest " + reqId +
                            " received LocateReply.UNKNOWN_OBJECT",
                            1229126657,
                            CompletionStatus.COMPLETED_NO);
            throw exc;
        case Message.OBJECT_HERE:
            // do nothing
            break;
        case Message.OBJECT_FORWARD:
            com.ibm.rmi.IOR _ior = new com.ibm.rmi.IOR(orb);
            // The forward IOR follows the LocateReply header in the same stream.
            _ior.read((CDRReader) is);
            object = _ior;
            break;
        case Message.LOC_SYSTEM_EXCEPTION:
            throw responseMsg.getSystemException();
        case Message.LOC_NEEDS_ADDRESSING_MODE:

            addrMode = responseMsg.getAddressingDisposition();
            if (currentTries > 0) {
                throw new INTERNAL("LocateRequest " + reqId +
                                   " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice", 1229125049,
                                   CompletionStatus.COMPLETED_NO);
            }
            currentTries++;
            return _locate(reqId , target, plugInTarget,
                           GIOPmajor, GIOPminor, addrMode, currentTries);
        default:
            throw new INTERNAL("LocateRequest " + reqId +
                               " received unknown LocateReply status: "+
                               responseMsg.getLocateReplyStatus(), 1229124997, CompletionStatus.COMPLETED_NO);
        }
        return object;
    }

    /**
     * The counter is never reset, so each call returns a value larger than any returned before in
     * this process.
     */
    private static long nextGlobalTimeStamp() {
        return globalTimeCounter.incrementAndGet();
    }

    private static long getGlobalTimeStamp() {
        return globalTimeCounter.get();
    }
    /**
     * Returns true if nothing has been recorded for this connection
     * on the current thread.
     */

    public boolean usedOnCurrentThread() {
        return threadLocal.get() == null ? true: false;
    }

    private Collection freeList = null;

    public void setFreeList(Collection newFreeList){
        freeList = newFreeList;
    }
    public Collection getFreeList(){
        return freeList;
    }
    private AtomicBoolean taken =  new AtomicBoolean(false);
    /**
     * Claims the connection for one caller: only the first compareAndSet after taken was false
     * succeeds, and send clears taken again when usage falls to zero.
     */
    public boolean checkAndGrab(){

        if (taken.compareAndSet(false, true)) return true;
        else return false;
    }
    public boolean isServer(){
        return isServer;
    }

    /**
     * use id count, may be used to prioritize connection reuse
     */
    private AtomicInteger usage =  new AtomicInteger(0);


    public int getUsage(){
        return usage.get();
    }
    /**
     * usage counts current holders; send lowers it after writing when connectionMultiplicity is
     * above 1.
     */
    public int incrementUseCount(){
        return usage.incrementAndGet();

    }
    public int decrementUseCount(){
        return usage.decrementAndGet();
    }

    /**
     * Bookkeeping on how much a connection is being used.
     *
     * Rates how suitable this connection is for the current thread;
     * returns Long.MIN_VALUE if there is no recorded use to weigh.
     */
    public long considerForCurrentThread() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST,CLASS,"considerForCurrentThread:647");
        // top starts at minus the thread's last recorded use and then gains useCount, giving the
        // uses since this thread last used the connection; useCount 10 and lastUse 4 give 6.
        UseMeter lu = (UseMeter)(threadLocal.get());

        long top = 0;
        if (lu != null) {
            top = top - lu.lastUse;
        }
        synchronized (countMutex) {
            top += useCount;
            // Zero leaves nothing to weigh, so the lowest possible score is returned.
            if (top == 0) return Long.MIN_VALUE;
        }
        // Scaled by current holders: usage 3 with top 6 gives 18.
        long suitability= usage.get() * top;
        if (Trc.enabled())
            Trc.complete(Trc.FINEST,"suitability = "+suitability,CLASS,"considerForCurrentThread:669");
        return suitability;
    }

    private static class UseMeter {
        /**
         * -1 until a use is recorded for the thread.
         */
        long lastUse = -1;
    }

    /**
     * Returns true when the other connection is null or this timestamp is strictly smaller; equal
     * stamps give false.
     */
    public boolean isMoreStaleThan(ORBConnection otherConnection) {
        if (otherConnection == null)
            return true;
        if (timeStamp < ((Connection) otherConnection).timeStamp)
            return true;

        return false;
    }

    /**
     * Reads live values while a transport connection is set, otherwise the values purge_calls
     * copied from it (-1 and null if none were copied).
     */
    public synchronized int getLocalPort(){
        if(transportConnection != null)
            return transportConnection.getLocalPort();
        else
            return localPort;

    }
    public synchronized String getLocalHost(){
        if(transportConnection != null)
            return transportConnection.getLocalHost();
        else
            return localHost;

    }

    /**
     * Every state change goes through here so that threads parked in waitForStateChange are woken.
     */
    private synchronized void setState(State newState) {
        state = newState;
        notifyAll();
    }

    /**
     * Loops until state differs from oldState; interrupts are swallowed, so only a setState call
     * to another state ends the wait.
     */
    private synchronized void waitForStateChange(State oldState) {
        while (state == oldState) {
            try {
                wait();
            } catch (InterruptedException ie) {
                // Ignore any interruptions
            }
        }
    }

    //-------------------------------------------
    //
    public void pmiInit() {
        if (orb != null)
            pmiServer = orb.getPMIServer();
    }

    //-------------------------------------------
    //
    public void lsdInit() {
        if (orb != null)
            lsdPlugin = orb.getLSDPlugin();
    }

    //-------------------------------------------
    public Connection(ORB localOrb, ServerGIOP serv, boolean isServerSide) {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST,CLASS,"<init>:790");
        GIOPMajor = 1;
        GIOPMinor = 0;
        firstMessage = true;
        tcsChar = 0;
        tcsWChar = 0;
        codeBaseServerIOR = null;
        codeBaseDelegate = null;
        state = State.OPENING;
        requestCount = 0;
        inputStream = null;
        outputStream = null;
        fragments = new Hashtable();
        out_calls = new ConcurrentHashMap();
        timeStamp = 0;
        orb = (com.ibm.CORBA.iiop.ORB) localOrb;
        server = serv;
        bytesAlreadyRead = 0;
        // The read buffer and its half size follow the ORB's configured buffer size, replacing the
        // field defaults.
        bufferSize = orb.getBufferSize();

        halfBufferSize = bufferSize/2;
        buf = new byte[bufferSize];

        requestTimeout = orb.getRequestTimeout();
        locateTimeout = orb.getLocateRequestTimeout();
        fragTimeout = orb.getFragmentTimeout();
        // A zero fragment timeout means getNextFragment waits without limit.
        finiteFragTimeout = (0 != fragTimeout);
        allowUserInterrupt = orb.getAllowUserInterrupt();

        addressingDisposition = orb.getAddressingDisposition();

        isServer = isServerSide;

        newConnection = true;

        state = State.OPENING;
        // register PMI

        pmiInit();

        // register LSD

        lsdInit();
        // Read last; above 1 it turns on the shared-use bookkeeping in send.
        connectionMultiplicity = orb.getConnectionMultiplicity();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST,CLASS,"<init>:826");
    }

    public void setPartnerVersion(short major, short minor, short extended) {
        // Double-checked: the unlocked test skips the lock once a version is known, and the locked
        // test lets only the first caller with a real major win a race. A major of -1 never fills
        // the fields.
        if (this.partnerMajor == -1 && major != -1) {
            synchronized (this) {
                if (this.partnerMajor == -1) {
                    this.partnerMajor = major;
                    this.partnerMinor = minor;
                    this.partnerExtended = extended;
                    this.fragHasCompleteMsgHdr = PartnerVersionUtil.hasCompleteHeaderInFirstFragment(partnerExtended);
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST,"partnerVersion=0x",
                                 Trc.hex(major),":",
                                 Trc.hex(minor),":",
                                 Trc.hex(extended),
                                 CLASS,"setPartnerVersion:842");
                    }
                    return;
                }
            }
        }
        // value is already cached ... trace if values are different ...
        if (this.partnerMajor != major || this.partnerMinor != minor || this.partnerExtended != extended) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST,"PartnerVersion conflict: received 0x",
                         Trc.hex(major), ":",
                         Trc.hex(minor), ":",
                         Trc.hex(extended), ". Already set to 0x",
                         Trc.hex(this.partnerMajor), ":",
                         Trc.hex(this.partnerMinor), ":",
                         Trc.hex(this.partnerExtended),
                         CLASS,"setPartnerVersion:853");
            }
        }
    }

    public boolean partnerSendCompleteMsgHeader()
    {
        return fragHasCompleteMsgHdr;
    }

    public short getPartnerMajor() {
        // Read under the lock only while unset, so a reader racing setPartnerVersion waits until
        // all three fields are written; once set they never change and are read without locking.
        if (partnerMajor == -1) {
            // the partner version may still be in the middle of being set
            // by another thread, so read it under the lock
            synchronized (this) {
                return partnerMajor;
            }
        }
        return partnerMajor;
    }

    public short getPartnerMinor() {
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerMinor;
            }
        }
        return partnerMinor;
    }

    public short getPartnerExtended() {
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerExtended;
            }
        }
        return partnerExtended;
    }

    public byte getStreamFormatVersion()
    {
        return streamFormatVersion;
    }

    public void setStreamFormatVersion(byte streamFormatVersion) {
        // The value set while the field is 0 is kept; a different later value is recorded with
        // Trc.ffdc and ignored.
        if (this.streamFormatVersion == 0) {
            this.streamFormatVersion = streamFormatVersion;
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST,"streamFormatVersion="+streamFormatVersion,CLASS,"setStreamFormatVersion:918");
            }
        }
        else {
            if (this.streamFormatVersion != streamFormatVersion) {
                Trc.ffdc("StreamFormatVersion conflict: received=" + streamFormatVersion +
                         ", already set="+ this.streamFormatVersion,
                         CLASS,"setStreamFormatVersion:923");

            }
        }
    }

    //------------------------------------------------------------------------------------
    // negotiateCodeset
    // Adds a codeset context negotiated against the target IOR's codeset components.
    //
    private void addCodesetsContextIfPossible(ArrayList tmpList, IOR targetIOR) {
        int tmpCharCodeTag=0, tmpWCharCodeTag=0;

        // With no code set components in the IOR, or no common choice, nothing is added and
        // codeSetNegotiationCompleted stays false, so a later request may try again.
        CodeSetComponentInfo tmpTargetCodeSets = (CodeSetComponentInfo) targetIOR.getCodeSetComponentInfo();

        if (tmpTargetCodeSets != null) {

            com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext tmpSelectedCtx =
                    (com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo().negotiate(tmpTargetCodeSets);

            if (tmpSelectedCtx != null) {

                tmpWCharCodeTag = tmpSelectedCtx.getWCharCodeSet();
                tmpCharCodeTag = tmpSelectedCtx.getCharCodeSet();
                // setCodeSets keeps values already set, so this negotiation cannot change code
                // sets in use on the connection.
                setCodeSets(tmpCharCodeTag, tmpWCharCodeTag);
            }
            if (tmpSelectedCtx == null)
                return;

            com.ibm.CORBA.iiop.CDROutputStream tmpCtxStream = orb.newOutputStream();

            // The context body is an encapsulation, so it begins with the byte-order marker.
            tmpCtxStream.putEndian();
            tmpSelectedCtx.write( tmpCtxStream );

            // service context id 1 = CodeSets
            tmpList.add( com.ibm.CORBA.iiop.ORB.createServiceContext( CodeSets.value, tmpCtxStream.toByteArray()));
            tmpCtxStream.releaseBuffer();

            // The context has been selected.
            codeSetNegotiationCompleted = true;
            if (Trc.enabled())
                Trc.info(Trc.FINEST,"CodeSet Negotiation Completed",CLASS,"negotiateCodesets:961");
        }
    }

    /** This method adds the initial values for the request/connection contexts.
     *
     */

    private void addInitialContexts(ArrayList tmpList, byte major, byte minor)
    {
        // The partner version context is always added; the stream format version context only when
        // the GIOP version in use advertises it.
        tmpList.add(orb.getPartnerServiceCtx());
        GIOPVersion giopVersion = GIOPVersion.getGIOPVersion(major, minor);
        if (giopVersion.advertiseCustomMarshalStreamFormatVersion()) {
            tmpList.add(orb.getStreamFormatVersionCtx());
        }

    }

    private void addCodeBaseContext(ArrayList tmpList)
    {
        // Adds a SendingContextRunTime context holding this ORB's codebase servant reference, only
        // when codebase support is on.
        if (orb.getCbSupported()) {
            IIOPOutputStream cbOut = (IIOPOutputStream) orb.newOutputStream(this);

            cbOut.putEndian();

            cbOut.write_Object( orb.getCodeBaseServant(this) );

            // service context id 6 = SendingContextRunTime
            tmpList.add( com.ibm.CORBA.iiop.ORB.createServiceContext( SendingContextRunTime.value, cbOut.toByteArray()));
            cbOut.releaseBuffer();
        }
    }

    private void setConnectionContexts(ArrayList tmpList)
    {
        // Replacing the connection set also resets the request-context state, so the next requests
        // again carry the full set and requestContexts is rebuilt after the next initial request
        // is marked.
        connectionContexts = new ServiceContext[tmpList.size()];
        tmpList.toArray(connectionContexts);

        postInitialRequestContexts = false;
        requestContexts = null;
    }

    // synchronize the entire thing to prevent any race conditions with
    // configuring contexts

    public final synchronized ServiceContext[] getServiceContexts(IOR targetIOR, byte major, byte minor) {

        // Bootstrap targets get only the partner version context. Until the initial request is
        // marked, every request gets the full connection set, built on the first call and widened
        // once code sets can be negotiated; afterwards requestContexts is built once and reused.
        ArrayList tmpList = null;

        // Bootstrap requests only carry the partner version context.

        if (targetIOR.isBootstrap()) {
            return new ServiceContext[] { orb.getPartnerServiceCtx()};

        }
        // First call on the connection: partner version, stream format version, code set and
        // codebase contexts, in that order.
        if (connectionContexts == null) {
            tmpList = new ArrayList();
            addInitialContexts(tmpList, major, minor);
            addCodesetsContextIfPossible(tmpList,targetIOR);
            addCodeBaseContext(tmpList);
            setConnectionContexts(tmpList);
            return connectionContexts;
        }
        // connectionContexts != null
        if (!codeSetNegotiationCompleted && targetIOR.getCodeSetComponentInfo() != null) {
            // we have no codesets so attempt to negotiate
            tmpList = new ArrayList(Arrays.asList(connectionContexts));
            // Copies the existing set and appends the CodeSets context; setConnectionContexts then
            // resets the post-initial state even when negotiation failed again.
            addCodesetsContextIfPossible(tmpList, targetIOR);
            setConnectionContexts(tmpList);
            return connectionContexts;
        }
        if (!isPostInitialRequestContexts())
            return connectionContexts;

        // Built once after the initial request: the full connection set when the ORB always sends
        // connection contexts, the partner and stream format contexts when the partner does not
        // cache request contexts, otherwise an empty array.
        if (requestContexts == null ) {
            if (orb.alwaysSendConnectionContexts())
                requestContexts = connectionContexts;
            else if (!PartnerVersionUtil.requestContextsAreCached(this.partnerMajor, this.partnerMinor,this.partnerExtended)) {
                tmpList = new ArrayList();
                addInitialContexts(tmpList,major,minor);
                requestContexts = new ServiceContext[tmpList.size()];
                tmpList.toArray(requestContexts);
            }
            else
                requestContexts = new ServiceContext[0];
        }
        return requestContexts;
    }

    // Create and cache the reply contexts

    public final  ServiceContext[] getServiceContextReplyList()
    {
        // After the first reply with initial contexts the result is null unless the ORB always
        // sends connection contexts; otherwise the reply set holds only the codebase context when
        // supported, else nothing.
        if (orb.alwaysSendConnectionContexts()==false && isPostInitialReplyContexts())
            return null;
        else{
            // The lock makes concurrent first replies build the array only once.
            synchronized(replyContextsLock) {
                if (replyContexts==null) {
                    if (orb.getCbSupported()) {
                        replyContexts = new ServiceContext[1];
                        IIOPOutputStream cbOut = (IIOPOutputStream) orb.newOutputStream(this);

                        cbOut.putEndian();

                        cbOut.write_Object( orb.getCodeBaseServant(this) );

                        replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext( SendingContextRunTime.value, cbOut.toByteArray());
                        cbOut.releaseBuffer();
                    }
                    else
                        replyContexts = new ServiceContext[0];
                }
            }
            return replyContexts;
        }
    }

    public void setAddressingDisposition(short serverAddressingDisposition) {
        synchronized(addrDispLock) {
            addressingDisposition = serverAddressingDisposition;
        }
    }
    /** This method returns the addressing disposition to be used for outgoing
     *  messages on this connection.
     */

    public short getAddressingDisposition() {
        synchronized(addrDispLock) {
            return addressingDisposition;
        }
    }

    public boolean isPostInitialRequestContexts() {
        return this.postInitialRequestContexts;
    }

    public boolean isPostInitialReplyContexts() {
        return this.postInitialReplyContexts;
    }

    /** This marks the first initial request as  sent on this connection.
     *
     */

    public void setPostInitialRequestContexts() {
        postInitialRequestContexts= true;
    }

    public void setPostInitialReplyContexts() {
        postInitialReplyContexts = true;
    }

    //------------------------------------------------------------------------------------------
    // Stores the codebase IOR in its buffer form; any parsed IOR is discarded.
    //
    public void setCodeBaseRefBytes(WsByteBuffer[] codeBaseIORBytes, boolean toRelease) {
        // Keeps the pooled buffers and whether they may be released, dropping the byte array, the
        // parsed IOR and the delegate built from it.
        synchronized (codeBaseServerIORLock) {
            codeBaseServerIORByteArray=null;
            this.codeBaseServerIORBytes=codeBaseIORBytes;
            this.toReleaseCodeBaseServerIORBytes = toRelease;
            codeBaseServerIOR=null;
            codeBaseDelegate = null;
        }
    }

    /** Stores the raw codebase IOR bytes and wakes any thread waiting for them
     *  in checkCodeBaseInformation.
     */


    public void setCodeBaseRefByteArray(byte[] codebaseBytes) {
        synchronized(codeBaseServerIORLock) {
            // Clearing the pooled buffers and the parsed IOR makes the next getCodeBaseRef parse
            // these bytes.
            this.codeBaseServerIORByteArray = codebaseBytes;
            codeBaseServerIORBytes=null;
            codeBaseServerIOR=null;
            codeBaseDelegate = null;
            codeBaseServerIORLock.notifyAll();
        }
    }

    /** This method generates the buffer form of the codebase IOR to propagate onwards.
     */

    public WsByteBuffer[] getCodeBaseRefBytes() {

        synchronized (codeBaseServerIORLock) {
            // Builds the missing form on demand: the parsed IOR is written to a byte array if no
            // array is held, then the array is wrapped as a single pooled buffer; null comes back
            // when no form is held.
            if (codeBaseServerIORBytes == null) {
                if (codeBaseServerIORByteArray == null &&
                    codeBaseServerIOR != null) {
                    com.ibm.CORBA.iiop.CDROutputStream out = orb.newOutputStream();
                    codeBaseServerIOR.write(out);
                    codeBaseServerIORByteArray = out.toByteArray();
                    out.releaseBuffer();
                }
                if (codeBaseServerIORByteArray != null) {
                    codeBaseServerIORBytes = new WsByteBuffer[1];
                    codeBaseServerIORBytes[0] = WsByteBufferPoolManagerImpl.getRef().wrap(codeBaseServerIORByteArray);
                }
            }
            return codeBaseServerIORBytes;
        }
    }

    /** Replaces the codebase IOR and drops any cached byte forms of the old one.
     */


    public void setCodeBaseRef(IOR codebase) {
        synchronized (codeBaseServerIORLock) {
            // A non-equivalent IOR still replaces the old one and is only warned about when
            // tracing is on.
            if (codeBaseServerIOR != null &&
                !codeBaseServerIOR.isEquivalent(codebase) &&
                Trc.enabled())
                Trc.warn("codeBaseRef conflict: ", codebase.stringify(), " replacing ", codeBaseServerIOR.stringify(),CLASS,"setCodeBaseRef:1254");
            codeBaseServerIORByteArray=null;
            // Pooled buffers are released only when their supplier allowed it through
            // setCodeBaseRefBytes.
            if (codeBaseServerIORBytes != null) {
                if (toReleaseCodeBaseServerIORBytes)
                    WsByteBufferUtils.releaseBufferArray(codeBaseServerIORBytes);
                codeBaseServerIORBytes=null;
            }
            codeBaseServerIOR=codebase;
            codeBaseDelegate = null;
        }
    }

    /** Returns the codebase IOR, parsing it from the cached bytes and waiting
     *  for those bytes to be set if necessary.
     */
    public IOR getCodeBaseRef() {
        synchronized (codeBaseServerIORLock) {
            if (codeBaseServerIOR == null) {
                // With no form held on the old-style path, checkCodeBaseInformation waits for
                // setCodeBaseRefByteArray; its wait on this same lock releases it so the setter
                // can get in.
                if ((codeBaseServerIORBytes == null) && (codeBaseServerIORByteArray == null)) {
                    if(useCFW == false){
                        checkCodeBaseInformation();
                    }  
                }
                GIOPConnectionInfo giopConnInfo = (giopConnCtx != null) ? giopConnCtx
                        .getGIOPConnectionInfo()
                        : null;
                // A channel connection info object other than this one parses the IOR from the
                // pooled buffers; a null result falls through to local parsing below.
                if (giopConnInfo != null && giopConnInfo != this) {
                    if (codeBaseServerIORBytes == null) {
                        codeBaseServerIORBytes = getCodeBaseRefBytes();
                    }
                    codeBaseServerIOR = giopConnInfo
                            .getCodeBaseRef(codeBaseServerIORBytes);
                }
                if (codeBaseServerIOR == null) {
                    // Local parsing needs the byte array, made from the pooled buffers when only
                    // they are held.
                    if(codeBaseServerIORByteArray == null)
                        codeBaseServerIORByteArray = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes);

                    // The input stream is built inside doPrivileged, so its construction runs with
                    // this code's permissions.
                    CDRInputStream in = (CDRInputStream) AccessController
                            .doPrivileged(new PrivilegedAction() {
                                public Object run() {
                                    return new CDRInputStream(orb,
                                            codeBaseServerIORByteArray,
                                            codeBaseServerIORByteArray.length);
                                }
                            });

                    // The bytes are an encapsulation, so the byte-order flag is consumed before
                    // the IOR is read.
                    in.consumeEndian();

                    com.ibm.rmi.IOR tmpcodebaseRef = new com.ibm.rmi.IOR(orb);

                    tmpcodebaseRef.read(in);
                    if (Trc.enabled())
                        Trc.info(Trc.FINEST,tmpcodebaseRef.stringify(),CLASS,"getCodeBaseRef:1317");
                    codeBaseServerIOR=tmpcodebaseRef;
                    // The parsed IOR is also cached on the channel's connection info.
                    if (giopConnInfo != null)
                        giopConnInfo.cacheCodeBaseRef(codeBaseServerIOR,
                                                      codeBaseServerIORBytes);
                }
                // callbacks to the codebase may reuse this connection, when the partner allows it
                Profile prof = codeBaseServerIOR.getProfile();
                // Attaches this connection to the IOR's profile only when the partner version
                // allows callbacks on the same connection; cleanUp detaches it again.
                if (prof instanceof com.ibm.rmi.Profile) 
                    if (PartnerVersionUtil.useSameConnectionForCallbacks(codeBaseServerIOR.getPartnerExtended())) {
                        if (Trc.enabled())
                            Trc.info(Trc.FINEST,"Adding Connection to codebase IOR profile",CLASS,"getCodeBaseRef:1330");
                        ((com.ibm.rmi.Profile)prof).setConnection(this);
                    }
            }
            return codeBaseServerIOR;
        }
    }

    /*
     * Waits for the codebase IOR bytes to be set, failing after a timeout.
     */
    private void checkCodeBaseInformation(){
        // Waits for the request timeout, or 180000 ms when request timeouts are off; a 30000 ms
        // request timeout waits 30 seconds.
        long timeoutValue = 3 * 60 * 1000; 	// Default of 3 minutes in case the request timeout is disabled (set to 0)
        if (codeBaseServerIORByteArray == null) {
            if (requestTimeout != 0)
                timeoutValue = requestTimeout;

            synchronized (codeBaseServerIORLock) {
                // Checked again under the lock so that bytes set in between are not waited for.
                if (codeBaseServerIORByteArray == null) {
                    if (Trc.enabled())
                        Trc.info(Trc.FINEST,"codeBaseServerIORByteArray has not been set .. Begin waiting", CLASS,
                                 "checkCodeBaseInformation");

                    try {
                        // Waits once; a wakeup without the bytes, or an interrupt, falls through
                        // to the check below.
                        codeBaseServerIORLock.wait(timeoutValue);
                    } catch (InterruptedException ie) {
                        // Ignore any interruptions
                    }
                }
            }
            // The timeout expired
            if (codeBaseServerIORByteArray == null) {
                // Still no bytes after the wait fails the caller with MARSHAL.
                throw new MARSHAL("SENDING_RUNTIME_CONTEXT is not set .. Timed out after "
                                  + timeoutValue + " ms");
            }
        }
    }

    public IOR getCodeBaseRef(WsByteBuffer[] buffers) {

        // ignore buffers since this is an IIOP connection and only return
        // the codeBaseServerIOR from this connection

        return getCodeBaseRef();
    }

    public void cacheCodeBaseRef(IOR ref, WsByteBuffer[] buffers) {

        // ignore buffers since this is an IIOP connection and set
        // the codeBaseServerIOR from this connection

        setCodeBaseRef(ref);
    }

    //------------------------------------------------------ alt version of setCodeSets
    private com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext setCodeSets(com.ibm.CORBA.iiop.CodeSetComponentInfo tmpTargetCodeSets) {

        // Negotiates the ORB's code sets against the ones given, records the result through
        // setCodeSets and returns null when there is no common choice.
        com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext tmpSelectedCtx =
                (com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo().negotiate(tmpTargetCodeSets);

        if (tmpSelectedCtx != null) {
            this.setCodeSets(tmpSelectedCtx.getCharCodeSet(), tmpSelectedCtx.getWCharCodeSet());
        }
        return tmpSelectedCtx;
    }

    // Codesets are never overwritten once set; conflicts are only traced
    public void setCodeSets(int charCodeTag, int wcharCodeTag) {
        // Each tag fills only a 0: with tcsChar 0, a call with tag 1 stores 1 and a later call
        // with tag 2 only warns and leaves 1. A 0 passed in stores nothing new.
        synchronized(codesetLock) {

            if (tcsChar == 0) {
                tcsChar = charCodeTag;
            } else {
                if (tcsChar != charCodeTag) {
                    if (Trc.enabled())
                        Trc.warn("charSet conflict: received ", Trc.str(charCodeTag), " already set to ", Trc.str(tcsChar),CLASS,"setCodeSets:1413");
                }
            }
            if (tcsWChar == 0) {
                tcsWChar = wcharCodeTag;
            } else {
                if (tcsWChar != wcharCodeTag) {
                    if (Trc.enabled())
                        Trc.warn("wcharSet conflict: received ", Trc.str(wcharCodeTag), " already set to ", Trc.str(tcsWChar),CLASS,"setCodeSets:1420");
                }
            }
        }
    }

    public int getCharCodeSet() {
        synchronized(codesetLock) {
            return tcsChar;
        }
    }

    public int getWCharCodeSet() {
        synchronized(codesetLock) {
            return tcsWChar;
        }
    }

    public CodeBase getFVDCodeBase() {
        synchronized(codeBaseServerIORLock) {
            // Built once from getCodeBaseRef, which may block waiting for the codebase bytes; any
            // codebase setter drops the delegate so it is rebuilt from the new IOR.
            if (codeBaseDelegate == null)
                codeBaseDelegate =
                        FVDCodeBaseDelegate.createFVDCodeBaseDelegate( orb,
                                                                      getCodeBaseRef());
            return codeBaseDelegate;
        }
    }
    //-------------------------------------------
    public InputStream getInputStream() {
        return inputStream;
    }

    public ServerGIOP getServerGIOP() {
        return server;
    }

    public boolean isVersionIdSent() {
        return versionIdSent;
    }

    public void setVersionIdSent() {
        versionIdSent = true;
    }

    /**
     * Create input stream (IIOPInputStream) from the message at the head of the read buffer.
     * Data is either read in directly or consumed from the read buffer.
     * Messages too large for the read buffer are read into a buffer of their own.
     */
    public IIOPInputStream createInputStream() throws Exception {
        if (Trc.enabled())
            Trc.begin(Trc.FINE,CLASS,"createInputStream:1499");
        IIOPInputStream in;
        Message message;
        byte[] messageBuffer = null;
        // Bytes of the next message already buffered; startMsgOffset 100 and endDataOffset 112
        // mean a whole 12-byte header is there.
        bytesAlreadyRead = endDataOffset - startMsgOffset;

        // Message header size is a constant 12 bytes.
        // Flush the buffer when it is more than 80% of its half size used.

        // header is not completely in buffer
        if (bytesAlreadyRead < Message.HEADER_SIZE) {
            // Before a header is read, data lying past 80% of the half buffer is moved to the
            // front of a fresh array: with 2048 bytes the limit is 819.2, so 10 bytes at 810 to
            // 819 with endDataOffset 820 move to 0 to 9. Then at least the rest of the header is
            // read, up to the end of the first half, blocking only when none of the message has
            // arrived yet.
            if (endDataOffset > (0.8 * halfBufferSize)) {
                // save data to new buffer ...
                byte[] tmp = buf;
                buf = new byte[bufferSize];
                System.arraycopy(tmp, startMsgOffset, buf, 0, bytesAlreadyRead);
                // reset start and end
                startMsgOffset = 0;
                endDataOffset = bytesAlreadyRead;
            }
            // note the internal readMoreData increments data appropriately
            readMoreData(buf, endDataOffset, Message.HEADER_SIZE-bytesAlreadyRead, halfBufferSize-endDataOffset, 0 == bytesAlreadyRead);
        }

        try {
            // A minor version above the ORB's maximum is answered with a MessageError and then
            // thrown to the caller.
            message = Message.createMessage(buf, startMsgOffset);
            if (message.getGIOPMinor() > orb.getMaxGIOPMinor()) {
                throw new GIOPVersionException(
                        message.getGIOPMajor() + "." +
                        message.getGIOPMinor());
            }
        } catch (GIOPVersionException cve) {
            if (Trc.enabled()) Trc.warn("Exception=" + cve, CLASS, "createInputStream:1539");
            sendGIOPExceptionMessage(cve);
            throw cve;
        }

        int msgLength = message.getSize();

        // A size that comes out negative is rejected before any buffer is sized from it.
        if (msgLength < 0) {
            throw new MARSHAL("Invalid GIOP message size: " + msgLength,
                              1229125825, CompletionStatus.COMPLETED_NO);
        }

        // The first message fixes the GIOP version used later by sendCloseConnection.
        if (firstMessage) {
            GIOPMajor = message.getGIOPMajor();
            GIOPMinor = message.getGIOPMinor();
            firstMessage = false;
        }

        // Message body may not fit in the read buffer
        // (assumes header of 12 bytes already in message)
        if (startMsgOffset + msgLength > buf.length) {
            // allocate larger message, grown as its data arrives
            messageBuffer = new byte[Math.min(msgLength, Math.max(bufferSize, bytesAlreadyRead))];
            // A message that would run past the end of buf gets its own array, sized to the whole
            // message or to the larger of the buffer size and the bytes already read, starting
            // with those bytes; msgLength 10000, bufferSize 2048 and 500 bytes read give a
            // 2048-byte array that readLargeMessage grows.
            System.arraycopy(buf, startMsgOffset, messageBuffer, 0, bytesAlreadyRead);
        }

        // Reads only when the body is not yet fully buffered.
        if (msgLength > bytesAlreadyRead) {
            // Within buf: past 80% of the half buffer exactly the missing bytes are read, which
            // fit because the message ends inside buf; otherwise the read may run ahead to the end
            // of the first half, leaving extra bytes of the next message for the next call.
            if (messageBuffer == null) {
                // message will be loaded into the read buffer
                if (startMsgOffset + msgLength > 0.8 * halfBufferSize)
                    readMoreData(buf, endDataOffset, msgLength - bytesAlreadyRead, msgLength - bytesAlreadyRead, false);
                else
                    readMoreData(buf, endDataOffset, msgLength - bytesAlreadyRead, halfBufferSize-endDataOffset, false);

            } else {  // msg won't fit in buffer
                messageBuffer = readLargeMessage(messageBuffer, bytesAlreadyRead, msgLength);
            }
        }

        // Set up stream accordingly...

        if (messageBuffer == null) {
            in = createStreamObject(buf, startMsgOffset, message);
            // Moves past this message so bytes read ahead stay between startMsgOffset and
            // endDataOffset; in the separate-array case all buffered bytes belonged to this
            // message, so endDataOffset is pulled back to startMsgOffset.
            startMsgOffset += msgLength;
        } else {
            in = createStreamObject(messageBuffer, 0, message);
            // all data consumed, reset pointers
            endDataOffset = startMsgOffset;
        }

        if (Trc.enabled())
            Trc.complete(Trc.FINE,CLASS,"createInputStream:1600");
        return in;
    }

    private byte[] readLargeMessage(byte[] messageBuffer, int bytesRead, int msgLength)
    throws IOException {
        // Each full pass doubles the array, capped at msgLength, and then reads exactly its free
        // space; 10000 bytes from a 2048-byte array with 500 read takes 1548 more, then grows to
        // 4096, 8192 and 10000.
        while (bytesRead < msgLength) {
            if (bytesRead == messageBuffer.length) {
                // The floor of 1 keeps a zero-length array from staying at zero.
                int newLength = (int) Math.min((long) msgLength, Math.max(1L, 2L * messageBuffer.length));
                messageBuffer = Arrays.copyOf(messageBuffer, newLength);
            }
            int chunk = messageBuffer.length - bytesRead;
            // Reading into a separate array leaves endDataOffset and bytesAlreadyRead untouched.
            readMoreData(messageBuffer, bytesRead, chunk, chunk, false);
            bytesRead += chunk;
        }
        return messageBuffer;
    }

    public ServiceContext[]	getConnectionServiceContexts() {
        return connectionContexts;
    }

    public ServiceContext[]	getRequestServiceContexts() {
        return requestContexts;
    }

    public ServiceContext[]	getReplyServiceContexts() {
        return replyContexts;
    }

    private IIOPInputStream createStreamObject(
            final byte[] buffer,
            final int startMsgPointer,
            final Message message)
    throws Exception {

        final Connection conn = this;  // final required for anonymous class

        if (Trc.enabled())
            Trc.begin(Trc.FINEST,CLASS,"createStreamObject:1627");

        IIOPInputStream in = null;

        Exception exc;

        // Requests and replies get their own stream types, other known types fall through to a
        // plain IIOPInputStream, and any unknown type is INTERNAL.
        switch (message.getType()) {

        case Message.GIOPRequest:
            ((RequestMessage) message).setOrb((com.ibm.CORBA.iiop.ORB) orb);
            exc = null;

            // A checked exception from the constructor comes back wrapped in
            // PrivilegedActionException and is unwrapped here.
            try {

                in = (ServerRequestImpl) AccessController.doPrivileged(
                        new PrivilegedExceptionAction() {
                            public Object run() throws Exception {
                                return new ServerRequestImpl(
                                        conn,
                                        buffer,
                                        (RequestMessage) message,
                                        startMsgPointer);
                            }
                        }
                );
            } catch (PrivilegedActionException pae) {
                throw pae.getException();
            }

            if (Trc.enabled())
                Trc.complete(Trc.FINEST,CLASS,"createStreamObject:1649");
            return in;

        case Message.GIOPReply:

            // BEGIN Java 2 Security
            exc = null;
            try {
                in = (ClientResponseImpl) AccessController.doPrivileged(
                        new PrivilegedExceptionAction () {
                            public Object run() throws Exception {
                                return new ClientResponseImpl(
                                        conn,
                                        buffer,
                                        (ReplyMessage) message,
                                        startMsgPointer);
                            }
                        }
                );
            } catch (PrivilegedActionException pae) {
                throw pae.getException();
            }
            // END Java 2 Security

            if (Trc.enabled())
                Trc.complete(Trc.FINEST,CLASS,"createStreamObject:1669");
            return in;

        case Message.GIOPCloseConnection:
        case Message.GIOPCancelRequest:
        case Message.GIOPMessageError:
        case Message.GIOPLocateReply:
            // do nothing
            break;

        case Message.GIOPFragment:
            // Code following will instantiate IIOPInputStream.
            break;

        // The ORB is set on the locate request message, as on requests above, before its stream is
        // built.
        case Message.GIOPLocateRequest:
            ((LocateRequestMessage) message).setOrb((com.ibm.CORBA.iiop.ORB) orb);
            break;

        default:
            if (Trc.enabled())
                Trc.complete(Trc.FINEST,CLASS,"createStreamObject:1699");
            throw new INTERNAL("Bad GIOP message type:0x" +
                               Integer.toHexString(message.getType()), 1229125000, CompletionStatus.COMPLETED_NO);

        } // end switch

        //	BEGIN Java 2 Security
        exc = null;
        try  {
            in = (IIOPInputStream) AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        public Object run()
                        throws IOException {
                            return new IIOPInputStream(
                                    conn,
                                    buffer,
                                    message,
                                    startMsgPointer);
                        }
                    }
            );
        } catch (PrivilegedActionException pae) {
            // run declares only IOException, so that is the only checked exception the wrapper can
            // hold and the cast holds.
            throw (IOException)pae.getException();
        }
        // END Java 2 Security

        if (Trc.enabled())
            Trc.complete(Trc.FINEST,CLASS,"createStreamObject:1694");
        return in;
    }

    //------------------------------------------------
    // Read at least minAmountToRead and at most maxAmountToRead bytes into buf, starting at offset.
    // Reading into the connection's own buffer advances endDataOffset and bytesAlreadyRead.
    private void readMoreData(byte[] buf, int offset, int minAmountToRead, int maxAmountToRead,
                              boolean block)
    throws IOException {
        int bytesRead = 0;
        int total = 0;
        // While shouldBlock is set the read takes a single byte; it drops once any byte has
        // arrived.
        boolean shouldBlock = block;

        int socketErrorCount = 0;
        int interruptErrorCount = 0;

        final int maxErrors = 5;

        for (;;) {
            try {
                try {
                    int currentOffset = offset+total;
                    int maxReadRequest = maxAmountToRead - total;

                    // A blocking read may wait forever, so the connection is not
                    // marked as processing input while it waits for the first byte

                    if (shouldBlock) {
                        // processingInput is false only while blocked on that first byte, so
                        // isBusy and cleanUp see an idle connection; the finally restores it even
                        // if the read throws.
                        try {
                            setProcessingInput(false);
                            bytesRead = inputStream.read(buf, currentOffset, 1);
                        } finally {
                            setProcessingInput(true);
                        }
                    }
                    else
                        bytesRead = inputStream.read(buf, currentOffset, maxReadRequest);

                    // The error counters count consecutive failures only; any successful read
                    // resets both.
                    socketErrorCount = 0;
                    interruptErrorCount = 0;
                } catch (SocketTimeoutException ste) {
                    // SocketTimeoutException is an InterruptedIOException, so this catch must come
                    // first: a read timeout ends the read at once instead of being retried.
                    throw ste;
                } catch (InterruptedIOException ie) {
                    // Other interruptions keep the bytes they transferred and are retried; the
                    // fifth in a row is rethrown.
                    interruptErrorCount++;
                    bytesRead = ie.bytesTransferred;
                    if (interruptErrorCount >= maxErrors)
                        throw ie;
                } catch (SocketException se) {
                    // Socket errors count as no bytes read and are retried; the fifth in a row is
                    // rethrown.
                    bytesRead = 0;
                    socketErrorCount++;
                    if (socketErrorCount >= maxErrors)
                        throw se;
                }
                // -1 from read is end of stream, reported as EOFException, which doReaderWorkOnce
                // purges without an ffdc record.
                if (bytesRead < 0) {
                    if (Trc.enabled())
                        Trc.info(Trc.FINEST," Reached the end of the stream -- ConnId:" +this.hashCode(),CLASS,"readMoreData:1760");
                    throw new EOFException("Reached the end of the stream");
                }
                total += bytesRead;
                shouldBlock = shouldBlock && (0 == total); // Make sure to only block if nothing was read the first read ...

                // Stops as soon as the minimum is met, even if less than maxAmountToRead arrived.
                if (total >= minAmountToRead)
                    break;
            }
            catch (IOException exc) {
                throw exc;
            }
        }

        // Only reads into the connection's own buffer move its offsets.
        if (buf == this.buf) {
            endDataOffset += total;
            bytesAlreadyRead += total;
        }
    }

    //-------------------------------------------
    // send a GIOP exception
    //
    public void sendGIOPExceptionMessage(final GIOPVersionException cve) {

        ORB _orb = orb;

        IIOPOutputStream out = null;
        {
            PrivilegedAction priv = new PrivilegedAction() {
                public Object run() {
                    return new IIOPOutputStream(_orb, Connection.this);
                }
            };
            out = (IIOPOutputStream) AccessController.doPrivileged(priv);
        }
        // A MessageError for GIOP major 1 with the ORB's highest supported minor version.
        Message messageError =
                new MessageErrorMessage((byte) 1,
                                        orb.getMaxGIOPMinor());
        out.setMessage(messageError);

        if (!useCFW)
            messageError.write(out);
        // One-way, so send returns right after writing.
        send(out, true);
    }

    /**
     * Fails the outstanding call with the given request id.
     */
    public void notifyErrorResponse(int requestId, Exception e) {
        // Completes the pending call's wait with a COMM_FAILURE of status COMPLETED_MAYBE, whose
        // text carries the reason and the current state.
        OutCallDesc outCallDesc = (OutCallDesc) out_calls.get(requestId);
        CompletionStatus status = CompletionStatus.COMPLETED_MAYBE;
        String message = "notifyErrorResponse:1817" +
                ", reason=" + e.getMessage() +
                ", state=" + state;
        COMM_FAILURE os = new COMM_FAILURE(message, 1229124358, status);
        outCallDesc.setResponse(os);
        return;
    }

    /**
     * process input, now act on the data and reply if necessary.
     * Called from the reader.
     */
    public void processInput(IIOPInputStream in) {
        processInput((IIOPReader) in);
    }

    public void processInput(IIOPReader in) {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST,CLASS,"processInput:1882");
        // Must run first, so a message announcing more fragments has its list registered before
        // the switch routes it.
        handleFirstFragment(in);

        Message msg = in.getMessage();
        int msgType = msg.getType();
        Integer key = msg.getRequestId();
        boolean postedWork = false;
        LinkedList tmpList;


        if (Trc.enabled())
            Trc.info(Trc.FINEST,"messageType="+msg.getTypeName(),CLASS,"processInput:1891");
        switch (msgType) {
        case Message.GIOPReply :
        case Message.GIOPLocateReply :
            OutCallDesc cd = (OutCallDesc) out_calls.get(key);

            // A reply completes its waiting call only once; a reply for a call that is gone or
            // already answered goes instead to a fragment list with the same id, if one exists.
            if (null != cd && !cd.isResponseSet()) {
                cd.setResponse(in);
                break;
            }

                else {
                    tmpList = (LinkedList) fragments.get(key);

                    if (tmpList != null)
                        synchronized (tmpList) {
                            // Only failure statuses go onto the list, at the head, so
                            // getNextFragment throws them next: a user exception's id String
                            // becomes UNKNOWN there and a SystemException is rethrown.
                            if (msgType == Message.GIOPReply) {
                                ReplyMessage replyMsg = (ReplyMessage) msg;
                                switch (replyMsg.getReplyStatus()) {
                                case ReplyMessage.USER_EXCEPTION:
                                    tmpList.addFirst(replyMsg.getExceptionId());
                                    break;

                                case ReplyMessage.SYSTEM_EXCEPTION:
                                    tmpList.addFirst(replyMsg.getSystemException());
                                    break;

                                default :
                                    break;
                                }
                            } else { // locate reply
                                LocateReplyMessage lr = (LocateReplyMessage) msg;
                                if (lr.getLocateReplyStatus() == Message.LOC_SYSTEM_EXCEPTION)
                                    tmpList.addFirst(lr.getSystemException());
                            }
                            // Wakes one reader waiting in getNextFragment.
                            tmpList.notify();
                        }

                }
            break;

        case Message.GIOPCancelRequest :
            // A cancel for a request whose fragments are still being read is queued at the head;
            // one with no list is ignored.
            tmpList = (LinkedList) fragments.get(key);

            if (tmpList != null)
                synchronized (tmpList) {
                    tmpList.addFirst(CANCEL_REQUEST);
                    tmpList.notify();
                }
            break;

        case Message.GIOPRequest :
        case Message.GIOPLocateRequest :
            // postedWork keeps the call link alive until requestCleanUp destroys it.
            postedWork = true;
            // With a work queue the request runs on a pool thread; otherwise it runs here between
            // requestBegins and requestEnds, so requestCount marks the connection busy meanwhile.
            if (orb.useWorkQueue()) {	// use work queue?
                WorkUnitImpl workUnit = new WorkUnitImpl(server.getRequestHandler(), this, in);
                orb.getThreadPool().startWorkerThread(workUnit);
            } else {	// not use work queue?
                requestBegins(); // anticipate request
                try {
                    doWork(server.getRequestHandler(), in);
                } finally {
                    requestEnds();
                }
            }
            break;

        case Message.GIOPCloseConnection :
            // Rather than aborting the connection we purge all outgoing
            // requests, as we assume that the other end is going to close
            // the connection and all incoming requests will complete.
            purge_calls(Reason.CONN_REBIND);
            break;

        case Message.GIOPMessageError :
            // A message error means the peer could not handle what we sent.
            purge_calls(Reason.CONN_ABORT);
            break;

        case Message.GIOPFragment :

            // delete fragment list reference when finished
            tmpList = (LinkedList) fragments.get(key);

            // Fragments without a registered list are dropped. After the last fragment, the one
            // with no fragment-to-follow flag, END_FRAG is added and the list leaves the table,
            // while the reader still holds it.
            if (tmpList != null)
                synchronized (tmpList) {
                    tmpList.add(in);
                    if (!msg.isFragmentToFollow()) {
                        tmpList.add(END_FRAG);
                        fragments.remove(key);
                    }
                    tmpList.notify();
                }
                else if (Trc.enabled())
                    Trc.info(Trc.FINEST,"Ignoring orphaned fragment (reqId=", Trc.str(key), ")",CLASS,"processInput:2004");

            break;
        default :
            // Any other message type aborts the connection.
            purge_calls(Reason.CONN_ABORT);
            break;
        }
        // Under the channel framework the call link of a message that started no work is destroyed
        // here.
        if (useCFW && (!postedWork)) {
            callLink.destroy(null);
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST,CLASS,"processInput:2023");
    }

    public void handleFirstFragment(IIOPReader in) {
        Message msg = in.getMessage();
        Integer key = msg.getRequestId();
        // Only the first message of a fragmented sequence registers a list: a Fragment is never a
        // start, and a reply that no call is waiting for is ignored.
        if (msg.isFragmentToFollow()) {
            // return immediately for "orphaned" fragments
            switch (msg.getType()) {
            case Message.GIOPFragment :
                return;
            case Message.GIOPReply :
            case Message.GIOPLocateReply :
                OutCallDesc cd = (OutCallDesc) out_calls.get(key);
                if (cd == null || cd.isResponseSet())
                    return;
            }
            LinkedList tmpList = new LinkedList();
            // Keyed by request id; an existing list for the same id is replaced.
            fragments.put(key, tmpList);
            // IIOPInputStream readers get the list so they can pull later fragments through
            // getNextFragment.
            if (in instanceof IIOPInputStream)
                ((IIOPInputStream) in).setFragmentsList(tmpList);
            if (Trc.enabled())
                Trc.info(Trc.FINEST,"request Id =" + key.toString(),CLASS,"handleFirstFragment:1828");
        }
    }



    //-------------------------------------------
    // purge incoming calls
    //
    public void purge_calls() {
        purge_calls(Reason.FAILING);
    }

    private synchronized void purge_calls(Reason reason) {
        if( Trc.enabled() ) Trc.begin2(Trc.FINEST, reason, this.state, CLASS, "purge_calls:2082");

        // A connection already aborted, told to close or closed gets no second purge: the state is
        // forced to CLOSED and nothing else happens.
        if (state == State.ABORT ||
            state == State.CLOSE_RECVD ||
            state == State.CLOSED) {
            if( state != State.CLOSED )
                setState(State.CLOSED);
            if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "purge_calls:2100");
            return;
        }

        CompletionStatus status;
        int errorCode;
        // A peer's CloseConnection (CONN_REBIND) fails calls as COMPLETED_NO; every other reason
        // aborts with COMPLETED_MAYBE, and an earlier write timeout changes the minor code.
        if( reason == Reason.CONN_REBIND ) {
            setState(State.CLOSE_RECVD);
            errorCode = 1229124357;
            status = CompletionStatus.COMPLETED_NO;
        } else {
            setState(State.ABORT);  // register abort instead of just failing
            errorCode = 1229124358;
            status = CompletionStatus.COMPLETED_MAYBE;
            if( writeTimeoutOccured )
                errorCode = 1229126405;
        }

        // One exception object is shared by every failed call; its text shows the reason and the
        // state just set.
        COMM_FAILURE classifiedEx =
            new COMM_FAILURE("purge_calls:2126 " + reason + ", " + state, errorCode, status);

        if (!useCFW) {

            // mark all out call's response as classified exception
            Enumeration calls = out_calls.elements();

            while (calls.hasMoreElements()) {
                try {
                    OutCallDesc tmpCall = (OutCallDesc) calls.nextElement();

                    if (tmpCall != null)
                        tmpCall.setResponse(classifiedEx);
                }
                catch (NoSuchElementException ex) {
                    if (Trc.enabled())
                        Trc.info(Trc.FINEST,ex.getMessage(),CLASS,"purge_calls:2145");
                }
            }

            Enumeration frags = fragments.elements();

            while (frags.hasMoreElements()) {
                LinkedList tmpList = (LinkedList) frags.nextElement();

                // Each list's last entry is taken off; unless that was END_FRAG the failure is
                // pushed to the head and one waiting reader is woken, so its next getNextFragment
                // throws it.
                synchronized (tmpList) {
                    Object object = null;
                    if (!tmpList.isEmpty())
                        object = tmpList.removeLast();
                    if (object != END_FRAG) {
                        tmpList.addFirst(classifiedEx);
                        tmpList.notify();
                    }
                }
            }

            // Clear out calls
            out_calls.clear();

        } // !useCFW

        // Endpoints are copied into the fields the getters fall back on when no transport
        // connection is set.
        if (transportConnection != null) {
            // cache transport connection data (for debugging)
            localPort = transportConnection.getLocalPort();
            remotePort = transportConnection.getRemotePort();
            remoteHost = transportConnection.getRemoteHost();
            localHost = transportConnection.getLocalHost();

            transportConnection.removeConnection();
        }

        // the connection is not kept alive once its calls have been purged
        setState(State.CLOSED);
        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "purge_calls:2195");
    }

    public void setStreams(	InputStream is,
                            OutputStream os,
                            TransportConnection tc) {
        if (Trc.enabled())
            Trc.info(Trc.FINEST,"setting streams into " + this + ", " +
                     " transport conn params:" +
                     tc.getConnectionParameterString(),CLASS,"setStreams:2215");
        inputStream = is;
        outputStream = os;
        transportConnection = tc;

        // Moving to ESTABLISHED releases threads blocked in checkEstablished or isClosed.
        setState(State.ESTABLISHED);
    }

    public void setContext(TransportConnection tc, GIOPConnectionContext giopConnCtxMethodParam) {
        useCFW = true;
        giopConnCtx = giopConnCtxMethodParam;

        // The channel's read and write interfaces serve as the connection's input and output
        // streams.
        inputContext = (MessageReader) giopConnCtx.getReadInterface();
        outputContext = (MessageWriter) giopConnCtx.getWriteInterface();
        setStreams(inputContext, outputContext, tc);
    }

    public void setContext(TransportConnection tc, GIOPConnectionContext giopConnCtxMethodParam, GIOPConnectionProfile profile) {
        // Partner major and minor are packed into one profile value and unpacked here.
        setPartnerVersion (PartnerVersionUtil.unpackMajor(profile.getPartnerVersion()),
                PartnerVersionUtil.unpackMinor(profile.getPartnerVersion()),
                profile.getPartnerExtended());
        com.ibm.CORBA.iiop.CodeSetComponentInfo csi = profile.getCodeSetComponentInfo();
        if (csi != null) {
            setCodeSets(csi);
        }
        setContext(tc, giopConnCtxMethodParam);
    }

    public void setContext(CallLink callLinkMethodParam, TransportConnection tc, GIOPConnectionContext giopConnCtxMethodParam) {
        callLink = callLinkMethodParam;
        // Partner version, code sets and stream format version come from the channel's connection
        // info before the streams are set.
        setGIOPConnectionInfo(giopConnCtxMethodParam.getGIOPConnectionInfo());
        setContext( tc, giopConnCtxMethodParam);
    }
    private void setGIOPConnectionInfo(GIOPConnectionInfo connInfo) {
        setCodeSets(connInfo.getCharCodeSet(), connInfo.getWCharCodeSet());
        this.setPartnerVersion(connInfo.getPartnerMajor(), connInfo.getPartnerMinor(), connInfo.getPartnerExtended());
        this.setStreamFormatVersion(connInfo.getStreamFormatVersion());
    }

    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return orb.getCodeSetComponentInfo();
    }

    public void abortConnection() {
        // Sets ABORT without failing pending calls; a later purge_calls then takes its early path
        // and only marks CLOSED.
        setState(State.ABORT);
    }

    //-------------------------------------------
    // invoke
    //
    public IIOPReader invoke(IIOPOutputStream os) throws SystemException {
        return send(os, false);
    }

    private void write(IIOPOutputStream out, boolean streamIsReused) throws IOException
    {
        // method entry point for all output stream writes

        // Notify the transport connection that we are about to write data.
        if (transportConnection != null) {
            // preWrite learns whether a reply will be awaited on this stream; send passes !oneWay.
            transportConnection.preWrite(streamIsReused);
        }
        // write to stream
        if (useCFW) {
            out.writeTo(callLink,this.giopConnCtx);
        }
        else {
            out.writeTo(outputStream);
            // Flushed after each message so nothing stays buffered while the caller waits for a
            // reply.
            outputStream.flush();
        }
    }

    //-------------------------------------------
    // send
    // Sends the message and, unless it is one-way, waits for the reply.
    public IIOPReader send(IIOPOutputStream out, boolean oneWay){
        Integer key = null;
        OutCallDesc invocationState = null;
        IIOPReader invokeResponse = null;


        // Any send marks the connection as used, so isBusy stops counting it as new.
        newConnection = false;

        // Extract invocation state and request id
        Message msg = out.getMessage();

        int reqId = msg.getRequestId();
        key = reqId;
        int msgType = msg.getType();

        if (Trc.enabled())
            Trc.begin1(Trc.FINE,"reqID="+reqId+" type="+msg.getTypeName(),CLASS,"send:2354");

        // get the already existing invocationState if this is a fragment
        if (msgType == Message.GIOPFragment) {
            // A fragment continues an existing call and reuses the OutCallDesc registered for its
            // first part; any other message registers a fresh one, replacing an entry with the
            // same id.
            invocationState = (OutCallDesc) out_calls.get(key);
        } else {
            invocationState = new OutCallDesc();
            out_calls.put(key, invocationState);
        }

        // invocation may timeout so ...
        try {

            try{
                checkEstablished();
                write(out, !oneWay);
                out.lastFragSent();  //force flush of last fragment
            }
            catch (Exception ex){
                // A write timeout becomes NO_RESPONSE, and a socket or TRANSIENT failure after a
                // write timeout becomes COMM_FAILURE with the write-timeout code; neither purges.
                // Any other failure marks FAILING and purges every call with CONN_ABORT before
                // throwing COMM_FAILURE.
                if (ex instanceof IIOPOutputStream.SocketWriteTimeOutException) {
                	SystemException _ex = new NO_RESPONSE(ex.getMessage(), 1229126405,CompletionStatus.COMPLETED_NO);
                	_ex.initCause(ex.getCause());
                	
                	throw _ex;
                }
                else if ((ex instanceof SocketException || ex instanceof TRANSIENT) && writeTimeoutOccured){
                	SystemException _ex = new COMM_FAILURE("Error sending to remote host = " + getRemoteHost() + " port = "+getRemotePort(), 1229126405,CompletionStatus.COMPLETED_NO);
                	_ex.initCause(ex);
                	
                	throw _ex;
                }
                else{
                    setState(Connection.State.FAILING);
                    purge_calls(Reason.CONN_ABORT);
                    SystemException _ex = new COMM_FAILURE(ex.toString(), 1229124368, CompletionStatus.COMPLETED_NO);
                    _ex.initCause(ex);

                    throw _ex;
                }
            }

            // With shared use, the last holder to finish writing clears taken and offers the
            // connection back through freeList; the recheck withdraws it if another caller picked
            // it up in between.
            if ((connectionMultiplicity > 1) && ( 0 == usage.decrementAndGet())) {
        		taken.set(false);
        		if(usage.get() == 0){
                	freeList.add(this);
                    if (usage.get() != 0)
                        freeList.remove(this);
            	}
            }

            // One-way calls return null; the finally below still removes their call entry.
            if (oneWay) {
                if (Trc.enabled())
                    Trc.complete(Trc.FINE,"reqID="+reqId+":one-way",CLASS,"send:2412");

                return null;
            }

            if (transportConnection != null) { // connection could have dropped and caused a failure...
                transportConnection.preReply();
            }

            invokeResponse = getCallStream(invocationState, msg, reqId);

        } finally {
            // The entry is removed whether the call succeeded, timed out or failed.
            out_calls.remove(key);
        }

        // On the old-style path a reply with more fragments to follow has its body read here,
        // pulling later fragments, and its first fragment is traced.
        if (!useCFW) {
            // read the message to trace it
            Message respMsg = invokeResponse.getMessage();

            if (respMsg.isFragmentToFollow()) {
                respMsg.read((CDRReader) invokeResponse);

                if (invokeResponse.isFirstFragment()) {
                    invokeResponse.logCommTrace();
                } // end if first fragment
            } // end if fragment to follow
        }

        if (Trc.enabled())
            Trc.complete(Trc.FINE,"reqID="+reqId+" type="+msg.getTypeName(),CLASS,"send:2442");

        return invokeResponse;
    }

    /**
     * Wait for the invocation status.
     * Waits potentially uses a timeout.
     *
     */
    private IIOPReader getCallStream(final OutCallDesc invocationState,
                                     final Message msg,
                                     final int reqID) {
        Object response;

        // Locate requests use the locate timeout and all others the request timeout; 0 means no
        // deadline.
        int localTimeout = (msg instanceof LocateRequestMessage) ? locateTimeout : requestTimeout;
        boolean useTimeout = (0 != localTimeout) ? true : false;
        // The deadline is fixed at the start: a 5000 ms timeout woken without a response after
        // 3000 ms waits 2000 more, and at 0 or less a NO_RESPONSE is stored, which ends the loop.
        long endtime = useTimeout ? System.currentTimeMillis() + localTimeout : 0;
        long waittime = (long)localTimeout;
        while ( (response = invocationState.getResponse()) == null  /* null only if user interrupt or timed-out */ ) {
            try {
                invocationState.waitForResponse(waittime);
            } catch (InterruptedException exc) {
                // With user interrupts allowed the interrupt becomes a NO_RESPONSE result;
                // otherwise it is traced and waiting goes on.
                if (allowUserInterrupt) {
                    String message = "Request " + reqID + " interrupted by user";
                    int subcode = 1229126403;
                    CompletionStatus status = CompletionStatus.COMPLETED_MAYBE;
                    NO_RESPONSE priorityMsg = new NO_RESPONSE(message, subcode, status);
                    invocationState.setResponse(priorityMsg);
                    continue;
                } else {
                    if (Trc.enabled())
                        Trc.warn(exc,CLASS,"getCallStream:2479");
                }
            }
            if (useTimeout) {
                waittime = endtime - System.currentTimeMillis();
                if (waittime <= 0) {
                    String message = "Request " + reqID + " timed out";
                    int subcode = 1229126401;
                    CompletionStatus status = CompletionStatus.COMPLETED_MAYBE;
                    NO_RESPONSE priorityMsg = new NO_RESPONSE(message, subcode, status);
                    invocationState.setResponse(priorityMsg);
                }
            }
        }
        // A failure stored as the response, from purge_calls, a timeout or an interrupt, is thrown
        // to the caller; under the channel framework the request is first finished on the
        // connection context.
        if (response instanceof SystemException) {
            if (useCFW)
                giopConnCtx.finishRequest(reqID);

            Trc.ffdc((SystemException)response,CLASS,"getCallStream:2503");
            throw (SystemException) response;
        }
        return (IIOPReader) response;
    }

    /**
     * Sends a fragment on an existing GIOP stream
     *
     * @param out		The fragment stream
     * @param requestId	The request id of the stream
     * @param operation	The operation corresponding to this scheme
     */
    public void sendFragment(IIOPOutputStream out, int requestId, int operation, boolean fullDuplex) throws Exception {
        Integer key = requestId;

        newConnection = false;

        try {
            checkEstablished();

            synchronized (this) {
                // Operations 0 and 3 register the call the fragments belong to, or in full duplex
                // reuse the one already on the stream; operation 2 unregisters it before writing;
                // any other value changes nothing.
                switch (operation) {
                case 0 :		// Keep out_calls in case of exception
                case 3 :

                    // register the call only for the starting parts
                {
                    OutCallDesc outCall;
                    if (fullDuplex)
                        outCall = out.getCall();
                    else {
                        outCall = new OutCallDesc();
                        out_calls.put(key, outCall);
                        out.setCall(outCall);
                    }
                    // A failure already delivered to this call, such as one set by purge_calls,
                    // stops the remaining fragments from being sent.
                    SystemException sysex = outCall.getResponseException();
                    if (sysex != null) {
                        Trc.ffdc(sysex,CLASS,"sendFragment:2254");
                        throw sysex;
                    }
                } //local scope......
                break;
                case 2 :				// Remove out_calls in case of exception
                    out_calls.remove(key);
                    break;
                default :	      // Put nothing
                    break;
                }
            }

            write(out, false); // Don't wait for response, THIS IS THE FRAGMENT STREAM
        } catch (Exception e) {
            if (Trc.enabled())
                Trc.warn(e,CLASS,"sendFragment:2563");
            // Any failure unregisters the call, then write timeouts become NO_RESPONSE and socket
            // or TRANSIENT failures become COMM_FAILURE, whose minor code depends on whether a
            // write timeout occurred; other exceptions pass unchanged. Unlike send, nothing is
            // purged.
            out_calls.remove(key);

            if (e instanceof IIOPOutputStream.SocketWriteTimeOutException) {
            	SystemException ex = new NO_RESPONSE(e.getMessage(), 1229126405,CompletionStatus.COMPLETED_NO);
            	ex.initCause(e.getCause());
            	
            	throw ex;
            }
            else if ((e instanceof SocketException || e instanceof TRANSIENT)){
                if (writeTimeoutOccured) {
                	SystemException ex = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost() + " port = "+getRemotePort(), 1229126405,CompletionStatus.COMPLETED_NO);
                	ex.initCause(e);
                	
                	throw ex;
                }
                else{
                	SystemException ex = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost() + " port = "+getRemotePort(), 1229124368,CompletionStatus.COMPLETED_NO);
                	ex.initCause(e);
                	
                	throw ex;
                }
            }
            else{
                throw e;
            }
        }
    }


    //-------------------------------------------
    // sendReply
    //
    public void sendReply(IIOPOutputStream out) {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST,CLASS,"sendReply:2612");
        try {
            checkEstablished();

            try {
                write(out, false); // Don't wait for response, THIS IS THE REPLY
            } catch (Exception e) {
            	Trc.ffdc(e,CLASS,"sendReply:2619");
                // A write timeout, or any failure after one, becomes COMM_FAILURE with status
                // COMPLETED_YES.
                if (e instanceof IIOPOutputStream.SocketWriteTimeOutException ||
                        (writeTimeoutOccured )){
                	SystemException _ex = new COMM_FAILURE("Error sending reply to remote host = " + getRemoteHost() + " port = "+getRemotePort(), 1229126405, CompletionStatus.COMPLETED_YES);
                	_ex.initCause(e);
                	throw _ex;
                }
                else {
                    throw e;
                }
            }
            // See if its time to set the flag to indicate first reply sent...
            if ((out instanceof ServerResponseImpl) && (PartnerVersionUtil.requestContextsAreCached(this.partnerMajor,this.partnerMinor,this.partnerExtended)) && ((ServerResponseImpl) out).replyHasInitialContexts()) {
                // Once a reply carrying the initial contexts has gone to a partner that caches
                // them, getServiceContextReplyList returns null for later replies.
                this.setPostInitialReplyContexts();
            }
        } catch (Exception e) {
            // failures sending a reply are only traced
            if (Trc.enabled())
                Trc.warn(e,CLASS,"sendReply:2646");
            // The COMM_FAILURE built above ends here too, so no Exception from sending reaches the
            // caller.
            return;
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST,CLASS,"sendReply:2651");
    }


    public IIOPInputStream getNextFragment(int requestId, LinkedList fragmentList) {
        IIOPInputStream i = null;
        // Deadline fixed before waiting; it matters only when finiteFragTimeout is set.
        long endtime = System.currentTimeMillis() + fragTimeout;
        long waittime = (long)fragTimeout;

        Integer key = requestId;

        // A null list means the message has no registered continuation, so reading further is a
        // MARSHAL error.
        if (null == fragmentList) {
            String message = "Request " + requestId +
                    ":read beyond end of data. No fragments available.";
            int subcode = 1229125825;
            CompletionStatus status = CompletionStatus.COMPLETED_MAYBE;
            MARSHAL exc = new MARSHAL (message, subcode, status);
            throw exc;
        }

        // Thread.interrupted clears the interrupt status whether or not user interrupts are
        // allowed; when they are, a pending interrupt ends the request before any wait.
        if (Thread.interrupted() && allowUserInterrupt) {
            fragments.remove(key);
            String message = "Request " + requestId + " interrupted by user";
            int subcode = 1229126403;
            CompletionStatus status = CompletionStatus.COMPLETED_MAYBE;
            NO_RESPONSE exc = new NO_RESPONSE(message, subcode, status);
            throw exc;
        }


        synchronized (fragmentList) {
            waittime = fragTimeout;
            // Waits while the list is empty; with a finite fragment timeout the remaining time
            // shrinks on each wakeup, so 3000 ms with an empty wakeup at 1000 ms leaves 2000, and
            // at 0 or below the request ends with NO_RESPONSE. With fragTimeout 0 each wait has no
            // limit.
            while (fragmentList.isEmpty()) {
                try {
                    fragmentList.wait(waittime);
                } catch (InterruptedException exc) {
                    if (allowUserInterrupt) {
                        fragments.remove(key);
                        String message = "Request " + requestId + " interrupted by user";
                        int subcode = 1229126403;
                        CompletionStatus status = CompletionStatus.COMPLETED_MAYBE;
                        NO_RESPONSE ex = new NO_RESPONSE(message, subcode, status);
                        throw ex;
                    } else {
                        if (Trc.enabled())
                            Trc.warn(exc,CLASS,"getNextFragment:2341");
                    }
                }
                if (finiteFragTimeout) {
                    waittime = endtime - System.currentTimeMillis();

                    if (waittime <= 0) {
                        fragments.remove(key);
                        String message = "Request " + requestId + ":fragment timed out";
                        int subcode = 1229126402;
                        CompletionStatus status = CompletionStatus.COMPLETED_MAYBE;
                        NO_RESPONSE ex = new NO_RESPONSE(message, subcode, status);
                        throw ex;
                    }
                }
            }

            // The head entry decides the outcome, and every case that ends the request removes the
            // list from the table.
            Object object = fragmentList.removeFirst();

            if (object == CANCEL_REQUEST) {
                fragments.remove(key);  // GIOPCancelRequest ends protocol ...
                CancelRequestException e = new CancelRequestException();
                throw e;
            }

            if (object instanceof SystemException) {
                fragments.remove(key);
                SystemException ex = (SystemException) object;
                throw ex;
            }

            // A String is a user exception id that processInput put here for a reply; it is
            // reported as UNKNOWN with the id as message.
            if (object instanceof String) {
                fragments.remove(key);
                String str = (String) object;
                int subcode = 1229127326;
                CompletionStatus status = CompletionStatus.COMPLETED_MAYBE;
                UNKNOWN ex = new UNKNOWN(str, subcode, status);
                throw ex;

            }

            // END_FRAG means the reader asked for more than the last fragment held.
            if (object == END_FRAG) {
                fragments.remove(key);

                String message = "Request " + requestId +
                        ":read beyond end of data. No fragments available.";
                int subcode = 1229125825;
                CompletionStatus status = CompletionStatus.COMPLETED_NO;
                MARSHAL exc = new MARSHAL(message, subcode, status);
                throw exc;
            }

            i = (IIOPInputStream) object;
        }
        return i;
    }

    // Codebase requests
    public String getImplementation(String repoId) {
        // These codebase lookups always fail with INTERNAL after a Trc.ffdc record.
        INTERNAL ex = new
                INTERNAL( CLASS + "." +
                          "getImplementation" + " no longer in use",
                          1229125056, CompletionStatus.COMPLETED_MAYBE);
        Trc.ffdc(ex,CLASS,"getImplementation:2757");
        throw ex;
    }

    public FullValueDescription getFVD(String repoId) {
        INTERNAL ex = new INTERNAL(CLASS + "." +"getFVD" + " no longer in use", 1229125057, CompletionStatus.COMPLETED_MAYBE);
        Trc.ffdc(ex,CLASS,"getFVD:2768");
        throw ex;
    }

    public String[] getBases(String repoId) {
        INTERNAL ex = new INTERNAL(CLASS + "." +"getBases" + " no longer in use", 1229125058, CompletionStatus.COMPLETED_MAYBE);
        Trc.ffdc(ex,CLASS,"getBases:2778");
        throw ex;
    }

    private void sendCloseConnection() {
        // Uses the GIOP version of the first message read; a write failure is only recorded.
        Message message = new Message(GIOPMajor, GIOPMinor);
        message.setType(Message.GIOPCloseConnection);

        IIOPOutputStream cos =
                (IIOPOutputStream) orb.newOutputStream(
                        this,
                        GIOPMajor,
                        GIOPMinor
                );

        if (!useCFW)   // if using cfw, do not add message to stream, as we directly write to buffer
            message.write(cos);

        cos.setMessage(message);

        try {
            write(cos, false);
        } catch (IOException e) {
            Trc.ffdc(e,CLASS,"sendCloseConnection:2803");
        }
    }

    public boolean isBusy() {
        // Under the channel framework the channel connection decides; otherwise reading, inline
        // requests, waiting calls or a never-used new connection all count as busy.
        if (useCFW) {
            if (((GIOPConnection) giopConnCtx).isBusy())
                return true;
            else
                return false;
        } else {
            if (isProcessingInput()||
                    (requestCount>0) || out_calls.size() > 0 || newConnection )
                return true;
            else
                return false;
        }
    }

    public synchronized void cleanUp() throws Exception {
        if (Trc.enabled())
            Trc.info(Trc.FINEST,"cleaning up " + this,CLASS,"cleanUp:2849");

        // Unlike isBusy, a new connection that was never used may still be cleaned up.
        if (isProcessingInput() ||
                (requestCount>0) || out_calls.size() > 0)
            throw new Exception("Connection is busy");

        try {
            // Only the server side announces closing with CloseConnection; a failure there is
            // recorded and cleanup goes on.
            if (isServer) {
                sendCloseConnection();
                setState(State.CLOSE_SENT);
            }
        } catch (Exception ex) {
            Trc.ffdc(ex,CLASS,"cleanUp:2863");
        }
        finally {
            // Always purges as CONN_REBIND: from CLOSE_SENT pending calls fail as COMPLETED_NO,
            // the transport connection is removed and the state ends CLOSED, while after ABORT or
            // CLOSED it only marks CLOSED.
            purge_calls(Reason.CONN_REBIND);
        }

        // Detaches this connection from the codebase profile getCodeBaseRef attached it to, then
        // drops the cached IOR and contexts.
        if ((codeBaseServerIOR != null) && (codeBaseServerIOR.getProfile() instanceof com.ibm.rmi.Profile))
            ((com.ibm.rmi.Profile) codeBaseServerIOR.getProfile()).setConnection(null);
        codeBaseServerIOR = null;
        requestContexts = null;
        replyContexts = null;
        connectionContexts=null;
    }

    public synchronized void requestBegins() {
        if (Trc.enabled())
            Trc.info(Trc.FINEST,CLASS,"requestBegins:2894");

        // Counts the request in the PMI plugin, when one was found by pmiInit, as well as in
        // requestCount.
        if (pmiServer != null) {
            pmiServer.newRequest();
        }

        requestCount++;
    }

    public synchronized void requestEnds() {
        if (Trc.enabled())
            Trc.info(Trc.FINEST,CLASS,"requestEnds:2912");

        // Must pair with requestBegins, or requestCount stays above zero and the connection stays
        // busy.
        if (pmiServer != null) {
            pmiServer.requestCompleted();
        }

        requestCount--;
    }

    /** Called when the postponed work for a request is done.
     *  Used when the work is completed asynchronously.
     */

    public void doDelayedRequestWork(RequestHandler handler,
                                     IIOPReader in) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST,this,CLASS,"doDelayedWork:2928");
        IIOPOutputStream out = null;
        Message msg = in.getMessage();
        // Runs the delayed request and then the cleanup that doWork skipped for it.
        out = doRequestWork(handler, (ServerRequestReader)in, (RequestMessage) msg);
        requestCleanUp(in, out);
        if (Trc.enabled())
            Trc.complete(Trc.FINEST,CLASS,"doDelayedWork:2936");
    }


    //------------------------------------------------------------
    // Waits until the connection has left the OPENING state
    public boolean isClosed() {
        // Blocks while OPENING, then reports any state other than ESTABLISHED as closed.
        waitForStateChange(State.OPENING);
        return (state != State.ESTABLISHED);
    }

    /** This method handles the processing of a received request or
     *  locate request and sends the reply.  Any remaining fragments of
     *  the message are read first.  Resources for the request are
     *  cleaned up afterwards unless its processing has been delayed.
     */
    public void doWork(RequestHandler handler,
                       IIOPReader in) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINE,this,CLASS,"doWork:2957");


        Integer key = in.getMessage().getRequestId();

        IIOPOutputStream out = null;
        boolean closeStream = true;
        Message msg = in.getMessage();

        try{
            // On the old-style path a fragmented message's body is read here, pulling later
            // fragments through getNextFragment; a CancelRequest arriving meanwhile ends the work
            // with no reply.
            if (!useCFW &&
                    (msg.getType() == Message.GIOPFragment ||
                     msg.isFragmentToFollow()))
                try {

                    msg.read((CDRReader) in); // read message body

                    if (in.isFirstFragment()) {
                        in.logCommTrace();
                    }
                } catch (CancelRequestException e) {
                    if (Trc.enabled())
                        Trc.complete(Trc.FINE,"REQUEST CANCELLED for Request Id : " + key,CLASS,"doWork:2973");
                    return;
                }

            newConnection = false;  // initially, new connection ...
            if (Trc.enabled())
                Trc.info(Trc.FINE,"msgType=",Trc.str(msg.getType()) + " Request ID : " + Trc.str(key),CLASS,"doWork:2989");

            switch (msg.getType()) {
            case Message.GIOPRequest:
                ServerRequestReader request = (ServerRequestReader) in;
                // A two-way request on a closed connection is dropped with no reply; one-way
                // requests still run.
                if (isClosed() && !request.isOneWay()) {
                    // no reply can be sent on a closed connection
                    if (Trc.enabled())
                        Trc.complete(Trc.FINE,"Abandon respondTo for Request Id : " + key + " - connection is closed",CLASS,"doWork:2999");
                    return;
                }
                request.runInterceptors();

                // A request flagged as needing re-addressing is answered with a needs-addressing
                // reply naming addressingDisposition and is not run.
                if (((RequestMessage)msg).needsReAddressing()) {
                    out =
                            (IIOPOutputStream) request.createNeedsAddressingMode( addressingDisposition );
                    sendReply(out);
                    return;
                }
                else {
                    out = doRequestWork(handler, request, (RequestMessage) msg);
                }
                // Delayed requests skip cleanup here; doDelayedRequestWork does it when the work
                // completes.
                if (request.needsDelayedProcessing()) {
                    // The processing will be done asynchronously
                    closeStream = false;
                    return;
                }
                break;
            case Message.GIOPLocateRequest:
                if (isClosed()) {
                    // no reply can be sent on a closed connection
                    if (Trc.enabled())
                        Trc.complete(Trc.FINE,"Abandon respondTo for Request Id : " + key + " - connection is closed",CLASS,"doWork:3029");
                } else {
                    // The returned stream is kept so the cleanup in finally releases it.
                    out = doLocateRequestWork(handler, in, (LocateRequestMessage) msg);
                }
                return;

            case Message.GIOPCancelRequest:
                if (Trc.enabled())
                    Trc.complete(Trc.FINE,"Received GIOPCancelRequest for Request Id : " + key,CLASS,"doWork:3041");

                return;

            default:
                if (Trc.enabled())
                    Trc.complete(Trc.FINE,"Unexpected Message type: ",Trc.str(msg.getType()),CLASS,"doWork:3050");
                return;
            }
        } finally {
            // Cleanup runs on every exit, exceptions included, except for delayed requests; the
            // second test also covers a request that became delayed before an exception.
            if ((closeStream) && !((in instanceof ServerRequestReader) && ((ServerRequestReader) in).needsDelayedProcessing()))
                requestCleanUp(in, out);
        }
    }


    /**
     * Releases the fragments, output stream and call link used by a request
     * once it has been handled.
     */
    private void requestCleanUp(IIOPReader in,  IIOPOutputStream out) {
        Integer key = in.getMessage().getRequestId();
        // If this was the last fragment, it will already be cleaned up.
        if (fragments.containsKey(key)) {
            if (Trc.enabled())
                Trc.info(Trc.FINEST,"Cleaning up fragments for request ID: ",Trc.str(key),CLASS,"requestCleanUp:3070");
            fragments.remove(key);
        }

        // The reply stream's buffer is returned and the stream closed.
        if (out != null) {

            // free up output stream
            out.releaseBuffer();
            out.close();
        }

        if (useCFW) {
            callLink.destroy(null);
        }

        // Only requests run from the work queue close their input stream here.
        if( orb.useWorkQueue()) {
            try {
                in.close();
            } catch (IOException e) {
                if (Trc.enabled())
                    Trc.info(Trc.FINEST,e,CLASS,"requestCleanUp:3091");
            }
        }
    }


    private IIOPOutputStream doRequestWork( RequestHandler handler,
                                            ServerRequestReader request,
                                            RequestMessage requestMsg
    ) {

        IIOPOutputStream out = null;
        Integer key = requestMsg.getRequestId();

        try{
            // Read once into a local, so the null test and the use below see the same plugin even
            // if lsdInit runs meanwhile.
            LSDPlugin tmpPlugin = lsdPlugin;
            // Requests already carrying an exception skip redirection; when the plugin returns an
            // IOR a forwarding reply is sent and the handler never runs.
            if (!request.hasException() && tmpPlugin != null) {
                IOR directedIOR;

                // LSDPlugin_02 takes the object key object, other plugins its bytes.
                if (tmpPlugin instanceof LSDPlugin_02)
                    directedIOR = ((LSDPlugin_02) tmpPlugin).getDirectIOR(
                            requestMsg.getObjectKeyObject(),
                            transportConnection.getRemoteHost(),
                            transportConnection.getRemotePort());
                else
                    directedIOR = tmpPlugin.getDirectIOR(
                            requestMsg.getObjectKeyObject().getBytes(),
                            transportConnection.getRemoteHost(),
                            transportConnection.getRemotePort());

                if (directedIOR != null) {
                    final IOR _directedIor = directedIOR;
                    // reply status 3 denotes LOCATION_FORWARD

                    final ReplyMessage replyMsg =
                            new ReplyMessage(null, // serviceContexts[]
                                             requestMsg.getRequestId(),
                                             3,
                                             requestMsg.getGIOPMajor(),
                                             requestMsg.getGIOPMinor());
                    out =
                            (IIOPOutputStream) AccessController.doPrivileged(
                                    new PrivilegedAction() {
                                        public Object run() {
                                            return new ServerResponseImpl(
                                                    request,
                                                    replyMsg,
                                                    _directedIor,
                                                    true);
                                        }
                                    }
                            );
                    sendReply(out);
                    return out;
                }
            }

            if (Trc.enabled())
                Trc.info(Trc.FINE,"Dispatching request to request handler",
                         " - i.e. the ORB Request ID : " + Trc.str(key),CLASS,"doRequestWork:3146");

            try {
                out = (IIOPOutputStream) handler.process(request);

                if (Trc.enabled())
                    Trc.info(Trc.FINEST," Request ID : " + Trc.str(key)," Request handler returned "+out, CLASS,"doRequestWork:3152");
            } catch (Throwable th) {
                if (Trc.enabled())
                    Trc.warn(   " Request ID : " + Trc.str(key)+
                                " Request handler threw ",CLASS,"doRequestWork:3155");
                // Rethrown so the handlers below map it to a reply.
                throw th;
            }

            // One-way and delayed requests return without a reply being sent here.
            if (request.isOneWay()) {
                if (Trc.enabled())
                    Trc.complete(Trc.FINE, "Request is one-way" + "   Request ID : " + Trc.str(key), CLASS, "doRequestWork:3162");
                return out;
            }

            if (request.needsDelayedProcessing()) {
                if (Trc.enabled())
                    Trc.complete(Trc.FINE, "This request has been delayed until task completion", CLASS, "doRequestWork:3166");
                return out;
            }

        }  catch (CancelRequestException cre) {
            // A cancelled request builds a TRANSIENT dummy response and returns without sending
            // anything.
            request.createDummyExceptionResponse(new TRANSIENT("Request Cancelled", 1330446339, CompletionStatus.COMPLETED_NO) );
            if (Trc.enabled())
                Trc.complete(Trc.FINE, "REQUEST CANCELLED", CLASS, "doRequestWork:3178");
            return out;
        } catch (SystemException ex) {
            // System exceptions are answered with a system-exception reply; if building that
            // fails, nothing is sent.
            if (Trc.enabled())
                Trc.warn(ex,CLASS,"doRequestWork:3184");
            try {
                out = (IIOPOutputStream) request.createSystemExceptionResponse(ex);
            } catch (Exception ex2) {
                if (Trc.enabled())
                    Trc.warn(ex,CLASS,"doRequestWork:3190");
                return out;
            }
        }
        catch (ThreadDeath td) {
            // ThreadDeath aborts the whole connection and is rethrown.
            if (Trc.enabled())
                Trc.warn(td.toString(),td,CLASS,"doRequestWork:3201");
            try {
                purge_calls(Reason.CONN_ABORT);
            } catch (Throwable th) {
                // closing is important, stop on anything
            }
            throw td;
        }
        catch (Throwable t) {
            // Any other failure is wrapped as UNKNOWN, COMPLETED_NO, keeping the cause, and sent
            // back.
            Trc.ffdc(t,CLASS,"doRequestWork:3213");
            String message = t.toString();
            int subcode = 1229127299;
            CompletionStatus status = CompletionStatus.COMPLETED_NO;
            UNKNOWN aiex = new UNKNOWN(message, subcode, status);
            aiex.initCause(t);
            try {
                out = (IIOPOutputStream) request.createSystemExceptionResponse(aiex);
            } catch (Exception e) {
                if (Trc.enabled())
                    Trc.warn(t,CLASS,"doRequestWork:3229");
                return out;
            }
        }
        sendReply(out);
        return out;
    }

    private IIOPOutputStream doLocateRequestWork(RequestHandler handler, IIOPReader in, LocateRequestMessage msg) {
        IIOPOutputStream out = null;
        LocateReplyMessage reply = null;
        int requestId = msg.getRequestId();
        IOR directedIOR = null;
        SystemException ex = null;

        // Picks the reply status: needs-addressing, OBJECT_HERE when neither the LSD plugin nor
        // the handler returns an IOR, OBJECT_FORWARD when one does.
        if (msg.needsReAddressing()) {
            reply =
                    new LocateReplyMessage(requestId,
                                           LocateReplyMessage.LOC_NEEDS_ADDRESSING_MODE,
                                           msg.getGIOPMajor(), msg.getGIOPMinor());
        } else {
            try {
		    // ask the LSD plugin first, then the request handler
		    if (lsdPlugin != null) {
		    	if (lsdPlugin instanceof LSDPlugin_02)
		    		directedIOR = ((LSDPlugin_02) lsdPlugin).getDirectIOR(msg.getObjectKeyObject(), transportConnection.getRemoteHost(), transportConnection.getRemotePort());
		    	else
		    		directedIOR = lsdPlugin.getDirectIOR(msg.getObjectKeyObject().getBytes(), transportConnection.getRemoteHost(), transportConnection.getRemotePort());
		    }
                if (directedIOR == null)
                    directedIOR = handler.locate(msg.getObjectKeyObject());

                if (directedIOR == null)
                    reply =
                            new LocateReplyMessage(
                                    requestId,
                                    LocateReplyMessage.OBJECT_HERE,
                                    msg.getGIOPMajor(), msg.getGIOPMinor());
                else {
                    reply =
                            new LocateReplyMessage(
                                    requestId,
                                    LocateReplyMessage.OBJECT_FORWARD,
                                    msg.getGIOPMajor(), msg.getGIOPMinor());
                }
            } catch (Exception anyex) {
                Trc.ffdc(anyex,CLASS,"doLocateRequestWork:3301");
                // Only GIOP 1.2 or later messages get LOC_SYSTEM_EXCEPTION; older ones, and
                // failures that are not system exceptions, get UNKNOWN_OBJECT.
                if ((anyex instanceof SystemException) && (!msg.preGIOP12())) {
                    ex = (SystemException) anyex;
                    reply =
                            new LocateReplyMessage(
                                    requestId,
                                    LocateReplyMessage.LOC_SYSTEM_EXCEPTION,
                                    msg.getGIOPMajor(), msg.getGIOPMinor());
                } else {
                    reply =
                            new LocateReplyMessage(
                                    requestId,
                                    LocateReplyMessage.UNKNOWN_OBJECT,
                                    msg.getGIOPMajor(), msg.getGIOPMinor());
                }
            }
        }

        // BEGIN Java 2 Security
        final IIOPReader request = in;
        final LocateReplyMessage _reply = reply;
        final LocateRequestMessage lmsg = msg;

        // The reply stream uses the request's GIOP version and is built inside doPrivileged.
        PrivilegedAction priv = new PrivilegedAction() {
            public Object run() {
                return new IIOPOutputStream(
                        request.getConnection().getORB(),
                        request.getConnection(),
                        lmsg.getGIOPMajor(),
                        lmsg.getGIOPMinor());
            }
        };

        out = (IIOPOutputStream) AccessController.doPrivileged(priv);
        // END Java 2 Security

        if (!useCFW)	// if using cfw, do not add message to stream, as we directly write to buffer
            _reply.write(out);

        out.setMessage(_reply);

        // The body after the header depends on the status: the system exception, the addressing
        // disposition or the forward IOR; OBJECT_HERE carries none.
        if (ex != null) {
            Utility.writeSystemException(ex, out);
        } else if (msg.needsReAddressing()){
            out.write_short(addressingDisposition);
        } else if (directedIOR != null) {
            directedIOR.write(out);
        }

        sendReply(out);

        return out;
    }

    public void doReaderWorkOnce() throws Exception {
        try {
            IIOPInputStream in = null;

            try {
                in = createInputStream();
            } catch (IOException e){
                // EOF is not reported through Trc.ffdc; any other read failure is.
                if (e instanceof EOFException == false){
                    if (Trc.enabled())
                        Trc.ffdc(e,CLASS,"doReaderWorkOnce:3382" + " -- ConnId: "+hashCode() );
                }
                // The IOException is not rethrown; in stays null, so nothing is processed.
                purge_calls(Reason.CONN_ABORT);
            }
            if (in != null)
                processInput(in);
        } catch (ThreadDeath ex) {
            // ThreadDeath passes straight through without purging.
            throw ex;
        } catch (Error e) {
            // Other errors abort every call and are rethrown, as are exceptions below, including
            // ones from createInputStream that are not IOExceptions; a failure inside the purge is
            // ignored.
            if (Trc.enabled())
                Trc.warn(e.toString(),e,CLASS,"doReaderWorkOnce:3396");
            try {
                purge_calls(Reason.CONN_ABORT);
            } catch (Throwable t) {
                // closing is important, stop on anything
            }
            throw e;
        } catch (Exception e) {
            if (Trc.enabled())
                Trc.warn(e,CLASS,"doReaderWorkOnce:3409");
            try {
                purge_calls(Reason.CONN_ABORT);
            } catch (Throwable t) {
                // closing is important, stop on anything
            }
            throw e;
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getName());
        sb.append('@');
        sb.append(Integer.toHexString(this.hashCode()));
        sb.append(": timeStamp=").append(timeStamp);
        sb.append(", isServer=").append(isServer);
        sb.append(", ").append(state);
        sb.append(", transportConnection: ").append(transportConnection);
        return sb.toString();
    }

    public void checkEstablished() {
        waitForStateChange(State.OPENING);
        // Any state other than ESTABLISHED after OPENING fails with TRANSIENT, COMPLETED_NO, with
        // a separate minor code after a write timeout.
        if (state != State.ESTABLISHED){
            if( writeTimeoutOccured )
	            throw new TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost() + " port = " + getRemotePort(), 1229126405, CompletionStatus.COMPLETED_NO);
            throw new TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost() + " port = " + getRemotePort(), 1229124359, CompletionStatus.COMPLETED_NO);
        }
    }

    public TransportConnection getTransportConnection() {
        // Waits out OPENING and throws TRANSIENT unless established, so a connection still being
        // set up is never returned.
        checkEstablished();
        return transportConnection;
    }

    public String getConnectionParameterString() {
        checkEstablished();
        if (transportConnection != null)
            return transportConnection.getConnectionParameterString();
        else
            return "";
    }

    public Object getConnectionData() {
        checkEstablished();
        if (transportConnection != null)
            return transportConnection.getConnectionData();
        else
            return null;
    }

    public Object getRemoveToken()  {
        if (tokenAddedInRemovalList.compareAndSet(false, true))
            return removeToken;
        else
            return null;
    }

    public void setRemoveToken(Object removeToken) {
        this.removeToken =  removeToken;
    }

    private String getConnectionString()
    {
        // Built once on first use; getConnectionParameterString inside throws TRANSIENT if the
        // connection is not established.
        if (connectionString==null)
            connectionString = "P="+ORB.orbLoadTime +
                    ":"+"O="+orb.thisInstanceNumber+
                    ":"+ getConnectionParameterString();
        return connectionString;
    }

    // synchronize state changes
    private synchronized boolean isProcessingInput() { return processingInput; }
    /**
     * Both synchronized so that readMoreData's updates are seen by isBusy and cleanUp on other
     * threads.
     */
    private synchronized void setProcessingInput(boolean b) { processingInput = b; }

    public GIOPClientLink getGiopClientLink() {
        return giopClientLink;
    }

    public GIOPConnectionContext getGiopConnCtx() {
        return giopConnCtx;
    }
    public Socket getSocket() {
        try {
            // Works only when the transport is a SocketConnection; any other transport gets
            // UnsupportedOperationException after a Trc.ffdc record.
            return ((SocketConnection)transportConnection).getSocket();
        }
        // This will only succeed if this Connection is using a socket-based transport
        catch (java.lang.ClassCastException c) {
            Trc.ffdc("Cannot get socket from transportConnection = " + transportConnection,CLASS,"getSocket:3543");
            throw new UnsupportedOperationException ("transport does not use sockets");
        }
    }
    Hashtable getFragmentsTable() {
        return fragments;
    }
    ConcurrentHashMap getOutCallsTable() {
        return out_calls;
    }

    public static class State
    {
        /**
         * Constants compared by identity; the numbers in the names appear only in toString text.
         */
        public static final State OPENING		= new State( "OPENING (1)");
        public static final State ESTABLISHED	= new State( "ESTABLISHED (2)");
        public static final State CLOSE_SENT	= new State( "CLOSE_SENT (3)");
        public static final State CLOSE_RECVD = new State( "CLOSE_RECVD (4)");
        public static final State ABORT			= new State( "ABORT (5)");
        public static final State FAILING		= new State( "FAILING (6)");
        public static final State CLOSED		= new State( "CLOSED (7)");

        private final String type;

        private State( String type )
        {
            this.type = "State: " + type;
        }

        public String toString()
        {
            return type;
        }
    }

    /**
     * Indicates the reason for purging all calls.
     */
    public static class Reason
    {
        /**
         * purge_calls fails calls as COMPLETED_NO for CONN_REBIND and as COMPLETED_MAYBE for the
         * other two.
         */
        public static final Reason CONN_ABORT	= new Reason("CONN_ABORT (1)");
        public static final Reason CONN_REBIND	= new Reason("CONN_REBIND (2)");
        public static final Reason FAILING		= new Reason("FAILING (6)");
        private final String type;

        private Reason( String type )
        {
            this.type = "Reason: " + type;
        }

        public String toString()
        {
            return type;
        }
    }

    public int getRemotePort() {
        // Same fallback as getLocalPort, but without synchronization.
        if(transportConnection != null)
            return transportConnection.getRemotePort();
        else
            return remotePort;
    }

    public String getRemoteHost() {
        if(transportConnection != null)
            return transportConnection.getRemoteHost();
        else
            return remoteHost;
    }
}
