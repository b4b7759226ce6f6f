package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectURL;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A reference string "corbaloc:iiop:[version@]host[:port][,...]/key" or "corbaloc:rir:/name".
 */
public class Corbaloc implements ObjectURL {
    protected String url;

    public Corbaloc(String url) {
        this.url = url;
    }

    public boolean isIOR() {
        return false;
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        throw new NO_IMPLEMENT("pending");
    }
}
