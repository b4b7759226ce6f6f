/*
 * Holds ORB plugins in two maps keyed by interface name, each key leading to a list that never
 * repeats an instance. instantiatePlugins fills the unloaded map; initPlugin or initPlugins move
 * entries to the loaded map and call each plugin's init once. getInstance and getInstances read
 * only loaded, so a plugin shows there only after some interface it implements has been
 * initialised. Both maps are LinkedHashMaps, so iteration follows the order in which interfaces
 * were first filed. Every public method synchronizes on the registry.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ReaderPoolImpl;
import com.ibm.rmi.iiop.ThreadPoolImpl;
import com.ibm.rmi.iiop.TransportImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * The plugins named by com.ibm.CORBA.ORBPluginClass.&lt;class&gt;, filed under every plugin
 * interface each implements. A plugin is unloaded until its interface is initialised.
 */
public class PluginRegistry {
    private static final String CLASS = PluginRegistry.class.getName();

    private final com.ibm.CORBA.iiop.ORB orb;
    private final Map unloaded = new LinkedHashMap();
    private final Map loaded = new LinkedHashMap();
    /**
     * Every plugin already passed to init, across all interfaces.
     */
    private final Set initialised = new HashSet();

    public PluginRegistry(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /**
     * Instantiates each class by name; a class that cannot be made is traced and skipped, one
     * that is not a Plugin gives INTERNAL.
     */
    public synchronized void instantiatePlugins(List classNames) {
        for (int i = 0; i < classNames.size(); i++) {
            String name = (String) classNames.get(i);
            Object instance;
            try {
                // Loaded through javax.rmi.CORBA.Util.loadClass with no codebase or loader, then
                // built with the no-argument constructor. Any failure here, such as a missing
                // class or constructor, is only traced.
                instance = javax.rmi.CORBA.Util.loadClass(name, null, null).newInstance();
            } catch (Exception e) {
                Trc.ffdc(e, CLASS, "instantiatePlugins:48");
                continue;
            }
            // The check runs after construction, and the INTERNAL it throws also stops the loop,
            // so names after this one are not processed.
            if (!(instance instanceof Plugin))
                throw new INTERNAL("Plugin " + name + " does not implement " + Plugin.class.getName(), 1229125016,
                                   CompletionStatus.COMPLETED_NO);
            Set ifaces = new HashSet();
            // Filed under every interface the class hierarchy reaches, Plugin itself included. For
            // a class C implementing A and Plugin, unloaded gets C under both names.
            collectInterfaces(instance.getClass(), ifaces);
            for (Iterator it = ifaces.iterator(); it.hasNext();)
                add(unloaded, ((Class) it.next()).getName(), instance);
        }
    }

    private static void collectInterfaces(Class c, Set ifaces) {
        // Climbs each superclass and, by recursion, each superinterface. Set.add returning false
        // stops a repeat visit, so shared superinterfaces are walked once.
        for (; c != null; c = c.getSuperclass()) {
            Class[] is = c.getInterfaces();
            for (int i = 0; i < is.length; i++) {
                if (ifaces.add(is[i]))
                    collectInterfaces(is[i], ifaces);
            }
        }
    }

    private static void add(Map map, String key, Object instance) {
        List list = (List) map.get(key);
        if (list == null) {
            list = new ArrayList();
            map.put(key, list);
        }
        // A list never holds the same instance twice, so filing one again is harmless.
        if (!list.contains(instance))
            list.add(instance);
    }

    public synchronized List getUnloadedInstanceList(String ifaceName) {
        List list = (List) unloaded.get(ifaceName);
        // Absent and emptied lists both give null. initPlugin can leave an empty list under an
        // interface whose plugins were loaded through another one.
        return list == null || list.isEmpty() ? null : list;
    }

    /**
     * Initialises the plugins of one interface. Where none gives a ThreadPool, ReaderPool or
     * Transport, the ORB's own default is used.
     */
    public synchronized void initPlugin(String ifaceName) {
        // Taken out of unloaded first; otherwise the loop below would remove p from the very list
        // it is indexing and skip the next plugin.
        List list = (List) unloaded.remove(ifaceName);
        // A default applies only when nothing was filed or loaded for this interface. For example,
        // initPlugin on the ThreadPool name with no ThreadPool plugin installs a new
        // ThreadPoolImpl.
        if ((list == null || list.isEmpty()) && !loaded.containsKey(ifaceName)) {
            Plugin def = defaultPlugin(ifaceName);
            if (def != null)
                list = java.util.Collections.singletonList(def);
        }
        // Any other interface with no plugins is left as it was.
        if (list == null)
            return;
        for (int i = 0; i < list.size(); i++) {
            Plugin p = (Plugin) list.get(i);
            // A plugin that implements several interfaces is initialised once.
            if (initialised.add(p))
                p.init(orb);
            add(loaded, ifaceName, p);
            // It now counts as loaded under its other interfaces too.
            for (Iterator it = unloaded.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (((List) e.getValue()).remove(p))
                    add(loaded, (String) e.getKey(), p);
            }
        }
    }

    private Plugin defaultPlugin(String ifaceName) {
        if (ifaceName.equals(com.ibm.CORBA.iiop.ThreadPool.class.getName()))
            return new ThreadPoolImpl();
        if (ifaceName.equals(com.ibm.CORBA.transport.ReaderPool.class.getName()))
            return new ReaderPoolImpl();
        if (ifaceName.equals(com.ibm.CORBA.transport.Transport.class.getName()))
            return new TransportImpl();
        return null;
    }

    public synchronized void initPlugins() {
        // Keys are copied first because each initPlugin call removes entries from unloaded.
        // Interfaces with no key in unloaded are not visited, so their defaults are not created
        // here.
        String[] names = (String[]) unloaded.keySet().toArray(new String[0]);
        for (int i = 0; i < names.length; i++)
            initPlugin(names[i]);
    }

    public synchronized Plugin getInstance(String ifaceName) {
        List list = (List) loaded.get(ifaceName);
        // When several plugins are loaded, the first one filed for the interface wins.
        return list == null || list.isEmpty() ? null : (Plugin) list.get(0);
    }

    public synchronized Plugin[] getInstances(String ifaceName) {
        List list = (List) loaded.get(ifaceName);
        // Gives an empty array, never null, when nothing is loaded.
        return list == null ? new Plugin[0] : (Plugin[]) list.toArray(new Plugin[list.size()]);
    }

    public synchronized Plugin[] getInstances() {
        List all = new ArrayList();
        // A plugin loaded under several interfaces appears once, at its first position in loaded's
        // order.
        for (Iterator it = loaded.values().iterator(); it.hasNext();) {
            List list = (List) it.next();
            for (int i = 0; i < list.size(); i++)
                if (!all.contains(list.get(i)))
                    all.add(list.get(i));
        }
        return (Plugin[]) all.toArray(new Plugin[all.size()]);
    }

    public synchronized String toString() {
        return "PluginRegistry(loaded=" + loaded + ", unloaded=" + unloaded + ")";
    }
}
