/*
 * Keeps an ordered, index-addressed list of exception TypeCodes; duplicates are kept, and removal
 * shifts later items down by one.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

/**
 * The user exceptions a DII request may raise.
 */
public class ExceptionListImpl extends ExceptionList {
    private final List items = new ArrayList();

    public int count() {
        return items.size();
    }

    public void add(TypeCode tc) {
        items.add(tc);
    }

    public TypeCode item(int index) throws Bounds {
        // Valid indexes run from 0 to count() - 1; any other index, including every index on an
        // empty list, raises Bounds.
        if (index < 0 || index >= items.size())
            throw new Bounds();
        return (TypeCode) items.get(index);
    }

    public void remove(int index) throws Bounds {
        if (index < 0 || index >= items.size())
            throw new Bounds();
        items.remove(index);
    }
}
