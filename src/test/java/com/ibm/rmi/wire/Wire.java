package com.ibm.rmi.wire;

import com.ibm.rmi.corba.Orbs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.After;
import org.junit.Before;
import org.omg.CORBA.ORB;

/**
 * Two ORBs in one JVM over 127.0.0.1: a server with a connected Calc servant and a client (two
 * request retries) holding a stub for it; more ORBs and hand-written peers end with them.
 */
public abstract class Wire {
    protected int port;
    protected ORB server, client;
    protected final Calc.Servant servant = new Calc.Servant();
    protected String ior;
    protected Calc calc;
    private final List ends = new ArrayList();

    @Before
    public void start() throws IOException {
        port = freePort();
        server = Orbs.init(null, "com.ibm.CORBA.LocalHost", "127.0.0.1", "com.ibm.CORBA.ListenerPort", "" + port);
        client = Orbs.init(null, "com.ibm.CORBA.requestRetriesCount", "2");
        ior = publish(server, servant);
        calc = stub(client, ior);
    }

    @After
    public void end() throws IOException {
        for (Object o : ends)
            if (o instanceof ORB)
                Orbs.end((ORB) o);
            else
                ((Closeable) o).close();
        Orbs.end(client);
        server.destroy();
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Another ORB, ended after the test; a server when it has a LocalHost. */
    ORB orb(String... keyValues) {
        ORB o = Orbs.init(null, keyValues);
        ends.add(o);
        return o;
    }

    static String publish(ORB orb, org.omg.CORBA.Object servant) {
        orb.connect(servant);
        return orb.object_to_string(servant);
    }

    static Calc stub(ORB orb, String ref) {
        return Calc.narrow(orb.string_to_object(ref));
    }

    static Calc at(ORB orb, int port, String key) {
        return stub(orb, "corbaloc:iiop:1.2@127.0.0.1:" + port + "/" + key);
    }

    static Calc at(ORB orb, Peer peer) {
        return at(orb, peer.listener.getLocalPort(), "Calc");
    }

    /** The server's IOR as a message body: without its encapsulation's byte order octet and padding. */
    byte[] iorBytes() {
        byte[] b = new byte[(ior.length() - 4) / 2 - 4];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(ior.substring(12 + 2 * i, 14 + 2 * i), 16);
        return b;
    }

    /** A big-endian GIOP 1.minor message of a type with flags: its header, the size set by send. */
    static ByteBuffer giop(int minor, int type, int flags) {
        return ByteBuffer.allocate(1 << 16).put("GIOP".getBytes()).put(new byte[] {1, (byte) minor, (byte) flags, (byte) type}).putInt(0);
    }

    /** A GIOP 1.2 Reply without contexts; its body follows aligned. */
    static ByteBuffer reply(int id, int status) {
        return giop(2, 1, 0).putInt(id).putInt(status).putInt(0);
    }

    /** A GIOP 1.2 Request addressed by key, without contexts; its arguments follow aligned. */
    static ByteBuffer request(int id, int flags, byte[] key, String op) {
        ByteBuffer m = giop(2, 0, flags).putInt(id).putInt(0x03000000).putInt(0).putInt(key.length).put(key);
        return pad(string(pad(m, 4), op).putInt(0), 8);
    }

    static ByteBuffer string(ByteBuffer m, String s) {
        return pad(m.putInt(s.length() + 1).put(s.getBytes()).put((byte) 0), 4);
    }

    static ByteBuffer pad(ByteBuffer m, int align) {
        return m.position((m.position() + align - 1) / align * align);
    }

    /** Skips a string or an octet sequence. */
    static void skip(ByteBuffer m) {
        pad(m.position(m.getInt() + m.position()), 4);
    }

    static void send(OutputStream out, ByteBuffer m) throws IOException {
        m.putInt(8, m.position() - 12);
        out.write(m.array(), 0, m.position());
        out.flush();
    }

    /** Reads a GIOP message: header and body, in its byte order. */
    static ByteBuffer read(InputStream s) throws IOException {
        DataInputStream in = new DataInputStream(s);
        byte[] h = new byte[12];
        in.readFully(h);
        ByteOrder order = (h[6] & 1) == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        byte[] m = Arrays.copyOf(h, 12 + ByteBuffer.wrap(h).order(order).getInt(8));
        in.readFully(m, 12, m.length - 12);
        return ByteBuffer.wrap(m).order(order);
    }

    /** A GIOP server written by hand: counts the messages it reads by type and answers each. */
    abstract class Peer extends Thread implements Closeable {
        final ServerSocket listener = new ServerSocket(0);
        final AtomicIntegerArray seen = new AtomicIntegerArray(8);
        final AtomicInteger connections = new AtomicInteger();
        private final List sockets = new Vector();

        Peer() throws IOException {
            ends.add(0, this);
            start();
        }

        /** Answers a message m (request id id, GIOP 1.2); throwing closes the connection. */
        abstract void answer(OutputStream out, int id, ByteBuffer m) throws IOException;

        public void run() {
            try {
                while (true) {
                    final Socket s = listener.accept();
                    sockets.add(s);
                    connections.incrementAndGet();
                    new Thread() {
                        public void run() {
                            try (Socket c = s) {
                                while (true) {
                                    ByteBuffer m = read(s.getInputStream());
                                    seen.incrementAndGet(m.get(7));
                                    answer(s.getOutputStream(), m.getInt(12), m);
                                }
                            } catch (IOException e) {
                                // the connection ended
                            }
                        }
                    }.start();
                }
            } catch (IOException e) {
                // the peer is closed
            }
        }

        public void close() throws IOException {
            listener.close();
            for (Object s : sockets.toArray())
                ((Socket) s).close();
        }
    }
}
