/*
 * Hands out StreamLogger instances for ORB messages and trace. Each logger writes one timestamped
 * line per record to its current PrintStream, which setLoggingOutput switches between stdout,
 * stderr and an appended file.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.ras.TrcLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Makes trace and message loggers that write to stderr, or to stdout or a file named by
 * com.ibm.CORBA.Debug.Output. Both start switched off.
 */
public class DefaultORBRasManager implements ORBRasManager {

    public DefaultORBRasManager() {
    }

    /**
     * The name gets .msg here and .trc for trace loggers; it appears only in the error line
     * printed when an output file cannot be opened.
     */
    public TrcLogger createOrbMsgLogger(String org, String prod, String comp, String name) {
        return new StreamLogger(name + ".msg");
    }

    public TrcLogger createOrbTrcLogger(String org, String prod, String comp, String name) {
        return new StreamLogger(name + ".trc");
    }

    static class StreamLogger implements TrcLogger {
        private final String name;
        /**
         * log never reads this flag; it is only reported back through isLogging.
         */
        private volatile boolean logging = false;
        private PrintStream out = System.err;

        StreamLogger(String name) {
            this.name = name;
        }

        public void setLogging(boolean on) { logging = on; }

        public boolean isLogging() { return logging; }

        public synchronized void setLoggingOutput(String output) {
            if ("stdout".equals(output)) {
                out = System.out;
            } else if ("stderr".equals(output)) {
                out = System.err;
            } else {
                try {
                    // Appends to an existing file and flushes on each println; if opening fails,
                    // the previous stream stays in use and one error line goes to stderr.
                    out = new PrintStream(new FileOutputStream(output, true), true);
                } catch (IOException e) {
                    System.err.println(name + ": cannot write trace to " + output + ": " + e);
                }
            }
        }

        public synchronized void log(int level, String cls, String loc, String msg) {
            // Builds a new formatter on each call; the method lock keeps a line from mixing with
            // another from this logger.
            out.println(new SimpleDateFormat("yy/MM/dd HH:mm:ss:SSS").format(new Date())
                + " " + level + " " + Thread.currentThread().getName()
                + " " + cls + " " + loc + " " + msg);
        }
    }
}
