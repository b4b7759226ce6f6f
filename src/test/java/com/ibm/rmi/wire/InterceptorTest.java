/*
 * Registers the initializer Init, which adds client, server and IOR interceptors named a and b,
 * then checks the order of the interception points and the data each one sees. The ORB creates the
 * interceptors itself, so state passes through static fields. clog and slog record points in
 * order, forward redirects one call, replied and seen carry the string sent through the CTX
 * context and the slot, and rules gathers registration errors. check() compares and then clears
 * both logs after each call, so every later check expects them to start empty.
 */
package com.ibm.rmi.wire;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.IOP.*;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.*;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

/**
 * Portable interceptors of two ORBs whose initializer adds interceptors a and b to each side.
 */
public class InterceptorTest extends Wire {
    static final String INIT = "org.omg.PortableInterceptor.ORBInitializerClass.";
    /**
     * Ids of the service context the interceptors send both ways and of the IOR component each one
     * adds.
     */
    static final int CTX = 0x7e570, TAG = 0x7e571;
    /**
     * Vectors, because the interception points run on ORB threads rather than the test's thread.
     */
    static final List<String> clog = new Vector<>(), slog = new Vector<>();
    static final CountDownLatch noted = new CountDownLatch(1);
    static volatile org.omg.CORBA.Object forward;
    static volatile String replied, seen, rules;
    static volatile byte[] objectId;
    /**
     * Kept from post_init so rules() can show the info is unusable once initialization ends.
     */
    static ORBInitInfo done;
    static int slot;
    ORB pis;

    public static class Init extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            // The slot carries the client's string: the test sets it in PICurrent, a copies it
            // into CTX, and the server copies it back into its own slot.
            slot = info.allocate_slot_id();
            info.register_policy_factory(4242, new Pol());
            try {
                for (String n : new String[] {"a", "b"}) {
                    info.add_client_request_interceptor(new Icp(n));
                    info.add_server_request_interceptor(new Icp(n));
                    info.add_ior_interceptor(new Icp(n));
                }
                // PICurrent is already registered, so this throws and rules records the
                // exception's simple name.
                info.register_initial_reference("PICurrent", info.codec_factory());
            } catch (Exception e) {
                rules = e.getClass().getSimpleName();
            }
            try {
                // A second server interceptor named a throws DuplicateName, whose name is
                // appended, giving "InvalidName a".
                info.add_server_request_interceptor(new Icp("a"));
            } catch (DuplicateName e) {
                rules += " " + e.name;
            }
        }

        public void post_init(ORBInitInfo info) { done = info; }
    }

    public static class Bad extends Init {
        /**
         * Throwing from pre_init must not stop rules() from creating its ORB.
         */
        public void pre_init(ORBInitInfo info) { throw new IllegalStateException(); }
    }

    static class Pol extends LocalObject implements Policy, PolicyFactory {
        /**
         * Factory and policy in one object: every create returns this same object with type 4242.
         */
        public Policy create_policy(int type, Any value) { return this; }
        public int policy_type() { return 4242; }
        public Policy copy() { return this; }
        public void destroy() { }
    }

    /**
     * Writes v into the server request's slot when it is given, then reads the slot back; a
     * non-null v on a client info fails the cast.
     */
    static Any slot(RequestInfo ri, Any v) {
        try {
            if (v != null)
                ((ServerRequestInfo) ri).set_slot(slot, v);
            return ri.get_slot(slot);
        } catch (InvalidSlot e) {
            throw new AssertionError(e);
        }
    }

    static class Icp extends LocalObject implements ClientRequestInterceptor, ServerRequestInterceptor, IORInterceptor {
        final String name;

        Icp(String n) { name = n; }

        public String name() { return name; }
        public void destroy() { }

        public void establish_components(IORInfo info) { info.add_ior_component(new TaggedComponent(TAG, name.getBytes())); }

        void log(List<String> log, String point, RequestInfo ri) { log.add(name + " " + point + " " + ri.operation()); }

        public void send_request(ClientRequestInfo ri) throws ForwardRequest {
            log(clog, "send_request", ri);
            ri.get_effective_component(TAG);
            org.omg.CORBA.Object f = forward;
            // a forwards only once: clearing forward first lets the retry to the new target
            // proceed, so a logs send_request twice.
            if (name.equals("a") && f != null) {
                forward = null;
                throw new ForwardRequest(f);
            }
            // Only a can add the context; b adding the same id with replace false gets
            // BAD_INV_ORDER, and the asserts use that to tell the two apart.
            try {
                ri.add_request_service_context(new ServiceContext(CTX, slot(ri, null).extract_string().getBytes()), false);
                assertEquals("a", name);
            } catch (BAD_INV_ORDER e) {
                assertEquals("b", name);
            }
        }

        public void send_poll(ClientRequestInfo ri) { }

        public void receive_reply(ClientRequestInfo ri) {
            log(clog, "receive_reply", ri);
            // Whichever of b and a runs receive_reply last leaves its value here.
            replied = new String(ri.get_reply_service_context(CTX).context_data);
        }

        public void receive_exception(ClientRequestInfo ri) { log(clog, "receive_exception " + ri.received_exception_id(), ri); }

        public void receive_other(ClientRequestInfo ri) { log(clog, "receive_other", ri); }

        public void receive_request_service_contexts(ServerRequestInfo ri) {
            log(slog, "rrsc", ri);
            Any v = slot(ri, null);
            // Copies the client's CTX bytes into the slot; a and b both write the same string.
            v.insert_string(new String(ri.get_request_service_context(CTX).context_data));
            slot(ri, v);
        }

        public void receive_request(ServerRequestInfo ri) {
            log(slog, "receive_request " + ri.target_is_a("IDL:test/Base:1.0"), ri);
            objectId = ri.object_id();
            // b rejects crash with NO_PERMISSION before the servant runs, so target.calls counts
            // only add, fail and note.
            if (name.equals("b") && ri.operation().equals("crash"))
                throw new NO_PERMISSION();
        }

        void reply(String point, ServerRequestInfo ri) {
            log(slog, point, ri);
            // Passing true lets a replace b's context; both send the slot string plus "!", so "x"
            // comes back as "x!".
            ri.add_reply_service_context(new ServiceContext(CTX, (slot(ri, null).extract_string() + "!").getBytes()), true);
            // a's reply point runs after b's, so once the latch opens slog holds the whole server
            // sequence for note.
            if (ri.operation().equals("note") && name.equals("a"))
                noted.countDown();
        }

        public void send_reply(ServerRequestInfo ri) { reply("send_reply", ri); }
        public void send_exception(ServerRequestInfo ri) { reply("send_exception", ri); }
        public void send_other(ServerRequestInfo ri) { reply("send_other", ri); }
    }

    final Calc.Servant target = new Calc.Servant() {
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            try {
                // Reads the server-side PICurrent slot during dispatch, where the value copied by
                // the interceptors must be visible.
                seen = ((Current) pis.resolve_initial_references("PICurrent")).get_slot(slot).extract_string();
            } catch (Exception e) {
                seen = e.toString();
            }
            return super._invoke(op, in, rh);
        }
    };

    static void check(String op, String clientEnd, String serverEnd) {
        // Client side: a then b send, then b then a receive. Server side: a then b on the request
        // points, then b then a on the reply points.
        assertEquals(String.format("[a send_request %1$s, b send_request %1$s, b %2$s %1$s, a %2$s %1$s]", op, clientEnd),
                     clog.toString());
        assertEquals(String.format("[a rrsc %1$s, b rrsc %1$s, a receive_request true %1$s, b receive_request true %1$s, "
                                   + "b %2$s %1$s, a %2$s %1$s]", op, serverEnd), slog.toString());
        clog.clear();
        slog.clear();
    }

    @Test(timeout = 30000)
    public void interceptedCalls() throws Exception {
        pis = orb(INIT + Init.class.getName(), "", "com.ibm.CORBA.LocalHost", "127.0.0.1",
                  "com.ibm.CORBA.ListenerPort", "" + freePort());
        ORB c = orb(INIT + Init.class.getName(), "");
        Calc calc = stub(c, publish(pis, target));
        Calc.Servant other = new Calc.Servant();
        String otherRef = publish(pis, other);
        Any x = c.create_any();
        // The string set in the client's PICurrent slot reaches the server as "x" and returns as
        // "x!".
        x.insert_string("x");
        ((Current) c.resolve_initial_references("PICurrent")).set_slot(slot, x);

        assertEquals(5, calc.add(2, 3));
        check("add", "receive_reply", "send_reply");
        assertEquals("x", seen);
        assertEquals("x!", replied);
        try {
            calc.fail(7);
            fail();
        } catch (Calc.CalcError e) {
            check("fail", "receive_exception " + Calc.CalcError.ID, "send_exception");
        }
        calc.note("n");
        // note can return before the server is done, so the latch set from a's send_reply point is
        // awaited before checking.
        noted.await();
        check("note", "receive_other", "send_reply");
        try {
            calc.crash(0);
            fail();
        } catch (NO_PERMISSION e) {
            check("crash", "receive_exception IDL:omg.org/CORBA/NO_PERMISSION:1.0", "send_exception");
        }
        // crash never reached the servant.
        assertEquals(3, target.calls.get());

        // a forwards the next call to other, so target is not called for it.
        forward = c.string_to_object(otherRef);
        assertEquals(7, calc.add(3, 4));
        // The first attempt's send_request by a, logged before the forward.
        assertEquals("a send_request add", clog.remove(0));
        check("add", "receive_reply", "send_reply");
        assertEquals(1, other.calls.get());

        // a POA servant: its target and object id, and the IOR components in its reference
        org.omg.PortableServer.POA root = org.omg.PortableServer.POAHelper.narrow(pis.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        // objectId captured in receive_request must equal this activation id.
        byte[] oid = root.activate_object(new PoaTest.CalcPOA());
        assertEquals(5, stub(c, pis.object_to_string(root.id_to_reference(oid))).add(2, 3));
        check("add", "receive_reply", "send_reply");
        assertArrayEquals(oid, objectId);
    }

    @Test(timeout = 30000)
    public void rules() throws Exception {
        ORB o = orb(INIT + Init.class.getName(), "", INIT + Bad.class.getName(), "");
        // Both errors come from Init's pre_init; the exception thrown by Bad does not change
        // rules.
        assertEquals("InvalidName a", rules);
        try {
            // ORBInitInfo used after initialization throws OBJECT_NOT_EXIST.
            done.allocate_slot_id();
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        // Init allocated only one slot for this ORB, so slot + 1 is invalid.
        try {
            ((Current) o.resolve_initial_references("PICurrent")).get_slot(slot + 1);
            fail();
        } catch (InvalidSlot e) {
        }
        assertEquals(4242, o.create_policy(4242, null).policy_type());
        try {
            // No factory is registered for type 4243.
            o.create_policy(4243, null);
            fail();
        } catch (PolicyError e) {
            assertEquals(BAD_POLICY.value, e.reason);
        }
        CodecFactory f = (CodecFactory) o.resolve_initial_references("CodecFactory");
        Codec codec = null;
        // CDR encapsulation codecs for minors 0 to 2 each round-trip a string Any, with and
        // without its type code.
        for (byte minor = 0; minor <= 2; minor++) {
            codec = f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, minor));
            Any a = o.create_any();
            a.insert_string("s" + minor);
            assertEquals("s" + minor, codec.decode(codec.encode(a)).extract_string());
            assertEquals("s" + minor, codec.decode_value(codec.encode_value(a), a.type()).extract_string());
        }
        try {
            // Minor 3 has no codec.
            f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 3));
            fail();
        } catch (UnknownEncoding u) {
        }
        try {
            // Uses the last codec built, minor 2.
            codec.decode(new byte[] {0, 0, 0});
            fail();
        } catch (FormatMismatch e) {
        }
    }
}
