package com.ibm.rmi.corba.DynamicAny;

import java.util.Arrays;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * A DynAny of a union; the discriminator is its first component, the active member, if any, the
 * second.
 */
class DynUnionImpl extends DynAnyImpl implements org.omg.DynamicAny.DynUnion {
    /** The index of the active member, -1 when there is none. */
    private int member = -1;

    /**
     * The initial value selects the first member.
     */
    void read(InputStream in) throws UserException {
        activate(in != null ? factory.make(t.discriminator_type(), in)
            : t.default_index() == 0 ? free() : factory.make(t.discriminator_type(), t.member_label(0).create_input_stream()), in);
    }

    /**
     * Makes d the discriminator; the member it selects is read from in, kept when it stays
     * active (under this label or another of its labels), or else takes its initial value.
     */
    private void activate(DynAnyImpl d, InputStream in) throws UserException {
        int m = find(d);
        boolean kept = m >= 0 && member >= 0 && in == null && t.member_name(m).equals(t.member_name(member));
        DynAnyImpl[] c = { d, m < 0 ? null : kept ? comps[1] : factory.make(t.member_type(m), in) };
        member = m;
        set(m < 0 ? new DynAnyImpl[] { d } : c);
    }

    /**
     * The member that discriminator d selects: one with its label, else the default member, else -1.
     */
    private int find(DynAnyImpl d) throws UserException {
        byte[] v = bytes(d.to_any());
        for (int i = 0; i < t.member_count(); i++)
            if (i != t.default_index() && Arrays.equals(v, bytes(t.member_label(i))))
                return i;
        return t.default_index();
    }

    /**
     * A discriminator that selects the default member, or no member when there is no default.
     */
    private DynAnyImpl free() throws UserException {
        TypeCode dt = t.discriminator_type();
        TypeCode u = factory.make(dt, null).t;
        int k = u.kind().value();
        int n = k == TCKind._tk_enum ? u.member_count() : k == TCKind._tk_boolean ? 2 : t.member_count() + 1;
        for (int i = 0; i < n; i++) {
            OutputStream o = out();
            switch (k) {
            case TCKind._tk_short:
            case TCKind._tk_ushort: o.write_short((short) i); break;
            case TCKind._tk_longlong:
            case TCKind._tk_ulonglong: o.write_longlong(i); break;
            case TCKind._tk_boolean: o.write_boolean(i > 0); break;
            case TCKind._tk_char: o.write_char((char) i); break;
            case TCKind._tk_wchar: o.write_wchar((char) i); break;
            default: o.write_long(i);
            }
            DynAnyImpl d = factory.make(dt, o.create_input_stream());
            if (find(d) == t.default_index())
                return d;
        }
        throw new TypeMismatch();
    }

    public DynAny get_discriminator() { return comps[0]; }

    public void set_discriminator(DynAny d) throws TypeMismatch {
        if (!d.type().equivalent(comps[0].tc))
            throw new TypeMismatch();
        try {
            activate(dyn(comps[0].tc, d.to_any().create_input_stream()), null);
        } catch (UserException e) {
            throw internal(e);
        }
        pos = member < 0 ? 0 : 1;
    }

    private void to(boolean toDefault) throws TypeMismatch {
        try {
            if (toDefault != t.default_index() >= 0)
                throw new TypeMismatch();
            activate(free(), null);
        } catch (TypeMismatch e) {
            throw e;
        } catch (UserException e) {
            throw internal(e);
        }
    }

    public void set_to_default_member() throws TypeMismatch { to(true); }
    public void set_to_no_active_member() throws TypeMismatch { to(false); }
    public boolean has_no_active_member() { return member < 0; }
    public TCKind discriminator_kind() { return comps[0].tc.kind(); }

    public DynAny member() throws InvalidValue {
        if (member < 0)
            throw new InvalidValue();
        return comps[1];
    }

    public TCKind member_kind() throws InvalidValue { return ((DynAnyImpl) member()).tc.kind(); }

    public String member_name() throws InvalidValue {
        member();
        try {
            return t.member_name(member);
        } catch (UserException e) {
            throw internal(e);
        }
    }
}
