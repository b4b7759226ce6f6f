package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Answers other ORBs' bootstrap requests for this ORB's initial references: the ORB publishes it
 * as the INS service "INIT". Operation "get" (a name) returns the reference, or null when there is
 * none; "list" returns the names. It answers from the Properties (name=reference string) and the
 * ORB's own initial references, never from another bootstrap server, and not with local objects.
 */
public class BootstrapServer extends ObjectImpl implements InvokeHandler {
    private static final String CLASS = BootstrapServer.class.getName();

    private final ORB orb;
    private final Properties properties;

    public BootstrapServer(ORB orb, Properties properties) {
        this(orb, 0, properties);
    }

    /**
     * With a port other than 0, the ORB also listens there.
     */
    public BootstrapServer(ORB orb, int port, Properties properties) {
        this.orb = orb;
        this.properties = properties == null ? new Properties() : properties;
        if (port != 0)
            orb.createListener(port);
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/CORBA/Object:1.0" };
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        if (Trc.enabled())
            Trc.info(Trc.FINER, op, CLASS, "_invoke:53");
        OutputStream out = rh.createReply();
        if (op.equals("get")) {
            out.write_Object(get(in.read_string()));
        } else if (op.equals("list")) {
            Set all = new LinkedHashSet(properties.stringPropertyNames());
            all.addAll(orb.initialReferences().localNames());
            List names = new ArrayList();
            for (Object n : all)
                if (get((String) n) != null)
                    names.add(n);
            StringSeqHelper.write(out, (String[]) names.toArray(new String[names.size()]));
        } else {
            throw new BAD_OPERATION(op, 1330446338, CompletionStatus.COMPLETED_NO);
        }
        return out;
    }

    private org.omg.CORBA.Object get(String name) {
        String ref = properties.getProperty(name);
        org.omg.CORBA.Object obj = ref != null ? orb.string_to_object(ref) : orb.initialReferences().resolveLocal(name);
        return obj instanceof LocalObject ? null : obj;
    }
}
