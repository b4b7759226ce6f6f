/*
 * Checks that an ORB started from an applet reads its settings from the applet's parameters ahead
 * of the properties passed to init. It also checks that the initial host and the references URL
 * are derived from the applet's code base and document base. A stub applet serves fixed parameters
 * and URLs, the ORB's getters are compared with the expected results, and the ORB is then ended.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Starting from an applet.
 */
public class AppletTest {

    static class TestApplet extends Applet {
        final Map params = new HashMap();

        public String getParameter(String name) {
            return (String) params.get(name);
        }

        public URL getCodeBase() {
            try {
                return new URL("http://applethost.example:8080/code/");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public URL getDocumentBase() {
            try {
                return new URL("http://applethost.example:8080/doc/page.html");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void startsFromAppletParameters() throws Exception {
        // Applet's constructor throws HeadlessException in a headless JVM, so the flag is cleared
        // before the applet is made.
        System.setProperty("java.awt.headless", "false");
        TestApplet applet = new TestApplet();
        applet.params.put("com.ibm.CORBA.requestRetriesCount", "3");
        applet.params.put("com.ibm.CORBA.SINOClient", "false");
        applet.params.put("com.ibm.CORBA.InitialReferencesURL", "refs.txt");
        applet.params.put("org.omg.CORBA.ORBServerId", "42");
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.put("com.ibm.CORBA.requestRetriesCount", "2");
        ORB orb = (ORB) org.omg.CORBA.ORB.init(applet, props);
        // The applet parameter 3 wins over the init property 2 for the same key.
        assertEquals(3, orb.getRequestRetriesCount());
        // With no initial host given, the host is taken from the code base URL.
        assertEquals("applethost.example", orb.getORBInitialHost());
        // The relative "refs.txt" is resolved against the document base .../doc/page.html, which
        // gives .../doc/refs.txt.
        assertEquals(new URL("http://applethost.example:8080/doc/refs.txt"), orb.getInitialReferencesURL());
        // The server id given as an applet parameter is not applied.
        assertNotEquals(42, orb.getServerId());
        Orbs.end(orb);
    }
}
