/*
 * Installs test plugins through ORB properties named P plus a nested class name, then checks how
 * the ORB drives them. The areas covered are WLM target selection and retries, PMI counters on
 * both ends, one object acting as thread pool, reader pool and transport, LSD redirection,
 * container vetoes and a servant that replies later. The plugins record into state the tests read
 * afterwards: the static inits list, per-instance logs and semaphores, and static IOR fields that
 * a test sets before making calls. plugin fetches the instance an ORB created, looked up by
 * interface name.
 */
package com.ibm.rmi.wire;

import static org.junit.Assert.*;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.transport.*;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ReaderPoolImpl;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.iiop.TransportImpl;

import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Plugins named by com.ibm.CORBA.ORBPluginClass.&lt;class&gt;, supplied here as a host's.
 */
public class PluginTest extends Wire {
    /**
     * Appending a nested class's simple name, such as Pmi, gives the property key that installs
     * that class; every test passes an empty value.
     */
    static final String P = "com.ibm.CORBA.ORBPluginClass.com.ibm.rmi.wire.PluginTest$";
    /**
     * Static and shared by all ORBs, so it must be cleared before a test reads the order in which
     * plugins were initialized.
     */
    static final List inits = new Vector();

    /** A server ORB with plugins a and b. */
    org.omg.CORBA.ORB server(String a, String b) {
        return orb("com.ibm.CORBA.LocalHost", "127.0.0.1", P + a, "", P + b, "");
    }

    static Plugin plugin(org.omg.CORBA.ORB orb, Class iface) {
        // Looks the plugin up by the interface's full name, so one object registered under several
        // interfaces, like Host, is found under each of them.
        return ((ORB) orb).getPlugin(iface.getName());
    }

    static IOR ior(org.omg.CORBA.ORB orb, String ref) {
        // Converts a stringified reference into the ORB's IOR form, which Wlm and Lsd hand back as
        // targets.
        return ((ORB) orb).objectToIOR(orb.string_to_object(ref));
    }

    @Test(timeout = 60000)
    public void wlmRetriesOnAnotherTargetAndPmiCountsCalls() throws Exception {
        // s carries only Pmi; c carries Wlm for routing and Pmi for counting client-side
        // marshalling.
        org.omg.CORBA.ORB s = server("Pmi", "Pmi"), c = server("Wlm", "Pmi");
        Calc.Servant served = new Calc.Servant();
        String ref = publish(s, served);
        Wlm.real = ior(s, ref);
        // The free port has no listener, so every attempt on dead fails with TRANSIENT.
        Wlm.dead = ior(s, "corbaloc:iiop:1.2@127.0.0.1:" + freePort() + "/Calc");
        Calc stub = stub(c, ref);
        assertEquals(5, stub.add(2, 3));
        assertEquals(7, stub.add(3, 4));
        stub.note("one-way");
        // Each of the three calls (two adds and note) gets dead from getNextTarget, fails there,
        // and is moved to real by handleRemoteException; one post follows.
        String log = "[next, TRANSIENT, next, TRANSIENT, next, TRANSIENT, post]";
        Wlm wlm = (Wlm) plugin(c, WLMPlugin.class);
        assertEquals(log, wlm.log.toString());
        // With managed false, initialize declines new stubs, so this call bypasses Wlm and the log
        // stays as it was.
        Wlm.managed = false;
        assertEquals(1, stub(c, ref).add(0, 1));
        assertEquals(log, wlm.log.toString());
        Pmi pmi = (Pmi) plugin(s, PMIPlugin.class);
        // Four server requests: three from the managed stub plus the unmanaged add(0, 1). The test
        // waits for all four completions because note may finish after the client has moved on.
        assertTrue(pmi.done.tryAcquire(4, 10, TimeUnit.SECONDS));
        assertEquals(4, pmi.begun.availablePermits());
        assertEquals(4, served.calls.get());
        assertEquals(4, ((Pmi) plugin(c, PMIPlugin.class)).marshalled.availablePermits());
    }

    @Test(timeout = 60000)
    public void userPoolsAndTransportCarryCallsInPrerequisiteOrder() {
        try {
            // Host combined with a GIOP channel plugin makes ORB creation fail with INTERNAL.
            orb(P + "Host", "", P + "Cfw", "");
            fail();
        } catch (INTERNAL e) {
            assertEquals(1229125016, e.minor);
        }
        inits.clear();
        org.omg.CORBA.ORB s = orb("com.ibm.CORBA.LocalHost", "127.0.0.1", P + "Wlm", "", P + "Host", "", P + "Pmi", "",
                                  P + "Missing", "");
        // The order Pmi, Host, Wlm differs from the property order Wlm, Host, Pmi; the nonexistent
        // Missing adds nothing and does not stop the ORB from being created.
        assertEquals("[Pmi, Host, Wlm]", inits.toString());
        Host host = (Host) plugin(s, ThreadPool.class);
        assertSame(host, plugin(s, ReaderPool.class));
        assertSame(host, plugin(s, Transport.class));
        assertEquals(3, stub(client, publish(s, new Calc.Servant())).add(1, 2));
        // listen is logged when the server starts, reader when the client's connection is taken
        // up, and work when the request is dispatched.
        assertEquals("[listen, reader, work]", host.log.toString());
    }

    @Test(timeout = 60000)
    public void lsdForwardsALocatedCall() {
        // The client sends a locate request first. Lsd answers with Wire's own servant, so add(4,
        // 5) runs there: servant.calls becomes 1, and the newly published servant is never called.
        org.omg.CORBA.ORB s = server("Lsd", "Lsd"), c = orb("com.ibm.CORBA.enableLocateRequest", "true");
        Lsd.to = ior(s, ior);
        assertEquals(9, stub(c, publish(s, new Calc.Servant())).add(4, 5));
        assertEquals(1, servant.calls.get());
    }

    @Test(timeout = 60000)
    public void containerVetoesWhileItsPropertySaysSo() {
        ORB o = (ORB) orb("acme.Veto", "true", P + "Container", "");
        // Each pass tries one guarded operation: shutdown, then destroy, then
        // unregister_value_factory. The Container plugin rejects each one while acme.Veto is true.
        for (int i = 0; i < 3; i++)
            try {
                if (i == 0)
                    o.shutdown(true);
                else if (i == 1)
                    o.destroy();
                else
                    o.unregister_value_factory("IDL:V:1.0");
                fail();
            } catch (NO_PERMISSION e) {
            }
        // Returns true because acme.Veto already had a value; after this call the veto is off.
        assertTrue(o.setProperty("acme.Veto", "false"));
        assertEquals("false", o.getProperty("acme.Veto"));
    }

    /** An asynchronous servant: its add is answered when the request is dispatched again. */
    static class Later extends Calc.Servant {
        /**
         * The handler of the first dispatch, compared by identity to recognise the second
         * dispatch.
         */
        volatile ServerRequestImpl request;
        /**
         * sum is computed in the first dispatch; result is written by the test's calling thread.
         */
        volatile int sum, result;

        /**
         * Works in two passes. The first dispatch reads both arguments, marks the request as
         * delayed and returns null, so no reply is sent. A later dispatch with the same handler
         * writes the stored sum as the reply.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            if (request == rh) {
                OutputStream out = rh.createReply();
                out.write_long(sum);
                return out;
            }
            request = (ServerRequestImpl) rh;
            sum = in.read_long() + in.read_long();
            request.setDelayedProcessing(true);
            return null;
        }
    }

    @Test(timeout = 60000)
    public void asynchronousServantAnswersLater() throws Exception {
        org.omg.CORBA.ORB s = server("Pmi", "Pmi");
        final Later later = new Later();
        final Calc stub = stub(client, publish(s, later));
        Thread call = new Thread() {
            public void run() {
                later.result = stub.add(2, 3);
            }
        };
        call.start();
        // the first dispatch has ended without a reply
        assertTrue(((Pmi) plugin(s, PMIPlugin.class)).done.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals(0, later.result);
        // Clears the flag before dispatching again, so the second pass's reply is sent and the
        // client thread can return 5.
        later.request.setDelayedProcessing(false);
        later.request.getConnection().doDelayedRequestWork((RequestHandler) s, later.request);
        call.join(10000);
        assertEquals(5, later.result);
    }

    public static class Base implements Plugin {
        public void init(ORB orb) {
            // Records the simple class name; Host and Container override init and do not call this
            // one.
            inits.add(getClass().getSimpleName());
        }
    }

    public static class Pmi extends Base implements PMIPlugin {
        /**
         * Each semaphore counts one kind of callback, and the tests read it with tryAcquire or
         * availablePermits.
         */
        final Semaphore begun = new Semaphore(0), done = new Semaphore(0), marshalled = new Semaphore(0);

        public void postRequestMarshalling(long millis) {
            marshalled.release();
        }

        public void newRequest() {
            begun.release();
        }

        public void requestCompleted() {
            done.release();
        }
    }

    /** Sends each call first to a dead target, then to the real one. */
    public static class Wlm extends Base implements WLMPlugin {
        /**
         * Static because the ORB creates the plugin instance itself; the test sets both values
         * before making its stubs.
         */
        static IOR dead, real;
        static boolean managed = true;
        final List log = new Vector();

        public boolean initialize(ClientSubcontract delegate, IOR ior) {
            return managed;
        }

        public IOR getNextTarget(ClientSubcontract delegate, IOR current) {
            log.add("next");
            return dead;
        }

        public IOR handleRemoteException(ClientSubcontract delegate, IOR ior, SystemException se) {
            log.add(se.getClass().getSimpleName());
            // Compares by identity: a failure at dead moves the call to real, and a failure
            // anywhere else returns null.
            return ior == dead ? real : null;
        }

        public void postInvoke(ClientSubcontract delegate, IOR ior) {
            log.add("post");
        }
    }

    /** A host's thread pool, reader pool and transport in one plugin; logs their uses. */
    public static class Host extends TransportImpl implements ThreadPool, ReaderPool {
        final List log = new Vector();
        /**
         * Actual reader threads come from the library's pool; this class only logs before
         * delegating.
         */
        final ReaderPool readers = new ReaderPoolImpl();

        public void init(ORB orb) {
            super.init(orb);
            readers.init(orb);
            inits.add("Host");
        }

        public void startReader(Connection conn) {
            log.add("reader");
            readers.startReader(conn);
        }

        public void startWorkerThread(Runnable r) {
            log.add("work");
            // Every work item runs on a new thread of its own.
            new Thread(r).start();
        }

        public int createListener(String host, int port) {
            log.add("listen");
            return super.createListener(host, port);
        }

        public void cleanup() {
        }
    }

    public static class Cfw extends Base implements GIOPChannelPlugin {
    }

    public static class Lsd extends Base implements LSDPlugin {
        static IOR to;

        public IOR getDirectIOR(byte[] key, String host, int port) {
            // Ignores the key, host and port and always redirects to the IOR the test set.
            return to;
        }
    }

    /** A container plugin that vetoes while its property acme.Veto is true. */
    public static class Container extends Base implements J2EEContainerPlugin, PropertyManager {
        final Properties values = new Properties();

        public void init(ORB orb) {
            // Reads only acme.Veto; because Base.init is not called, Container never appears in
            // inits.
            values.putAll(orb.readProperties(this, new String[] {"acme.Veto"}, null));
        }

        public String getProperty(String name) {
            return values.getProperty(name);
        }

        public boolean setProperty(String name, String value) {
            // Properties.setProperty returns the previous value, so the result is true only when
            // the name was already set.
            return values.setProperty(name, value) != null;
        }

        public void override(String name, PropertyManager owner) {
        }

        /**
         * Shutdown and both value-factory checks delegate here, so one property governs all of
         * them.
         */
        public void checkShutdown() {
            checkDestroy();
        }

        public void checkDestroy() {
            // parseBoolean treats null or anything other than "true" (in any case) as false, so a
            // missing property allows the operation.
            if (Boolean.parseBoolean(getProperty("acme.Veto")))
                throw new NO_PERMISSION();
        }

        public void checkRegister_value_factory(String id) {
            checkDestroy();
        }

        public void checkUnregister_value_factory(String id) {
            checkDestroy();
        }
    }
}
