package com.ibm.rmi;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.corba.Orbs;
import com.ibm.rmi.iiop.CDROutputStream;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Publishing without a POA, reference strings and the rules of IORs, profiles and keys.
 */
public class ReferenceTest {
    static class Thing extends ObjectImpl {
        public String[] _ids() {
            return new String[] { "IDL:test/Thing:1.0" };
        }
    }

    static IOR ior(org.omg.CORBA.Object o) {
        return (IOR) ((ClientDelegate) ((ObjectImpl) o)._get_delegate()).marshal();
    }

    static Profile profile(org.omg.CORBA.Object o) {
        return (Profile) ior(o).getProfile();
    }

    static void bad(ORB orb, String s) {
        try {
            orb.string_to_object(s);
            fail(s);
        } catch (BAD_PARAM e) {
        }
    }

    @Test
    public void connectStringifyDisconnectRegister() throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        // An ObjectResolver instance with no overridden methods is passed as a non-string property
        // value.
        p.put("com.ibm.CORBA.ObjectResolver", new com.ibm.CORBA.iiop.ObjectResolver() { });
        ORB orb = (ORB) org.omg.CORBA.ORB.init((String[]) null, p);
        Thing thing = new Thing();
        orb.connect(thing);
        String s = orb.object_to_string(thing);
        Profile back = profile(orb.string_to_object(s));
        assertEquals("127.0.0.1", back.getHost());
        // A socket opens to the profile's port, so connect started a listener.
        new Socket("127.0.0.1", back.getPort()).close();
        assertEquals("IDL:test/Thing:1.0", ior(orb.string_to_object(s)).getTypeId());
        orb.disconnect(thing);
        assertTrue(thing._non_existent());
        try {
            thing._is_a("IDL:test/Thing:1.0");
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        assertFalse(s.equals(orb.object_to_string(thing)));
        Thing reg = new Thing();
        orb.register(reg, "mine".getBytes(), ((com.ibm.rmi.iiop.ORB) orb).getServerIIOPProfile());
        ObjectKey key = profile(reg).getObjectKeyObject();
        // register puts the user key "mine" into the object key with subcontract id 1.
        assertEquals(1, key.getSubcontractId());
        assertArrayEquals("mine".getBytes(), key.getUserKey().getBytes());
        orb.unregister(reg);
        assertTrue(reg._non_existent());
        Orbs.end(orb);
    }

    @Test
    public void referenceStrings() throws Exception {
        ORB orb = Orbs.init(null, "com.ibm.CORBA.LocalHost", "127.0.0.1");
        org.omg.CORBA.Object loc = orb.string_to_object("corbaloc:iiop:1.2@127.0.0.1:2999,:other/Name%41Service");
        assertEquals("127.0.0.1:2999 NameAService", profile(loc).getHost() + ":" + profile(loc).getPort() + " "
                     + new String(profile(loc).getObjectKeyObject().getBytes()));
        // With no port given, 2809 is used.
        assertEquals(2809, profile(orb.string_to_object("corbaloc::example.org/k")).getPort());
        String s = orb.object_to_string(loc);
        assertEquals(s, orb.object_to_string(orb.string_to_object(s)));
        // A null reference stringifies to a string that reads back as null.
        assertNull(orb.string_to_object(orb.object_to_string(null)));
        File f1 = File.createTempFile("ref", ".txt"), f2 = File.createTempFile("ref", ".txt"),
            f3 = File.createTempFile("ref", ".txt");
        for (File f : new File[] { f1, f2, f3 })
            f.deleteOnExit();
        // f1 holds s plus a newline, f2 the URL of f1, and f3 the URL of f2; resolving f2's URL
        // takes two reads to reach s and succeeds, while f3 needs three and gets BAD_PARAM.
        Files.write(f1.toPath(), (s + "\n").getBytes());
        Files.write(f2.toPath(), f1.toURI().toURL().toString().getBytes());
        Files.write(f3.toPath(), f2.toURI().toURL().toString().getBytes());
        assertEquals(s, orb.object_to_string(orb.string_to_object(f2.toURI().toURL().toString())));
        bad(orb, f3.toURI().toURL().toString());
        // A non-hex digit, an odd digit count, a single byte, a port above 65535, an unknown
        // protocol and a cut-off % escape are rejected, and so is this corbaname string.
        for (String b : new String[] { "IOR:0g", "IOR:000", "IOR:00", "corbaloc:iiop:h:70000/k", "corbaloc:http:h/k",
                                       "corbaloc:iiop:h/k%4", "corbaname:iiop:/k#x" })
            bad(orb, b);
        Orbs.end(orb);
    }

    @Test
    public void hexCaseEquivalenceAndOpaqueComponents() {
        ORB orb = Orbs.init(null, "com.ibm.CORBA.LocalHost", "127.0.0.1");
        CDROutputStream out = new CDROutputStream((com.ibm.rmi.iiop.ORB) orb);
        // An IOR written by hand: byte-order flag, type id, one profile with tag 0, then its
        // encapsulated body.
        out.putEndian();
        out.write_string("IDL:x:1.0");
        out.write_ulong(1);
        out.write_ulong(0);
        CDROutputStream body = new CDROutputStream((com.ibm.rmi.iiop.ORB) orb);
        body.putEndian();
        // Body: version 1.1, host h, port 7, the one-byte key k, then one component with tag 99
        // and two data bytes.
        body.write_octet_array(new byte[] { 1, 1 }, 0, 2);
        body.write_string("h");
        body.write_ushort((short) 7);
        body.write_ulong(1);
        body.write_octet((byte) 'k');
        body.write_ulong(1);
        body.write_ulong(99);
        body.write_ulong(2);
        body.write_octet_array(new byte[] { 5, 6 }, 0, 2);
        byte[] b = body.toByteArray();
        out.write_ulong(b.length);
        out.write_octet_array(b, 0, b.length);
        StringBuilder sb = new StringBuilder("IOR:");
        for (byte x : out.toByteArray())
            sb.append(String.format("%02X", x));
        org.omg.CORBA.Object upper = orb.string_to_object(sb.toString());
        String lower = orb.object_to_string(upper);
        // Written back, the reference gives the same hex apart from case, so unknown component 99
        // is kept as is.
        assertEquals(sb.toString().toLowerCase(), lower.toLowerCase());
        assertTrue(ior(upper).isEquivalent(ior(orb.string_to_object(lower))));
        // Equivalence ignores host case, GIOP version and components; a different port or key
        // breaks it.
        assertTrue(upper._is_equivalent(orb.string_to_object("corbaloc:iiop:1.0@H:7/k")));
        assertFalse(ior(upper).isEquivalent(ior(orb.string_to_object("corbaloc:iiop:h:8/k"))));
        assertFalse(ior(upper).isEquivalent(ior(orb.string_to_object("corbaloc:iiop:h:7/j"))));
        Orbs.end(orb);
    }

    @Test
    public void profileVersionsAndServerIds() {
        ORB o12 = Orbs.init(null, "com.ibm.CORBA.LocalHost", "127.0.0.1", "org.omg.CORBA.ORBServerId", "7");
        Thing t12 = new Thing();
        // The codebase property is set only around connect, yet the IOR still carries it, so it is
        // taken at connect time.
        System.setProperty("java.rmi.server.codebase", "http://cb/");
        o12.connect(t12);
        System.clearProperty("java.rmi.server.codebase");
        // A 1.0 profile, read and rewritten, has no code sets, an extended partner version of -1
        // and no codebase.
        IOR i10 = ior(o12.string_to_object(o12.object_to_string(o12.string_to_object("corbaloc:iiop:1.0@h/k"))));
        IOR i12 = ior(o12.string_to_object(o12.object_to_string(t12)));
        assertNull(i10.getCodeSetComponentInfo());
        assertEquals(-1, i10.getPartnerExtended());
        assertNull(i10.getCodebase());
        assertNotNull(i12.getCodeSetComponentInfo());
        assertEquals(o12.getPartnerExtended(), i12.getPartnerExtended());
        assertEquals("http://cb/", i12.getCodebase());
        com.ibm.rmi.iiop.ORB s12 = (com.ibm.rmi.iiop.ORB) o12;
        ObjectKey k12 = i12.getProfile().getObjectKeyObject();
        // ORBServerId 7 ends up in the object key.
        assertEquals(7, k12.getServerId());
        // locate returns null for a live key and throws OBJECT_NOT_EXIST once the object is
        // disconnected.
        assertNull(s12.locate(k12));
        o12.disconnect(t12);
        try {
            s12.locate(k12);
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        Orbs.end(o12);
    }
}
