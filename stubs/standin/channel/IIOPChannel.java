/*
 * Stand-in for the host application server's IIOP channel (outside code): it accepts and opens
 * plain sockets for the ORB, whose messages the GIOP channel stand-in frames. System property
 * standin.channel.WorkQueue=NEVER makes the ORB dispatch requests inline; the default is ALWAYS.
 */
package standin.channel;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.TransportManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TRANSIENT;

public class IIOPChannel implements IIOPChannelPlugin {
    private ORB orb;
    private ServerSocket listener;

    /**
     * Listens on the ORB's server host and listener port, as the host's endpoint would.
     */
    public void init(final ORB orb) {
        this.orb = orb;
        try {
            listener = new ServerSocket();
            listener.bind(new InetSocketAddress(orb.getORBServerHost(), orb.getListenerPort()));
        } catch (IOException e) {
            throw new COMM_FAILURE(e.toString(), 1229124358, CompletionStatus.COMPLETED_NO);
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        Socket s = listener.accept();
                        Connection conn = new Connection(orb, orb.getServerGIOP(), true);
                        open(conn, s);
                        ((TransportManager) orb.getTransport()).addConnection(conn);
                    } catch (Exception e) {
                        // this connection is not served; the listener goes on
                    }
                }
            }
        }, "channel.listener:" + listener.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    public ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy() {
        return "NEVER".equals(System.getProperty("standin.channel.WorkQueue")) ? ORBWorkQueueUsePolicy.NEVER
                                                                                : ORBWorkQueueUsePolicy.ALWAYS;
    }

    public int getListenerPort() {
        return listener.getLocalPort();
    }

    public void connect(Connection conn, String host, int port) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), orb.getConnectTimeout());
            open(conn, s);
        } catch (IOException e) {
            throw new TRANSIENT("cannot connect to " + host + ":" + port + ": " + e, 1229124359,
                                CompletionStatus.COMPLETED_NO);
        }
    }

    private void open(Connection conn, Socket s) throws IOException {
        s.setTcpNoDelay(true);
        ((GIOPChannel) orb.getPlugin(GIOPChannelPlugin.class.getName())).open(conn, s);
    }
}
