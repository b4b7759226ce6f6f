package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A reference string of the form "IOR:hex".
 */
public class IorURL implements ObjectURL {
    private String url;
    private IOR ior;

    public IorURL(String url) {
        this.url = url;
    }

    public IorURL(IOR ior, ORB orb) {
        this.ior = ior;
    }

    public boolean isIOR() {
        return true;
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        throw new NO_IMPLEMENT("pending");
    }
}
