/*
 * Reads and writes an enum DynAny's value as a member ordinal, stored as a CDR ulong in the Any,
 * or as a member name that the TypeCode maps to that ordinal.
 */
package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.UserException;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;

/**
 * A DynAny of an enum, kept as the ordinal of its member.
 */
class DynEnumImpl extends DynAnyImpl implements org.omg.DynamicAny.DynEnum {
    public int get_as_ulong() { return any.create_input_stream().read_ulong(); }

    public void set_as_ulong(int v) throws InvalidValue {
        try {
            // Valid ordinals run from 0 to member_count - 1, and negatives are rejected too.
            if (v < 0 || v >= t.member_count())
                throw new InvalidValue();
        } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            throw internal(e);
        }
        // The ordinal is written to a fresh stream and read back into the Any, which replaces the
        // old value.
        com.ibm.rmi.iiop.CDROutputStream o = out();
        o.write_ulong(v);
        any.read_value(o.create_input_stream(), tc);
    }

    public String get_as_string() {
        try {
            return t.member_name(get_as_ulong());
        } catch (UserException e) {
            throw internal(e);
        }
    }

    public void set_as_string(String v) throws InvalidValue {
        try {
            for (int i = 0; i < t.member_count(); i++)
                if (t.member_name(i).equals(v)) {
                    set_as_ulong(i);
                    return;
                }
        } catch (org.omg.CORBA.TypeCodePackage.BadKind | org.omg.CORBA.TypeCodePackage.Bounds e) {
            throw internal(e);
        }
        // Reached only when no name matches, e.g. "BLUE" for members RED and GREEN.
        throw new InvalidValue();
    }
}
