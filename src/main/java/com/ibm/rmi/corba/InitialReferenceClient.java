package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.Trc;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The ORB's initial references: those registered here, those given by -ORBInitRef and
 * -ORBDefaultInitRef, and those of a bootstrap server.
 */
public class InitialReferenceClient {
    private static final String CLASS = InitialReferenceClient.class.getName();
    private static final String INIT_REF = "org.omg.CORBA.ORBInitRef.";
    private static final String DEFAULT_INIT_REF = "org.omg.CORBA.ORBDefaultInitRef";

    private final ORB orb;
    private final Map registered = new LinkedHashMap();
    private final Map initRefs = new LinkedHashMap();
    private String defaultInitRef;
    private URL servicesURL;

    public InitialReferenceClient(ORB orb) {
        this.orb = orb;
    }

    public URL getServicesURL() {
        return servicesURL;
    }

    public void setServicesURL(URL url) {
        servicesURL = url;
    }

    /**
     * Takes "-ORBInitRef Name=url" and "-ORBDefaultInitRef url" from the ORB.init arguments.
     */
    public void setDefaultRefs(String[] args) {
        if (args == null)
            return;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-ORBInitRef".equals(args[i]) && args[i + 1] != null) {
                addInitRef(args[++i]);
            } else if ("-ORBDefaultInitRef".equals(args[i]) && args[i + 1] != null) {
                defaultInitRef = args[++i];
            }
        }
    }

    /**
     * Takes org.omg.CORBA.ORBInitRef.&lt;Name&gt;=url and org.omg.CORBA.ORBDefaultInitRef=url.
     */
    public void setDefaultRefsFromProperties(Properties props) {
        if (props == null)
            return;
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith(INIT_REF) && key.length() > INIT_REF.length())
                initRefs.put(key.substring(INIT_REF.length()), props.getProperty(key));
        }
        if (props.getProperty(DEFAULT_INIT_REF) != null)
            defaultInitRef = props.getProperty(DEFAULT_INIT_REF);
    }

    private void addInitRef(String nameEqualsUrl) {
        int eq = nameEqualsUrl.indexOf('=');
        if (eq <= 0 || eq == nameEqualsUrl.length() - 1)
            throw new BAD_PARAM("-ORBInitRef " + nameEqualsUrl + " is not of the form Name=url", 1330446343,
                                CompletionStatus.COMPLETED_NO);
        initRefs.put(nameEqualsUrl.substring(0, eq), nameEqualsUrl.substring(eq + 1));
    }

    /**
     * The names registered here and given by -ORBInitRef.
     */
    public synchronized List localNames() {
        List names = new ArrayList(registered.keySet());
        for (java.util.Iterator it = initRefs.keySet().iterator(); it.hasNext();) {
            Object name = it.next();
            if (!names.contains(name))
                names.add(name);
        }
        return names;
    }

    /**
     * The local names, then the remote ones the local list lacks.
     */
    public String[] list_initial_services() {
        List names = localNames();
        String[] remote = list_initial_services_remote(null);
        for (int i = 0; i < remote.length; i++)
            if (!names.contains(remote[i]))
                names.add(remote[i]);
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * The names in the InitialReferencesURL, then those of the bootstrap servers (urls, else the
     * bootstrap host and port); a bootstrap server that does not answer adds none.
     */
    public String[] list_initial_services_remote(String[] urls) {
        Set names = new LinkedHashSet(services().stringPropertyNames());
        urls = bootstraps(urls);
        for (int i = 0; i < urls.length; i++) {
            String[] more = (String[]) ask(urls[i], null);
            if (more != null)
                names.addAll(Arrays.asList(more));
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
        org.omg.CORBA.Object obj = resolveLocal(name);
        return obj != null ? obj : resolve_initial_references_remote(name, null);
    }

    /**
     * A registered reference, or the one -ORBInitRef or -ORBDefaultInitRef gives; else null.
     */
    public org.omg.CORBA.Object resolveLocal(String name) {
        org.omg.CORBA.Object obj;
        synchronized (this) {
            obj = (org.omg.CORBA.Object) registered.get(name);
        }
        if (obj != null)
            return obj;
        String url = (String) initRefs.get(name);
        if (url == null && defaultInitRef != null)
            url = defaultInitRef + "/" + name;
        if (url != null) {
            if (Trc.enabled())
                Trc.info(Trc.FINER, name, " -> ", url, CLASS, "resolveLocal:151");
            return orb.string_to_object(url);
        }
        return null;
    }

    /**
     * The reference in the InitialReferencesURL, else the first a bootstrap server gives.
     */
    public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] urls) throws InvalidName {
        String ref = services().getProperty(name);
        if (ref != null)
            return orb.string_to_object(ref);
        urls = bootstraps(urls);
        for (int i = 0; i < urls.length; i++) {
            org.omg.CORBA.Object obj = (org.omg.CORBA.Object) ask(urls[i], name);
            if (obj != null)
                return obj;
        }
        throw new InvalidName();
    }

    private String[] bootstraps(String[] urls) {
        return urls != null ? urls
            : new String[] { "corbaloc:iiop:" + orb.getBootstrapHost() + ":" + orb.getBootstrapPort() + "/INIT" };
    }

    /**
     * The name=reference lines of the InitialReferencesURL; none when it is unset or unreadable.
     */
    private Properties services() {
        Properties p = new Properties();
        if (servicesURL != null) {
            try (java.io.InputStream in = servicesURL.openStream()) {
                p.load(in);
            } catch (IOException e) {
                Trc.ffdc(e, CLASS, "services:196");
            }
        }
        return p;
    }

    /**
     * Asks a bootstrap server for the reference of name ("get"), or for its names ("list") when
     * name is null; null when it does not answer.
     */
    private Object ask(String url, String name) {
        try {
            ObjectImpl boot = (ObjectImpl) orb.string_to_object(url);
            while (true) {
                try {
                    OutputStream out = boot._request(name == null ? "list" : "get", true);
                    if (name != null)
                        out.write_string(name);
                    InputStream in = boot._invoke(out);
                    Object result = name == null ? StringSeqHelper.read(in) : in.read_Object();
                    boot._releaseReply(in);
                    return result;
                } catch (RemarshalException e) {
                    // forwarded: ask again
                }
            }
        } catch (Exception e) {
            if (Trc.enabled())
                Trc.info(Trc.FINER, url, " ", e, CLASS, "ask:224");
            return null;
        }
    }

    /**
     * Registers a local initial reference; an empty or taken name gives InvalidName.
     */
    public synchronized void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName {
        if (name == null || name.length() == 0 || registered.containsKey(name))
            throw new InvalidName();
        if (obj == null)
            throw new BAD_PARAM("null object for initial reference " + name, 1330446363, CompletionStatus.COMPLETED_NO);
        registered.put(name, obj);
    }
}
