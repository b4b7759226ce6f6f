package com.ibm.rmi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that remember where each value came from and which keys were never read.
 */
public class SourcedProperties extends Properties {
    private final Map sources = new HashMap();
    private final Set used = new HashSet();
    private String defaultSource = null;
    private String latestSource = null;

    public SourcedProperties() {
        super();
    }

    public SourcedProperties(Properties props, String source) {
        super();
        setDefaultSource(source);
        if (props != null) {
            for (Iterator it = props.stringPropertyNames().iterator(); it.hasNext();) {
                String key = (String) it.next();
                put(key, props.getProperty(key));
            }
        }
        setDefaultSource(null);
    }

    /**
     * The source recorded for values put from now on; null records none.
     */
    public void setDefaultSource(String source) {
        defaultSource = source;
    }

    public synchronized Object put(Object key, Object value) {
        if (defaultSource != null) {
            sources.put(key, defaultSource);
            latestSource = defaultSource;
        }
        return super.put(key, value);
    }

    /**
     * Puts a value with the given source.
     */
    public synchronized void put(String key, String value, String source) {
        super.put(key, value);
        sources.put(key, source);
        latestSource = source;
    }

    public String getSource(String key) {
        return (String) sources.get(key);
    }

    /**
     * The source of the value put last.
     */
    public String getLatestSource() {
        return latestSource;
    }

    public String getProperty(String key) {
        synchronized (used) {
            used.add(key);
        }
        return super.getProperty(key);
    }

    /**
     * A property read later while the ORB runs; it is not reported as unused.
     */
    public void setDynamicProperty(String key) {
        synchronized (used) {
            used.add(key);
        }
    }

    /**
     * The keys whose values were never read.
     */
    public Collection getUnusedProperties() {
        Collection unused = new ArrayList();
        synchronized (used) {
            for (Iterator it = keySet().iterator(); it.hasNext();) {
                Object key = it.next();
                if (!used.contains(key))
                    unused.add(key);
            }
        }
        return unused;
    }
}
