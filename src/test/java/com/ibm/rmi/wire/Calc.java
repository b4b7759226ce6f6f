/*
 * A client stub and its servant for a Calc interface, built on the portable ObjectImpl streams.
 * Each stub method marshals its arguments through call, invokes, reads the results from the reply
 * and releases it. call re-marshals on RemarshalException and turns a CalcError exception reply
 * into CalcError, while run rewraps that as MARSHAL for methods that do not declare it. The
 * servant dispatches on the operation name, counts every call, and replies, sends a CalcError
 * exception reply, or throws for crash.
 */
package com.ibm.rmi.wire;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Stub of the IDL interface test::Calc (base test::Base), written as an IDL compiler would, with
 * its servant and user exception.
 */
public class Calc extends ObjectImpl {
    /**
     * Most derived id first, then the base.
     */
    public static final String[] IDS = {"IDL:test/Calc:1.0", "IDL:test/Base:1.0"};

    public String[] _ids() {
        return IDS;
    }

    /** Unchecked narrow, as generated Helpers do. */
    public static Calc narrow(org.omg.CORBA.Object o) {
        // No _is_a check is made; the new stub just shares the given reference's delegate.
        Calc c = new Calc();
        c._set_delegate(((ObjectImpl) o)._get_delegate());
        return c;
    }

    public int add(int a, int b) {
        // null skips the string argument, so only the two longs are sent.
        InputStream in = run("add", true, null, a, b);
        int r = in.read_long();
        _releaseReply(in);
        return r;
    }

    public String echo(String s, IntHolder length) {
        InputStream in = run("echo", true, s);
        String r = in.read_string();
        // The string's length comes back as a second long after the string.
        length.value = in.read_long();
        _releaseReply(in);
        return r;
    }

    public String wecho(String s) {
        InputStream in = run("wecho", true, s);
        String r = in.read_wstring();
        _releaseReply(in);
        return r;
    }

    public void note(String s) {
        // Oneway: no reply is awaited and nothing is read.
        run("note", false, s);
    }

    public void fail(int code) throws CalcError {
        // Calls call directly so that CalcError reaches the caller instead of becoming MARSHAL.
        _releaseReply(call("fail", true, null, code));
    }

    public void crash(int kind) {
        _releaseReply(run("crash", true, null, kind));
    }

    /**
     * For operations without CalcError in their signature, a CalcError reply becomes MARSHAL minor
     * 1, completed.
     */
    private InputStream run(String op, boolean response, String s, int... v) {
        try {
            return call(op, response, s, v);
        } catch (CalcError e) {
            throw new MARSHAL(CalcError.ID, 1, CompletionStatus.COMPLETED_YES);
        }
    }

    /**
     * Writes the string, or the wstring for wecho, before the longs, in the order the servant
     * reads them; a RemarshalException loops and builds a fresh request.
     */
    private InputStream call(String op, boolean response, String s, int... v) throws CalcError {
        while (true) {
            try {
                OutputStream out = _request(op, response);
                if (op.equals("wecho"))
                    out.write_wstring(s);
                else if (s != null)
                    out.write_string(s);
                for (int i : v)
                    out.write_long(i);
                return _invoke(out);
            } catch (RemarshalException e) {
                // marshal again
            } catch (ApplicationException e) {
                // Any other user exception id becomes MARSHAL minor 1.
                if (!e.getId().equals(CalcError.ID))
                    throw new MARSHAL(e.getId(), 1, CompletionStatus.COMPLETED_YES);
                InputStream in = e.getInputStream();
                // Skips the repository id that precedes the code in the exception body.
                in.read_string();
                CalcError x = new CalcError(in.read_long());
                _releaseReply(in);
                throw x;
            }
        }
    }

    public static class CalcError extends UserException {
        public static final String ID = "IDL:test/CalcError:1.0";
        public final int code;

        public CalcError(int code) {
            super(ID);
            this.code = code;
        }
    }

    /** The skeleton and implementation; keeps the last oneway note and counts the calls. */
    public static class Servant extends ObjectImpl implements InvokeHandler {
        /**
         * Released by the first oneway note.
         */
        public final CountDownLatch noted = new CountDownLatch(1);
        public final AtomicInteger calls = new AtomicInteger();
        public volatile String note;

        public String[] _ids() {
            return IDS;
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            OutputStream out;
            // Counted before dispatch, so unknown operations and crashes count too.
            calls.incrementAndGet();
            switch (op) {
            case "add":
                int r = in.read_long() + in.read_long();
                out = rh.createReply();
                out.write_long(r);
                return out;
            case "echo":
                String s = in.read_string();
                out = rh.createReply();
                out.write_string(s);
                out.write_long(s.length());
                return out;
            case "wecho":
                s = in.read_wstring();
                out = rh.createReply();
                out.write_wstring(s);
                return out;
            case "note":
                note = in.read_string();
                noted.countDown();
                return rh.createReply();
            case "fail":
                int code = in.read_long();
                // Exception body: the repository id, then the code, as call reads it.
                out = rh.createExceptionReply();
                out.write_string(CalcError.ID);
                out.write_long(code);
                return out;
            case "crash":
                int kind = in.read_long();
                // Kind 0 raises BAD_PARAM minor 7, kind 2 a StackOverflowError, and any other kind
                // an IllegalStateException.
                if (kind == 0)
                    throw new BAD_PARAM("crash", 7, CompletionStatus.COMPLETED_YES);
                if (kind == 2)
                    throw new StackOverflowError();
                throw new IllegalStateException("x");
            default:
                // An unknown operation is reported as not completed.
                throw new BAD_OPERATION(op, 1, CompletionStatus.COMPLETED_NO);
            }
        }
    }
}
