/*
 * Runs Calc calls between pairs of ORBs built with the channel plugin properties and a loopback
 * local host. The calls cover normal replies, user exceptions, oneways, fragmented messages and a
 * connection that closes mid-call. Every ORB comes from orb(), which records it so that end() can
 * shut each one down after the test. The work-queue test loops over both values of a system
 * property and uses an overriding servant to record which thread ran the dispatch.
 */
package com.ibm.rmi.wire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.rmi.corba.Orbs;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Two ORBs whose connections the channel framework owns: the stand-in channel plugins of stubs/.
 */
public class ChannelTest {
    /**
     * Prefix of the plugin property keys; orb() appends IIOPChannel and GIOPChannel to it, each
     * with an empty value.
     */
    private static final String PLUGIN = "com.ibm.CORBA.ORBPluginClass.standin.channel.";
    private final List<ORB> orbs = new ArrayList<>();

    private ORB orb(String... keyValues) {
        // The fixed pairs come first and the caller's are appended, so keyValues must alternate
        // key and value; orb("com.ibm.CORBA.FragmentSize", "64") yields eight entries.
        List<String> kv = new ArrayList<>(List.of(PLUGIN + "IIOPChannel", "", PLUGIN + "GIOPChannel", "",
                                                  "com.ibm.CORBA.LocalHost", "127.0.0.1"));
        kv.addAll(List.of(keyValues));
        ORB o = Orbs.init(null, kv.toArray(new String[0]));
        // Recorded before returning, so end() closes it even when the test fails partway through.
        orbs.add(o);
        return o;
    }

    @After
    public void end() {
        // Ends every ORB the test created, including the two made on each pass of the policy loop.
        for (ORB o : orbs)
            Orbs.end(o);
    }

    @Test(timeout = 30000)
    public void callsWithEitherWorkQueuePolicy() throws Exception {
        for (String policy : new String[] {"ALWAYS", "NEVER"}) {
            // Set before this pass creates its two ORBs; the property is still set when the test
            // ends.
            System.setProperty("standin.channel.WorkQueue", policy);
            // A one-element array lets the anonymous servant hand the dispatching thread's name
            // back to the assertion below.
            final String[] thread = new String[1];
            Calc.Servant servant = new Calc.Servant() {
                public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
                    thread[0] = Thread.currentThread().getName();
                    return super._invoke(op, in, rh);
                }
            };
            // Only the client ORB enables locate requests; the server ORB is a plain orb().
            Calc calc = Wire.stub(orb("com.ibm.CORBA.enableLocateRequest", "true"), Wire.publish(orb(), servant));
            IntHolder n = new IntHolder();
            assertEquals("hello", calc.echo("hello", n));
            // The out holder must come back as 5 for "hello".
            assertEquals(5, n.value);
            // NEVER dispatches on the channel's own thread, ALWAYS on the ORB's thread pool
            assertEquals(policy, thread[0].startsWith("channel:") ? "NEVER" : "ALWAYS");
            try {
                calc.fail(7);
                fail();
            } catch (Calc.CalcError e) {
                assertEquals(7, e.code);
            }
            calc.note("sent");
            // note returns before the servant is sure to have run, so waiting on the latch keeps
            // the next assertion from racing the dispatch.
            servant.noted.await();
            assertEquals("sent", servant.note);
        }
    }

    @Test(timeout = 30000)
    public void fragmentsJoinedByTheChannel() {
        // A 3000-character string, many times the 64-byte fragment size, so both directions are
        // split into many fragments.
        String big = "fragments ".repeat(300);
        String server = Wire.publish(orb("com.ibm.CORBA.FragmentSize", "64"), new Calc.Servant());
        // GIOP minors 1 and 2 are both tried against the same 64-byte-fragment server.
        for (String minor : new String[] {"1", "2"})
            assertEquals(big, Wire.stub(orb("com.ibm.CORBA.FragmentSize", "64", "com.ibm.CORBA.MaxGIOPMinor", minor), server)
                                  .echo(big, new IntHolder()));
    }

    @Test(timeout = 30000)
    public void connectionClosedMidCallFailsTheCall() throws Exception {
        // Port 0 picks a free port; the peer thread reads one message and then closes the socket
        // without ever replying.
        try (final ServerSocket peer = new ServerSocket(0)) {
            new Thread() {
                public void run() {
                    try (Socket s = peer.accept()) {
                        Wire.read(s.getInputStream());
                    } catch (IOException e) {
                        // the test fails by its timeout
                    }
                }
            }.start();
            try {
                // The call must fail because the connection closes before any reply arrives.
                Wire.at(orb(), peer.getLocalPort(), "Calc").add(1, 2);
                fail();
            } catch (COMM_FAILURE e) {
                assertEquals(1229124358, e.minor);
            }
        }
    }
}
