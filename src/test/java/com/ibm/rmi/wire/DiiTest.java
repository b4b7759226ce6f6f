/*
 * Drives the client ORB's dynamic invocation API against servants published on the server ORB. Mix
 * is a hand-written servant with in, inout and out arguments, and calc covers the oneway,
 * user-exception and system-exception cases. mix() builds requests and assertMix() reads their
 * results back from the return value and the argument list. The deferred cases depend on Mix's
 * hold operation blocking until the go latch is released, so polling can be seen before any reply
 * exists.
 */
package com.ibm.rmi.wire;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/** Dynamic requests from the client ORB to servants on the server ORB. */
public class DiiTest extends Wire {
    /** long mix(in long a, inout long b, out string s) returns a+b, b=a*b, s="s"+a; hold() waits for go. */
    static class Mix extends ObjectImpl implements InvokeHandler {
        /**
         * Counted down once by the test, after which every hold returns; an unreleased latch makes
         * each hold wait 10 seconds rather than hang.
         */
        final CountDownLatch go = new CountDownLatch(1);

        public String[] _ids() {
            return new String[] {"IDL:test/Mix:1.0"};
        }

        /**
         * Reads a and b in the order mix() adds them, then writes the return value followed by the
         * inout b and the out s. For a=6, b=7 it writes 13, 42 and "s6".
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            if (op.equals("hold")) {
                try {
                    // The interrupt is swallowed and the empty reply is sent anyway.
                    go.await(10, SECONDS);
                } catch (InterruptedException e) {
                }
                return rh.createReply();
            }
            int a = in.read_long(), b = in.read_long();
            OutputStream out = rh.createReply();
            out.write_long(a + b);
            out.write_long(a * b);
            out.write_string("s" + a);
            return out;
        }
    }

    final Mix mix = new Mix();

    org.omg.CORBA.Object mixRef() {
        // Publishes mix on the server again on each call and turns the string into a client
        // reference.
        return client.string_to_object(publish(server, mix));
    }

    Request mix(org.omg.CORBA.Object ref, int a, int b) {
        Request r = ref._request("mix");
        r.add_in_arg().insert_long(a);
        r.add_named_inout_arg("b").insert_long(b);
        // The out argument carries only a type code, so the string in the reply can be decoded
        // into it.
        r.add_out_arg().type(client.get_primitive_tc(TCKind.tk_string));
        r.set_return_type(client.get_primitive_tc(TCKind.tk_long));
        return r;
    }

    void assertMix(Request r, int a, int b) throws Exception {
        assertNull(r.env().exception());
        assertEquals(a + b, r.return_value().extract_long());
        // Item 0 is a, item 1 the inout b now holding a*b, and item 2 the out string.
        assertEquals(a * b, r.arguments().item(1).value().extract_long());
        assertEquals("s" + a, r.arguments().item(2).value().extract_string());
    }

    @Test(timeout = 30000)
    public void dynamicRequests() throws Exception {
        org.omg.CORBA.Object ref = mixRef();
        Request r = mix(ref, 6, 7);
        r.invoke();
        assertMix(r, 6, 7);

        Request note = calc._request("note");
        note.add_in_arg().insert_string("dii");
        // No reply comes back, so only the servant's latch shows that the call arrived.
        note.send_oneway();
        assertTrue(servant.noted.await(10, SECONDS));
        assertEquals("dii", servant.note);

        // Declaring CalcError with a single long member lets the user exception in the reply be
        // reported as an UnknownUserException rather than UNKNOWN.
        ExceptionList el = client.create_exception_list();
        el.add(client.create_exception_tc(Calc.CalcError.ID, "CalcError",
            new StructMember[] {new StructMember("code", client.get_primitive_tc(TCKind.tk_long), null)}));
        // No context, an empty argument list that add_in_arg fills next, no result holder, and the
        // exception list built above.
        Request fail = calc._create_request(null, "fail", client.create_list(0), null, el, null);
        fail.add_in_arg().insert_long(5);
        fail.invoke();
        Any x = ((UnknownUserException) fail.env().exception()).except;
        // The Any's stream holds the repository id first and then the code field.
        InputStream in = x.create_input_stream();
        assertEquals(Calc.CalcError.ID, in.read_string());
        assertEquals(5, in.read_long());

        Request[] two = {mix(ref, 1, 2), mix(ref, 3, 4)};
        // Both requests go out before any reply is awaited; replies come back in completion order,
        // so the test checks only that the two differ and verifies each through its own Request.
        client.send_multiple_requests_deferred(two);
        Request first = client.get_next_response(), second = client.get_next_response();
        assertNotSame(first, second);
        assertMix(two[0], 1, 2);
        assertMix(two[1], 3, 4);
    }

    @Test(timeout = 30000)
    public void exceptionsInEnvAndPolling() throws Exception {
        Request crash = calc._request("crash");
        crash.add_in_arg().insert_long(0);
        crash.invoke();
        // invoke() does not throw; the system exception is left in env().
        assertEquals(7, ((BAD_PARAM) crash.env().exception()).minor);
        Request fail = calc._request("fail");
        fail.add_in_arg().insert_long(1);
        fail.invoke();
        // Without an exception list the user exception can't be typed, so env() holds UNKNOWN.
        assertEquals(1330446337, ((UNKNOWN) fail.env().exception()).minor);

        org.omg.CORBA.Object ref = mixRef();
        Request held = ref._request("hold"), deferred = ref._request("hold");
        // One hold goes through the ORB's deferred set and the other through the request's own
        // send_deferred; both block in the servant until go is released.
        client.send_multiple_requests_deferred(new Request[] {held});
        deferred.send_deferred();
        // No reply can exist yet because both servant calls are waiting on go.
        assertFalse(client.poll_next_response());
        assertFalse(deferred.poll_response());
        mix.go.countDown();
        // held is the only request in the ORB's deferred set, so it is the one returned; deferred
        // is collected through its own Request.
        assertSame(held, client.get_next_response());
        deferred.get_response();
        // After get_response, poll_response stays true and a second get_response returns at once.
        assertTrue(deferred.poll_response());
        deferred.get_response();
        assertFalse(client.poll_next_response());
        assertNull(deferred.env().exception());
    }
}
