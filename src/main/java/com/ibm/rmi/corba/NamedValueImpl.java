package com.ibm.rmi.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.NamedValue;

/**
 * A named argument of a DII request with its ARG_IN/ARG_OUT/ARG_INOUT flags.
 */
public class NamedValueImpl extends NamedValue {
    private final String name;
    private final Any value;
    private final int flags;

    public NamedValueImpl(ORB orb, String name, Any value, int flags) {
        this.name = name;
        this.value = value;
        this.flags = flags;
    }

    public String name() { return name; }
    public Any value() { return value; }
    public int flags() { return flags; }
}
