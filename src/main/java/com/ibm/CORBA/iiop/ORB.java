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

    public void createBootstrapServer(Properties properties) {
        super.createBootstrapServer(properties);
    }

    /**
     * Gives a plugin's PropertyManager the names it claims, with their values from the ORB's
     * sources; getProperty and setProperty then go to it for those names.
     */
    public Properties readProperties(PropertyManager propMgr, String[] propnames, String[] urlPropnames) {
        return super.readProperties(propMgr, propnames, urlPropnames);
    }

    public String getProperty(String name) {
        return super.getProperty(name);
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
