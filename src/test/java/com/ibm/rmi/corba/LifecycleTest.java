package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * J15: run, shutdown, destroy and the shutdown hook.
 */
public class LifecycleTest {

    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Test
    public void runReturnsAfterShutdownWhichStopsListenerAndPool() throws Exception {
        int port = freePort();
        final ORB orb = Orbs.init(null, "com.ibm.CORBA.LocalHost", "127.0.0.1", "com.ibm.CORBA.ListenerPort", "" + port,
                                  "com.ibm.CORBA.ThreadPool.MinimumSize", "2");
        new Socket("127.0.0.1", port).close();
        Thread runner = new Thread() {
            public void run() {
                orb.run();
            }
        };
        runner.start();
        for (int i = 0; i < 500 && runner.getState() != Thread.State.WAITING; i++)
            Thread.sleep(10);
        orb.shutdown(false);
        runner.join(5000);
        assertFalse(runner.isAlive());
        try {
            new Socket("127.0.0.1", port).close();
            fail("listener still open");
        } catch (ConnectException e) {
        }
        String pool = "ORB.thread.pool:" + orb.getORBId();
        boolean left = true;
        for (int i = 0; i < 500 && left; i++) {
            left = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                left |= t.getName().startsWith(pool);
            if (left)
                Thread.sleep(10);
        }
        assertFalse(left);
        orb.destroy();
    }

    public static void main(String[] args) {
        Orbs.init(null, "com.ibm.CORBA.Debug", "true", "com.ibm.CORBA.Debug.Output", args[0]);
    }

    @Test
    public void hookShutsTransportDownAtExit() throws Exception {
        File out = File.createTempFile("hook", ".log");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                                       System.getProperty("java.class.path"), LifecycleTest.class.getName(), out.getPath())
            .inheritIO().start();
        assertEquals(0, p.waitFor());
        assertTrue(new String(Files.readAllBytes(out.toPath())).contains("TransportManager shutdown"));
    }
}
