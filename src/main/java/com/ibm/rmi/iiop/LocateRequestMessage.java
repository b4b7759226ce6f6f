package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.NO_IMPLEMENT;

public class LocateRequestMessage extends Message {
    public LocateRequestMessage(int requestId, IOR target, IOR plugInTarget, byte major, byte minor, short addressingMode) { super(major, minor); }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) { throw new NO_IMPLEMENT("pending"); }
    public boolean needsReAddressing() { throw new NO_IMPLEMENT("pending"); }
    public boolean preGIOP12() { throw new NO_IMPLEMENT("pending"); }
    public ObjectKey getObjectKeyObject() { throw new NO_IMPLEMENT("pending"); }
}
