/*
 * Checks how an ORB reads its settings at start: from init properties and -ORB arguments,
 * orb.properties in user.home and system properties, with their order of precedence. It also
 * covers clamped and defaulted values, boolean words, deprecated names, and the state checks
 * before init, after shutdown and after destroy.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * Starting an ORB and reading its settings.
 */
public class StartTest {

    @Test
    public void startsWithPropertiesAndArguments() {
        // RequestTimeout is given in seconds and returned in milliseconds: 7 becomes 7000, while
        // getProperty keeps the text "7".
        ORB orb = Orbs.init(new String[] { "-ORBInitialPort", "2900" }, "com.ibm.CORBA.RequestTimeout", "7");
        assertTrue(orb instanceof com.ibm.CORBA.iiop.ORB);
        assertEquals(2900, orb.getORBInitialPort());
        assertEquals(7000, orb.getRequestTimeout());
        assertEquals("7", orb.getProperty("com.ibm.CORBA.RequestTimeout"));
        // setProperty returns true for a known key and false for an unknown one.
        assertTrue(orb.setProperty("com.ibm.CORBA.RequestTimeout", "9"));
        assertEquals("9", orb.getProperty("com.ibm.CORBA.RequestTimeout"));
        assertFalse(orb.setProperty("no.such.Property", "1"));
        assertTrue(Arrays.asList(orb.list_initial_services()).containsAll(
            Arrays.asList("CodecFactory", "PICurrent", "DynAnyFactory")));
        Orbs.end(orb);
    }

    @Test
    public void precedenceFileSystemInitArguments() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        FileWriter w = new FileWriter(new File(home, "orb.properties"));
        w.write("com.ibm.CORBA.requestRetriesCount=2\ncom.ibm.CORBA.requestRetriesDelay=10\n"
            + "com.ibm.CORBA.FragmentTimeout=7\ncom.ibm.CORBA.ConnectTimeout=9\n");
        w.close();
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        System.setProperty("com.ibm.CORBA.requestRetriesCount", "3");
        System.setProperty("com.ibm.CORBA.requestRetriesDelay", "20");
        System.setProperty("com.ibm.CORBA.FragmentTimeout", "8");
        try {
            ORB orb = Orbs.init(new String[] { "-ORBrequestRetriesCount", "5" },
                                "com.ibm.CORBA.requestRetriesCount", "4", "com.ibm.CORBA.requestRetriesDelay", "30");
            assertEquals(5, orb.getRequestRetriesCount());
            assertEquals(30, orb.getRequestRetriesDelay());
            assertEquals(8000, orb.getFragmentTimeout());
            assertEquals(9000, orb.getConnectTimeout());
            Orbs.end(orb);
        } finally {
            System.setProperty("user.home", oldHome);
            System.clearProperty("com.ibm.CORBA.requestRetriesCount");
            System.clearProperty("com.ibm.CORBA.requestRetriesDelay");
            System.clearProperty("com.ibm.CORBA.FragmentTimeout");
        }
    }

    @Test
    public void boundedValues() {
        // Retries 50 is capped at 10, a max pool size of -5 means unbounded, fragment size 100 is
        // rounded down to 96, and the unparsable buffer size falls back to 2048. A minimum of 80
        // above the maximum of 50 is held to 50.
        ORB orb = Orbs.init(null, "com.ibm.CORBA.requestRetriesCount", "50", "com.ibm.CORBA.ThreadPool.MaximumSize", "-5",
                            "com.ibm.CORBA.FragmentSize", "100", "com.ibm.CORBA.BufferSize", "abc",
                            "com.ibm.CORBA.MaxOpenConnections", "50", "com.ibm.CORBA.MinOpenConnections", "80");
        assertEquals(10, orb.getRequestRetriesCount());
        assertEquals(Integer.MAX_VALUE, orb.getThreadPoolMaxSize());
        assertEquals(96, orb.getFragmentSize());
        assertEquals(2048, orb.getBufferSize());
        assertEquals(50, orb.getLowWaterMark());
        Orbs.end(orb);
        // A fragment size of 0 is kept as 0.
        orb = Orbs.init(null, "com.ibm.CORBA.FragmentSize", "0");
        assertEquals(0, orb.getFragmentSize());
        Orbs.end(orb);
    }

    @Test
    public void booleanWords() {
        // "YES" reads as true, while "disable", "maybe" and the empty string all read as false.
        ORB orb = Orbs.init(null, "com.ibm.CORBA.enableLocateRequest", "YES", "com.ibm.CORBA.SendingContextRunTimeSupported", "disable",
                            "com.ibm.CORBA.NoLocalInterceptors", "maybe", "com.ibm.CORBA.enableClientCallbacks", "");
        assertTrue(orb.getLocateRequest());
        assertFalse(orb.getCbSupported());
        assertFalse(orb.noLocalInterceptors());
        assertFalse(orb.getClientCallback());
        Orbs.end(orb);
    }

    @Test
    public void deprecatedNamesAndArguments() {
        // The com.sun server host name and sendCodeSetContext are still honoured, BootstrapPort
        // 3000 wins over ORBInitialPort 3001, and a trailing -ORBServerId with no value is
        // ignored.
        ORB orb = Orbs.init(new String[] { "-ORBInitialHost", "bootstrap.example", "-ORBServerId" },
                            "com.sun.CORBA.ORBServerHost", "localhost", "com.ibm.CORBA.sendCodeSetContext", "true",
                            "com.ibm.CORBA.BootstrapPort", "3000", "org.omg.CORBA.ORBInitialPort", "3001");
        assertEquals("localhost", orb.getORBServerHost());
        assertTrue(orb.alwaysSendConnectionContexts());
        assertEquals("bootstrap.example", orb.getORBInitialHost());
        assertEquals(3000, orb.getORBInitialPort());
        assertNull(orb.getProperty("org.omg.CORBA.ORBServerId"));
        Orbs.end(orb);
    }

    @Test
    public void stateChecks() {
        // Built with new rather than ORB.init, so the ORB is uninitialised and its operations
        // fail.
        ORB fresh = new com.ibm.CORBA.iiop.ORB();
        try {
            fresh.create_list(1);
            fail();
        } catch (BAD_INV_ORDER e) {
        }
        ORB orb = Orbs.init(null);
        orb.shutdown(true);
        try {
            orb.create_list(1);
            fail();
        } catch (BAD_INV_ORDER e) {
            // After shutdown the refusal carries this specific minor code.
            assertEquals(1330446340, e.minor);
        }
        orb.destroy();
        try {
            // After destroy the ORB reports that it no longer exists.
            orb.create_list(1);
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
    }
}
