/*
 * Calls a Calc stub in the client ORB against a servant in the server ORB and against scripted
 * Peer endpoints. It checks return values, out parameters, delivery of note, user and system
 * exceptions, and how the client handles stale or unknown keys, refused connections, retries,
 * stray replies, location forwards and timeouts. The client, server, calc, servant and port come
 * from Wire, and each scripted Peer answers with raw GIOP replies built by reply, string and send.
 */
package com.ibm.rmi.wire;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;

/**
 * Remote invocation between two ORBs through a hand-written stub and skeleton.
 */
public class InvokeTest extends Wire {

    @Test(timeout = 60000)
    public void callsEveryKindOfOperation() throws Exception {
        assertEquals(5, calc.add(2, 3));
        // echo returns its string and fills the holder with the string's length: "hello" gives 5.
        IntHolder length = new IntHolder();
        assertEquals("hello", calc.echo("hello", length));
        assertEquals(5, length.value);
        // note does not wait for the servant, so the test waits up to ten seconds on the servant's
        // latch before reading the stored text.
        calc.note("seen");
        assertTrue(servant.noted.await(10, TimeUnit.SECONDS));
        assertEquals("seen", servant.note);
        try {
            // fail raises the user exception Calc.CalcError, which carries back the code it was
            // given.
            calc.fail(42);
            fail();
        } catch (Calc.CalcError e) {
            assertEquals(42, e.code);
        }
        try {
            // The servant's system exception reaches the client with its minor code and completion
            // status unchanged.
            calc.crash(0);
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(7, e.minor);
            assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
        }
    }

    @Test(timeout = 60000)
    public void serverAnswersStaleAndUnknownKeys() {
        // The key was issued and then disconnected, which gives OBJECT_NOT_EXIST. A key that was
        // never issued gives OBJ_ADAPTER instead.
        Calc.Servant gone = new Calc.Servant();
        Calc stale = stub(client, publish(server, gone));
        server.disconnect(gone);
        try {
            stale.add(1, 1);
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        try {
            at(client, port, "NoSuchKey").add(1, 1);
            fail();
        } catch (OBJ_ADAPTER e) {
        }
    }

    @Test(timeout = 60000)
    public void clientTransportRules() throws Exception {
        try {
            // freePort gives a port with no listener, so the connection fails and is reported as
            // TRANSIENT.
            at(client, freePort(), "Calc").add(1, 1);
            fail();
        } catch (TRANSIENT e) {
        }
        // TRANSIENT, COMPLETED_NO: the call and the 2 retries, then the exception
        Peer busy = new Peer() {
            void answer(OutputStream out, int id, ByteBuffer m) throws IOException {
                // Reply status 2 is a GIOP system exception; the body holds the repository id,
                // minor 1 and COMPLETED_NO.
                send(out, string(reply(id, 2), "IDL:omg.org/CORBA/TRANSIENT:1.0").putInt(1).putInt(CompletionStatus._COMPLETED_NO));
            }
        };
        try {
            at(client, busy).add(1, 1);
            fail();
        } catch (TRANSIENT e) {
            assertEquals(3, busy.seen.get(0));
        }
        // a reply with an unknown request id is dropped
        Peer stray = new Peer() {
            void answer(OutputStream out, int id, ByteBuffer m) throws IOException {
                // The first reply carries id + 1, which no pending request owns, so its 99 must be
                // ignored and the 5 from the matching reply returned.
                send(out, reply(id + 1, 0).putInt(99));
                send(out, reply(id, 0).putInt(5));
            }
        };
        assertEquals(5, at(client, stray).add(2, 3));
        // a location forward is followed: the peer forwards to the real servant
        Peer forward = new Peer() {
            void answer(OutputStream out, int id, ByteBuffer m) throws IOException {
                // Reply status 3 is a location forward whose body is an IOR, so the client sends
                // add(2, 3) again to that target and gets 5.
                send(out, reply(id, 3).put(iorBytes()));
            }
        };
        assertEquals(5, at(client, forward).add(2, 3));
        // no reply within the RequestTimeout gives NO_RESPONSE
        Peer silent = new Peer() {
            void answer(OutputStream out, int id, ByteBuffer m) {
            }
        };
        try {
            // A fresh client ORB with a RequestTimeout of 1 bounds the wait for the silent peer,
            // which never replies.
            at(orb("com.ibm.CORBA.RequestTimeout", "1"), silent).add(1, 1);
            fail();
        } catch (org.omg.CORBA.NO_RESPONSE e) {
        }
    }
}
