package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

import java.util.Properties;

import org.omg.CORBA.portable.InputStream;

/**
 * The ORB class named by org.omg.CORBA.ORBClass.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {

    static {
        // javax.rmi.CORBA.Util finds the ORB's delegate through this property.
        if (System.getProperty("javax.rmi.CORBA.UtilClass") == null)
            System.setProperty("javax.rmi.CORBA.UtilClass", com.ibm.rmi.util.UtilDelegateImpl.class.getName());
    }

    public ORB() {
        super();
    }

    public void createBootstrapServer(Properties properties) {
        super.createBootstrapServer(properties);
    }

    /**
     * A stream over service-context data; it reads strings in the connection's negotiated code
     * sets when a connection is given.
     */
    public static InputStream createCDRInputStream(ORB orb, byte[] data, int len, Connection conn) {
        if (conn == null)
            return new com.ibm.rmi.iiop.CDRInputStream(orb, data, len);
        return new com.ibm.rmi.iiop.CDRInputStream(orb, data, len, conn.getCharCodeSet(), conn.getWCharCodeSet());
    }

    public static ServiceContext createServiceContext(int id, byte[] encapsulation) {
        return new com.ibm.rmi.ServiceContext(id, encapsulation);
    }
}
