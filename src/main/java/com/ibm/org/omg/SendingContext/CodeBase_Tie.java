package com.ibm.org.omg.SendingContext;

import com.ibm.rmi.io.FVDCodeBaseImpl;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Serves a CodeBase implementation as a CORBA object.
 */
public class CodeBase_Tie extends ObjectImpl {
    private static final String[] ids = { "IDL:omg.org/SendingContext/CodeBase:1.0",
                                          "IDL:omg.org/SendingContext/RunTime:1.0" };

    private final FVDCodeBaseImpl target;

    public CodeBase_Tie(FVDCodeBaseImpl target) {
        this.target = target;
    }

    public String[] _ids() {
        return (String[]) ids.clone();
    }
}
