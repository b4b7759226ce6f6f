/*
 * Stand-in for the host application server's GIOP channel (outside code): it frames the GIOP
 * messages of a socket, joins fragmented ones, and hands each to the ORB's connection.
 */
package standin.channel;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.TransportManager;

import java.io.IOException;
import java.net.Socket;

public class GIOPChannel implements GIOPChannelPlugin {
    private ORB orb;

    public void init(ORB orb) {
        this.orb = orb;
    }

    /**
     * Sets the context of socket s into conn and reads its messages on a thread of its own.
     */
    void open(Connection conn, Socket s) throws IOException {
        ChannelConnection c = new ChannelConnection(conn, s, (TransportManager) orb.getTransport());
        conn.setContext(c, c, c);
        Thread t = new Thread(c, "channel:" + c.getConnectionParameterString());
        t.setDaemon(true);
        t.start();
    }
}
