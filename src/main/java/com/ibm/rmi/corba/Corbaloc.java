/*
 * Parses a corbaloc string once, in the constructor, into the decoded object key and either an
 * initial reference name or the first IIOP address. It checks every address in a comma list but
 * keeps only the first. resolve then either asks the ORB for the named initial reference, or
 * builds an IOR with a single profile from that address and the key and turns it into an object.
 * The protected constructor and the static helpers bad and decode let a subclass parse a different
 * prefix and use another default key.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;

import java.io.ByteArrayOutputStream;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * A reference string "corbaloc:iiop:[version@]host[:port][,...]/key" (also with the empty
 * protocol "corbaloc::host/key") or "corbaloc:rir:/name".
 */
public class Corbaloc implements ObjectURL {
    /**
     * Kept whole for the text of every BAD_PARAM raised.
     */
    protected String url;
    /** The initial reference name of a "rir:" address, else null. */
    private String rir;
    /**
     * Null for a "rir:" address, since no host is parsed then.
     */
    private IIOPAddrImpl addr;
    /**
     * Raw bytes after %-unescaping, used as the object key or, for rir, as the reference name.
     */
    private byte[] key;

    public Corbaloc(String url) {
        this(url, url.substring("corbaloc:".length()), "");
    }

    /**
     * Parses the address list and key; an absent or empty key is defaultKey.
     */
    protected Corbaloc(String url, String body, String defaultKey) {
        this.url = url;
        // The first slash ends the address list. In "iiop:1.2@h:2809/a/b" the list is
        // "iiop:1.2@h:2809" and the key is "a/b".
        int slash = body.indexOf('/');
        String addrs = slash < 0 ? body : body.substring(0, slash);
        key = decode(slash < 0 || slash == body.length() - 1 ? defaultKey : body.substring(slash + 1));
        if (addrs.equalsIgnoreCase("rir:")) {
            rir = new String(key, java.nio.charset.StandardCharsets.ISO_8859_1);
            return;
        }
        // The -1 limit keeps empty entries, so a trailing comma yields an empty address; it has no
        // colon and is rejected.
        String[] list = addrs.split(",", -1);
        for (int i = 0; i < list.length; i++) {
            int colon = list[i].indexOf(':');
            // A colon at 0 is the empty protocol, as in ":host", and counts as iiop; any other
            // prefix must be "iiop", in any case.
            if (colon < 0 || (colon > 0 && !list[i].substring(0, colon).equalsIgnoreCase("iiop")))
                throw bad("unknown protocol in " + url);
            // Version, host and port are all parsed from the text after the protocol colon.
            IIOPAddrImpl a = new IIOPAddrImpl(list[i].substring(colon + 1));
            if (a.getHost().length() == 0)
                throw bad("no host in " + url);
            if (addr == null)
                addr = a;
        }
    }

    protected static BAD_PARAM bad(String why) {
        return new BAD_PARAM(why, 1330446343, CompletionStatus.COMPLETED_NO);
    }

    /**
     * The bytes of a string with %-escapes.
     */
    protected static byte[] decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < s.length(); i++) {
                int c = s.charAt(i);
                // Character.digit gives -1 for a non-hex digit, which makes the combined value
                // negative. A '%' too near the end reads past the string and is caught below. For
                // example, "a%2Fb" gives the bytes 'a', 0x2F, 'b'.
                if (c == '%')
                    c = Character.digit(s.charAt(++i), 16) << 4 | Character.digit(s.charAt(++i), 16);
                if (c < 0)
                    throw bad("bad escape in " + s);
                b.write(c);
            }
        } catch (StringIndexOutOfBoundsException e) {
            throw bad("bad escape in " + s);
        }
        return b.toByteArray();
    }

    public boolean isIOR() {
        return false;
    }

    /**
     * The initial reference, or a stub over an IOR made of the first address and the key.
     */
    public org.omg.CORBA.Object resolve(ORB orb) {
        if (rir != null) {
            try {
                return orb.resolve_initial_references(rir);
            } catch (InvalidName e) {
                throw bad(url + ": " + e);
            }
        }
        // An IOR needs the IIOP ORB type, so the ORB passed in must be one.
        com.ibm.rmi.iiop.ORB o = (com.ibm.rmi.iiop.ORB) orb;
        return orb.IORToObject(new IOR(o, "", new Profile(o, addr.getMajor(), addr.getMinor(), addr.getHost(),
                                                         addr.getPort(), new ObjectKey(key))));
    }
}
