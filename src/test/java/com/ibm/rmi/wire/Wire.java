package com.ibm.rmi.wire;

import com.ibm.rmi.corba.Orbs;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.omg.CORBA.ORB;

/**
 * Two ORBs in one JVM over 127.0.0.1: a server with a connected Calc servant and a client (two
 * request retries) holding a stub for it.
 */
public abstract class Wire {
    protected int port;
    protected ORB server, client;
    protected final Calc.Servant servant = new Calc.Servant();
    protected String ior;
    protected Calc calc;

    @Before
    public void start() throws IOException {
        port = freePort();
        server = Orbs.init(null, "com.ibm.CORBA.LocalHost", "127.0.0.1", "com.ibm.CORBA.ListenerPort", "" + port);
        client = Orbs.init(null, "com.ibm.CORBA.requestRetriesCount", "2");
        server.connect(servant);
        ior = server.object_to_string(servant);
        calc = Calc.narrow(client.string_to_object(ior));
    }

    @After
    public void end() {
        Orbs.end(client);
        server.destroy();
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    Calc at(int port, String key) {
        return Calc.narrow(client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port + "/" + key));
    }
}
