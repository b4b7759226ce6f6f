/*
 * Tests how IDL valuetypes, serializable Java objects and exceptions travel between the server and
 * client ORBs that Wire sets up. Most checks send a value to an Echo servant, which sends it
 * straight back. Node, Leaf and Pair model compiler-written valuetypes. The factory for an id must
 * be registered on an ORB before that ORB can read a value with that id. call writes a request by
 * hand, either as a plain value or under a chosen repository id, so a test can make the two sides
 * disagree on a class's version.
 */
package com.ibm.rmi.wire;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * IDL valuetypes, Java values and exceptions between two ORBs.
 */
public class ValueTest extends Wire {

    /** valuetype test::Node { public long id; public Node next, other; }, as an IDL compiler writes it. */
    public static class Node implements StreamableValue {
        static final String ID = "IDL:test/Node:1.0";
        public int id;
        public Node next, other;

        public String[] _truncatable_ids() { return new String[] { ID }; }
        public org.omg.CORBA.TypeCode _type() { return null; }

        public void _read(org.omg.CORBA.portable.InputStream in) {
            id = in.read_long();
            // read_value resolves indirections, so a Node that is shared or part of a cycle comes
            // back as one object.
            next = (Node) ((InputStream) in).read_value(ID);
            other = (Node) ((InputStream) in).read_value(ID);
        }

        public void _write(org.omg.CORBA.portable.OutputStream out) {
            out.write_long(id);
            ((OutputStream) out).write_value(next, ID);
            ((OutputStream) out).write_value(other, ID);
        }
    }

    /** valuetype test::Leaf : truncatable test::Node { public string tag; }. */
    public static class Leaf extends Node {
        public String tag;

        /**
         * The most-derived id comes first, then the base id. A reader that knows only Node can
         * therefore truncate a Leaf to it.
         */
        public String[] _truncatable_ids() { return new String[] { "IDL:test/Leaf:1.0", ID }; }

        public void _read(org.omg.CORBA.portable.InputStream in) {
            // The base state comes first, matching _write, so a truncated read finds the Node part
            // laid out as a Node.
            super._read(in);
            tag = in.read_string();
        }

        public void _write(org.omg.CORBA.portable.OutputStream out) {
            super._write(out);
            out.write_string(tag);
        }
    }

    /** custom valuetype test::Pair { long a; long b; }, marshalled by itself. */
    public static class Pair implements CustomValue {
        int[] ab = new int[2];
        /**
         * The value refers to itself, so marshal writes an indirection back to the value being
         * written. The tests check that this resolves to the new object.
         */
        Pair self = this;

        public String[] _truncatable_ids() { return new String[] { "IDL:test/Pair:1.0" }; }

        public void marshal(DataOutputStream out) {
            out.write_long_array(ab, 0, 2);
            out.write_Value(self);
        }

        public void unmarshal(DataInputStream in) {
            // The holder wraps ab, so the two longs read at offset 0 land in this Pair's own
            // array.
            LongSeqHolder h = new LongSeqHolder(ab);
            in.read_long_array(h, 0, 2);
            self = (Pair) in.read_Value();
        }
    }

    /** The factory of Node (kind 0), Leaf (1) or Pair (2). */
    public static ValueFactory factory(final int kind) {
        return new ValueFactory() {
            public Serializable read_value(InputStream in) {
                // Passing an empty instance makes the stream fill that object. Any kind other than
                // 0 or 1 gives a Pair.
                return in.read_value(kind == 0 ? new Node() : kind == 1 ? new Leaf() : new Pair());
            }
        };
    }

    static class Bag implements Serializable {
        String name = "bag";
        /**
         * The list mixes a String and an Integer, so equals also compares a list of mixed types
         * after the round trip.
         */
        List list = new ArrayList(Arrays.asList("x", 1));

        public boolean equals(Object o) {
            return o instanceof Bag && name.equals(((Bag) o).name) && list.equals(((Bag) o).list);
        }
    }

    /** Answers every call with the value it was sent. */
    static class Echo extends Calc.Servant {
        public org.omg.CORBA.portable.OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream in, ResponseHandler rh) {
            // Reads one value whatever the operation is, and writes it back as the only reply
            // body.
            Serializable v = ((InputStream) in).read_value();
            OutputStream out = (OutputStream) rh.createReply();
            out.write_value(v);
            return out;
        }
    }

    static org.omg.CORBA_2_3.ORB v(ORB orb) {
        return (org.omg.CORBA_2_3.ORB) orb;
    }

    static ObjectImpl echo(ORB server, ORB client) {
        return (ObjectImpl) client.string_to_object(publish(server, new Echo()));
    }

    static Serializable call(ObjectImpl target, Serializable v, String id) throws Exception {
        OutputStream out = (OutputStream) target._request("echo", true);
        // With a null id, the stream writes v itself. Otherwise the value header is written by
        // hand with the given repository id, and the value handler writes only the state. The
        // server then sees that id instead of the class's real one.
        if (id == null)
            out.write_value(v);
        else {
            out.write_long(0x7fffff02);
            out.write_string(id);
            javax.rmi.CORBA.Util.createValueHandler().writeValue(out, v);
        }
        return ((InputStream) target._invoke(out)).read_value();
    }

    @Test(timeout = 60000)
    public void valuesCrossTheWire() throws Exception {
        // the codebase asked for before the partner's context is in: the setter is not held up
        final com.ibm.rmi.iiop.Connection conn = ((com.ibm.rmi.iiop.TransportManager) ((com.ibm.rmi.ORB) client).getTransport()).getConnection("127.0.0.1", port);
        // Carries the result out of the asker thread; the join below makes it visible here.
        final Object[] got = new Object[1];
        Thread asker = new Thread() {
            public void run() {
                got[0] = conn.getCodeBaseRef();
            }
        };
        asker.start();
        // Spins until the asker is parked in a timed wait inside getCodeBaseRef. The reference is
        // therefore set only after someone is already waiting for it.
        while (asker.getState() != Thread.State.TIMED_WAITING)
            Thread.yield();
        com.ibm.rmi.iiop.CDROutputStream cb = (com.ibm.rmi.iiop.CDROutputStream) client.create_output_stream();
        // The byte order octet comes first, as in an encapsulation, then calc's IOR. These bytes
        // become the connection's codebase reference.
        cb.putEndian();
        cb.write_Object(calc);
        conn.setCodeBaseRefByteArray(cb.toByteArray());
        asker.join(10000);
        // If the asker did not finish within 10 seconds, got[0] is still null and this line fails.
        assertTrue(((com.ibm.rmi.IOR) got[0]).isEquivalent(((com.ibm.rmi.corba.ORB) client).objectToIOR(calc)));
        // Both ORBs need the Node factory: the server reads the argument and the client reads the
        // echoed reply.
        v(server).register_value_factory(Node.ID, factory(0));
        v(client).register_value_factory(Node.ID, factory(0));
        ObjectImpl echo = echo(server, client);
        Node a = new Node(), b = new Node();
        a.id = 1;
        b.id = 2;
        // b is shared by a.next and a.other, and b.next points back to a. The graph has both a
        // shared node and a cycle, so the checks compare identity, not just ids.
        a.next = a.other = b;
        b.next = a;
        Node r = (Node) call(echo, a, null);
        assertEquals(1, r.id);
        assertEquals(2, r.next.id);
        assertSame(r.next, r.other);
        assertSame(r, r.next.next);
        assertEquals(new Bag(), call(echo, new Bag(), null));
        // a boxed long in an Any, written without its helper on both sides
        org.omg.CORBA.Request dii = echo._request("echo");
        org.omg.CORBA.TypeCode box = client.create_value_box_tc(TallyHelper.ID, "Tally", client.get_primitive_tc(TCKind.tk_long));
        dii.add_in_arg().insert_Value(new Tally(12), box);
        // The reply is read under the same box TypeCode, so return_value can rebuild the Tally.
        dii.set_return_type(box);
        dii.invoke();
        assertEquals(12, ((Tally) dii.return_value().extract_Value()).value);
        // sent as a Bag of another class version: the server reads it as the client's codebase describes it
        String id = javax.rmi.CORBA.Util.createValueHandler().getRMIRepositoryID(Bag.class);
        // The first 16-hex-digit field between colons is the class hash in an RMI id of the form
        // RMI:name:hash:suid. Replacing it names a version that differs from the server's Bag.
        assertEquals(new Bag(), call(echo, new Bag(), id.replaceFirst(":\\p{XDigit}{16}:", ":0123456789ABCDEF:")));
        try {
            // The servant's exception comes back as UnknownException, which carries the original
            // exception's class and message.
            calc.crash(1);
            fail();
        } catch (UnknownException e) {
            assertEquals(IllegalStateException.class, e.originalEx.getClass());
            assertEquals("x", e.originalEx.getMessage());
        }
        try {
            calc.crash(2);
            fail();
        } catch (UnknownException e) {
            // Even an Error thrown in the servant reaches the client as its original class.
            assertEquals(StackOverflowError.class, e.originalEx.getClass());
        }
    }

    @Test(timeout = 60000)
    public void valueRules() throws Exception {
        ObjectImpl echo = echo(server, client);
        // A null value needs no factory and comes back as null.
        assertNull(call(echo, null, null));
        try {
            // Neither ORB has a Node factory yet, so the round trip fails with MARSHAL.
            call(echo, new Node(), null);
            fail();
        } catch (MARSHAL e) {
            assertEquals(1330446337, e.minor);
        }
        try {
            // Looking up an unregistered id raises BAD_PARAM with the same minor code as the
            // failed read.
            v(server).lookup_value_factory(Node.ID);
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(1330446337, e.minor);
        }
        // a truncatable value is chunked: read as its base where only that is known, or whole
        org.omg.CORBA_2_3.ORB orb = v(client);
        // At this point only Node is known, so reading the Leaf truncates it.
        orb.register_value_factory(Node.ID, factory(0));
        Leaf leaf = new Leaf();
        leaf.id = 3;
        leaf.tag = "t";
        leaf.next = leaf;
        OutputStream out = (OutputStream) orb.create_output_stream();
        out.write_value(leaf);
        // The second write is an indirection to the first. The trailing long shows that skipping
        // the Leaf's chunk leaves the stream at the right place.
        out.write_value(leaf);
        out.write_long(7);
        InputStream in = (InputStream) out.create_input_stream();
        Node n = (Node) in.read_value();
        assertEquals(Node.class, n.getClass());
        // The Leaf's link to itself resolves to the truncated Node.
        assertSame(n, n.next);
        assertSame(n, in.read_value());
        assertEquals(7, in.read_long());
        // Once Leaf's own factory is registered, a fresh read of the same bytes gives the whole
        // Leaf, tag included.
        orb.register_value_factory("IDL:test/Leaf:1.0", factory(1));
        Leaf l = (Leaf) ((InputStream) out.create_input_stream()).read_value();
        assertEquals("t", l.tag);
        assertSame(l, l.next);
        // a custom value marshals itself, chunked
        orb.register_value_factory("IDL:test/Pair:1.0", factory(2));
        Pair p = new Pair();
        p.ab[1] = 5;
        out = (OutputStream) orb.create_output_stream();
        out.write_value(p);
        Pair q = (Pair) ((InputStream) out.create_input_stream()).read_value();
        assertEquals(5, q.ab[1]);
        assertSame(q, q.self);
        // Anys hold values under value TypeCodes
        Any any = orb.create_any();
        // The TypeCode names only Node, yet the test expects the tag to survive, since the Leaf
        // factory is now registered.
        any.insert_Value(leaf, orb.create_value_tc(Node.ID, "Node", (short) 0, null, new ValueMember[0]));
        out = (OutputStream) orb.create_output_stream();
        out.write_any(any);
        // No TypeCode is given here; Bag is a plain serializable class.
        any.insert_Value(new Bag());
        out.write_any(any);
        in = (InputStream) out.create_input_stream();
        assertEquals("t", ((Leaf) in.read_any().extract_Value()).tag);
        assertEquals(new Bag(), in.read_any().extract_Value());
        // messages in fragments: chunks stay whole, indirections reach back into earlier fragments
        ArrayList list = new ArrayList();
        Bag bag = new Bag();
        // Builds 80 elements with the same Bag at every odd index, 1 through 79. With 64-byte
        // fragments, the Bag at index 79 is read back as the same object as the first one, written
        // fragments earlier.
        for (int i = 0; i < 40; i++)
            list.addAll(Arrays.asList("s" + i, bag));
        String[] small = { "com.ibm.CORBA.FragmentSize", "64", "com.ibm.CORBA.LocalHost", "127.0.0.1" };
        // Both new ORBs use 64-byte fragments. The first serves a new Echo and the second calls
        // it; both are ended after the test.
        List back = (List) call(echo(orb(small), orb(small)), list, null);
        assertEquals(list.size(), back.size());
        assertSame(back.get(1), back.get(79));
    }
}
