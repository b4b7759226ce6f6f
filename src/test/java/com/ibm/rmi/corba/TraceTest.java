/*
 * Checks trace set-up on the first ORB of the JVM. Trace written before any ORB exists is kept and
 * later flushed to the Debug.Output file, property values named in HidePropertyValues stay out of
 * it, and the custom RAS manager is made only once. Later ORBs then choose between the message and
 * trace loggers by the Debug value.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.ras.TrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Trace set-up. Each test class runs in its own JVM, so this is the first ORB of the JVM.
 */
public class TraceTest {
    /**
     * Counts createOrbTrcLogger calls made on CountingRasManager.
     */
    public static int made = 0;

    public static class CountingRasManager extends DefaultORBRasManager {
        public TrcLogger createOrbTrcLogger(String org, String prod, String comp, String name) {
            made++;
            return super.createOrbTrcLogger(org, prod, comp, name);
        }
    }

    @Test
    public void traceGoesToFileWithBufferedTraceAndHiddenValues() throws Exception {
        File out = File.createTempFile("trace", ".log");
        // Written before any ORB exists, so it reaches the file only if early trace is buffered.
        Trc.info(Trc.FINE, "written before set-up", "TraceTest", "early:1");
        ORB orb = Orbs.init(null, "com.ibm.CORBA.Debug", "true", "com.ibm.CORBA.Debug.Output", out.getPath(),
                            "com.ibm.CORBA.RasManager", CountingRasManager.class.getName(),
                            "com.ibm.CORBA.HidePropertyValues", "com.ibm.CORBA.BootstrapHost",
                            "com.ibm.CORBA.BootstrapHost", "secret.example");
        Orbs.end(orb);
        // Stops trace output so that the file can be read without further writes.
        Trc.logger().setLogging(false);
        String text = new String(Files.readAllBytes(out.toPath()));
        assertEquals(1, made);
        assertTrue(text.contains("written before set-up"));
        assertTrue(text.contains("com.ibm.CORBA.Debug.Output"));
        assertTrue(text.contains("com.ibm.CORBA.BootstrapHost"));
        assertFalse(text.contains("secret.example"));

        // Later ORBs keep the RAS manager and choose the loggers by Debug.
        orb = Orbs.init(null, "com.ibm.CORBA.Debug", "message");
        // "message" turns on the message logger without trace, and "trace" does the reverse.
        assertFalse(Trc.enabled());
        assertTrue(Trc.msgLogger().isLogging());
        Orbs.end(orb);
        orb = Orbs.init(null, "com.ibm.CORBA.Debug", "trace", "com.ibm.CORBA.Debug.Output", out.getPath());
        assertTrue(Trc.enabled());
        assertFalse(Trc.msgLogger().isLogging());
        Trc.logger().setLogging(false);
        Orbs.end(orb);
        assertEquals(1, made);
    }
}
