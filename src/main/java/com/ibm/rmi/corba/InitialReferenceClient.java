package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.Trc;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORBPackage.InvalidName;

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

    public synchronized String[] list_initial_services() {
        List names = new ArrayList(registered.keySet());
        for (java.util.Iterator it = initRefs.keySet().iterator(); it.hasNext();) {
            Object name = it.next();
            if (!names.contains(name))
                names.add(name);
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public String[] list_initial_services_remote(String[] urls) {
        throw new NO_IMPLEMENT("pending");
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
        if (name == null)
            throw new InvalidName();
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
                Trc.info(Trc.FINER, name, " -> ", url, CLASS, "resolve_initial_references:117");
            return orb.string_to_object(url);
        }
        return resolve_initial_references_remote(name, null);
    }

    public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] urls) throws InvalidName {
        throw new NO_IMPLEMENT("pending");
    }

    /**
     * Registers a local initial reference; an empty or taken name gives InvalidName.
     */
    public synchronized void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName {
        if (name == null || name.length() == 0 || registered.containsKey(name))
            throw new InvalidName();
        if (obj == null)
            throw new BAD_PARAM("null object for initial reference " + name, 1330446360, CompletionStatus.COMPLETED_NO);
        registered.put(name, obj);
    }
}
