package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.Request;

public interface ClientGIOP {
    /**
     * Sends a LocateRequest; returns the target itself when the object is there.
     */
    IOR locate(IOR target, ClientSubcontract delegate);

    /**
     * @param oneWay the value ClientDelegate passes: true when no reply is awaited.
     */
    ClientRequest createRequest(IOR target, String op, boolean oneWay, org.omg.CORBA.Object self,
                                ClientSubcontract delegate, Request dii);
}
