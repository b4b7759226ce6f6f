package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.TypeCodeImpl;

import java.math.BigDecimal;
import java.util.HashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IndirectionException;
import org.omg.CORBA.portable.StreamableValue;

/**
 * A CDR input stream over a byte buffer, in either byte order. Alignment is measured from
 * index 0 of the buffer, where a GIOP message stream keeps its header.
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream implements CDRReader, org.omg.CORBA.portable.ValueInputStream {
    protected ORB orb;
    protected byte[] buf;
    protected int index;
    /** The number of bytes of buf that hold data. */
    protected int size;
    protected boolean littleEndian;
    protected byte giopMajor = 1, giopMinor = 2;
    protected int charCodeSet, wcharCodeSet;
    /** The TypeCodes read so far in the current top-level TypeCode, by absolute position. */
    private HashMap typeCodes;
    /** Position of this encapsulation's index 0 in the stream that holds it. */
    private int base;
    /** Values, repository ids and codebases read so far, by position. */
    private HashMap values;
    /** Where the current chunk ends (the next read takes a chunk length there), or -1 outside chunks. */
    private int chunkEnd = -1;
    /** The number of chunked values being read, and the position of the innermost value's tag. */
    private int chunkLevel, valuePos;

    public CDRInputStream(ORB orb, byte[] buf, int size) { this(orb, buf, size, false, 0, 0); }
    public CDRInputStream(ORB orb, byte[] buf, int size, int charCodeSet, int wcharCodeSet) { this(orb, buf, size, false, charCodeSet, wcharCodeSet); }
    public CDRInputStream(ORB orb, byte[] buf, int size, boolean littleEndian) { this(orb, buf, size, littleEndian, 0, 0); }

    /**
     * Code sets given as 0 (not negotiated) are the ORB's native ones.
     */
    public CDRInputStream(ORB orb, byte[] buf, int size, boolean littleEndian, int charCodeSet, int wcharCodeSet) {
        this.orb = orb;
        this.buf = buf;
        this.size = size;
        this.littleEndian = littleEndian;
        this.charCodeSet = charCodeSet != 0 ? charCodeSet : orb.getCharEncoding();
        this.wcharCodeSet = wcharCodeSet != 0 ? wcharCodeSet : orb.getWCharEncoding();
    }

    /**
     * Sets the GIOP version that decides the wchar encoding. The flag is not used by this stream.
     */
    public void setGIOPVersion(byte major, byte minor, boolean flag) {
        giopMajor = major;
        giopMinor = minor;
    }

    public void consumeEndian() { littleEndian = read_octet() != 0; }
    public org.omg.CORBA.ORB orb() { return orb; }
    public int getPosition() { return index; }

    /**
     * Skips the padding to align and returns the index of the next size bytes.
     */
    protected final int take(int align, int size) {
        if (chunkEnd >= 0 && index >= chunkEnd)
            nextChunk();
        int pad = -index & (align - 1);
        if (index + pad + size > this.size)
            throw new MARSHAL("read beyond the end of the stream", 1229125446, CompletionStatus.COMPLETED_MAYBE);
        index += pad + size;
        return index - size;
    }

    private long get(int n) {
        int i = take(n, n);
        long v = 0;
        for (int k = 0; k < n; k++)
            v = v << 8 | buf[i + (littleEndian ? n - 1 - k : k)] & 0xff;
        return v;
    }

    private byte[] bytes(int n) {
        if (n < 0)
            throw new MARSHAL("negative length " + n, 1229125447, CompletionStatus.COMPLETED_MAYBE);
        byte[] b = new byte[n];
        read_octet_array(b, 0, n);
        return b;
    }

    public boolean read_boolean() { return read_octet() != 0; }
    public byte read_octet() { return buf[take(1, 1)]; }
    public short read_short() { return (short) get(2); }
    public short read_ushort() { return (short) get(2); }
    public int read_long() { return (int) get(4); }
    public int read_ulong() { return (int) get(4); }
    public long read_longlong() { return get(8); }
    public long read_ulonglong() { return get(8); }
    public float read_float() { return Float.intBitsToFloat((int) get(4)); }
    public double read_double() { return Double.longBitsToDouble(get(8)); }

    public char read_char() { return CodeSetMapping.decode(charCodeSet, buf, take(1, 1), 1).charAt(0); }

    public String read_string() {
        int n = read_ulong();
        return n == 0 ? "" : CodeSetMapping.decode(charCodeSet, bytes(n), 0, n - 1);
    }

    /**
     * True when wchar data takes the GIOP 1.0/1.1 form; GIOP 1.0 needs DisableOMG3681.
     */
    private boolean oldWide() {
        if (giopMajor == 1 && giopMinor == 0 && !orb.allowReceivingGiop10Wchars())
            throw new MARSHAL("wchar data cannot be received in GIOP 1.0", 1229125448, CompletionStatus.COMPLETED_NO);
        return giopMajor == 1 && giopMinor < 2;
    }

    public char read_wchar() {
        if (oldWide())
            return (char) read_ushort();
        int n = read_octet() & 0xff;
        String s = CodeSetMapping.decode(wcharCodeSet, bytes(n), 0, n);
        return s.isEmpty() ? 0 : s.charAt(0);
    }

    public String read_wstring() {
        int n = read_ulong();
        if (!oldWide())
            return CodeSetMapping.decode(wcharCodeSet, bytes(n), 0, n);
        char[] c = new char[Math.max(n - 1, 0)];
        read_wchar_array(c, 0, c.length);
        if (n > 0)
            read_ushort();
        return new String(c);
    }

    /**
     * Reads packed decimal digits up to the sign half-octet; the result has scale 0.
     */
    public BigDecimal read_fixed() {
        StringBuilder d = new StringBuilder();
        while (true) {
            int b = read_octet() & 0xff;
            d.append((char) ('0' + (b >> 4)));
            if ((b & 0xf) > 9)
                return new BigDecimal((b & 0xf) == 0xD ? "-" + d : d.toString());
            d.append((char) ('0' + (b & 0xf)));
        }
    }

    public void read_octet_array(byte[] value, int offset, int length) {
        if (length > 0)
            System.arraycopy(buf, take(1, length), value, offset, length);
    }

    public void read_boolean_array(boolean[] value, int offset, int length) { for (int i = 0; i < length; i++) value[offset + i] = read_boolean(); }
    public void read_char_array(char[] value, int offset, int length) { for (int i = 0; i < length; i++) value[offset + i] = read_char(); }
    public void read_wchar_array(char[] value, int offset, int length) { for (int i = 0; i < length; i++) value[offset + i] = read_wchar(); }
    public void read_short_array(short[] value, int offset, int length) { for (int i = 0; i < length; i++) value[offset + i] = read_short(); }
    public void read_ushort_array(short[] value, int offset, int length) { read_short_array(value, offset, length); }
    public void read_long_array(int[] value, int offset, int length) { for (int i = 0; i < length; i++) value[offset + i] = read_long(); }
    public void read_ulong_array(int[] value, int offset, int length) { read_long_array(value, offset, length); }
    public void read_longlong_array(long[] value, int offset, int length) { for (int i = 0; i < length; i++) value[offset + i] = read_longlong(); }
    public void read_ulonglong_array(long[] value, int offset, int length) { read_longlong_array(value, offset, length); }
    public void read_float_array(float[] value, int offset, int length) { for (int i = 0; i < length; i++) value[offset + i] = read_float(); }
    public void read_double_array(double[] value, int offset, int length) { for (int i = 0; i < length; i++) value[offset + i] = read_double(); }

    /**
     * Reads an IOR; null for the null reference, else a stub over it.
     */
    public org.omg.CORBA.Object read_Object() {
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
        ior.read(this);
        return ior.isNull() ? null : orb.IORToObject(ior);
    }

    public Any read_any() {
        Any a = orb.create_any();
        a.read_value(this, read_TypeCode());
        return a;
    }

    /**
     * Reads a TypeCode; indirections point back into the same top-level TypeCode.
     */
    public TypeCode read_TypeCode() {
        boolean top = typeCodes == null;
        if (top)
            typeCodes = new HashMap();
        try {
            return readTypeCode();
        } finally {
            if (top)
                typeCodes = null;
        }
    }

    private TypeCode readTypeCode() {
        int kind = read_long();
        int pos = base + getPosition() - 4;
        if (kind == -1) {
            TypeCode tc = (TypeCode) typeCodes.get(Integer.valueOf(pos + 4 + read_long()));
            if (tc == null)
                throw new MARSHAL("TypeCode indirection to nowhere", 1229125449, CompletionStatus.COMPLETED_MAYBE);
            return tc;
        }
        if (kind == TCKind._tk_string || kind == TCKind._tk_wstring)
            return new TypeCodeImpl(orb, kind, read_ulong());
        if (kind == TCKind._tk_fixed)
            return new TypeCodeImpl(orb, kind, read_ushort(), read_short());
        if (kind < TCKind._tk_objref || kind >= TCKind._tk_longlong && kind <= TCKind._tk_wchar)
            return TypeCodeImpl.get_primitive_tc(TCKind.from_int(kind));
        int n = read_ulong();
        int start = base + getPosition();
        CDRInputStream e = new CDRInputStream(orb, bytes(n), n, false, charCodeSet, wcharCodeSet);
        e.base = start;
        e.giopMajor = giopMajor;
        e.giopMinor = giopMinor;
        e.typeCodes = typeCodes;
        e.consumeEndian();
        TypeCode tc;
        if (kind == TCKind._tk_sequence || kind == TCKind._tk_array) {
            TypeCode content = e.readTypeCode();
            tc = new TypeCodeImpl(orb, kind, e.read_ulong(), content);
        } else {
            String id = e.read_string(), name = e.read_string();
            // stands for this TypeCode in its own members until the constructor below resolves it
            typeCodes.put(Integer.valueOf(pos), new TypeCodeImpl(orb, id));
            switch (kind) {
            case TCKind._tk_struct:
            case TCKind._tk_except:
                StructMember[] sm = new StructMember[e.read_ulong()];
                for (int i = 0; i < sm.length; i++)
                    sm[i] = new StructMember(e.read_string(), e.readTypeCode(), null);
                tc = new TypeCodeImpl(orb, kind, id, name, sm);
                break;
            case TCKind._tk_union:
                TypeCode d = e.readTypeCode();
                int def = e.read_long();
                UnionMember[] um = new UnionMember[e.read_ulong()];
                for (int i = 0; i < um.length; i++) {
                    Any label = orb.create_any();
                    label.read_value(e, d);
                    if (i == def)
                        label.insert_octet((byte) 0);
                    um[i] = new UnionMember(e.read_string(), label, e.readTypeCode(), null);
                }
                tc = new TypeCodeImpl(orb, kind, id, name, d, um);
                break;
            case TCKind._tk_enum:
                String[] names = new String[e.read_ulong()];
                for (int i = 0; i < names.length; i++)
                    names[i] = e.read_string();
                tc = new TypeCodeImpl(orb, kind, id, name, names);
                break;
            case TCKind._tk_alias:
            case TCKind._tk_value_box:
                tc = new TypeCodeImpl(orb, kind, id, name, e.readTypeCode());
                break;
            case TCKind._tk_value:
                short modifier = e.read_short();
                TypeCode concrete = e.readTypeCode();
                ValueMember[] vm = new ValueMember[e.read_ulong()];
                for (int i = 0; i < vm.length; i++)
                    vm[i] = new ValueMember(e.read_string(), "", id, "", e.readTypeCode(), null, e.read_short());
                tc = new TypeCodeImpl(orb, kind, id, name, modifier, concrete, vm);
                break;
            case TCKind._tk_objref:
            case TCKind._tk_native:
            case TCKind._tk_abstract_interface:
                tc = new TypeCodeImpl(orb, kind, id, name);
                break;
            default:
                throw new MARSHAL("unknown TypeCode kind " + kind, 1229125450, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        typeCodes.put(Integer.valueOf(pos), tc);
        return tc;
    }

    public java.io.Serializable read_value() { return readValue(null, null, null); }
    public java.io.Serializable read_value(Class clz) { return readValue(null, clz, null); }
    public java.io.Serializable read_value(String id) { return readValue(id, null, null); }
    public java.io.Serializable read_value(BoxedValueHelper helper) { return readValue(null, null, helper); }

    /**
     * Reads the state of a value whose header was read, into the value a ValueFactory made.
     */
    public java.io.Serializable read_value(java.io.Serializable v) {
        values.put(Integer.valueOf(valuePos), v);
        if (v instanceof CustomValue)
            ((CustomValue) v).unmarshal((org.omg.CORBA.DataInputStream) DataStreams.over(this, org.omg.CORBA.DataInputStream.class));
        else
            ((StreamableValue) v)._read(this);
        return v;
    }

    public java.lang.Object read_abstract_interface() { return read_boolean() ? read_Object() : read_value(); }
    public java.lang.Object read_abstract_interface(Class clz) { return read_boolean() ? read_Object(clz) : read_value(clz); }

    /**
     * Reads an IOR into a stub of the class given (an ObjectImpl with a public no-argument constructor).
     */
    public org.omg.CORBA.Object read_Object(Class clz) {
        org.omg.CORBA.Object o = read_Object();
        if (o == null || clz.isInstance(o))
            return o;
        try {
            org.omg.CORBA.portable.ObjectImpl stub = (org.omg.CORBA.portable.ObjectImpl) clz.getConstructor().newInstance();
            stub._set_delegate(((org.omg.CORBA.portable.ObjectImpl) o)._get_delegate());
            return stub;
        } catch (ReflectiveOperationException e) {
            throw new MARSHAL(e.toString(), 1229125454, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /** The partner's codebase, which a Java value whose class differs from the local one is read with. */
    protected org.omg.SendingContext.RunTime sender() { return null; }

    /**
     * Reads a value in the GIOP value encoding: a factory found by repository id reads an IDL
     * value, a boxed value helper a boxed one, the ValueHandler a Java value (RMI: id). Ids and
     * expected types given stand in for the ones the header leaves out.
     */
    private java.io.Serializable readValue(String id, Class clz, BoxedValueHelper helper) {
        int end = chunkEnd;
        chunkEnd = -1;
        int tag = read_long();
        if (end >= 0 && index - 4 >= end && tag > 0 && tag < 0x7fffff00) {
            end = index + tag;
            tag = read_long();
        }
        chunkEnd = end;
        if (values == null)
            values = new HashMap();
        if (tag == 0)
            return null;
        int pos = index - 4;
        if (tag == -1) {
            pos = index;
            pos += read_long();
            java.lang.Object v = values.get(Integer.valueOf(pos));
            if (v == null)
                throw new IndirectionException(pos);
            return (java.io.Serializable) v;
        }
        if (tag < 0x7fffff00)
            throw new MARSHAL("no value tag: " + tag, 1229125452, CompletionStatus.COMPLETED_MAYBE);
        chunkEnd = -1;
        String codebase = (tag & 1) != 0 ? readId() : null;
        String[] ids = new String[(tag & 6) == 6 ? read_long() : (tag & 6) >> 1];
        for (int i = 0; i < ids.length; i++)
            ids[i] = readId();
        javax.rmi.CORBA.ValueHandler vh = javax.rmi.CORBA.Util.createValueHandler();
        if (ids.length == 0)
            ids = new String[] { id != null ? id : helper != null ? helper.get_id() : vh.getRMIRepositoryID(clz) };
        boolean chunked = (tag & 8) != 0;
        if (chunked) {
            chunkLevel++;
            chunkEnd = index;
        }
        int outer = valuePos;
        valuePos = pos;
        java.io.Serializable v = null;
        for (int i = 0; helper == null && v == null && i < ids.length; i++) {
            if (ids[i].startsWith("RMI:")) {
                Class c = com.ibm.rmi.util.Utility.loadClass(ids[i], codebase);
                v = c.isEnum() ? Enum.valueOf(c, read_string())
                    : vh.readValue(this, pos, c, ids[i], ids[i].equals(vh.getRMIRepositoryID(c)) ? null : sender());
            } else {
                try {
                    v = orb.lookup_value_factory(ids[i]).read_value(this);
                } catch (org.omg.CORBA.BAD_PARAM e) {
                    helper = com.ibm.rmi.util.Utility.boxedHelper(com.ibm.rmi.util.Utility.className(ids[i]), codebase);
                    if (helper == null && i == ids.length - 1)
                        throw new MARSHAL(e.getMessage(), 1330446337, CompletionStatus.COMPLETED_MAYBE);
                }
            }
        }
        if (helper != null)
            v = helper.read_value(this);
        values.put(Integer.valueOf(pos), v);
        if (chunked)
            endValue(chunkLevel--);
        chunkEnd = end >= 0 ? index : -1;
        valuePos = outer;
        return v;
    }

    /** A repository id or codebase, or an indirection to one read before. */
    private String readId() {
        int at = read_long();
        if (at == -1) {
            at = index;
            String s = (String) values.get(Integer.valueOf(at + read_long()));
            if (s == null)
                throw new MARSHAL("repository id indirection to nowhere", 1229125449, CompletionStatus.COMPLETED_MAYBE);
            return s;
        }
        index -= 4;
        at = index;
        String s = read_string();
        values.put(Integer.valueOf(at), s);
        return s;
    }

    /**
     * Reads the header of a chunked value nested in the one being read, which stream format 2
     * puts the custom state of a Java value in; what is left of the current chunk is skipped.
     */
    public void start_value() {
        index = Math.max(index, chunkEnd);
        chunkEnd = -1;
        int tag = read_long();
        if ((tag & 1) != 0)
            readId();
        for (int n = (tag & 6) == 6 ? read_long() : (tag & 6) >> 1; n > 0; n--)
            readId();
        chunkLevel++;
        chunkEnd = index;
    }

    /** Reads up to the end of the innermost chunked value. */
    public void end_value() {
        endValue(chunkLevel--);
        chunkEnd = index;
    }

    private void nextChunk() {
        chunkEnd = -1;
        int n = read_long();
        if (n <= 0 || n >= 0x7fffff00)
            throw new MARSHAL("no chunk length: " + n, 1229125453, CompletionStatus.COMPLETED_MAYBE);
        chunkEnd = index + n;
    }

    /**
     * Skips what is left of a chunked value at this nesting level (state a truncated value does
     * not read) up to its end tag; an end tag that also ends outer values is left for them.
     */
    private void endValue(int level) {
        while (true) {
            index = Math.max(index, chunkEnd);
            chunkEnd = -1;
            int tag = read_long();
            if (tag < 0) {
                if (-tag < level)
                    index -= 4;
                return;
            }
            if (tag < 0x7fffff00) {
                chunkEnd = index + tag;
            } else {
                index -= 4;
                read_value();
            }
        }
    }
}
