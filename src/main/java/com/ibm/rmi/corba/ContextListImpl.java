/*
 * Holds, in insertion order, the context property names a DII request sends. It allows duplicates,
 * and each index outside 0 to count()-1 throws Bounds.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;

/**
 * The context property names a DII request sends.
 */
public class ContextListImpl extends ContextList {
    private final List items = new ArrayList();

    public ContextListImpl(ORB orb) {
    }

    public int count() {
        return items.size();
    }

    public void add(String ctx) {
        items.add(ctx);
    }

    public String item(int index) throws Bounds {
        if (index < 0 || index >= items.size())
            throw new Bounds();
        return (String) items.get(index);
    }

    public void remove(int index) throws Bounds {
        if (index < 0 || index >= items.size())
            throw new Bounds();
        // Each later name moves down one index.
        items.remove(index);
    }
}
