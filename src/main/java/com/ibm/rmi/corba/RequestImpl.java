package com.ibm.rmi.corba;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * A DII request.
 */
public class RequestImpl extends org.omg.CORBA.Request {
    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String op, NVList args, NamedValue result,
                       ExceptionList exceptions, ContextList contexts) {
    }

    public org.omg.CORBA.Object target() { throw new NO_IMPLEMENT("pending"); }
    public java.lang.String operation() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.NVList arguments() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.NamedValue result() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Environment env() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.ExceptionList exceptions() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.ContextList contexts() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Context ctx() { throw new NO_IMPLEMENT("pending"); }
    public void ctx(org.omg.CORBA.Context a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Any add_in_arg() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Any add_named_in_arg(java.lang.String a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Any add_inout_arg() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Any add_named_inout_arg(java.lang.String a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Any add_out_arg() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Any add_named_out_arg(java.lang.String a0) { throw new NO_IMPLEMENT("pending"); }
    public void set_return_type(org.omg.CORBA.TypeCode a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Any return_value() { throw new NO_IMPLEMENT("pending"); }
    public void invoke() { throw new NO_IMPLEMENT("pending"); }
    public void send_oneway() { throw new NO_IMPLEMENT("pending"); }
    public void send_deferred() { throw new NO_IMPLEMENT("pending"); }
    public boolean poll_response() { throw new NO_IMPLEMENT("pending"); }
    public void get_response() throws org.omg.CORBA.WrongTransaction { throw new NO_IMPLEMENT("pending"); }
}
