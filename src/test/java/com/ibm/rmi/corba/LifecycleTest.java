/*
 * Checks the ORB lifecycle: run blocks until shutdown, shutdown closes the listener and ends the
 * pool threads, destroy called from inside a request is refused, and an exit hook shuts the
 * transport down. Runner threads come from running(), the listener is probed with raw sockets, and
 * a child JVM executes main. The child's trace file is read afterwards to find the shutdown
 * message.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.rmi.wire.Wire;

import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Run, shutdown, destroy and the shutdown hook.
 */
public class LifecycleTest {

    @Test(timeout = 60000)
    public void runReturnsAfterShutdownWhichStopsListenerAndPool() throws Exception {
        // A free port lets the listener be probed directly before and after shutdown.
        int port = Wire.freePort();
        final ORB orb = Orbs.init(null, "com.ibm.CORBA.LocalHost", "127.0.0.1", "com.ibm.CORBA.ListenerPort", "" + port,
                                  "com.ibm.CORBA.ThreadPool.MinimumSize", "2");
        // This connection only succeeds if the listener is up before shutdown.
        new Socket("127.0.0.1", port).close();
        Thread[] runners = { running(orb), running(orb) };
        // Waits at most 500 × 10 ms = 5 s for both runners to block in run; the loop only avoids a
        // fixed sleep.
        for (int i = 0; i < 500 && (runners[0].getState() != Thread.State.WAITING || runners[1].getState() != Thread.State.WAITING); i++)
            Thread.sleep(10);
        // shutdown(false) does not wait, so the runners are joined below with a time limit.
        orb.shutdown(false);
        for (Thread t : runners) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
        // the listener is closed; the probe's own port differs, so it cannot connect to itself
        Socket probe = new Socket();
        probe.bind(new InetSocketAddress("127.0.0.1", port == 31999 ? 31998 : 31999));
        try {
            probe.connect(new InetSocketAddress("127.0.0.1", port));
            fail("listener still open");
        } catch (ConnectException e) {
        } finally {
            probe.close();
        }
        // Pool threads carry this name prefix with the ORB id, and each must end within 5 s.
        String pool = "ORB.thread.pool:" + orb.getORBId();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith(pool)) {
                t.join(5000);
                assertFalse(t.getName(), t.isAlive());
            }
        orb.destroy();
    }

    /**
     * Starts a thread in orb.run(); BAD_INV_ORDER is swallowed for the case where shutdown already
     * happened.
     */
    static Thread running(final ORB orb) {
        Thread runner = new Thread() {
            public void run() {
                try {
                    orb.run();
                } catch (BAD_INV_ORDER e) {
                    // shut down before run began
                }
            }
        };
        runner.start();
        return runner;
    }

    @Test(timeout = 60000)
    public void everyRunReturnsAfterShutdownEvenWhenItComesFirst() throws Exception {
        // Repeats 30 times to catch the race in which shutdown comes before run starts.
        for (int i = 0; i < 30; i++) {
            ORB orb = Orbs.init(null);
            Thread runner = running(orb);
            orb.shutdown(true);
            runner.join(5000);
            assertFalse("try " + i, runner.isAlive());
            orb.destroy();
        }
    }

    /**
     * Every operation calls destroy on the servant's own ORB from inside the request, records the
     * refusal, signals done and still replies normally.
     */
    static class Destroyer extends ObjectImpl implements InvokeHandler {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Exception result;

        public String[] _ids() {
            return new String[] { "IDL:test/Destroyer:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            try {
                _orb().destroy();
            } catch (BAD_INV_ORDER e) {
                result = e;
            }
            done.countDown();
            return rh.createReply();
        }
    }

    @Test(timeout = 60000)
    public void destroyWhileServingIsRefused() throws Exception {
        ORB server = Orbs.init(null, "com.ibm.CORBA.LocalHost", "127.0.0.1");
        ORB client = Orbs.init(null);
        Destroyer servant = new Destroyer();
        server.connect(servant);
        ObjectImpl stub = (ObjectImpl) client.string_to_object(server.object_to_string(servant));
        // the refused destroy changes nothing: the servant replies, and a shutdown from outside
        // stops the ORB serving
        stub._invoke(stub._request("destroy", true));
        assertTrue(servant.done.await(10, TimeUnit.SECONDS));
        assertTrue(servant.result instanceof BAD_INV_ORDER);
        // A shutdown from the test thread, outside any request, is allowed and closes the
        // listener.
        server.shutdown(true);
        try {
            // Once the listener is closed, a new request cannot connect.
            stub._invoke(stub._request("destroy", true));
            fail("still serving");
        } catch (TRANSIENT | COMM_FAILURE e) {
            // the listener is closed
        }
        Orbs.end(client);
    }

    /**
     * Entry point of the child JVM: it starts an ORB with debug trace written to args[0] and
     * returns without shutdown, so only the exit hook can write the shutdown trace.
     */
    public static void main(String[] args) {
        Orbs.init(null, "com.ibm.CORBA.Debug", "true", "com.ibm.CORBA.Debug.Output", args[0]);
    }

    @Test(timeout = 60000)
    public void hookShutsTransportDownAtExit() throws Exception {
        File out = File.createTempFile("hook", ".log");
        // Runs the child with the same Java home and class path, sharing this process's console.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                                       System.getProperty("java.class.path"), LifecycleTest.class.getName(), out.getPath())
            .inheritIO().start();
        assertEquals(0, p.waitFor());
        // The trace line shows that the hook ran at exit.
        assertTrue(new String(Files.readAllBytes(out.toPath())).contains("TransportManager shutdown"));
    }
}
