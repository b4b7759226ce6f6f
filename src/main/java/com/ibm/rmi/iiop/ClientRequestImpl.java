package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;

import java.util.Arrays;

import org.omg.CORBA.Request;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A GIOP Request: the stub writes its arguments here, then invoke sends it and waits for the
 * reply.
 */
public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest {
    private static final String CLASS = ClientRequestImpl.class.getName();

    private final GIOPImpl giop;
    private final String operation;
    private final boolean oneWay;
    private IOR target;
    private IOR retryIOR;
    private int retryCount;
    private long marshalStartTime;
    private boolean marshalComplete;
    private ClientRequestInfoImpl info;
    /** The object called and the DII request, which client interceptors see. */
    private final org.omg.CORBA.Object self;
    private final Request dii;
    /** What a client interceptor raised in send_request: the request is not sent. */
    private Exception pending;

    ClientRequestImpl(GIOPImpl giop, ORB orb, Connection connection, IOR target, String operation, boolean oneWay,
                      byte major, byte minor, org.omg.CORBA.Object self, Request dii) {
        super(orb, connection, major, minor);
        this.giop = giop;
        this.target = target;
        this.operation = operation;
        this.oneWay = oneWay;
        this.self = self;
        this.dii = dii;
        writeHeader(giop.nextRequestId());
    }

    /**
     * Writes the GIOP header; first the client interceptors' send_request runs and may add
     * contexts.
     */
    private void writeHeader(int requestId) {
        com.ibm.CORBA.iiop.ServiceContext[] ctxs = connection.getServiceContexts(target, giopMajor, giopMinor);
        InterceptorManager im = (InterceptorManager) orb.getInterceptorManager();
        if (im.haveClientInterceptors()) {
            info = new ClientRequestInfoImpl(orb, requestId, operation, oneWay, self, dii, target, ctxs);
            pending = null;
            try {
                im.sendRequest(info);
            } catch (ForwardRequest e) {
                pending = e;
            } catch (RuntimeException e) {
                pending = e;
            }
            ctxs = info.getRequestContexts();
        }
        // The contexts may have negotiated the connection's code sets: the arguments use them.
        if (connection.getCharCodeSet() != 0) {
            charCodeSet = connection.getCharCodeSet();
            wcharCodeSet = connection.getWCharCodeSet();
        }
        Message m = new RequestMessage(ctxs, requestId, oneWay, target, connection.getAddressingDisposition(), operation,
                                       giopMajor, giopMinor);
        m.write(this);
        setMessage(m);
    }

    /**
     * Sends the request; returns the reply, or null for a one-way request.
     */
    public ClientResponse invoke() {
        marshalComplete = true;
        return (ClientResponse) connection.send(this, oneWay);
    }

    /**
     * Makes the marshalled request ready to be sent again to target, on its connection and with a
     * new request id; a body that would lose its alignment behind the new header is marshalled
     * again instead.
     */
    public void reInvoke(IOR target) throws RemarshalException {
        if (Trc.enabled())
            Trc.info(Trc.FINE, operation, " again to ", target, CLASS, "reInvoke:67");
        int oldStart = headerEnd;
        byte[] body = Arrays.copyOfRange(buf, oldStart, index);
        this.target = target;
        connection = giop.getConnection(target);
        index = 0;
        message = null;
        writeHeader(giop.nextRequestId());
        if (index % 8 != oldStart % 8)
            throw new RemarshalException();
        write_octet_array(body, 0, body.length);
    }

    public boolean isOneWay() { return oneWay; }
    public int getRetryCount() { return retryCount; }
    public void incRetryCount() { retryCount++; }
    public void setRetryCount(int count) { retryCount = count; }
    public void setRetryIOR(IOR ior) { retryIOR = ior; }
    public IOR getRetryIOR() { return retryIOR; }
    public void setMarshalStartTime(long ms) { marshalStartTime = ms; }
    public long getMarshalStartTime() { return marshalStartTime; }

    /**
     * Throws the failure met while sending a part of the request during marshalling, or what a
     * client interceptor raised in send_request.
     */
    public void throwCachedException() throws ForwardRequest {
        if (cached != null)
            throw cached;
        if (pending instanceof ForwardRequest)
            throw (ForwardRequest) pending;
        if (pending != null)
            throw (RuntimeException) pending;
    }

    public boolean isMarshalComplete() { return marshalComplete; }

    public boolean isFragmentable() {
        return giopMinor >= 1 && orb.getFragmentSize() > 0;
    }

    public ClientRequestInfoImpl getClientRequestInfo() {
        return info;
    }
}
