package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.util.Arrays;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.IOP.CodeSets;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A GIOP Request read by the server; the servant reads its arguments here and makes its reply
 * through it.
 */
public class ServerRequestImpl extends IIOPInputStream implements ServerRequestReader, ResponseHandler {
    private static final String CLASS = ServerRequestImpl.class.getName();
    private final RequestMessage request;
    /**
     * An exception the request met before dispatch, from a server interceptor: the reply to it,
     * a ForwardRequestWrapper for a forward.
     */
    RuntimeException exception;
    /** What server interceptors see of the request; null without them. */
    private ServerRequestInfoImpl info;
    /** Set when an asynchronous servant replies later. */
    private boolean delayed;

    public ServerRequestImpl(Connection connection, byte[] buf, RequestMessage header, int offset) throws IOException {
        super(connection, buf, header, offset);
        request = header;
        consumeServiceContexts();
    }

    /**
     * Takes what the client's contexts tell about the connection: its code sets (which this
     * request's arguments already use), its partner version, codebase and stream format.
     */
    private void consumeServiceContexts() {
        ServiceContext[] ctxs = request.getServiceContexts();
        for (int i = 0; ctxs != null && i < ctxs.length; i++) {
            byte[] data = ctxs[i].getContextData();
            switch (ctxs[i].getId()) {
            case CodeSets.value:
                CDRInputStream in = new CDRInputStream(orb, data, data.length);
                in.consumeEndian();
                connection.setCodeSets(in.read_ulong(), in.read_ulong());
                charCodeSet = connection.getCharCodeSet();
                wcharCodeSet = connection.getWCharCodeSet();
                break;
            case 1229081874:
                in = new CDRInputStream(orb, data, data.length);
                in.consumeEndian();
                short extended = in.read_ushort();
                int version = in.read_ulong();
                connection.setPartnerVersion(version == 0 ? PartnerVersionUtil.getORB11() : PartnerVersionUtil.unpackMajor(version),
                                             PartnerVersionUtil.unpackMinor(version), extended);
                break;
            case SendingContextRunTime.value:
                connection.setCodeBaseRefByteArray(data);
                break;
            case RMICustomMaxStreamFormat.value:
                in = new CDRInputStream(orb, data, data.length);
                in.consumeEndian();
                connection.setStreamFormatVersion(in.read_octet());
                break;
            default:
                break;
            }
        }
    }

    public String getOperation() { return request.getOperation(); }
    public boolean isOneWay() { return request.isOneWay(); }
    public boolean hasException() { return exception != null; }
    public boolean needsDelayedProcessing() { return delayed; }

    /**
     * An asynchronous servant sets this in its _invoke to answer later: no reply is sent and the
     * request is kept. When its work is done it clears the mark and hands the request to
     * Connection.doDelayedRequestWork, which dispatches it again for the reply.
     */
    public void setDelayedProcessing(boolean delayed) { this.delayed = delayed; }
    public ObjectKey getObjectKeyObject() { return request.getObjectKeyObject(); }

    private InterceptorManager interceptors() {
        return (InterceptorManager) ((com.ibm.rmi.corba.ORB) orb).getInterceptorManagerWithoutStateCheck();
    }

    /**
     * Runs the server request interceptors' starting points; what they raise becomes the reply.
     * The target they see is the one the key's server subcontract knows.
     */
    public void runInterceptors() {
        if (!interceptors().haveServerInterceptors())
            return;
        info = new ServerRequestInfoImpl((com.ibm.rmi.corba.ORB) orb, request.getRequestId(), getOperation(), isOneWay(),
                                         request.getServiceContexts());
        ObjectKey key = getObjectKeyObject();
        ServerSubcontract sc = ((com.ibm.rmi.corba.ORB) orb).getSubcontractRegistry().getServerSubcontract(key);
        if (sc instanceof ServerDelegate)
            ((ServerDelegate) sc).setTarget(info, key);
        try {
            interceptors().receiveRequest(info);
        } catch (ForwardRequest f) {
            exception = new ForwardRequestWrapper(f);
        } catch (RuntimeException e) {
            exception = e;
        }
    }

    /**
     * The reply, after the server interceptors' ending points, which may change it to a system
     * exception or a forward; detail is the system exception or the forward IOR.
     */
    private ServerResponseImpl reply(int status, Object detail) {
        ServiceContext[] ctxs = null;
        if (info != null) {
            info.setReply(status, detail);
            interceptors().sendReply(info);
            status = info.getReplyStatus();
            detail = info.getReplyDetail();
            ctxs = info.getReplyContexts();
        }
        if (status == ReplyMessage.SYSTEM_EXCEPTION)
            ctxs = withExceptionInfo(ctxs, (SystemException) detail);
        ReplyMessage m = new ReplyMessage(ctxs, request.getRequestId(), status, request.getGIOPMajor(),
                                          request.getGIOPMinor());
        ServerResponseImpl r = new ServerResponseImpl(this, m, status == ReplyMessage.LOCATION_FORWARD ? (IOR) detail : null,
                                                      true);
        if (status == ReplyMessage.SYSTEM_EXCEPTION)
            Utility.writeSystemException((SystemException) detail, r);
        return r;
    }

    /**
     * An UNKNOWN made from a servant's Java exception carries it in the UnknownExceptionInfo
     * context (id 9), written as a value.
     */
    private ServiceContext[] withExceptionInfo(ServiceContext[] ctxs, SystemException ex) {
        if (!(ex instanceof UNKNOWN) || ex.getCause() == null)
            return ctxs;
        CDROutputStream out = new CDROutputStream(orb, charCodeSet, wcharCodeSet);
        out.giopMajor = giopMajor;
        out.giopMinor = giopMinor;
        out.putEndian();
        try {
            out.write_value(ex.getCause());
            ctxs = ctxs == null ? new ServiceContext[1] : Arrays.copyOf(ctxs, ctxs.length + 1);
            ctxs[ctxs.length - 1] = com.ibm.CORBA.iiop.ORB.createServiceContext(UnknownExceptionInfo.value, out.toByteArray());
        } catch (RuntimeException e) {
            // an exception that cannot be written as a value leaves the reply without it
            Trc.ffdc(e, CLASS, "withExceptionInfo:150");
        }
        out.releaseBuffer();
        return ctxs;
    }

    public OutputStream createReply() {
        return reply(ReplyMessage.NO_EXCEPTION, null);
    }

    public OutputStream createExceptionReply() {
        return reply(ReplyMessage.USER_EXCEPTION, null);
    }

    public ServerResponse createNeedsAddressingMode(short disposition) {
        ServerResponseImpl r = reply(ReplyMessage.NEEDS_ADDRESSING_MODE, null);
        r.write_short(disposition);
        return r;
    }

    public ServerResponse createSystemExceptionResponse(SystemException ex) {
        return reply(ReplyMessage.SYSTEM_EXCEPTION, ex);
    }

    public ServerResponse createLocationForward(IOR forward) {
        return reply(ReplyMessage.LOCATION_FORWARD, forward);
    }

    /**
     * The reply a cancelled request would have had; it is not sent.
     */
    public void createDummyExceptionResponse(SystemException ex) {
        ((ServerResponseImpl) createSystemExceptionResponse(ex)).releaseBuffer();
    }
}
