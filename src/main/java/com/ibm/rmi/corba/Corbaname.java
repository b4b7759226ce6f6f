package com.ibm.rmi.corba;

import java.nio.charset.StandardCharsets;

import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContextExtHelper;

/**
 * A reference string "corbaname:<corbaloc addresses>[/key]#name": a naming context (key
 * NameService by default) and a stringified name to look up in it.
 */
public class Corbaname extends Corbaloc {
    private final String name;

    public Corbaname(String url) {
        super(url, url.substring("corbaname:".length(), url.indexOf('#') < 0 ? url.length() : url.indexOf('#')),
              "NameService");
        name = url.indexOf('#') < 0 ? "" : new String(decode(url.substring(url.indexOf('#') + 1)), StandardCharsets.ISO_8859_1);
    }

    /**
     * The naming context itself when the name is empty, else what the context has under the name.
     */
    public org.omg.CORBA.Object resolve(ORB orb) {
        org.omg.CORBA.Object context = super.resolve(orb);
        if (name.length() == 0)
            return context;
        try {
            return NamingContextExtHelper.unchecked_narrow(context).resolve_str(name);
        } catch (UserException e) {
            throw bad(url + ": " + e);
        }
    }
}
