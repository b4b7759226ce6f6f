package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;

public class ReplyMessage extends Message {
    public ReplyMessage(ServiceContext[] ctxs, int requestId, int replyStatus, byte major, byte minor) { super(major, minor); }

    public int getReplyStatus() { throw new NO_IMPLEMENT("pending"); }
    public String getExceptionId() { throw new NO_IMPLEMENT("pending"); }
    public SystemException getSystemException() { throw new NO_IMPLEMENT("pending"); }
}
