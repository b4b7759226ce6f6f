/*
 * Keeps a DII argument list as NamedValues in insertion order. Each add method builds a
 * NamedValueImpl, appends it and returns it, so the caller fills the Any it holds, and item and
 * remove address entries by that position.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * The argument list of a DII request.
 */
public class NVListImpl extends NVList {
    private final ORB orb;
    private final List items = new ArrayList();

    public NVListImpl(ORB orb, int count) {
        this.orb = orb;
    }

    public int count() {
        return items.size();
    }

    public NamedValue add(int flags) {
        // An unnamed argument gets the empty string as its name and a fresh Any from the ORB.
        return add_value("", orb.create_any(), flags);
    }

    public NamedValue add_item(String name, int flags) {
        return add_value(name, orb.create_any(), flags);
    }

    public NamedValue add_value(String name, Any value, int flags) {
        NamedValue nv = new NamedValueImpl(orb, name, value, flags);
        items.add(nv);
        return nv;
    }

    public NamedValue item(int index) throws Bounds {
        if (index < 0 || index >= items.size())
            throw new Bounds();
        return (NamedValue) items.get(index);
    }

    public void remove(int index) throws Bounds {
        if (index < 0 || index >= items.size())
            throw new Bounds();
        // Later items shift down by one, so their indexes drop.
        items.remove(index);
    }
}
