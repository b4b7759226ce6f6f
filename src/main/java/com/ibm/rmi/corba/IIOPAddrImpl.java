/*
 * Parses an IIOP address once, in the constructor, into version, host and port for the getters.
 * Without a version the version is 1.0; without a port the default is used and usingDefaultPort
 * stays true. A malformed part raises BAD_PARAM.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * An IIOP address "[major.minor@]host[:port]"; the host may be an IPv6 literal in brackets.
 */
public class IIOPAddrImpl {
    static final int DEFAULT_PORT = 2809;

    private String host;
    private int port = DEFAULT_PORT;
    private boolean defaultPort = true;
    private byte major = 1;
    private byte minor = 0;

    public IIOPAddrImpl(String addr) {
        String s = addr.trim();
        int at = s.indexOf('@');
        if (at >= 0) {
            String v = s.substring(0, at);
            int dot = v.indexOf('.');
            try {
                // With no dot, substring throws; that and a number outside byte range both end in
                // BAD_PARAM. "1.2@h" gives major 1, minor 2.
                major = Byte.parseByte(v.substring(0, dot));
                minor = Byte.parseByte(v.substring(dot + 1));
            } catch (RuntimeException e) {
                throw bad(addr);
            }
            s = s.substring(at + 1);
        }
        String portPart = null;
        // Brackets keep an IPv6 literal's colons: "[::1]:900" gives host "::1" and port 900, while
        // any character after the bracket other than a colon is rejected.
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end < 0)
                throw bad(addr);
            host = s.substring(1, end);
            if (end + 1 < s.length()) {
                if (s.charAt(end + 1) != ':')
                    throw bad(addr);
                portPart = s.substring(end + 2);
            }
        } else {
            int colon = s.indexOf(':');
            if (colon >= 0) {
                host = s.substring(0, colon);
                portPart = s.substring(colon + 1);
            } else {
                host = s;
            }
        }
        // An empty port, as in "host:", keeps the default; only a parsed port from 0 to 65535
        // clears defaultPort.
        if (portPart != null && portPart.length() > 0) {
            try {
                port = Integer.parseInt(portPart);
            } catch (NumberFormatException e) {
                throw bad(addr);
            }
            if (port < 0 || port > 65535)
                throw bad(addr);
            defaultPort = false;
        }
    }

    private static BAD_PARAM bad(String addr) {
        return new BAD_PARAM("Bad IIOP address: " + addr, 1330446343, CompletionStatus.COMPLETED_NO);
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
    public boolean usingDefaultPort() { return defaultPort; }
    public byte getMajor() { return major; }
    public byte getMinor() { return minor; }
}
