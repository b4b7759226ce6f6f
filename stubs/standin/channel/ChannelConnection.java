/*
 * Stand-in for a connection of the host application server's channel framework (outside code):
 * one socket, seen by the ORB as its transport connection (the ORB's own socket connection),
 * GIOP connection context and call link.
 */
package standin.channel;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.MessageReader;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.SocketConnectionImpl;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.DataInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class ChannelConnection extends SocketConnectionImpl implements GIOPConnectionContext, GIOPConnection, GIOPConnectionInfo,
                                   CallLink, Runnable {
    private final Connection conn;
    private final Socket socket;
    private final MessageReader reader = new MessageReader();
    private final MessageWriter writer;
    /** The first parts of fragmented messages, by request id (-1 before GIOP 1.2). */
    private final Map parts = new ConcurrentHashMap();
    /** Messages handed to the ORB whose call link is not destroyed yet. */
    private final AtomicInteger calls = new AtomicInteger();
    /** The ids of the requests and locate requests sent here whose reply has not come. */
    private final Set awaited = ConcurrentHashMap.newKeySet();
    private volatile IOR codeBase;

    ChannelConnection(Connection conn, Socket socket, TransportManager manager) throws IOException {
        super(socket, manager, conn);
        this.conn = conn;
        this.socket = socket;
        writer = new MessageWriter(new FilterOutputStream(socket.getOutputStream()) {
            /** Each message comes whole in one write; one that awaits a reply is noted before it goes. */
            public void write(byte[] m, int off, int len) throws IOException {
                int at = idAt(m);
                Integer id = m[7] == 3 || m[7] == 0 && m[at + 4] != 0 ? buffer(m).getInt(at) : null;
                if (id != null)
                    awaited.add(id);
                try {
                    out.write(m, off, len);
                } catch (IOException e) {
                    if (id != null)
                        awaited.remove(id);
                    throw e;
                }
            }
        });
    }

    /**
     * Frames the messages read from the socket and hands each whole one to the ORB; when the
     * socket ends, each call still awaiting its reply fails and the ORB's connection is purged.
     */
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] m = new byte[12];
                in.readFully(m);
                m = Arrays.copyOf(m, 12 + buffer(m).getInt(8));
                in.readFully(m, 12, m.length - 12);
                m = join(m);
                if (m != null) {
                    if (m[7] == 1 || m[7] == 4)
                        awaited.remove(buffer(m).getInt(idAt(m)));
                    calls.incrementAndGet();
                    reader.add(m);
                    conn.processInput(conn.createInputStream());
                }
            }
        } catch (Exception e) {
            for (Object id : awaited)
                conn.notifyErrorResponse((Integer) id, e);
            conn.purge_calls();
        }
    }

    /** Where the request id of message m is: after the service contexts of a GIOP 1.0 or 1.1 Request or Reply. */
    private static int idAt(byte[] m) {
        if (m[5] > 1 || m[7] > 1)
            return 12;
        ByteBuffer b = buffer(m);
        int at = 16;
        for (int n = b.getInt(12); n > 0; n--)
            at = (at + 11 + b.getInt(at + 4)) & ~3;
        return at;
    }

    private static ByteBuffer buffer(byte[] m) {
        return ByteBuffer.wrap(m).order((m[6] & 1) == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * A message whole, or null while the fragments of one are still to come: a Fragment's data is
     * appended to the first part, and the joined message has no fragments to follow.
     */
    private byte[] join(byte[] m) {
        boolean more = m[5] > 0 && (m[6] & 2) != 0;
        if (m[7] != 7 && !more)
            return m;
        Integer id = m[5] < 2 ? -1 : buffer(m).getInt(12);
        if (m[7] == 7) {
            byte[] first = (byte[]) parts.remove(id);
            if (first == null)
                return null;
            int hdr = m[5] < 2 ? 12 : 16;
            byte[] all = Arrays.copyOf(first, first.length + m.length - hdr);
            System.arraycopy(m, hdr, all, first.length, m.length - hdr);
            m = all;
        }
        if (more) {
            parts.put(id, m);
            return null;
        }
        m[6] &= ~2;
        buffer(m).putInt(8, m.length - 12);
        return m;
    }

    // GIOPConnectionContext, GIOPConnection, CallLink

    public GIOPConnectionInfo getGIOPConnectionInfo() { return this; }
    public Object getReadInterface() { return reader; }
    public Object getWriteInterface() { return writer; }

    /** The ORB no longer waits for this request: a reply still being joined is dropped. */
    public void finishRequest(int requestId) {
        parts.remove(requestId);
        awaited.remove(requestId);
    }

    public boolean isBusy() {
        return calls.get() > 0 || !parts.isEmpty();
    }

    public void destroy(Exception e) {
        calls.decrementAndGet();
    }

    // GIOPConnectionInfo: this channel reads no service contexts, so the partner's code sets,
    // version and stream format are not known to it (0, -1, 0); the ORB learns them itself.

    public IOR getCodeBaseRef(WsByteBuffer[] buffers) { return codeBase; }
    public void cacheCodeBaseRef(IOR ref, WsByteBuffer[] buffers) { codeBase = ref; }
    public int getCharCodeSet() { return 0; }
    public int getWCharCodeSet() { return 0; }
    public short getPartnerMajor() { return -1; }
    public short getPartnerMinor() { return -1; }
    public short getPartnerExtended() { return -1; }
    public byte getStreamFormatVersion() { return 0; }
}
