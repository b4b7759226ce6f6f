package com.ibm.rmi.wire;

import static org.junit.Assert.*;

import com.ibm.CORBA.ras.Trc;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * J7: comm trace of the GIOP messages a client sends and receives, as one record or one record a
 * dump line; in its own JVM for the trace set-up.
 */
public class CommTraceTest extends Wire {

    static boolean has(String text, String regex) {
        return Pattern.compile(regex).matcher(text).find();
    }

    @Test(timeout = 60000)
    public void tracesMessagesWholeOrSplit() throws Exception {
        File out = File.createTempFile("comm", ".log");
        try {
            String[] props = {"com.ibm.CORBA.Debug", "true", "com.ibm.CORBA.Debug.Output", out.getPath(), "com.ibm.CORBA.CommTrace", "true"};
            stub(orb(props), ior).add(2, 3);
            String whole = new String(Files.readAllBytes(out.toPath()));
            assertTrue(has(whole, " sent .*GIOP 1\\.2 Request.*\\n0000: 47494F50 "));
            assertTrue(has(whole, " received .*GIOP 1\\.2 Reply.*\\n0000: 47494F50 "));
            stub(orb(props[0], props[1], props[2], props[3], props[4], props[5], "com.ibm.CORBA.CommTraceSplit", "true"), ior).add(2, 3);
            String split = new String(Files.readAllBytes(out.toPath())).substring(whole.length());
            assertTrue(has(split, " sent .*GIOP 1\\.2 Request"));
            assertTrue(has(split, " received .*GIOP 1\\.2 Reply"));
            assertTrue(has(split, "\\S 0000: 47494F50 "));
            assertFalse(split.contains("\n0000: "));
        } finally {
            Trc.logger().setLogging(false);
            out.delete();
        }
    }
}
