package com.ibm.rmi.wire;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

/**
 * J5: remote invocation between two ORBs through a hand-written stub and skeleton.
 */
public class InvokeTest extends Wire {

    @Test(timeout = 60000)
    public void callsEveryKindOfOperation() throws Exception {
        assertEquals(5, calc.add(2, 3));
        IntHolder length = new IntHolder();
        assertEquals("hello", calc.echo("hello", length));
        assertEquals(5, length.value);
        calc.note("seen");
        assertTrue(servant.noted.await(10, TimeUnit.SECONDS));
        assertEquals("seen", servant.note);
        try {
            calc.fail(42);
            fail();
        } catch (Calc.CalcError e) {
            assertEquals(42, e.code);
        }
        try {
            calc.crash(0);
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(7, e.minor);
            assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
        }
        try {
            calc.crash(2);
            fail();
        } catch (UNKNOWN e) {
        }
    }

    @Test(timeout = 60000)
    public void serverAnswersUnknownKeyAndRuntimeException() {
        Calc.Servant gone = new Calc.Servant();
        server.connect(gone);
        Calc stale = Calc.narrow(client.string_to_object(server.object_to_string(gone)));
        server.disconnect(gone);
        try {
            stale.add(1, 1);
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        try {
            at(port, "NoSuchKey").add(1, 1);
            fail();
        } catch (OBJ_ADAPTER e) {
        }
        try {
            calc.crash(1);
            fail();
        } catch (UNKNOWN e) {
        }
    }

    /** A GIOP 1.2 server written by hand: answers each Request of its first connection. */
    abstract static class Peer extends Thread {
        final ServerSocket listener = new ServerSocket(0);
        volatile int requests;

        Peer() throws IOException {
            start();
        }

        abstract void answer(DataOutputStream out, int id) throws IOException;

        public void run() {
            try (ServerSocket l = listener; Socket s = l.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] h = new byte[12];
                while (true) {
                    in.readFully(h);
                    ByteOrder order = (h[6] & 1) == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
                    byte[] body = new byte[ByteBuffer.wrap(h).order(order).getInt(8)];
                    in.readFully(body);
                    if (h[7] == 0) {
                        requests++;
                        answer(new DataOutputStream(s.getOutputStream()), ByteBuffer.wrap(body).order(order).getInt());
                    }
                }
            } catch (IOException e) {
                // the client closed the connection
            }
        }

        /** Reply header, big-endian, with a body of size bytes to follow (which stays 8-aligned). */
        static void reply(DataOutputStream out, int id, int status, int size) throws IOException {
            out.writeBytes("GIOP");
            out.write(new byte[] {1, 2, 0, 1});
            out.writeInt(12 + size);
            out.writeInt(id);
            out.writeInt(status);
            out.writeInt(0);
        }
    }

    @Test(timeout = 60000)
    public void clientTransportRules() throws Exception {
        try {
            at(freePort(), "Calc").add(1, 1);
            fail();
        } catch (TRANSIENT e) {
        }
        // TRANSIENT, COMPLETED_NO: the call and the 2 retries, then the exception
        Peer busy = new Peer() {
            void answer(DataOutputStream out, int id) throws IOException {
                reply(out, id, 2, 44);
                out.writeInt(32);
                out.writeBytes("IDL:omg.org/CORBA/TRANSIENT:1.0\0");
                out.writeInt(1);
                out.writeInt(CompletionStatus._COMPLETED_NO);
            }
        };
        try {
            at(busy.listener.getLocalPort(), "Calc").add(1, 1);
            fail();
        } catch (TRANSIENT e) {
            assertEquals(3, busy.requests);
        }
        // a reply with an unknown request id is dropped
        Peer stray = new Peer() {
            void answer(DataOutputStream out, int id) throws IOException {
                reply(out, id + 1, 0, 4);
                out.writeInt(99);
                reply(out, id, 0, 4);
                out.writeInt(5);
            }
        };
        assertEquals(5, at(stray.listener.getLocalPort(), "Calc").add(2, 3));
        // a location forward is followed: the peer forwards to the real servant
        final byte[] target = new byte[(ior.length() - 4) / 2];
        for (int i = 0; i < target.length; i++)
            target[i] = (byte) Integer.parseInt(ior.substring(4 + 2 * i, 6 + 2 * i), 16);
        Peer forward = new Peer() {
            void answer(DataOutputStream out, int id) throws IOException {
                // the IOR without its encapsulation's endian octet and padding
                reply(out, id, 3, target.length - 4);
                out.write(target, 4, target.length - 4);
            }
        };
        assertEquals(5, at(forward.listener.getLocalPort(), "Calc").add(2, 3));
        // no reply within the RequestTimeout gives NO_RESPONSE
        Peer silent = new Peer() {
            void answer(DataOutputStream out, int id) {
            }
        };
        org.omg.CORBA.ORB timed = com.ibm.rmi.corba.Orbs.init(null, "com.ibm.CORBA.RequestTimeout", "1");
        try {
            Calc.narrow(timed.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + silent.listener.getLocalPort() + "/Calc")).add(1, 1);
            fail();
        } catch (org.omg.CORBA.NO_RESPONSE e) {
        } finally {
            com.ibm.rmi.corba.Orbs.end(timed);
        }
    }
}
