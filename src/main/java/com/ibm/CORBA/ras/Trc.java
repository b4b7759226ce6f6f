/*
 * Static trace and message logging for the ORB through two swappable TrcLogger fields. Every entry
 * point ends in trace or message, which pass the last two pieces to TrcLogger.log as class and
 * location and join the earlier pieces as the text; warn and fail go to both loggers.
 */
package com.ibm.CORBA.ras;

import com.ibm.rmi.ras.BufferedTrcLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static trace entry points. Every call names its pieces first, then the class and "method:line".
 * Until the ORB sets up its RAS loggers, trace is held by a BufferedTrcLogger.
 */
public final class Trc {
    /**
     * Levels are passed straight to TrcLogger.log; trace itself filters nothing by level, only by
     * isLogging.
     */
    public static final int FINE = 500;
    public static final int FINER = 400;
    public static final int FINEST = 300;
    static final int WARN = 900;
    static final int FAIL = 1000;
    static final int FFDC = 1100;

    /**
     * Volatile so that a logger installed through logger(TrcLogger) is seen by every tracing
     * thread.
     */
    private static volatile TrcLogger logger = new BufferedTrcLogger();
    private static volatile TrcLogger msgLogger = new BufferedTrcLogger();
    private static boolean inApplet = false;

    private Trc() {
    }

    /**
     * Checks only the trace logger; warn and fail still reach msgLogger when this returns false.
     */
    public static boolean enabled() {
        return logger.isLogging();
    }

    public static TrcLogger logger() { return logger; }
    public static void logger(TrcLogger l) { logger = l; }
    public static TrcLogger msgLogger() { return msgLogger; }
    public static void msgLogger(TrcLogger l) { msgLogger = l; }
    public static void inApplet(boolean b) { inApplet = b; }

    /**
     * The four begin variants behave identically, each prefixing Entry.
     */
    public static void begin(int level, Object... pieces) { trace(level, "Entry ", pieces); }
    public static void begin1(int level, Object... pieces) { trace(level, "Entry ", pieces); }
    public static void begin2(int level, Object... pieces) { trace(level, "Entry ", pieces); }
    public static void beginN(int level, Object... pieces) { trace(level, "Entry ", pieces); }
    public static void complete(int level, Object... pieces) { trace(level, "Exit ", pieces); }
    public static void info(int level, Object... pieces) { trace(level, "", pieces); }

    public static void warn(Object... pieces) {
        trace(WARN, "WARN ", pieces);
        message(pieces);
    }

    /**
     * Traced at FAIL, yet message logs it at WARN, the only level message uses.
     */
    public static void fail(Object... pieces) {
        trace(FAIL, "FAIL ", pieces);
        message(pieces);
    }

    /**
     * First-failure data capture: recorded whenever trace is on, whatever the caller checked.
     */
    public static void ffdc(String msg, String cls, String loc) {
        trace(FFDC, "FFDC ", new Object[] { msg, cls, loc });
    }

    public static void ffdc(Throwable t, String cls, String loc) {
        trace(FFDC, "FFDC ", new Object[] { t, cls, loc });
    }

    private static void trace(int level, String prefix, Object[] pieces) {
        // Read once into a local so that isLogging and log use the same logger if another thread
        // swaps it meanwhile.
        TrcLogger l = logger;
        // Fewer than two pieces logs nothing; info(FINER, op, " on ", key, CLASS, "dispatch:56")
        // logs the text op on key under CLASS and dispatch:56.
        if (l.isLogging() && pieces.length >= 2)
            l.log(level, String.valueOf(pieces[pieces.length - 2]), String.valueOf(pieces[pieces.length - 1]),
                  prefix + join(pieces));
    }

    private static void message(Object[] pieces) {
        TrcLogger l = msgLogger;
        if (l.isLogging() && pieces.length >= 2)
            l.log(WARN, String.valueOf(pieces[pieces.length - 2]), String.valueOf(pieces[pieces.length - 1]), join(pieces));
    }

    private static String join(Object[] pieces) {
        StringBuilder sb = new StringBuilder();
        // Stops before the last two pieces, which are the class and location.
        for (int i = 0; i < pieces.length - 2; i++) {
            Object p = pieces[i];
            if (p instanceof Throwable) {
                StringWriter sw = new StringWriter();
                ((Throwable) p).printStackTrace(new PrintWriter(sw));
                sb.append(sw);
            } else if (p instanceof Object[]) {
                sb.append(java.util.Arrays.toString((Object[]) p));
            } else {
                sb.append(p);
            }
        }
        return sb.toString();
    }

    public static String hex(int i) { return Integer.toHexString(i); }
    public static String str(int i) { return Integer.toString(i); }
    public static String str(boolean b) { return Boolean.toString(b); }
    public static String clz(Object o) { return o == null ? "null" : o.getClass().getName(); }

    /**
     * The caller's stack from the outermost frame whose class.method contains marker (the whole
     * stack when none does), one frame a line.
     */
    public static String stack(String marker) {
        StackTraceElement[] frames = new Throwable().getStackTrace();
        int end = frames.length;
        // Scans from the outermost frame inward, so the first hit is the outermost match; i > 0
        // keeps frame 0, stack itself, out.
        for (int i = frames.length - 1; i > 0; i--) {
            if ((frames[i].getClassName() + "." + frames[i].getMethodName()).contains(marker)) {
                end = i + 1;
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        // Example: frames stack, caller, A.run, Thread.run with marker A.run give end 3 and print
        // caller, then A.run.
        for (int i = 1; i < end; i++)
            sb.append("\n\tat ").append(frames[i]);
        return sb.toString();
    }
}
