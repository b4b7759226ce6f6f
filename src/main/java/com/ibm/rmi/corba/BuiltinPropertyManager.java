/*
 * Loads the ORB's properties once through the ORB, keeps them with their sources, and writes each
 * value to the trace in one of several forms. getProperties must run before getProperty or
 * setProperty see anything; until then they answer null and false. The names in
 * HidePropertyValues, and those added through addHiddenProperty, go into one synchronized set, and
 * every trace method masks their values. The inner IntParser reads integer properties, checks them
 * against bounds and a step, and reports the outcome through the same trace methods.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.SourcedProperties;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Owns the ORB's own properties: reads them through ORB.readProperties and traces each value
 * with its source.
 */
public class BuiltinPropertyManager implements PropertyManager {
    private static final String CLASS = BuiltinPropertyManager.class.getName();
    /**
     * Printed in place of the value of each hidden property, so the value itself never reaches the
     * trace.
     */
    private static final String HIDDEN = "********";

    /** Every property name the ORB reads. */
    private static final String[] NAMES = {
        "com.ibm.CORBA.AllowUserInterrupt", "com.ibm.CORBA.AlwaysUseOMG4796", "com.ibm.CORBA.BootstrapHost",
        "com.ibm.CORBA.BootstrapPort", "com.ibm.CORBA.BufferSize", "com.ibm.CORBA.CodebaseURLEnabled",
        "com.ibm.CORBA.CommTrace", "com.ibm.CORBA.CommTraceSplit", "com.ibm.CORBA.ConnectTimeout",
        "com.ibm.CORBA.ConnectionMultiplicity", "com.ibm.CORBA.Debug", "com.ibm.CORBA.Debug.Output",
        "com.ibm.CORBA.DisableOMG3681", "com.ibm.CORBA.DynamicStubs", "com.ibm.CORBA.EnableServerKeepAlive",
        "com.ibm.CORBA.FragmentSize", "com.ibm.CORBA.FragmentTimeout", "com.ibm.CORBA.GIOPAddressingDisposition",
        "com.ibm.CORBA.HidePropertyValues", "com.ibm.CORBA.InitialReferencesURL", "com.ibm.CORBA.LargeDataBufferSize",
        "com.ibm.CORBA.ListenerPort", "com.ibm.CORBA.LocalHost", "com.ibm.CORBA.LocateRequestTimeout",
        "com.ibm.CORBA.MaxBufferPoolSize", "com.ibm.CORBA.MaxGIOPMinor", "com.ibm.CORBA.MaxLargeDataBufferPoolSize",
        "com.ibm.CORBA.MaxOpenConnections", "com.ibm.CORBA.MinOpenConnections", "com.ibm.CORBA.NoLocalInterceptors",
        "com.ibm.CORBA.ORBCharEncoding", "com.ibm.CORBA.ORBWCharDefault", "com.ibm.CORBA.RasManager",
        "com.ibm.CORBA.RequestTimeout", "com.ibm.CORBA.SINOClient", "com.ibm.CORBA.SendConnectionContexts",
        "com.ibm.CORBA.SendingContextRunTimeSupported", "com.ibm.CORBA.ServerId",
        "com.ibm.CORBA.ServerSocketQueueDepth", "com.ibm.CORBA.ShortExceptionDetails",
        "com.ibm.CORBA.SocketWriteTimeout", "com.ibm.CORBA.ThreadPool.InactivityTimeout",
        "com.ibm.CORBA.ThreadPool.IsGrowable", "com.ibm.CORBA.ThreadPool.MaximumSize",
        "com.ibm.CORBA.ThreadPool.MinimumSize", "com.ibm.CORBA.TransportMode", "com.ibm.CORBA.UseHarmonyClassLibrary",
        "com.ibm.CORBA.UseOMG5689", "com.ibm.CORBA.enableClientCallbacks", "com.ibm.CORBA.enableLocateRequest",
        "com.ibm.CORBA.iiop.noLocalCopies", "com.ibm.CORBA.requestRetriesCount", "com.ibm.CORBA.requestRetriesDelay",
        "com.ibm.CORBA.sendCodeSetContext", "com.sun.CORBA.ORBServerHost", "com.sun.CORBA.ORBServerPort",
        "org.omg.CORBA.ORBId", "org.omg.CORBA.ORBInitialHost", "org.omg.CORBA.ORBInitialPort",
        "org.omg.CORBA.ORBInitialServices", "org.omg.CORBA.ORBListenEndpoints",
        "org.omg.CORBA.ORBNoProprietaryActivation", "org.omg.CORBA.ORBServerId" };

    /** Names whose applet parameters are URLs relative to the document base. */
    private static final String[] URL_NAMES = { "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices" };

    /**
     * Inner, not static, class: its parse calls this manager's trace methods, so masking also
     * applies to integer properties.
     */
    public final IntParser intParser = new IntParser();

    private final ORB orb;
    /**
     * Null until the first getProperties call; getProperty and setProperty test for that.
     */
    private SourcedProperties props;
    /**
     * Names whose values are masked. Every access is synchronized on the set, because names can be
     * added while other threads trace.
     */
    private final Set hidden = new HashSet();

    public BuiltinPropertyManager(ORB orb) {
        this.orb = orb;
    }

    public Properties getProperties() {
        // Read only on the first call; later calls return the same cached object, so changes made
        // through setProperty stay visible.
        if (props == null)
            props = (SourcedProperties) orb.readProperties(this, NAMES, URL_NAMES);
        return props;
    }

    public String getProperty(String name) {
        return props == null ? null : props.getProperty(name);
    }

    public boolean setProperty(String name, String value) {
        // Before getProperties has run there is no table to change, so the call is refused rather
        // than starting one.
        if (props == null || name == null || value == null)
            return false;
        // Recorded with the source "setProperty", so traceProperties later shows where the value
        // came from.
        props.put(name, value, "setProperty");
        traceProperty(name, value, "setProperty", "setProperty:84");
        return true;
    }

    public void override(String name, PropertyManager newOwner) {
        // Only traces the change of owner; the value stays in this manager's table.
        if (Trc.enabled())
            Trc.info(Trc.FINE, "Property ", name, " is now managed by ", Trc.clz(newOwner), CLASS, "override:90");
    }

    public void addHiddenProperty(String name) {
        synchronized (hidden) {
            // Trimmed, so a HidePropertyValues list such as "a, b" still matches the name "b".
            hidden.add(name.trim());
        }
    }

    private String show(String name, String value) {
        synchronized (hidden) {
            return hidden.contains(name) ? HIDDEN : value;
        }
    }

    /**
     * Traces every property with its source. The names listed in HidePropertyValues are hidden
     * first, so their values never reach the trace.
     */
    public void traceProperties(SourcedProperties p) {
        Object hpv = p.get("com.ibm.CORBA.HidePropertyValues");
        if (hpv != null) {
            // Tokens split on commas only; addHiddenProperty trims their surrounding spaces.
            for (StringTokenizer st = new StringTokenizer((String) hpv, ","); st.hasMoreTokens();)
                addHiddenProperty(st.nextToken());
        }
        // The hidden names are recorded before this check, so they are masked even if tracing is
        // switched on later.
        if (!Trc.enabled())
            return;
        // Copying the keys into a TreeSet puts the trace lines in alphabetical order of name.
        for (Iterator it = new TreeSet(p.keySet()).iterator(); it.hasNext();) {
            String name = (String) it.next();
            Trc.info(Trc.FINE, name, " = ", show(name, (String) p.get(name)), " (", p.getSource(name), ")",
                     CLASS, "traceProperties:117");
        }
    }

    /** A property left at its default value. */
    public void traceProperty(String name, String value, String loc) {
        if (Trc.enabled())
            Trc.info(Trc.FINE, name, " = ", show(name, value), " (default)", CLASS, loc);
    }

    public void traceProperty(String name, String value, String source, String loc) {
        // Used when the value was read from a known source, which is printed in parentheses after
        // it.
        if (Trc.enabled())
            Trc.info(Trc.FINE, name, " = ", show(name, value), " (", source, ")", CLASS, loc);
    }

    public void traceProperty(String name, String value, String parsedValue, String source, String loc) {
        // Shows the raw text and, after the arrow, the value the ORB took from it; both are masked
        // for a hidden name.
        if (Trc.enabled())
            Trc.info(Trc.FINE, name, " = ", show(name, value), " -> ", show(name, parsedValue), " (", source, ")", CLASS, loc);
    }

    public void traceProperty(String name, String value, String parsedValue, String source, String loc, String note) {
        // The note is masked too, since it may repeat the value.
        if (Trc.enabled())
            Trc.info(Trc.FINE, name, " = ", show(name, value), " -> ", show(name, parsedValue), " (", source, ") ",
                     show(name, note), CLASS, loc);
    }

    public void tracePropertyError(String name, String value, String usedValue, String source, String loc, String reason) {
        // A warning, not a FINE line: it gives the rejected text, the reason and the value used in
        // its place.
        if (Trc.enabled())
            Trc.warn("Property ", name, " = ", show(name, value), " (", source, ") is not valid: ", reason,
                     "; using ", show(name, usedValue), CLASS, loc);
    }

    public static void setSourcedProperty(SourcedProperties props, String name, String value, String source) {
        props.put(name, value, source);
    }

    public static String getLatestSource(SourcedProperties props) {
        return props.getLatestSource();
    }

    /**
     * Parses integer properties: an absent property keeps the current value; a value that is not
     * a number keeps it too; a value out of range is clamped to the bound, or keeps the current
     * value when forceDefault is set.
     */
    public class IntParser {

        public int valueOf(SourcedProperties p, String name, int current, String loc) {
            // Full int range and step 1, so only an absent or non-numeric value ever keeps
            // current.
            return parse(p, name, Integer.MIN_VALUE, Integer.MAX_VALUE, current, 1, null, loc, false);
        }

        public int boundedValueOf(SourcedProperties p, String name, int min, int max, int current, String loc, boolean forceDefault) {
            return parse(p, name, min, max, current, 1, null, loc, forceDefault);
        }

        public int boundedValueOf(SourcedProperties p, String name, int min, int max, int current, String units,
                                  String loc, boolean forceDefault) {
            return parse(p, name, min, max, current, 1, units, loc, forceDefault);
        }

        /**
         * As boundedValueOf, and a value that is not a multiple is rounded down to one.
         */
        public int boundedMultipleValueOf(SourcedProperties p, String name, int min, int max, int current, int multiple,
                                          String units, String loc, boolean forceDefault) {
            // multiple must not be zero, since parse takes v % multiple.
            return parse(p, name, min, max, current, multiple, units, loc, forceDefault);
        }

        private int parse(SourcedProperties p, String name, int min, int max, int current, int multiple, String units,
                          String loc, boolean forceDefault) {
            String value = p.getProperty(name);
            String source = p.getSource(name);
            // Units are added only to traced text, for example " ms", never to the returned value.
            String u = units == null ? "" : " " + units;
            if (value == null) {
                // An absent property is traced as a default with the current value.
                traceProperty(name, current + u, loc);
                return current;
            }
            int v;
            try {
                // Surrounding spaces are trimmed, so " 42 " parses as 42; a sign or overflow past
                // the int range falls to the catch below.
                v = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                tracePropertyError(name, value, current + u, source, loc, "not a number");
                return current;
            }
            int result = v;
            String reason = null;
            // Range is checked before the step. For example, with min 1024 and max 65536, the
            // value 500 gives 1024, or current when forceDefault is set.
            if (v < min || v > max) {
                result = forceDefault ? current : (v < min ? min : max);
                reason = "out of range " + min + ".." + max;
            } else if (v % multiple != 0) {
                // For example, with multiple 1024, the value 3000 leaves 952 over and gives 2048.
                // A negative value moves toward zero: -5 with multiple 4 gives -4.
                result = forceDefault ? current : v - v % multiple;
                // If rounding down fell below min, one more step goes back above it. For example,
                // with min 1500 and multiple 1024, 2000 rounds to 1024, which becomes 2048.
                if (result < min)
                    result = forceDefault ? current : result + multiple;
                reason = "not a multiple of " + multiple;
            }
            // Any adjusted value is reported as an error with its reason; an accepted value is
            // traced with its source.
            if (reason != null)
                tracePropertyError(name, value, result + u, source, loc, reason);
            else
                traceProperty(name, value, result + u, source, loc);
            return result;
        }
    }
}
