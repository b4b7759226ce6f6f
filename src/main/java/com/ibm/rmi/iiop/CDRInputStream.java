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

/**
 * A CDR input stream over a byte buffer, in either byte order. Alignment is measured from
 * index 0 of the buffer, where a GIOP message stream keeps its header.
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream implements CDRReader {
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
        int pad = -index & (align - 1);
        if (index + pad + size > this.size) {
            underflow(align, size);
            pad = -index & (align - 1);
        }
        index += pad + size;
        return index - size;
    }

    /**
     * Called when the next aligned size bytes are not in the buffer; afterwards they must be at
     * index. A fragmented message reads its next fragment here.
     */
    protected void underflow(int align, int size) {
        throw new MARSHAL("read beyond the end of the stream", 1229125446, CompletionStatus.COMPLETED_MAYBE);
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
        while (length > 0) {
            int n = Math.max(1, Math.min(length, size - index));
            System.arraycopy(buf, take(1, n), value, offset, n);
            offset += n;
            length -= n;
        }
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
}
