package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.WStringValueHelper;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

/**
 * A CDR output stream into a growing byte buffer. It writes big-endian; alignment is measured
 * from index 0 of the buffer, where a GIOP message stream keeps its header.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream implements org.omg.CORBA.portable.ValueOutputStream {
    private static final String CLASS = CDROutputStream.class.getName();
    protected ORB orb;
    protected byte[] buf;
    protected int index;
    protected byte giopMajor = 1, giopMinor = 2;
    protected int charCodeSet, wcharCodeSet;
    /** Absolute positions of the TypeCodes written so far in the current top-level TypeCode. */
    private HashMap typeCodes;
    /** Position of this encapsulation's index 0 in the stream that holds it. */
    private int base;
    /** Values, and repository ids and codebases, written so far in this stream, with their positions. */
    private IdentityHashMap values;
    private HashMap ids;
    /** The number of chunked values being written; where the open chunk's length goes, or -1. */
    private int chunkLevel;
    int chunk = -1;
    /** Position of buf[0] in the whole message, once parts of it were sent. */
    int shift;

    public CDROutputStream(ORB orb) {
        this(orb, orb.getCharEncoding(), orb.getWCharEncoding());
    }

    public CDROutputStream(ORB orb, byte giopMajor, byte giopMinor) {
        this(orb);
        this.giopMajor = giopMajor;
        this.giopMinor = giopMinor;
    }

    public CDROutputStream(ORB orb, int charCodeSet, int wcharCodeSet) {
        this.orb = orb;
        this.charCodeSet = charCodeSet != 0 ? charCodeSet : orb.getCharEncoding();
        this.wcharCodeSet = wcharCodeSet != 0 ? wcharCodeSet : orb.getWCharEncoding();
        BufferPool pool = orb.getBufferPool();
        buf = pool != null ? pool.getBuffer() : new byte[CDRWriter.getDefaultBufferSize()];
    }

    public org.omg.CORBA.ORB orb() { return orb; }

    public int getPosition() { return index; }

    /**
     * Pads to align and makes room for size more bytes, calling grow when the buffer is full.
     */
    protected final void reserve(int align, int size) {
        if (chunkLevel > 0 && chunk < 0)
            startChunk();
        int pad = -index & (align - 1);
        if (index + pad + size > end()) {
            grow(align, size);
            pad = -index & (align - 1);
        }
        while (pad-- > 0)
            buf[index++] = 0;
    }

    /**
     * Called when the next aligned size bytes do not fit; afterwards they must fit at index.
     * This enlarges the buffer; a fragmenting stream sends what it has instead.
     */
    protected void grow(int align, int size) {
        byte[] old = buf;
        buf = Arrays.copyOf(old, Math.max(old.length * 2, index + size + 8));
        BufferPool pool = orb.getBufferPool();
        if (pool != null)
            pool.releaseBuffer(old);
    }

    /** Where the current part of the message must end: the buffer's length here. */
    protected int end() { return buf.length; }

    private void put(long v, int n) {
        reserve(n, n);
        for (int k = n - 1; k >= 0; k--)
            buf[index++] = (byte) (v >>> (8 * k));
    }

    public void putEndian() { write_boolean(false); }

    public byte[] toByteArray() { return Arrays.copyOf(buf, index); }

    public void releaseBuffer() {
        BufferPool pool = orb.getBufferPool();
        if (pool != null && buf != null)
            pool.releaseBuffer(buf);
        buf = null;
    }

    /**
     * An input stream over the bytes written so far, with this stream's ORB, version and code sets.
     */
    public org.omg.CORBA.portable.InputStream create_input_stream() {
        CDRInputStream in = new CDRInputStream(orb, toByteArray(), index, charCodeSet, wcharCodeSet);
        in.setGIOPVersion(giopMajor, giopMinor, false);
        return in;
    }

    public void write_boolean(boolean value) { write_octet(value ? (byte) 1 : 0); }
    public void write_octet(byte value) { put(value, 1); }
    public void write_short(short value) { put(value, 2); }
    public void write_ushort(short value) { put(value, 2); }
    public void write_long(int value) { put(value, 4); }
    public void write_ulong(int value) { put(value, 4); }
    public void write_longlong(long value) { put(value, 8); }
    public void write_ulonglong(long value) { put(value, 8); }
    public void write_float(float value) { put(Float.floatToIntBits(value), 4); }
    public void write_double(double value) { put(Double.doubleToLongBits(value), 8); }

    public void write_char(char value) {
        byte[] b = CodeSetMapping.encode(charCodeSet, String.valueOf(value));
        if (b.length != 1)
            throw new org.omg.CORBA.DATA_CONVERSION("char needs " + b.length + " octets", 1330446337, CompletionStatus.COMPLETED_NO);
        write_octet(b[0]);
    }

    public void write_string(String value) {
        byte[] b = CodeSetMapping.encode(charCodeSet, value);
        write_ulong(b.length + 1);
        write_octet_array(b, 0, b.length);
        write_octet((byte) 0);
    }

    /**
     * True when wchar data takes the GIOP 1.0/1.1 form; GIOP 1.0 needs DisableOMG3681.
     */
    private boolean oldWide() {
        if (giopMajor == 1 && giopMinor == 0 && !orb.allowSendingGiop10Wchars())
            throw new MARSHAL("wchar data cannot be sent in GIOP 1.0", 1229125444, CompletionStatus.COMPLETED_NO);
        return giopMajor == 1 && giopMinor < 2;
    }

    public void write_wchar(char value) {
        if (oldWide()) {
            write_ushort((short) value);
            return;
        }
        byte[] b = CodeSetMapping.encode(wcharCodeSet, String.valueOf(value));
        write_octet((byte) b.length);
        write_octet_array(b, 0, b.length);
    }

    public void write_wstring(String value) {
        if (oldWide()) {
            write_ulong(value.length() + 1);
            for (int i = 0; i < value.length(); i++)
                write_ushort((short) value.charAt(i));
            write_ushort((short) 0);
            return;
        }
        byte[] b = CodeSetMapping.encode(wcharCodeSet, value);
        write_ulong(b.length);
        write_octet_array(b, 0, b.length);
    }

    /**
     * Writes value as fixed<digits,scale>: packed decimal digits, then the sign half-octet.
     */
    public void write_fixed(BigDecimal value, short digits, short scale) {
        String d = value.setScale(scale).unscaledValue().abs().toString();
        int n = (digits | 1) + 1;
        byte[] b = new byte[n / 2];
        for (int i = 0; i < d.length(); i++) {
            int pos = n - 2 - i;
            b[pos / 2] |= (d.charAt(d.length() - 1 - i) - '0') << (pos % 2 == 0 ? 4 : 0);
        }
        b[b.length - 1] |= value.signum() < 0 ? 0xD : 0xC;
        write_octet_array(b, 0, b.length);
    }

    public void write_fixed(BigDecimal value) {
        BigDecimal v = value.setScale(Math.max(value.scale(), 0));
        write_fixed(v, (short) Math.max(v.precision(), v.scale()), (short) v.scale());
    }

    public void write_octet_array(byte[] value, int offset, int length) {
        while (length > 0) {
            reserve(1, 1);
            int n = Math.min(length, end() - index);
            System.arraycopy(value, offset, buf, index, n);
            index += n;
            offset += n;
            length -= n;
        }
    }

    public void write_boolean_array(boolean[] value, int offset, int length) { for (int i = 0; i < length; i++) write_boolean(value[offset + i]); }
    public void write_char_array(char[] value, int offset, int length) { for (int i = 0; i < length; i++) write_char(value[offset + i]); }
    public void write_wchar_array(char[] value, int offset, int length) { for (int i = 0; i < length; i++) write_wchar(value[offset + i]); }
    public void write_short_array(short[] value, int offset, int length) { for (int i = 0; i < length; i++) write_short(value[offset + i]); }
    public void write_ushort_array(short[] value, int offset, int length) { write_short_array(value, offset, length); }
    public void write_long_array(int[] value, int offset, int length) { for (int i = 0; i < length; i++) write_long(value[offset + i]); }
    public void write_ulong_array(int[] value, int offset, int length) { write_long_array(value, offset, length); }
    public void write_longlong_array(long[] value, int offset, int length) { for (int i = 0; i < length; i++) write_longlong(value[offset + i]); }
    public void write_ulonglong_array(long[] value, int offset, int length) { write_longlong_array(value, offset, length); }
    public void write_float_array(float[] value, int offset, int length) { for (int i = 0; i < length; i++) write_float(value[offset + i]); }
    public void write_double_array(double[] value, int offset, int length) { for (int i = 0; i < length; i++) write_double(value[offset + i]); }

    /**
     * Writes the object's IOR (connecting a servant first); the null IOR for null.
     */
    public void write_Object(org.omg.CORBA.Object value) {
        (value == null ? com.ibm.rmi.IOR.NULL : orb.objectToIOR(value)).write(this);
    }

    public void write_any(Any value) {
        write_TypeCode(value.type());
        value.write_value(this);
    }

    /**
     * Writes a TypeCode; a TypeCode met again inside the same top-level TypeCode (a repeated or
     * recursive one) is written as an indirection to its first occurrence.
     */
    public void write_TypeCode(TypeCode tc) {
        boolean top = typeCodes == null;
        if (top)
            typeCodes = new HashMap();
        try {
            writeTypeCode(tc);
        } catch (org.omg.CORBA.UserException e) {
            Trc.ffdc(e, CLASS, "write_TypeCode:1");
            throw new BAD_TYPECODE(e.toString(), 1229125445, CompletionStatus.COMPLETED_NO);
        } finally {
            if (top)
                typeCodes = null;
        }
    }

    private void writeTypeCode(TypeCode tc) throws org.omg.CORBA.UserException {
        Integer at = (Integer) typeCodes.get(tc);
        if (at != null) {
            write_long(-1);
            write_long(at.intValue() - base - getPosition());
            return;
        }
        int kind = tc.kind().value();
        write_long(kind);
        if (kind == TCKind._tk_string || kind == TCKind._tk_wstring) {
            write_ulong(tc.length());
            return;
        }
        if (kind == TCKind._tk_fixed) {
            write_ushort(tc.fixed_digits());
            write_short(tc.fixed_scale());
            return;
        }
        if (kind < TCKind._tk_objref || kind >= TCKind._tk_longlong && kind <= TCKind._tk_wchar)
            return;
        typeCodes.put(tc, Integer.valueOf(base + getPosition() - 4));
        CDROutputStream e = new CDROutputStream(orb, charCodeSet, wcharCodeSet);
        e.giopMajor = giopMajor;
        e.giopMinor = giopMinor;
        e.typeCodes = typeCodes;
        e.base = base + getPosition() + 4;
        e.putEndian();
        if (kind == TCKind._tk_sequence || kind == TCKind._tk_array) {
            e.writeTypeCode(tc.content_type());
            e.write_ulong(tc.length());
        } else {
            e.write_string(tc.id());
            e.write_string(tc.name());
            if (kind == TCKind._tk_union) {
                e.writeTypeCode(tc.discriminator_type());
                e.write_long(tc.default_index());
            } else if (kind == TCKind._tk_value) {
                e.write_short(tc.type_modifier());
                // a value type without a concrete base has the nil TypeCode there, tk_null on the wire
                TypeCode base = tc.concrete_base_type();
                e.writeTypeCode(base != null ? base : orb.get_primitive_tc(TCKind.tk_null));
            } else if (kind == TCKind._tk_alias || kind == TCKind._tk_value_box)
                e.writeTypeCode(tc.content_type());
            boolean members = kind == TCKind._tk_struct || kind == TCKind._tk_except || kind == TCKind._tk_union
                || kind == TCKind._tk_enum || kind == TCKind._tk_value;
            int count = members ? tc.member_count() : 0;
            if (members)
                e.write_ulong(count);
            for (int i = 0; i < count; i++) {
                if (kind == TCKind._tk_union) {
                    Any label = tc.member_label(i);
                    if (i == tc.default_index()) {
                        label = orb.create_any();
                        label.read_value(new CDRInputStream(orb, new byte[8], 8), tc.discriminator_type());
                    }
                    label.write_value(e);
                }
                e.write_string(tc.member_name(i));
                if (kind != TCKind._tk_enum)
                    e.writeTypeCode(tc.member_type(i));
                if (kind == TCKind._tk_value)
                    e.write_short(tc.member_visibility(i));
            }
        }
        write_ulong(e.index);
        write_octet_array(e.buf, 0, e.index);
        e.releaseBuffer();
    }

    public void write_value(java.io.Serializable v) { writeValue(v, null, null); }
    public void write_value(java.io.Serializable v, Class clz) { writeValue(v, null, null); }
    public void write_value(java.io.Serializable v, String id) { writeValue(v, id, null); }
    public void write_value(java.io.Serializable v, BoxedValueHelper helper) { writeValue(v, null, helper); }

    public void write_abstract_interface(java.lang.Object v) {
        boolean ref = v instanceof org.omg.CORBA.Object;
        write_boolean(ref);
        if (ref)
            write_Object((org.omg.CORBA.Object) v);
        else
            write_value((java.io.Serializable) v);
    }

    private int pos() { return index + shift; }

    /**
     * Writes a value in the GIOP value encoding: null, an indirection to the same value written
     * before, or a value tag, codebase and repository ids, the state, and the end tag when the
     * value is chunked (truncatable, custom, or nested in a chunked value). The state of a Java
     * value is written by the ValueHandler; an enum's is its name.
     */
    private void writeValue(java.io.Serializable v, String id, BoxedValueHelper helper) {
        Integer at = values == null || v == null ? null : (Integer) values.get(v);
        if (v == null || at != null) {
            write_long(v == null ? 0 : -1);
            if (v != null)
                write_long(at.intValue() - pos());
            return;
        }
        if (values == null) {
            values = new IdentityHashMap();
            ids = new HashMap();
        }
        javax.rmi.CORBA.ValueHandler vh = null;
        java.io.Serializable original = v;
        String[] names;
        boolean chunked = chunkLevel > 0;
        if (helper == null && v instanceof String)
            helper = new WStringValueHelper();
        else if (helper == null && v instanceof IDLEntity && !(v instanceof StreamableValue || v instanceof CustomValue))
            helper = com.ibm.rmi.util.Utility.boxedHelper(v.getClass().getName(), null);
        if (helper != null)
            names = new String[] { helper.get_id() };
        else if (v instanceof ValueBase) {
            names = ((ValueBase) v)._truncatable_ids();
            chunked |= names.length > 1 || v instanceof CustomValue;
        } else {
            vh = javax.rmi.CORBA.Util.createValueHandler();
            v = vh.writeReplace(v);
            names = new String[] { vh.getRMIRepositoryID(v instanceof Enum ? ((Enum) v).getDeclaringClass() : v.getClass()) };
            chunked |= vh.isCustomMarshaled(v.getClass());
        }
        if (id != null && names.length == 1)
            names = new String[] { id };
        String codebase = orb.getCodebaseURLEnabled() ? javax.rmi.CORBA.Util.getCodebase(v.getClass()) : null;
        int level = chunkLevel;
        endChunk();
        chunkLevel = 0;
        reserve(4, 4);
        values.put(original, Integer.valueOf(pos()));
        values.put(v, Integer.valueOf(pos()));
        write_long(0x7fffff00 | (codebase != null ? 1 : 0) | (names.length > 1 ? 6 : 2) | (chunked ? 8 : 0));
        if (codebase != null)
            writeId(codebase);
        if (names.length > 1)
            write_long(names.length);
        for (int i = 0; i < names.length; i++)
            writeId(names[i]);
        chunkLevel = chunked ? level + 1 : 0;
        if (helper != null)
            helper.write_value(this, v);
        else if (v instanceof Enum)
            write_string(((Enum) v).name());
        else if (vh != null)
            ((javax.rmi.CORBA.ValueHandlerMultiFormat) vh).writeValue(this, v, streamFormat());
        else if (v instanceof CustomValue)
            ((CustomValue) v).marshal((org.omg.CORBA.DataOutputStream) DataStreams.over(this, org.omg.CORBA.DataOutputStream.class));
        else
            ((StreamableValue) v)._write(this);
        if (chunked)
            end_value();
    }

    /** The stream format of the custom state of Java values: 1, or the partner's 2 where known. */
    protected byte streamFormat() { return 1; }

    /**
     * Starts a chunked value of the id inside the chunked value being written: stream format 2
     * puts the custom state of a Java value there.
     */
    public void start_value(String id) {
        endChunk();
        int level = chunkLevel;
        chunkLevel = 0;
        write_long(0x7fffff0a);
        writeId(id);
        chunkLevel = level + 1;
    }

    /** Ends the innermost chunked value. */
    public void end_value() {
        endChunk();
        int level = chunkLevel;
        chunkLevel = 0;
        write_long(-level);
        chunkLevel = level - 1;
    }

    /** A repository id or codebase; one written before in this stream becomes an indirection. */
    private void writeId(String s) {
        Integer at = (Integer) ids.get(s);
        reserve(4, 4);
        if (at != null) {
            write_long(-1);
            write_long(at.intValue() - pos());
        } else {
            ids.put(s, Integer.valueOf(pos()));
            write_string(s);
        }
    }

    private void startChunk() {
        int level = chunkLevel;
        chunkLevel = 0;
        write_long(0);
        chunk = index - 4;
        chunkLevel = level;
    }

    /** Sets the length of the open chunk. */
    private void endChunk() {
        for (int k = 0; chunk >= 0 && k < 4; k++)
            buf[chunk + k] = (byte) ((index - chunk - 4) >>> (24 - 8 * k));
        chunk = -1;
    }
}
