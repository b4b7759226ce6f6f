/*
 * Builds a codebase stub that takes the delegate of the object the ORB makes from a codebase IOR.
 * The stub's calls therefore go through that object's delegate.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.SendingContext.CodeBase;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The client side of a partner's SendingContext codebase servant.
 */
public class FVDCodeBaseDelegate extends com.sun.org.omg.SendingContext._CodeBaseStub implements CodeBase {
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(ORB orb, IOR codebaseIOR) {
        FVDCodeBaseDelegate d = new FVDCodeBaseDelegate();
        d._set_delegate(((ObjectImpl) orb.IORToObject(codebaseIOR))._get_delegate());
        return d;
    }
}
