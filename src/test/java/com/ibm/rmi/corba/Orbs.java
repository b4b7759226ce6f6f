/*
 * Starts ORBs through the standard ORB.init with the ORB class set to com.ibm.CORBA.iiop.ORB, and
 * ends them with a waiting shutdown followed by destroy.
 */
package com.ibm.rmi.corba;

import java.util.Properties;

/**
 * Starts ORBs the way applications do.
 */
public class Orbs {
    public static ORB init(String[] args, String... keyValues) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // keyValues alternates keys and values, so its length must be even; a repeated key keeps
        // its last value.
        for (int i = 0; i < keyValues.length; i += 2)
            p.put(keyValues[i], keyValues[i + 1]);
        return (ORB) org.omg.CORBA.ORB.init(args, p);
    }

    public static void end(org.omg.CORBA.ORB orb) {
        orb.shutdown(true);
        orb.destroy();
    }
}
