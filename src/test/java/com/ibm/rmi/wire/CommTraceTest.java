/*
 * Writes debug output with comm tracing to a temporary file and checks the trace the ORBs write
 * for GIOP requests and replies. The first phase expects each message as one record, and the
 * second, with CommTraceSplit on, expects every dump line as a record of its own. Each later phase
 * reads the whole file again and keeps only the text after what was already checked. The last
 * phase sends fragmented messages under GIOP 1.1 and 1.2, then parses every traced header with a
 * regex to count fragments and to match request ids against reply ids.
 */
package com.ibm.rmi.wire;

import static org.junit.Assert.*;

import com.ibm.CORBA.ras.Trc;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.omg.CORBA.IntHolder;

/**
 * Comm trace of the GIOP messages a client sends and receives, as one record or one record a
 * dump line; in its own JVM for the trace set-up.
 */
public class CommTraceTest extends Wire {

    /**
     * find() matches anywhere in the text, so a pattern need not cover the whole log.
     */
    static boolean has(String text, String regex) {
        return Pattern.compile(regex).matcher(text).find();
    }

    /**
     * Returns a new array of a followed by b and leaves a unchanged, so props can seed several
     * property sets; concat({"k","v"}, "x", "y") gives {"k","v","x","y"}.
     */
    static String[] concat(String[] a, String... b) {
        String[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test(timeout = 60000)
    public void tracesMessagesWholeOrSplit() throws Exception {
        File out = File.createTempFile("comm", ".log");
        try {
            String[] props = {"com.ibm.CORBA.Debug", "true", "com.ibm.CORBA.Debug.Output", out.getPath(), "com.ibm.CORBA.CommTrace", "true"};
            stub(orb(props), ior).add(2, 3);
            // Snapshot of the trace so far; its length marks where the split-mode records begin.
            String whole = new String(Files.readAllBytes(out.toPath()));
            // In whole mode the dump begins on a new line at offset 0000, right after the header
            // line.
            assertTrue(has(whole, " sent .*GIOP 1\\.2 Request.*\\n0000: 47494F50 "));
            assertTrue(has(whole, " received .*GIOP 1\\.2 Reply.*\\n0000: 47494F50 "));
            stub(orb(concat(props, "com.ibm.CORBA.CommTraceSplit", "true")), ior).add(2, 3);
            String split = new String(Files.readAllBytes(out.toPath())).substring(whole.length());
            assertTrue(has(split, " sent .*GIOP 1\\.2 Request"));
            assertTrue(has(split, " received .*GIOP 1\\.2 Reply"));
            // In split mode a dump line follows the record's leading text on the same line, and no
            // dump line starts a line on its own.
            assertTrue(has(split, "\\S 0000: 47494F50 "));
            assertFalse(split.contains("\n0000: "));
            // small fragments both ways; every record names its request id
            String[] frag = concat(props, "com.ibm.CORBA.FragmentSize", "64");
            String fior = publish(orb(concat(frag, "com.ibm.CORBA.LocalHost", "127.0.0.1")), new Calc.Servant());
            String big = "fragments ".repeat(300);
            for (String minor : new String[] {"1", "2"}) {
                Calc c = stub(orb(concat(frag, "com.ibm.CORBA.MaxGIOPMinor", minor)), fior);
                assertEquals(big, c.echo(big, new IntHolder()));
                assertEquals(5, c.add(2, 3));
            }
            Matcher m = Pattern.compile("GIOP 1\\.\\d (\\w+) id=(\\d+) size=(\\d+)")
                .matcher(new String(Files.readAllBytes(out.toPath())).substring(whole.length() + split.length()));
            Set requests = new HashSet(), replies = new HashSet();
            int fragments = 0;
            while (m.find()) {
                if (m.group(1).equals("Fragment")) {
                    fragments++;
                    // A fragment's size plus the 12-byte GIOP header must fit within the 64-byte
                    // fragment size.
                    assertTrue(m.group(), Integer.parseInt(m.group(3)) + 12 <= 64);
                }
                (m.group(1).equals("Request") ? requests : m.group(1).equals("Reply") ? replies : new HashSet()).add(m.group(2));
            }
            assertTrue(fragments > 100);
            assertTrue(requests.size() > 1);
            // Every traced request id has a traced reply, and every reply a request.
            assertEquals(requests, replies);
        } finally {
            // Turns logging off before the trace file is deleted.
            Trc.logger().setLogging(false);
            out.delete();
        }
    }
}
