/*
 * Builds and sends a DII request. Arguments are added as NamedValues whose flags say which way
 * each travels. invoke and send_oneway call send directly, and send_deferred starts a thread
 * running an AsynchInvoke for the request. send runs call and records any failure in env instead
 * of throwing it. call gets an output stream from the target's ClientDelegate, marshals outgoing
 * arguments, invokes, and unmarshals the result and returning arguments into the caller's Anys
 * using the types already set on them. poll_response reads, and get_response waits on, the
 * gotResponse flag under the request's monitor, which send sets after every attempt.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.Trc;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A DII request. It is sent through the target's ClientDelegate as a stub call is; its failures
 * land in env().
 */
public class RequestImpl extends org.omg.CORBA.Request {
    private static final String CLASS = RequestImpl.class.getName();

    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private final String operation;
    private final NVList arguments;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    /**
     * Holds the exception from the latest send, or none.
     */
    private final Environment env = new EnvironmentImpl();
    private Context ctx;
    /**
     * Only ever set to true, so once a send has finished poll_response stays true.
     */
    private boolean gotResponse;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String op, NVList args, NamedValue result,
                       ExceptionList exceptions, ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = op;
        // Missing arguments, result, exceptions and contexts are replaced with empty ones so later
        // code needs no null checks. The default result is an unnamed NamedValue with a fresh Any.
        this.arguments = args == null ? new NVListImpl(orb, 0) : args;
        this.result = result == null ? new NamedValueImpl(orb, "", orb.create_any(), 0) : result;
        this.exceptions = exceptions == null ? new ExceptionListImpl() : exceptions;
        this.contexts = contexts == null ? new ContextListImpl(orb) : contexts;
    }

    public org.omg.CORBA.Object target() { return target; }
    public java.lang.String operation() { return operation; }
    public org.omg.CORBA.NVList arguments() { return arguments; }
    public org.omg.CORBA.NamedValue result() { return result; }
    public org.omg.CORBA.Environment env() { return env; }
    public org.omg.CORBA.ExceptionList exceptions() { return exceptions; }
    public org.omg.CORBA.ContextList contexts() { return contexts; }
    public org.omg.CORBA.Context ctx() { return ctx; }
    public void ctx(org.omg.CORBA.Context a0) { ctx = a0; }
    public Any add_in_arg() { return add_named_in_arg(""); }
    /**
     * Returns the new argument's empty Any for the caller to fill. For out arguments its type must
     * be set, because the reply is read with that type.
     */
    public Any add_named_in_arg(String name) { return arguments.add_item(name, ARG_IN.value).value(); }
    public Any add_inout_arg() { return add_named_inout_arg(""); }
    public Any add_named_inout_arg(String name) { return arguments.add_item(name, ARG_INOUT.value).value(); }
    public Any add_out_arg() { return add_named_out_arg(""); }
    public Any add_named_out_arg(String name) { return arguments.add_item(name, ARG_OUT.value).value(); }
    /**
     * The return value is read as this type, so it must be set before sending for a reply value to
     * be unmarshalled.
     */
    public void set_return_type(TypeCode tc) { result.value().type(tc); }
    public Any return_value() { return result.value(); }

    public void invoke() {
        send(false);
    }

    public void send_oneway() {
        send(true);
    }

    public void send_deferred() {
        // Returns as soon as the thread is started.
        new Thread(new AsynchInvoke(orb, this, false)).start();
    }

    public synchronized boolean poll_response() {
        return gotResponse;
    }

    public synchronized void get_response() throws org.omg.CORBA.WrongTransaction {
        // Loops instead of waiting once, so spurious wakeups and interrupts cannot end the wait
        // early; it returns only when gotResponse is true.
        while (!gotResponse) {
            try {
                wait();
            } catch (InterruptedException e) {
                // keep waiting, as get_next_response does
            }
        }
    }

    /**
     * Sends the request and reads its reply; any failure goes to env(). Then wakes get_response.
     */
    private void send(boolean oneWay) {
        if (Trc.enabled()) {
            Trc.begin2(Trc.FINE, operation, String.valueOf(oneWay), CLASS, "send:104");
        }
        // Cleared before the call so that an exception from an earlier send is not reported again.
        env.clear();
        try {
            call(oneWay);
        } catch (Exception e) {
            if (Trc.enabled()) {
                Trc.warn(e, CLASS, "send:111");
            }
            // The caller sees the failure only through env(); invoke itself returns normally.
            env.exception(e);
        }
        // Set and notified under the monitor that get_response waits on, so a waiting thread
        // cannot miss the wakeup.
        synchronized (this) {
            gotResponse = true;
            notifyAll();
        }
        if (Trc.enabled()) {
            Trc.complete(Trc.FINE, CLASS, "send:120");
        }
    }

    /**
     * One stub call: writes the in and inout arguments, reads the return value and the inout
     * and out arguments; marshals again when the delegate asks to.
     */
    private void call(boolean oneWay) throws Exception {
        // The target must be an ObjectImpl whose delegate is a ClientDelegate. Otherwise the casts
        // throw ClassCastException, which send records in env.
        ClientDelegate d = (ClientDelegate) ((ObjectImpl) target)._get_delegate();
        while (true) {
            InputStream in = null;
            try {
                // A fresh stream is made on every pass, because a remarshal starts the request
                // over.
                OutputStream out = (OutputStream) d.createRequest(target, operation, oneWay, this);
                for (int i = 0; i < arguments.count(); i++) {
                    NamedValue nv = arguments.item(i);
                    // ARG_INOUT carries both the ARG_IN and ARG_OUT bits, so inout arguments pass
                    // both this test and the one below. Values are written in list order.
                    if ((nv.flags() & ARG_IN.value) != 0)
                        nv.value().write_value(out);
                }
                in = d.invoke(target, out);
                // No reply stream, as for a oneway call, means there is nothing to read; the
                // finally block still releases with null.
                if (in == null)
                    return;
                // The result comes first, then out and inout values in argument order, matching
                // the reply layout.
                read(in, result);
                for (int i = 0; i < arguments.count(); i++) {
                    NamedValue nv = arguments.item(i);
                    if ((nv.flags() & ARG_OUT.value) != 0)
                        read(in, nv);
                }
                return;
            } catch (RemarshalException e) {
                // marshal again
            } catch (ApplicationException e) {
                in = e.getInputStream();
                // Recorded here and call returns normally, so send's catch does not see it. A
                // failure while reading the exception body still propagates to send.
                env.exception(userException(e.getId(), in));
                return;
            } finally {
                // Runs on every pass, including before a remarshal, so each reply stream, or null,
                // is handed back to the delegate.
                d.releaseReply(target, in);
            }
        }
    }

    private static void read(InputStream in, NamedValue nv) {
        // Uses the type already on the Any and overwrites its value in place.
        nv.value().read_value(in, nv.value().type());
    }

    /**
     * An UnknownUserException holding the exception when the ExceptionList names it, else UNKNOWN.
     */
    private Exception userException(String id, InputStream in) throws Exception {
        for (int i = 0; i < exceptions.count(); i++) {
            TypeCode tc = exceptions.item(i);
            // Matched by repository id; the exception body is then unmarshalled with that
            // TypeCode.
            if (tc.id().equals(id)) {
                Any a = orb.create_any();
                a.read_value(in, tc);
                return new UnknownUserException(a);
            }
        }
        // An exception the caller did not list cannot be unmarshalled, so only its id survives, in
        // an UNKNOWN marked completed.
        return new UNKNOWN(id, 1330446337, CompletionStatus.COMPLETED_YES);
    }
}
