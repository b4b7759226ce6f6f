package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.SendingContext.CodeBase;

/**
 * The client side of a partner's SendingContext codebase servant.
 */
public class FVDCodeBaseDelegate implements CodeBase {
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(ORB orb, IOR codebaseIOR) {
        throw new org.omg.CORBA.NO_IMPLEMENT("pending");
    }
}
