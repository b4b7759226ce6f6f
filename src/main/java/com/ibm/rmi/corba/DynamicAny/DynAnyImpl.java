/*
 * Holds a value either as one Any for basic kinds or as an array of component DynAnys for
 * constructed kinds, with a current position among them. read and write are mirror images: a value
 * is loaded by reading a CDR stream into components in order, and saved, copied or compared by
 * writing them back in the same order. Most public operations first call live, which refuses a
 * destroyed DynAny. The insert and get methods act on the value itself for a basic kind and on the
 * current component for a constructed one. Components are marked owned, so only the root's destroy
 * takes effect.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.iiop.CDROutputStream;

import java.io.Serializable;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;
import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;

/**
 * A DynAny of a basic type, whose value is kept in an Any, and the component walk of the
 * constructed kinds, whose value is kept in their component DynAnys. The member operations serve
 * structs, exceptions and value types, the element operations sequences and arrays; the subclasses
 * expose them through their interfaces.
 */
class DynAnyImpl extends LocalObject implements DynAny {
    /**
     * Source of the ORB used for Anys and streams, and of make for new components.
     */
    DynAnyFactoryImpl factory;
    /** The type as given, and with aliases resolved. */
    TypeCode tc, t;
    /**
     * Set only for basic kinds; null whenever comps is set.
     */
    Any any;
    /**
     * Null for basic kinds. For constructed kinds it may be empty, as for an empty sequence.
     */
    DynAnyImpl[] comps;
    /**
     * Index of the current component, or -1 when there is none.
     */
    int pos = -1;
    /**
     * owned marks a component of another DynAny; gone is set by kill and checked by live.
     */
    private boolean owned, gone;

    static INTERNAL internal(Exception e) { return new INTERNAL(e.toString(), 1229125600, CompletionStatus.COMPLETED_NO); }

    /**
     * Sets the value from in, or to the initial value of the type when in is null.
     */
    void read(InputStream in) throws UserException {
        int k = t.kind().value();
        boolean members = k == TCKind._tk_struct || k == TCKind._tk_except;
        // An exception's encoding starts with its repository id, which is read and dropped; write
        // puts t.id() back.
        if (k == TCKind._tk_except && in != null)
            in.read_string();
        // Struct and exception sizes come from the type, as do array lengths; a sequence length
        // comes from the stream, and an initial sequence is empty.
        if (members || k == TCKind._tk_array)
            build(members ? t.member_count() : t.length(), members, in);
        else if (k == TCKind._tk_sequence)
            build(in == null ? 0 : in.read_ulong(), false, in);
        else {
            if (in == null) {
                // With no input, a zeroed longlong is written so read_value has zero bytes to take
                // the initial value from.
                CDROutputStream o = out();
                if (k == TCKind._tk_fixed)
                    o.write_octet((byte) 0x0C); // a zero and its sign
                else
                    o.write_longlong(0);
                in = o.create_input_stream();
            }
            Any a = factory.orb.create_any();
            // Read with tc, not t, so the Any keeps the alias type.
            a.read_value(in, tc);
            any = a;
        }
    }

    /**
     * Makes n components of the member types or of the element type.
     */
    void build(int n, boolean members, InputStream in) throws UserException {
        DynAnyImpl[] c = new DynAnyImpl[n];
        for (int i = 0; i < n; i++)
            c[i] = factory.make(members ? t.member_type(i) : t.content_type(), in);
        set(c);
    }

    /**
     * Replaces the components as a whole, so callers build the new array first and a failure
     * partway leaves the old value intact.
     */
    void set(DynAnyImpl[] c) {
        for (int i = 0; i < c.length; i++)
            c[i].owned = true;
        comps = c;
        // Resets the position: 0 for a non-empty value, -1 for an empty one.
        pos = c.length > 0 ? 0 : -1;
    }

    void write(OutputStream out) {
        live();
        if (comps == null) {
            any.write_value(out);
            return;
        }
        // The order of id, length and components must match read, or to_any and copy would decode
        // garbage.
        int k = t.kind().value();
        try {
            if (k == TCKind._tk_except)
                out.write_string(t.id());
        } catch (UserException e) {
            throw internal(e);
        }
        if (k == TCKind._tk_sequence)
            out.write_ulong(comps.length);
        for (int i = 0; i < comps.length; i++)
            comps[i].write(out);
    }

    CDROutputStream out() { return (CDROutputStream) factory.orb.create_output_stream(); }

    /**
     * Marshals the current value into a fresh stream, the basis of to_any and copy.
     */
    private InputStream stream() {
        CDROutputStream o = out();
        write(o);
        return o.create_input_stream();
    }

    /**
     * Used by equal, which compares marshalled bytes rather than Java objects.
     */
    byte[] bytes(Any a) {
        CDROutputStream o = out();
        a.write_value(o);
        return o.toByteArray();
    }

    /**
     * The type here comes from an existing DynAny, so InconsistentTypeCode is unexpected and is
     * reported as INTERNAL.
     */
    DynAnyImpl dyn(TypeCode type, InputStream in) {
        try {
            return factory.make(type, in);
        } catch (InconsistentTypeCode e) {
            throw internal(e);
        }
    }

    DynAnyImpl live() {
        if (gone)
            throw new OBJECT_NOT_EXIST("the DynAny is destroyed", 1229125601, CompletionStatus.COMPLETED_NO);
        return this;
    }

    DynAnyImpl cur() throws InvalidValue {
        if (live().pos < 0)
            throw new InvalidValue();
        return comps[pos];
    }

    /**
     * The value that insert and get act on: this DynAny's own, or that of the current component.
     */
    private Any value(int kind) throws TypeMismatch, InvalidValue {
        DynAnyImpl d = comps == null ? live() : cur();
        // t is the resolved type, so an alias of long accepts insert_long. A constructed component
        // has no any and gives TypeMismatch; for example, position 1 of struct {long a; string b;}
        // refuses insert_long.
        if (d.any == null || d.t.kind().value() != kind)
            throw new TypeMismatch();
        return d.any;
    }

    public TypeCode type() { return tc; }

    public void assign(DynAny d) throws TypeMismatch {
        try {
            // Goes through an Any, so the source is copied, not shared; an invalid value is
            // reported as TypeMismatch.
            from_any(d.to_any());
        } catch (InvalidValue e) {
            throw new TypeMismatch();
        }
    }

    public void from_any(Any a) throws TypeMismatch, InvalidValue {
        // tc may be an alias, and equivalent checks the target type against it.
        if (!a.type().equivalent(tc))
            throw new TypeMismatch();
        try {
            // read replaces the Any or the components and resets the position; malformed data
            // surfaces as MARSHAL and becomes InvalidValue.
            read(a.create_input_stream());
        } catch (org.omg.CORBA.MARSHAL e) {
            throw new InvalidValue();
        } catch (UserException e) {
            throw internal(e);
        }
    }

    public Any to_any() {
        Any a = factory.orb.create_any();
        a.read_value(stream(), tc);
        return a;
    }

    /**
     * Values are equal when their types are equivalent and their marshalled bytes are identical.
     */
    public boolean equal(DynAny d) { return tc.equivalent(d.type()) && Arrays.equals(bytes(to_any()), bytes(d.to_any())); }

    /**
     * Destroys this DynAny and its components; on a component it has no effect.
     */
    public void destroy() {
        // A component is owned by its parent, so only destroying the root takes effect.
        if (!owned)
            kill();
    }

    private void kill() {
        gone = true;
        // Marks the whole tree, so a component handle held elsewhere also fails live after the
        // root is destroyed.
        for (int i = 0; comps != null && i < comps.length; i++)
            comps[i].kill();
    }

    /**
     * A deep copy made by marshalling and rereading; the copy's position is reset by set rather
     * than taken from this one.
     */
    public DynAny copy() { return dyn(tc, stream()); }

    public void insert_boolean(boolean v) throws TypeMismatch, InvalidValue { value(TCKind._tk_boolean).insert_boolean(v); }
    public void insert_octet(byte v) throws TypeMismatch, InvalidValue { value(TCKind._tk_octet).insert_octet(v); }
    public void insert_char(char v) throws TypeMismatch, InvalidValue { value(TCKind._tk_char).insert_char(v); }
    public void insert_short(short v) throws TypeMismatch, InvalidValue { value(TCKind._tk_short).insert_short(v); }
    public void insert_ushort(short v) throws TypeMismatch, InvalidValue { value(TCKind._tk_ushort).insert_ushort(v); }
    public void insert_long(int v) throws TypeMismatch, InvalidValue { value(TCKind._tk_long).insert_long(v); }
    public void insert_ulong(int v) throws TypeMismatch, InvalidValue { value(TCKind._tk_ulong).insert_ulong(v); }
    public void insert_float(float v) throws TypeMismatch, InvalidValue { value(TCKind._tk_float).insert_float(v); }
    public void insert_double(double v) throws TypeMismatch, InvalidValue { value(TCKind._tk_double).insert_double(v); }
    public void insert_string(String v) throws TypeMismatch, InvalidValue { value(TCKind._tk_string).insert_string(v); }
    public void insert_reference(org.omg.CORBA.Object v) throws TypeMismatch, InvalidValue { value(TCKind._tk_objref).insert_Object(v); }
    public void insert_typecode(TypeCode v) throws TypeMismatch, InvalidValue { value(TCKind._tk_TypeCode).insert_TypeCode(v); }
    public void insert_longlong(long v) throws TypeMismatch, InvalidValue { value(TCKind._tk_longlong).insert_longlong(v); }
    public void insert_ulonglong(long v) throws TypeMismatch, InvalidValue { value(TCKind._tk_ulonglong).insert_ulonglong(v); }
    public void insert_wchar(char v) throws TypeMismatch, InvalidValue { value(TCKind._tk_wchar).insert_wchar(v); }
    public void insert_wstring(String v) throws TypeMismatch, InvalidValue { value(TCKind._tk_wstring).insert_wstring(v); }
    public void insert_any(Any v) throws TypeMismatch, InvalidValue { value(TCKind._tk_any).insert_any(v); }
    /**
     * The DynAny is converted to an Any first, so later changes to v do not reach this value.
     */
    public void insert_dyn_any(DynAny v) throws TypeMismatch, InvalidValue { insert_any(v.to_any()); }

    public void insert_val(Serializable v) throws TypeMismatch, InvalidValue {
        Any a = factory.orb.create_any();
        // Built with the target component's own type code, so the from_any type check passes.
        a.insert_Value(v, val().tc);
        val().from_any(a);
    }

    public boolean get_boolean() throws TypeMismatch, InvalidValue { return value(TCKind._tk_boolean).extract_boolean(); }
    public byte get_octet() throws TypeMismatch, InvalidValue { return value(TCKind._tk_octet).extract_octet(); }
    public char get_char() throws TypeMismatch, InvalidValue { return value(TCKind._tk_char).extract_char(); }
    public short get_short() throws TypeMismatch, InvalidValue { return value(TCKind._tk_short).extract_short(); }
    public short get_ushort() throws TypeMismatch, InvalidValue { return value(TCKind._tk_ushort).extract_ushort(); }
    public int get_long() throws TypeMismatch, InvalidValue { return value(TCKind._tk_long).extract_long(); }
    public int get_ulong() throws TypeMismatch, InvalidValue { return value(TCKind._tk_ulong).extract_ulong(); }
    public float get_float() throws TypeMismatch, InvalidValue { return value(TCKind._tk_float).extract_float(); }
    public double get_double() throws TypeMismatch, InvalidValue { return value(TCKind._tk_double).extract_double(); }
    public String get_string() throws TypeMismatch, InvalidValue { return value(TCKind._tk_string).extract_string(); }
    public org.omg.CORBA.Object get_reference() throws TypeMismatch, InvalidValue { return value(TCKind._tk_objref).extract_Object(); }
    public TypeCode get_typecode() throws TypeMismatch, InvalidValue { return value(TCKind._tk_TypeCode).extract_TypeCode(); }
    public long get_longlong() throws TypeMismatch, InvalidValue { return value(TCKind._tk_longlong).extract_longlong(); }
    public long get_ulonglong() throws TypeMismatch, InvalidValue { return value(TCKind._tk_ulonglong).extract_ulonglong(); }
    public char get_wchar() throws TypeMismatch, InvalidValue { return value(TCKind._tk_wchar).extract_wchar(); }
    public String get_wstring() throws TypeMismatch, InvalidValue { return value(TCKind._tk_wstring).extract_wstring(); }
    public Any get_any() throws TypeMismatch, InvalidValue { return value(TCKind._tk_any).extract_any(); }
    public Serializable get_val() throws TypeMismatch, InvalidValue { return val().to_any().extract_Value(); }

    /** The value or value box component that insert_val and get_val act on. */
    private DynAnyImpl val() throws TypeMismatch, InvalidValue {
        DynAnyImpl d = comps == null ? live() : cur();
        if (!(d instanceof DynValueCommonImpl))
            throw new TypeMismatch();
        return d;
    }

    public DynAny get_dyn_any() throws TypeMismatch, InvalidValue {
        try {
            // The result is a new, independent DynAny made from the extracted Any;
            // InconsistentTypeCode becomes TypeMismatch.
            return factory.create_dyn_any(get_any());
        } catch (InconsistentTypeCode e) {
            throw new TypeMismatch();
        }
    }

    public boolean seek(int index) {
        // A basic kind always returns false. Any index outside 0 to component_count()-1 clears the
        // position to -1.
        if (live().comps == null || index < 0 || index >= comps.length) {
            pos = -1;
            return false;
        }
        pos = index;
        return true;
    }

    public void rewind() { seek(0); }
    /**
     * From -1 this moves to 0, so after next has run off the end, another next starts again at the
     * first component.
     */
    public boolean next() { return seek(pos + 1); }
    public int component_count() { return comps == null ? 0 : comps.length; }

    public DynAny current_component() throws TypeMismatch {
        // A basic kind, or an empty constructed value other than a sequence, gives TypeMismatch;
        // an empty sequence returns null, since pos is -1.
        if (live().comps == null || comps.length == 0 && t.kind().value() != TCKind._tk_sequence)
            throw new TypeMismatch();
        return pos < 0 ? null : comps[pos];
    }

    // Struct, exception and value type members

    private String name(int i) {
        try {
            return t.member_name(i);
        } catch (UserException e) {
            throw internal(e);
        }
    }

    private int member() throws TypeMismatch, InvalidValue {
        if (comps.length == 0)
            throw new TypeMismatch();
        // Only for its check: cur throws InvalidValue when there is no current member.
        cur();
        return pos;
    }

    public String current_member_name() throws TypeMismatch, InvalidValue { return name(member()); }
    /**
     * The member's declared kind, which may be tk_alias, because tc is used rather than t.
     */
    public TCKind current_member_kind() throws TypeMismatch, InvalidValue { return comps[member()].tc.kind(); }

    NameValuePair[] members() {
        NameValuePair[] r = new NameValuePair[comps.length];
        for (int i = 0; i < r.length; i++)
            r[i] = new NameValuePair(name(i), comps[i].to_any());
        return r;
    }

    NameDynAnyPair[] dynMembers() {
        NameDynAnyPair[] r = new NameDynAnyPair[comps.length];
        for (int i = 0; i < r.length; i++)
            r[i] = new NameDynAnyPair(name(i), comps[i]);
        return r;
    }

    /**
     * An empty name matches any member name.
     */
    public void set_members(NameValuePair[] v) throws TypeMismatch, InvalidValue {
        if (v.length != comps.length)
            throw new InvalidValue();
        DynAnyImpl[] c = new DynAnyImpl[v.length];
        for (int i = 0; i < c.length; i++) {
            // The && binds tighter than ||, so the name is checked only when given, and the type
            // is always checked against the member's declared type code.
            if (v[i].id.length() > 0 && !v[i].id.equals(name(i)) || !v[i].value.type().equivalent(comps[i].tc))
                throw new TypeMismatch();
            // Every pair is checked and built before set, so a mismatch leaves the current members
            // unchanged.
            c[i] = dyn(comps[i].tc, v[i].value.create_input_stream());
        }
        set(c);
    }

    public void set_members_as_dyn_any(NameDynAnyPair[] v) throws TypeMismatch, InvalidValue {
        NameValuePair[] p = new NameValuePair[v.length];
        for (int i = 0; i < p.length; i++)
            p[i] = new NameValuePair(v[i].id, v[i].value.to_any());
        set_members(p);
    }

    // Sequence and array elements

    public Any[] get_elements() {
        Any[] r = new Any[comps.length];
        for (int i = 0; i < r.length; i++)
            r[i] = comps[i].to_any();
        return r;
    }

    /**
     * A new array holding the live components themselves, so changes made through its elements
     * change this value.
     */
    public DynAny[] get_elements_as_dyn_any() { return Arrays.copyOf(comps, comps.length, DynAny[].class); }

    /**
     * An array takes exactly its length, a bounded sequence at most its bound.
     */
    public void set_elements(Any[] v) throws TypeMismatch, InvalidValue {
        DynAnyImpl[] c = new DynAnyImpl[v.length];
        try {
            // For an array this is its length; for a sequence it is the bound, where 0 means
            // unbounded.
            int n = t.length();
            // For example, sequence<long, 3> refuses four elements, and long[2] refuses three.
            if (t.kind().value() == TCKind._tk_array ? v.length != n : n > 0 && v.length > n)
                throw new InvalidValue();
            for (int i = 0; i < c.length; i++) {
                if (!v[i].type().equivalent(t.content_type()))
                    throw new TypeMismatch();
                // All elements are built before set, so a failure leaves the current elements in
                // place.
                c[i] = dyn(t.content_type(), v[i].create_input_stream());
            }
        } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            throw internal(e);
        }
        set(c);
    }

    public void set_elements_as_dyn_any(DynAny[] v) throws TypeMismatch, InvalidValue {
        Any[] a = new Any[v.length];
        for (int i = 0; i < a.length; i++)
            a[i] = v[i].to_any();
        set_elements(a);
    }
}
