/*
 * Stands in as the delegate of a reference whose object was disconnected. Operations that need the
 * object throw OBJECT_NOT_EXIST, while duplicate, release, non_existent, is_equivalent and hash
 * answer locally without it.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.Delegate;

/**
 * The delegate of an object that was disconnected from its ORB: it no longer exists.
 */
public class DisconnectedDelegate extends Delegate {

    private OBJECT_NOT_EXIST gone() {
        return new OBJECT_NOT_EXIST("object disconnected", 1229126692, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) { throw gone(); }
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) { return self; }
    public void release(org.omg.CORBA.Object self) { }
    public boolean is_a(org.omg.CORBA.Object self, String id) { throw gone(); }
    /**
     * Answers rather than throws, so a caller can probe whether the object is gone.
     */
    public boolean non_existent(org.omg.CORBA.Object self) { return true; }
    /**
     * With no object identity left to compare, only the same reference counts as equivalent.
     */
    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) { return self == other; }
    /**
     * Masking the sign bit keeps the result in 0 to max-1. For example, an identity hash of -7
     * becomes 2147483641, and % 10 gives 1.
     */
    public int hash(org.omg.CORBA.Object self, int max) { return max <= 0 ? 0 : (System.identityHashCode(self) & 0x7fffffff) % max; }
    public Request request(org.omg.CORBA.Object self, String op) { throw gone(); }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String op, NVList args, NamedValue result) {
        throw gone();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String op, NVList args, NamedValue result,
                                  ExceptionList exceptions, ContextList contexts) {
        throw gone();
    }
}
