package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.NO_IMPLEMENT;

public class RequestMessage extends Message {
    public RequestMessage(byte major, byte minor) { super(major, minor); }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) { throw new NO_IMPLEMENT("pending"); }
    public boolean needsReAddressing() { throw new NO_IMPLEMENT("pending"); }
    public ObjectKey getObjectKeyObject() { throw new NO_IMPLEMENT("pending"); }
}
