/*
 * Tests GIOP between the client and server ORBs, and against Peer objects that play the server by
 * hand. It covers protocol versions, fragments, locate requests, addressing modes, code sets,
 * closed connections, message errors, service contexts, timeouts, connection reuse and
 * interrupting a waiting call. Hand-made messages are built with giop(), request() and reply() and
 * sent with send(), and replies are checked at fixed offsets in the GIOP header. key() and table()
 * cast to the implementation ORB to reach an object key and the connection table that several
 * assertions use.
 */
package com.ibm.rmi.wire;

import static org.junit.Assert.*;

import com.ibm.rmi.iiop.TransportManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

/**
 * GIOP on the wire between two ORBs, and against hand-written peers.
 */
public class GiopTest extends Wire {
    private static final String LOCAL = "com.ibm.CORBA.LocalHost";

    static byte[] key(ORB orb, Calc.Servant servant) {
        // The raw object-key bytes of the servant's IOR profile, used for the corbaloc URL and for
        // hand-built requests.
        return ((com.ibm.rmi.corba.ORB) orb).objectToIOR(servant).getProfile().getObjectKeyObject().getBytes();
    }

    static Hashtable table(ORB orb) {
        // The size of this table stands for the ORB's open connections in the reuse test.
        return ((TransportManager) ((com.ibm.rmi.corba.ORB) orb).getTransport()).getConnectionTable();
    }

    @Test(timeout = 60000)
    public void callsAcrossVersionsWithFragmentsLocateAndCodeSets() {
        // GIOP 1.0 through a corbaloc with the %-escaped key, 1.1 by MaxGIOPMinor
        StringBuilder key = new StringBuilder();
        // Each key byte becomes % plus two uppercase hex digits, and negative bytes format as
        // unsigned, so -1 becomes %FF.
        for (byte b : key(server, servant))
            key.append(String.format("%%%02X", b));
        // The 1.0 version in the corbaloc address makes the client speak GIOP 1.0.
        assertEquals(5, stub(client, "corbaloc:iiop:1.0@127.0.0.1:" + port + "/" + key).add(2, 3));
        assertEquals(5, stub(orb("com.ibm.CORBA.MaxGIOPMinor", "1"), ior).add(2, 3));
        String big = "fragments ".repeat(300);
        String fior = publish(orb(LOCAL, "127.0.0.1", "com.ibm.CORBA.FragmentSize", "64"), new Calc.Servant());
        for (String minor : new String[] {"1", "2"})
            assertEquals(big, stub(orb("com.ibm.CORBA.FragmentSize", "64", "com.ibm.CORBA.MaxGIOPMinor", minor), fior).echo(big, new IntHolder()));
        assertEquals(5, stub(orb("com.ibm.CORBA.enableLocateRequest", "true"), ior).add(2, 3));
        // With UTF8 the euro and u-umlaut take several bytes each, and wecho checks wide strings
        // on the same stub.
        Calc utf8 = stub(orb("com.ibm.CORBA.ORBCharEncoding", "UTF8"), ior);
        assertEquals("\u20ac\u00fc", utf8.echo("\u20ac\u00fc", new IntHolder()));
        assertEquals("\u65e5\u672c", utf8.wecho("\u65e5\u672c"));
    }

    /** A peer answering its LocateRequests with the statuses in turn (the last one repeats). */
    Peer locator(final List dispositions, final int... statuses) throws IOException {
        // The forward target for status 2 is the test's own IOR, so a forwarded call reaches
        // servant, as its call count confirms.
        final byte[] forward = iorBytes();
        return new Peer() {
            void answer(OutputStream out, int id, ByteBuffer m) throws IOException {
                // Offset 7 of a GIOP header is the message type. A Request (0) gets a reply
                // carrying 5; any other type counts as a LocateRequest, and with no statuses it is
                // never answered.
                if (m.get(7) == 0) {
                    send(out, reply(id, 0).putInt(5));
                } else if (statuses.length > 0) {
                    // Records the addressing disposition short at offset 16, just after the
                    // request id.
                    dispositions.add(m.getShort(16));
                    // seen.get(3) counts LocateRequests including this one, so the n-th locate
                    // gets statuses[n-1] and later ones get the last status; for (5, 1) the first
                    // gets 5 and the second 1.
                    int s = statuses[Math.min(seen.get(3), statuses.length) - 1];
                    // A GIOP 1.2 LocateReply (type 4) with the request id and status, padded to an
                    // 8-byte boundary before any body.
                    ByteBuffer r = pad(giop(2, 4, 0).putInt(id).putInt(s), 8);
                    // Status 2 carries a forward IOR, 4 a system exception (id, minor 3,
                    // completion 0) and 5 the addressing disposition 1.
                    if (s == 2)
                        r.put(forward);
                    else if (s == 4)
                        string(r, "IDL:omg.org/CORBA/NO_PERMISSION:1.0").putInt(3).putInt(0);
                    else if (s == 5)
                        r.putShort((short) 1);
                    send(out, r);
                }
            }
        };
    }

    @Test(timeout = 60000)
    public void locateRepliesOfEachStatus() throws Exception {
        // The short LocateRequestTimeout keeps the unanswered locate from stalling the test.
        ORB o = orb("com.ibm.CORBA.enableLocateRequest", "true", "com.ibm.CORBA.LocateRequestTimeout", "1");
        List d = new Vector();
        Peer here = locator(d, 1), forward = locator(d, 2), again = locator(d, 5, 1);
        assertEquals(5, at(o, here).add(2, 3));
        // seen.get(0) counts Requests; after OBJECT_HERE the call goes to this peer itself.
        assertEquals(1, here.seen.get(0));
        assertEquals(5, at(o, forward).add(2, 3));
        // After OBJECT_FORWARD no Request reaches this peer and the call lands on servant.
        assertEquals(0, forward.seen.get(0));
        assertEquals(1, servant.calls.get());
        assertEquals(5, at(o, again).add(2, 3));
        // NEEDS_ADDRESSING_MODE makes the client locate again, so two LocateRequests arrive;
        // d.get(3) is the second one's disposition, now 1.
        assertEquals(2, again.seen.get(3));
        assertEquals((short) 1, d.get(3));
        // the delegate reports a failed locate as TRANSIENT caused by the locate's exception
        Class[] expected = {OBJECT_NOT_EXIST.class, NO_PERMISSION.class, INTERNAL.class, NO_RESPONSE.class};
        // Status 0, status 4, status 5 on every retry and no answer at all map in turn to the
        // causes in expected.
        Peer[] peers = {locator(d, 0), locator(d, 4), locator(d, 5), locator(d)};
        for (int i = 0; i < peers.length; i++)
            try {
                at(o, peers[i]).add(2, 3);
                fail();
            } catch (TRANSIENT e) {
                assertEquals(expected[i], e.getCause().getClass());
                // No Request ever reaches a peer whose locate failed.
                assertEquals(0, peers[i].seen.get(0));
            }
    }

    @Test(timeout = 60000)
    public void serverAsksForAddressingMode() {
        // Server ORBs asking for addressing dispositions 1 and 2 must still be reachable from the
        // default client.
        for (String disposition : new String[] {"1", "2"})
            assertEquals(5, stub(client, publish(orb(LOCAL, "127.0.0.1", "com.ibm.CORBA.GIOPAddressingDisposition", disposition),
                                                 new Calc.Servant())).add(2, 3));
    }

    @Test(timeout = 60000)
    public void fragmentTimeoutCancelAndLargeMessages() throws Exception {
        // a reply whose other fragments never come
        Peer partial = new Peer() {
            void answer(OutputStream out, int id, ByteBuffer m) throws IOException {
                // A 1.2 Reply with flag 2, the more-fragments bit, and no Fragment ever sent after
                // it.
                send(out, giop(2, 1, 2).putInt(id).putInt(0).putInt(0).putInt(5));
            }
        };
        try {
            // FragmentTimeout 1 makes the client give up waiting for the rest of the reply.
            at(orb("com.ibm.CORBA.FragmentTimeout", "1"), partial).add(2, 3);
            fail();
        } catch (NO_RESPONSE e) {
        }
        // a fragmented request cancelled: its last fragment is dropped, the next request served
        byte[] key = key(server, servant);
        try (Socket s = new Socket("127.0.0.1", port)) {
            // Request id 1 with the more-fragments flag, holding only the first argument.
            send(s.getOutputStream(), request(1, 2, key, "add").putInt(2));
            // A Fragment (type 2) continuing id 1 that still lacks the second argument.
            send(s.getOutputStream(), giop(2, 2, 0).putInt(1));
            // CancelRequest (type 7) for id 1 while its last fragment is still owed.
            send(s.getOutputStream(), giop(2, 7, 0).putInt(1).putInt(3));
            send(s.getOutputStream(), request(2, 0, key, "add").putInt(2).putInt(3));
            ByteBuffer r = read(s.getInputStream());
            // Type 1 is a Reply, offset 12 holds request id 2 and offset 16 reply status 0, and
            // the servant ran once, for id 2 only.
            assertEquals(1, r.get(7));
            assertEquals(2, r.getInt(12));
            assertEquals(0, r.getInt(16));
            assertEquals(1, servant.calls.get());
        }
        // messages larger than the read buffers, without fragments
        String big = "large ".repeat(3400);
        String lior = publish(orb(LOCAL, "127.0.0.1", "com.ibm.CORBA.BufferSize", "64", "com.ibm.CORBA.FragmentSize", "0"),
                              new Calc.Servant());
        assertEquals(big, stub(orb("com.ibm.CORBA.FragmentSize", "0"), lior).echo(big, new IntHolder()));
    }

    @Test(timeout = 60000)
    public void connectionEnds() throws Exception {
        // CloseConnection: the call fails COMPLETED_NO, the next one goes on a new connection
        Peer closing = new Peer() {
            void answer(OutputStream out, int id, ByteBuffer m) throws IOException {
                // connections.get() counts accepted sockets: the first connection answers with
                // CloseConnection (type 5) and later ones with a reply.
                send(out, connections.get() == 1 ? giop(2, 5, 0) : reply(id, 0).putInt(5));
            }
        };
        Calc c = at(client, closing);
        try {
            c.add(2, 3);
            fail();
        } catch (COMM_FAILURE e) {
            // CloseConnection means the request was never processed, hence COMPLETED_NO.
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
        }
        assertEquals(5, c.add(2, 3));
        // The retry opened a second connection.
        assertEquals(2, closing.connections.get());
        // MessageError, and a peer closing the connection: COMPLETED_MAYBE
        Peer error = new Peer() {
            void answer(OutputStream out, int id, ByteBuffer m) throws IOException {
                // MessageError (type 6) in place of a reply.
                send(out, giop(2, 6, 0));
            }
        };
        Peer gone = new Peer() {
            void answer(OutputStream out, int id, ByteBuffer m) throws IOException {
                throw new IOException();
            }
        };
        for (Peer p : new Peer[] {error, gone})
            try {
                at(client, p).add(2, 3);
                fail();
            } catch (COMM_FAILURE e) {
                assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
            }
        // a version above the server's gets a MessageError of its version
        try (Socket s = new Socket("127.0.0.1", port)) {
            // A 1.3 header sent to the server ORB; the answer is a MessageError (type 6) with
            // header minor 2 at offset 5.
            send(s.getOutputStream(), giop(3, 0, 0).putInt(1).putInt(0));
            ByteBuffer r = read(s.getInputStream());
            assertEquals(2, r.get(5));
            assertEquals(6, r.get(7));
        }
    }

    @Test(timeout = 60000)
    public void contextsOnceOrAlways() throws Exception {
        final List counts = new Vector();
        Peer counting = new Peer() {
            void answer(OutputStream out, int id, ByteBuffer m) throws IOException {
                // Starting at offset 24, the two skip calls move past two fields, and the int read
                // after them is taken as that request's service-context count.
                skip(m.position(24));
                skip(m);
                counts.add(m.getInt());
                send(out, reply(id, 0).putInt(5));
            }
        };
        for (ORB o : new ORB[] {client, orb("com.ibm.CORBA.SendConnectionContexts", "always")}) {
            at(o, counting).add(2, 3);
            at(o, counting).add(2, 3);
        }
        // By default the first request on a connection carries more contexts than the second; with
        // "always" both carry as many as the default first one.
        assertTrue((Integer) counts.get(0) > (Integer) counts.get(1));
        assertEquals(counts.get(0), counts.get(2));
        assertEquals(counts.get(2), counts.get(3));
    }

    @Test(timeout = 30000)
    public void blockedWriteTimesOut() throws Exception {
        try (ServerSocket deaf = new ServerSocket(0)) {
            // 32 << 20 characters sent to a socket that never reads fill the send buffers so the
            // write blocks, and SocketWriteTimeout 1 ends it.
            at(orb("com.ibm.CORBA.SocketWriteTimeout", "1", "com.ibm.CORBA.FragmentSize", "0"), deaf.getLocalPort(), "Calc")
                    .echo("x".repeat(32 << 20), new IntHolder());
            fail();
        } catch (NO_RESPONSE | COMM_FAILURE e) {
            assertEquals(1229126405, e.minor);
        }
    }

    @Test(timeout = 60000)
    public void connectionReuseAndIdleCleanUp() throws Exception {
        calc.add(2, 3);
        calc.add(2, 3);
        // Two calls on calc leave a single connection in the server's table.
        assertEquals(1, table(server).size());
        // At most one open connection and no minimum, so a second client leaves the first
        // connection in excess.
        ORB s = orb(LOCAL, "127.0.0.1", "com.ibm.CORBA.MaxOpenConnections", "1", "com.ibm.CORBA.MinOpenConnections", "0");
        String sior = publish(s, new Calc.Servant());
        Calc first = stub(client, sior);
        first.add(2, 3);
        stub(orb(), sior).add(2, 3);
        // the server closes the first client's idle connection, which that client then drops
        for (long end = System.currentTimeMillis() + 10000; (table(s).size() > 1 || table(client).size() > 1)
                && System.currentTimeMillis() < end;)
            Thread.sleep(10);
        assertTrue(table(s).size() <= 1);
        // Losing the connection must not break the first stub's next call.
        assertEquals(5, first.add(2, 3));
    }

    @Test(timeout = 60000)
    public void userInterrupt() throws Exception {
        Peer silent = new Peer() {
            // Never replies, so the call blocks until it is interrupted.
            void answer(OutputStream out, int id, ByteBuffer m) {
            }
        };
        final Calc c = at(orb("com.ibm.CORBA.AllowUserInterrupt", "true"), silent);
        final SystemException[] got = new SystemException[1];
        Thread caller = new Thread() {
            public void run() {
                try {
                    c.add(2, 3);
                } catch (SystemException e) {
                    got[0] = e;
                }
            }
        };
        caller.start();
        // Waits until the peer holds the request and the caller is parked, so the interrupt lands
        // on the wait for the reply.
        while (silent.seen.get(0) == 0 || caller.getState() != Thread.State.WAITING && caller.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(10);
        caller.interrupt();
        caller.join(10000);
        // With AllowUserInterrupt the interrupt surfaces from the call as NO_RESPONSE.
        assertTrue(got[0] instanceof NO_RESPONSE);
        assertEquals(1229126403, got[0].minor);
    }
}
