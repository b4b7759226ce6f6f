/*
 * Checks that a client ORB gets a server ORB's initial references through its bootstrap server,
 * calls its INS service by corbaloc, and prefers an InitialReferencesURL file over the bootstrap
 * server. Server subclasses the IBM ORB so that publish can register both names, and the orb,
 * freePort, at, ior and servant members come from Wire.
 */
package com.ibm.rmi.wire;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * Initial references of another ORB through its bootstrap server or an InitialReferencesURL,
 * and a service it publishes for corbaloc.
 */
public class BootstrapTest extends Wire {

    /** A server ORB, as a naming server is: it publishes an INS service and an initial reference. */
    public static class Server extends com.ibm.CORBA.iiop.ORB {
        final Calc.Servant calc = new Calc.Servant();

        /**
         * CalcService is served for corbaloc lookups and Calc for bootstrap
         * resolve_initial_references; both point at the same servant.
         */
        void publish() throws InvalidName {
            publishINSService("CalcService", calc);
            register_initial_reference("Calc", calc);
        }
    }

    Server server(int p) throws InvalidName {
        // Setting ORBClass makes ORB.init return a Server, bound to loopback on port p.
        Server s = (Server) orb("org.omg.CORBA.ORBClass", Server.class.getName(), "com.ibm.CORBA.LocalHost", "127.0.0.1",
                                "com.ibm.CORBA.ListenerPort", "" + p);
        s.publish();
        return s;
    }

    @Test(timeout = 30000)
    public void resolvesListsAndReachesINSServices() throws Exception {
        int p = freePort();
        Server s = server(p);
        ORB c = orb("org.omg.CORBA.ORBInitialHost", "127.0.0.1", "org.omg.CORBA.ORBInitialPort", "" + p);
        assertEquals(5, Calc.narrow(c.resolve_initial_references("Calc")).add(2, 3));
        assertEquals(7, at(c, p, "CalcService").add(3, 4));
        assertEquals(2, s.calc.calls.get());
        // The list merges the client's own services with the server's, and Calc must appear only
        // once.
        List names = Arrays.asList(c.list_initial_services());
        assertTrue(names.containsAll(Arrays.asList("Calc", "CodecFactory")));
        assertEquals(1, names.stream().filter("Calc"::equals).count());
        try {
            c.resolve_initial_references("Nowhere");
            fail();
        } catch (InvalidName e) {
            // neither ORB knows it
        }
        // Nothing listens on this fresh port, so resolving through it fails with InvalidName.
        ORB alone = orb("com.ibm.CORBA.BootstrapHost", "127.0.0.1", "com.ibm.CORBA.BootstrapPort", "" + freePort());
        try {
            alone.resolve_initial_references("Calc");
            fail();
        } catch (InvalidName e) {
            // nothing listens there
        }
    }

    @Test(timeout = 30000)
    public void initialReferencesURLWinsOverTheBootstrapServer() throws Exception {
        int p = freePort();
        Server s = server(p);
        File f = File.createTempFile("refs", ".txt");
        Files.write(f.toPath(), ("Calc=" + ior + "\nOther=" + ior + "\n").getBytes());
        // A bootstrap server and a references file are both given; the file names the servant's
        // ior.
        ORB c = orb("com.ibm.CORBA.BootstrapHost", "127.0.0.1", "com.ibm.CORBA.BootstrapPort", "" + p,
                    "com.ibm.CORBA.SINOClient", "false", "com.ibm.CORBA.InitialReferencesURL", f.toURI().toString());
        assertEquals(5, Calc.narrow(c.resolve_initial_references("Calc")).add(2, 3));
        // The call reaches the servant named in the file and never the server's calc.
        assertEquals(1, servant.calls.get());
        assertEquals(0, s.calc.calls.get());
        assertTrue(Arrays.asList(c.list_initial_services()).containsAll(Arrays.asList("Calc", "Other")));
    }
}
