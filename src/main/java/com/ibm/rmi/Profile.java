package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.Connection;

/**
 * An IIOP profile: host, port, object key and tagged components.
 */
public class Profile implements com.ibm.CORBA.iiop.Profile {

    public ObjectKey getObjectKeyObject() {
        throw new org.omg.CORBA.NO_IMPLEMENT("pending");
    }

    public void setConnection(Connection connection) {
        throw new org.omg.CORBA.NO_IMPLEMENT("pending");
    }

    public String getHost() {
        throw new org.omg.CORBA.NO_IMPLEMENT("pending");
    }

    public String getHostIPAddress() {
        throw new org.omg.CORBA.NO_IMPLEMENT("pending");
    }
}
