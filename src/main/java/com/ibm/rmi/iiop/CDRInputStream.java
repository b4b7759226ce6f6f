package com.ibm.rmi.iiop;

import org.omg.CORBA.Any;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;

/**
 * A CDR input stream over a byte buffer.
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream implements CDRReader {
    protected ORB orb;

    public CDRInputStream(ORB orb, byte[] buf, int size) { this.orb = orb; }
    public CDRInputStream(ORB orb, byte[] buf, int size, int charCodeSet, int wcharCodeSet) { this.orb = orb; }
    public CDRInputStream(ORB orb, byte[] buf, int size, boolean littleEndian) { this.orb = orb; }
    public CDRInputStream(ORB orb, byte[] buf, int size, boolean littleEndian, int charCodeSet, int wcharCodeSet) { this.orb = orb; }

    public void setGIOPVersion(byte major, byte minor, boolean flag) { throw new NO_IMPLEMENT("pending"); }
    public void consumeEndian() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.ORB orb() { return orb; }

    public boolean read_boolean() { throw new NO_IMPLEMENT("pending"); }
    public char read_char() { throw new NO_IMPLEMENT("pending"); }
    public char read_wchar() { throw new NO_IMPLEMENT("pending"); }
    public byte read_octet() { throw new NO_IMPLEMENT("pending"); }
    public short read_short() { throw new NO_IMPLEMENT("pending"); }
    public short read_ushort() { throw new NO_IMPLEMENT("pending"); }
    public int read_long() { throw new NO_IMPLEMENT("pending"); }
    public int read_ulong() { throw new NO_IMPLEMENT("pending"); }
    public long read_longlong() { throw new NO_IMPLEMENT("pending"); }
    public long read_ulonglong() { throw new NO_IMPLEMENT("pending"); }
    public float read_float() { throw new NO_IMPLEMENT("pending"); }
    public double read_double() { throw new NO_IMPLEMENT("pending"); }
    public String read_string() { throw new NO_IMPLEMENT("pending"); }
    public String read_wstring() { throw new NO_IMPLEMENT("pending"); }
    public void read_boolean_array(boolean[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void read_char_array(char[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void read_wchar_array(char[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void read_octet_array(byte[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void read_short_array(short[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void read_ushort_array(short[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void read_long_array(int[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void read_ulong_array(int[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void read_longlong_array(long[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void read_ulonglong_array(long[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void read_float_array(float[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void read_double_array(double[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Object read_Object() { throw new NO_IMPLEMENT("pending"); }
    public TypeCode read_TypeCode() { throw new NO_IMPLEMENT("pending"); }
    public Any read_any() { throw new NO_IMPLEMENT("pending"); }
}
