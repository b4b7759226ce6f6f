package com.ibm.rmi.corba.DynamicAny;

import java.util.Arrays;

import org.omg.DynamicAny.DynAnyPackage.InvalidValue;

/**
 * A DynAny of a sequence; the elements are its components.
 */
class DynSequenceImpl extends DynAnyImpl implements org.omg.DynamicAny.DynSequence {
    public int get_length() { return comps.length; }

    /**
     * New elements take their initial value; when there was no current position, the first of
     * them becomes current. Removing the current element leaves no current position.
     */
    public void set_length(int n) throws InvalidValue {
        try {
            if (n < 0 || t.length() > 0 && n > t.length())
                throw new InvalidValue();
            DynAnyImpl[] c = Arrays.copyOf(comps, n);
            for (int i = comps.length; i < n; i++)
                c[i] = dyn(t.content_type(), null);
            int p = pos < 0 && n > comps.length ? comps.length : pos < n ? pos : -1;
            set(c);
            pos = p;
        } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            throw internal(e);
        }
    }
}
