/*
 * Serves an FVDCodeBaseImpl as a CORBA servant: _ids reports two repository ids and _invoke hands
 * every call, with its stream and response handler, to the wrapped implementation.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.rmi.io.FVDCodeBaseImpl;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Serves a CodeBase implementation as a CORBA object: its skeleton answers the calls.
 */
public class CodeBase_Tie extends ObjectImpl implements InvokeHandler {
    /**
     * ServerDelegate answers _is_a against these ids and builds the IOR from the first.
     */
    private static final String[] ids = { "IDL:omg.org/SendingContext/CodeBase:1.0",
                                          "IDL:omg.org/SendingContext/RunTime:1.0" };

    private final FVDCodeBaseImpl target;

    public CodeBase_Tie(FVDCodeBaseImpl target) {
        this.target = target;
    }

    /**
     * Returns a clone, so callers cannot alter the shared static array.
     */
    public String[] _ids() {
        return ids.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
        return target._invoke(method, in, handler);
    }
}
