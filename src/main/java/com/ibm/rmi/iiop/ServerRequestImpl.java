package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * A GIOP Request read by the server; the servant reads its arguments here and makes its reply
 * through it.
 */
public class ServerRequestImpl extends IIOPInputStream implements ServerRequestReader, ResponseHandler {
    private static final String CLASS = ServerRequestImpl.class.getName();
    private final RequestMessage request;
    /** An exception the request met before dispatch, from a server interceptor. */
    private SystemException exception;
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
            case 1:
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
            case 6:
                connection.setCodeBaseRefByteArray(data);
                break;
            case 17:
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
    public ObjectKey getObjectKeyObject() { return request.getObjectKeyObject(); }

    /**
     * Runs the server request interceptors, which the interceptor issue brings.
     */
    public void runInterceptors() {
        if (((InterceptorManager) ((com.ibm.rmi.corba.ORB) orb).getInterceptorManagerWithoutStateCheck()).haveServerInterceptors())
            throw new NO_IMPLEMENT("pending");
    }

    private ServerResponseImpl reply(int status, IOR forward) {
        return new ServerResponseImpl(this, new ReplyMessage(null, request.getRequestId(), status, request.getGIOPMajor(),
                                                             request.getGIOPMinor()), forward, true);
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

    /**
     * An UNKNOWN made from a servant's Java exception carries it in the UnknownExceptionInfo
     * context (id 9), written as a value.
     */
    public ServerResponse createSystemExceptionResponse(SystemException ex) {
        ReplyMessage m = new ReplyMessage(null, request.getRequestId(), ReplyMessage.SYSTEM_EXCEPTION, request.getGIOPMajor(),
                                          request.getGIOPMinor());
        ServiceContext info = null;
        if (ex instanceof UNKNOWN && ex.getCause() != null) {
            CDROutputStream out = new CDROutputStream(orb, charCodeSet, wcharCodeSet);
            out.giopMajor = giopMajor;
            out.giopMinor = giopMinor;
            out.putEndian();
            try {
                out.write_value(ex.getCause());
                info = com.ibm.CORBA.iiop.ORB.createServiceContext(9, out.toByteArray());
            } catch (RuntimeException e) {
                // an exception that cannot be written as a value leaves the reply without it
                Trc.ffdc(e, CLASS, "createSystemExceptionResponse:127");
            }
            out.releaseBuffer();
        }
        ServerResponseImpl r = new ServerResponseImpl(this, m, null, true, info);
        Utility.writeSystemException(ex, r);
        return r;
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
