/*
 * Keeps one value of any IDL type together with its TypeCode, behind the CORBA Any API. Each
 * insert goes through put or type(tc), which clear every earlier holder, so only the newest value
 * is kept. Plain kinds are CDR-written into an ORB output stream, and extracts read them back
 * through get after a kind check. Values, value boxes and abstract interfaces go to held, and
 * references from insert_Object go to object. copy re-marshals a value kind by kind, and
 * write_value, read_value and equal all depend on it.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDROutputStream;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * A value of any IDL type with its TypeCode. The value is kept CDR encoded in a stream of the
 * ORB, except an object reference inserted with insert_Object, which is kept as it is.
 */
public class AnyImpl extends org.omg.CORBA.Any {
    protected ORB orb;
    /**
     * Starts as tk_null, so a new Any holds no value and write_value writes nothing for it.
     */
    private TypeCode typeCode = TypeCodeImpl.get_primitive_tc(TCKind.tk_null);
    /**
     * Null when nothing is encoded, or when the value sits in object or held instead.
     */
    private CDROutputStream value;
    /**
     * Used only while value is null and the unaliased kind is objref.
     */
    private org.omg.CORBA.Object object;
    /**
     * Same object that insert_Streamable received; extract_Streamable returns it as is.
     */
    private Streamable streamable;
    /** The value of a value type or abstract interface; like object, kept as it is. */
    private java.lang.Object held;

    public AnyImpl(ORB orb) {
        this.orb = orb;
    }

    public TypeCode type() { return typeCode; }

    /**
     * Sets the TypeCode and drops the value.
     */
    public void type(TypeCode tc) {
        typeCode = tc;
        // Clearing all four holders stops an earlier insert of another kind from surviving a new
        // TypeCode.
        value = null;
        object = null;
        streamable = null;
        held = null;
    }

    /**
     * The cast to CDROutputStream is relied on by write_fixed and by the byte comparison in equal.
     */
    private CDROutputStream newStream() { return (CDROutputStream) orb.create_output_stream(); }

    /**
     * Resets the Any to tc and returns a fresh stream; callers must write the value into it right
     * away.
     */
    private CDROutputStream put(TypeCode tc) {
        type(tc);
        return value = newStream();
    }

    /**
     * Example: insert_short calls put with tk_short and gets the primitive short TypeCode.
     */
    private CDROutputStream put(int kind) { return put(TypeCodeImpl.get_primitive_tc(TCKind.from_int(kind))); }

    private InputStream get(int kind) {
        // Aliases are looked through, so a short inserted under an alias TypeCode still extracts
        // with extract_short; a ulong fails extract_long because the kinds differ, and so does an
        // Any whose value is held as an object.
        if (TypeCodeImpl.unalias(typeCode).kind != kind || value == null)
            throw new BAD_OPERATION("the Any holds no value of kind " + kind, 1229125470, CompletionStatus.COMPLETED_NO);
        // A new input stream is made on each call, so repeated extracts do not consume each
        // other's bytes.
        return value.create_input_stream();
    }

    public void read_value(InputStream in, TypeCode tc) throws MARSHAL {
        // Plain kinds are decoded from in and re-encoded into a fresh value stream by copy.
        if (!valueKind(tc)) {
            copy(tc, in, put(tc));
            return;
        }
        type(tc);
        org.omg.CORBA_2_3.portable.InputStream i = (org.omg.CORBA_2_3.portable.InputStream) in;
        // Abstract interfaces can carry either a reference or a value, so they need
        // read_abstract_interface; value and value box kinds use read_value.
        held = TypeCodeImpl.unalias(tc).kind == TCKind._tk_abstract_interface ? i.read_abstract_interface() : i.read_value();
    }

    public void write_value(OutputStream out) {
        // An encoded value is replayed through copy so that out gets it in its own encoding;
        // otherwise the held reference or value is written by its kind.
        if (value != null)
            copy(typeCode, value.create_input_stream(), out);
        else if (TypeCodeImpl.unalias(typeCode).kind == TCKind._tk_objref)
            out.write_Object(object);
        else if (TypeCodeImpl.unalias(typeCode).kind == TCKind._tk_abstract_interface)
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(held);
        else if (valueKind(typeCode))
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) held);
    }

    public OutputStream create_output_stream() { return newStream(); }

    /**
     * Marshals the current value into a new stream and reads that back, so the caller's stream is
     * separate from the stored one.
     */
    public InputStream create_input_stream() {
        CDROutputStream out = newStream();
        write_value(out);
        return out.create_input_stream();
    }

    /**
     * Used both by equal and by union label matching, which compare marshalled bytes.
     */
    private byte[] bytes(Any a) {
        CDROutputStream out = newStream();
        a.write_value(out);
        return out.toByteArray();
    }

    /**
     * Example: two Anys each holding short 5 compare equal, while a short 5 and a ushort 5 fail
     * the TypeCode check first.
     */
    public boolean equal(Any a) { return typeCode.equal(a.type()) && Arrays.equals(bytes(this), bytes(a)); }

    /**
     * Copies one value of type tc from in to out.
     */
    private void copy(TypeCode tc, InputStream in, OutputStream out) {
        TypeCodeImpl t = TypeCodeImpl.unalias(tc);
        switch (t.kind) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            return;
        // Signed and unsigned kinds copy the same bits, so ushort 65535 passes through as short -1
        // unchanged.
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            out.write_short(in.read_short());
            return;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
        // An enum is copied as its 4-byte ordinal.
        case TCKind._tk_enum:
            out.write_long(in.read_long());
            return;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            out.write_longlong(in.read_longlong());
            return;
        case TCKind._tk_float: out.write_float(in.read_float()); return;
        case TCKind._tk_double: out.write_double(in.read_double()); return;
        case TCKind._tk_boolean: out.write_boolean(in.read_boolean()); return;
        case TCKind._tk_char: out.write_char(in.read_char()); return;
        case TCKind._tk_wchar: out.write_wchar(in.read_wchar()); return;
        case TCKind._tk_octet: out.write_octet(in.read_octet()); return;
        case TCKind._tk_string: out.write_string(in.read_string()); return;
        case TCKind._tk_wstring: out.write_wstring(in.read_wstring()); return;
        case TCKind._tk_any: out.write_any(in.read_any()); return;
        case TCKind._tk_TypeCode: out.write_TypeCode(in.read_TypeCode()); return;
        case TCKind._tk_objref: out.write_Object(in.read_Object()); return;
        case TCKind._tk_fixed:
            ((CDROutputStream) out).write_fixed(in.read_fixed().movePointLeft(t.scale), t.digits, t.scale);
            return;
        case TCKind._tk_value:
        case TCKind._tk_value_box:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(((org.omg.CORBA_2_3.portable.InputStream) in).read_value());
            return;
        case TCKind._tk_abstract_interface:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface());
            return;
        case TCKind._tk_except:
            out.write_string(in.read_string());
            // the repository id is followed by the members
        case TCKind._tk_struct:
            // Members are copied in TypeCode order, and an empty member list copies nothing.
            for (int i = 0; i < t.types.length; i++)
                copy(t.types[i], in, out);
            return;
        case TCKind._tk_union:
            // The discriminator is decoded into a temporary Any of the discriminator TypeCode and
            // written to out at once.
            AnyImpl d = new AnyImpl(orb);
            d.read_value(in, t.content);
            d.write_value(out);
            byte[] v = bytes(d);
            // The last non-default label whose bytes match wins; with no match the default index
            // is used. Example: labels 1, 2 and default at index 2 send discriminator 2 to
            // types[1] and discriminator 7 to types[2].
            int m = t.defaultIndex;
            for (int i = 0; i < t.labels.length; i++)
                if (i != t.defaultIndex && Arrays.equals(v, bytes(t.labels[i])))
                    m = i;
            // A negative index, meaning no default and no match, copies no member, so only the
            // discriminator is written.
            if (m >= 0)
                copy(t.types[m], in, out);
            return;
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            // An array takes its length from the TypeCode, while a sequence reads it from in and
            // writes it first; for example, a sequence of 3 longs copies ulong 3 and then three
            // longs.
            int n = t.length;
            if (t.kind == TCKind._tk_sequence)
                out.write_ulong(n = in.read_ulong());
            for (int i = 0; i < n; i++)
                copy(t.content, in, out);
            return;
        default:
            // A kind without a case here fails with MARSHAL before anything is written for it.
            throw new MARSHAL("no value of TypeCode kind " + t.kind + " can be marshalled", 1229125471, CompletionStatus.COMPLETED_NO);
        }
    }

    public void insert_Streamable(Streamable s) {
        // Order matters: put clears streamable, so it has to be assigned after the Streamable has
        // written itself.
        s._write(put(s._type()));
        streamable = s;
    }

    public Streamable extract_Streamable() {
        // After any other insert or type(), the field is null and BAD_INV_ORDER follows.
        if (streamable == null)
            throw new BAD_INV_ORDER("no Streamable was inserted", 1229125472, CompletionStatus.COMPLETED_NO);
        return streamable;
    }

    /**
     * Kinds must match exactly: a value from insert_ushort can be taken back only with
     * extract_ushort, because get compares kinds.
     */
    public short extract_short() { return get(TCKind._tk_short).read_short(); }
    public void insert_short(short v) { put(TCKind._tk_short).write_short(v); }
    public int extract_long() { return get(TCKind._tk_long).read_long(); }
    public void insert_long(int v) { put(TCKind._tk_long).write_long(v); }
    public long extract_longlong() { return get(TCKind._tk_longlong).read_longlong(); }
    public void insert_longlong(long v) { put(TCKind._tk_longlong).write_longlong(v); }
    public short extract_ushort() { return get(TCKind._tk_ushort).read_ushort(); }
    public void insert_ushort(short v) { put(TCKind._tk_ushort).write_ushort(v); }
    public int extract_ulong() { return get(TCKind._tk_ulong).read_ulong(); }
    public void insert_ulong(int v) { put(TCKind._tk_ulong).write_ulong(v); }
    public long extract_ulonglong() { return get(TCKind._tk_ulonglong).read_ulonglong(); }
    public void insert_ulonglong(long v) { put(TCKind._tk_ulonglong).write_ulonglong(v); }
    public float extract_float() { return get(TCKind._tk_float).read_float(); }
    public void insert_float(float v) { put(TCKind._tk_float).write_float(v); }
    public double extract_double() { return get(TCKind._tk_double).read_double(); }
    public void insert_double(double v) { put(TCKind._tk_double).write_double(v); }
    public boolean extract_boolean() { return get(TCKind._tk_boolean).read_boolean(); }
    public void insert_boolean(boolean v) { put(TCKind._tk_boolean).write_boolean(v); }
    public char extract_char() { return get(TCKind._tk_char).read_char(); }
    public void insert_char(char v) { put(TCKind._tk_char).write_char(v); }
    public char extract_wchar() { return get(TCKind._tk_wchar).read_wchar(); }
    public void insert_wchar(char v) { put(TCKind._tk_wchar).write_wchar(v); }
    public byte extract_octet() { return get(TCKind._tk_octet).read_octet(); }
    public void insert_octet(byte v) { put(TCKind._tk_octet).write_octet(v); }
    /**
     * The nested Any is written whole, TypeCode included, into this Any's stored bytes.
     */
    public Any extract_any() { return get(TCKind._tk_any).read_any(); }
    public void insert_any(Any v) { put(TCKind._tk_any).write_any(v); }
    public String extract_string() { return get(TCKind._tk_string).read_string(); }
    public void insert_string(String v) { put(TCKind._tk_string).write_string(v); }
    public String extract_wstring() { return get(TCKind._tk_wstring).read_wstring(); }
    public void insert_wstring(String v) { put(TCKind._tk_wstring).write_wstring(v); }
    public TypeCode extract_TypeCode() { return get(TCKind._tk_TypeCode).read_TypeCode(); }
    public void insert_TypeCode(TypeCode v) { put(TCKind._tk_TypeCode).write_TypeCode(v); }

    /**
     * Uses the same unscaling as copy: stored 12345 under scale 2 comes back as 123.45.
     */
    public BigDecimal extract_fixed() { return get(TCKind._tk_fixed).read_fixed().movePointLeft(TypeCodeImpl.unalias(typeCode).scale); }

    public void insert_fixed(BigDecimal v) {
        // A negative scale is raised to 0: 1.2E+3 (scale -3) becomes 1200 with scale 0 and 4
        // digits. The digit count is the larger of precision and scale, so 0.05 gets 2 digits.
        BigDecimal f = v.setScale(Math.max(v.scale(), 0));
        insert_fixed(f, new TypeCodeImpl(orb, TCKind._tk_fixed, (short) Math.max(f.precision(), f.scale()), (short) f.scale()));
    }

    public void insert_fixed(BigDecimal v, TypeCode tc) {
        TypeCodeImpl t = TypeCodeImpl.unalias(tc);
        // Only a fixed TypeCode is accepted after unaliasing, and its digits and scale decide how
        // v is written.
        if (t.kind != TCKind._tk_fixed)
            throw new BAD_PARAM("not a fixed TypeCode", 1229125473, CompletionStatus.COMPLETED_NO);
        put(tc).write_fixed(v, t.digits, t.scale);
    }

    public org.omg.CORBA.Object extract_Object() {
        // A reference from insert_Object is returned as is; one that read_value encoded is decoded
        // through get.
        if (value == null && TypeCodeImpl.unalias(typeCode).kind == TCKind._tk_objref)
            return object;
        return get(TCKind._tk_objref).read_Object();
    }

    public void insert_Object(org.omg.CORBA.Object v) {
        // Without a TypeCode, the generic CORBA Object TypeCode is used.
        insert_Object(v, new TypeCodeImpl(orb, TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object"));
    }

    public void insert_Object(org.omg.CORBA.Object v, TypeCode tc) {
        if (TypeCodeImpl.unalias(tc).kind != TCKind._tk_objref)
            throw new BAD_PARAM("not an object reference TypeCode", 1229125474, CompletionStatus.COMPLETED_NO);
        // The reference is kept rather than encoded, so value stays null and write_value writes it
        // with write_Object.
        type(tc);
        object = v;
    }

    /** Whether tc is a value, value box or abstract interface TypeCode, whose value is kept as it is. */
    private static boolean valueKind(TypeCode tc) {
        int k = TypeCodeImpl.unalias(tc).kind;
        return k == TCKind._tk_value || k == TCKind._tk_value_box || k == TCKind._tk_abstract_interface;
    }

    public Serializable extract_Value() {
        // value must be null as well, because a value type written through insert_Streamable is
        // kept in value and not in held.
        if (!valueKind(typeCode) || value != null)
            throw new BAD_OPERATION("the Any holds no value type", 1229125470, CompletionStatus.COMPLETED_NO);
        return (Serializable) held;
    }

    /**
     * Inserts a value with the TypeCode of its IDL type; a string is a WStringValue, another Java
     * value gets a value TypeCode of its RMI repository id, null the ValueBase one.
     */
    public void insert_Value(Serializable v) {
        // A StreamableValue supplies its own TypeCode, and a String becomes a WStringValue box
        // over an unbounded wstring.
        if (v instanceof org.omg.CORBA.portable.StreamableValue)
            insert_Value(v, ((org.omg.CORBA.portable.StreamableValue) v)._type());
        else if (v instanceof String)
            insert_Value(v, orb.create_value_box_tc(org.omg.CORBA.WStringValueHelper.id(), "WStringValue", orb.create_wstring_tc(0)));
        else {
            // Other values get an empty value TypeCode named by the RMI repository id of their
            // class, and null gets the ValueBase id.
            String id = v == null ? "IDL:omg.org/CORBA/ValueBase:1.0" : javax.rmi.CORBA.Util.createValueHandler().getRMIRepositoryID(v.getClass());
            insert_Value(v, orb.create_value_tc(id, "", org.omg.CORBA.VM_NONE.value, null, new org.omg.CORBA.ValueMember[0]));
        }
    }

    public void insert_Value(Serializable v, TypeCode tc) {
        // v is kept as is in held and is marshalled only when write_value runs.
        if (!valueKind(tc))
            throw new BAD_PARAM("not a value TypeCode", 1229125475, CompletionStatus.COMPLETED_NO);
        type(tc);
        held = v;
    }
}
