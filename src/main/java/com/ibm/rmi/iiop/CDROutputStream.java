package com.ibm.rmi.iiop;

import org.omg.CORBA.Any;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;

/**
 * A CDR output stream into a growing byte buffer.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
    protected ORB orb;

    public CDROutputStream(ORB orb) { this.orb = orb; }
    public CDROutputStream(ORB orb, byte giopMajor, byte giopMinor) { this.orb = orb; }
    public CDROutputStream(ORB orb, int charCodeSet, int wcharCodeSet) { this.orb = orb; }

    public void putEndian() { throw new NO_IMPLEMENT("pending"); }
    public byte[] toByteArray() { throw new NO_IMPLEMENT("pending"); }
    public void releaseBuffer() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.ORB orb() { return orb; }

    public void write_boolean(boolean value) { throw new NO_IMPLEMENT("pending"); }
    public void write_char(char value) { throw new NO_IMPLEMENT("pending"); }
    public void write_wchar(char value) { throw new NO_IMPLEMENT("pending"); }
    public void write_octet(byte value) { throw new NO_IMPLEMENT("pending"); }
    public void write_short(short value) { throw new NO_IMPLEMENT("pending"); }
    public void write_ushort(short value) { throw new NO_IMPLEMENT("pending"); }
    public void write_long(int value) { throw new NO_IMPLEMENT("pending"); }
    public void write_ulong(int value) { throw new NO_IMPLEMENT("pending"); }
    public void write_longlong(long value) { throw new NO_IMPLEMENT("pending"); }
    public void write_ulonglong(long value) { throw new NO_IMPLEMENT("pending"); }
    public void write_float(float value) { throw new NO_IMPLEMENT("pending"); }
    public void write_double(double value) { throw new NO_IMPLEMENT("pending"); }
    public void write_string(String value) { throw new NO_IMPLEMENT("pending"); }
    public void write_wstring(String value) { throw new NO_IMPLEMENT("pending"); }
    public void write_boolean_array(boolean[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void write_char_array(char[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void write_wchar_array(char[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void write_octet_array(byte[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void write_short_array(short[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void write_ushort_array(short[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void write_long_array(int[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void write_ulong_array(int[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void write_longlong_array(long[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void write_ulonglong_array(long[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void write_float_array(float[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void write_double_array(double[] value, int offset, int length) { throw new NO_IMPLEMENT("pending"); }
    public void write_Object(org.omg.CORBA.Object value) { throw new NO_IMPLEMENT("pending"); }
    public void write_TypeCode(TypeCode value) { throw new NO_IMPLEMENT("pending"); }
    public void write_any(Any value) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.portable.InputStream create_input_stream() { throw new NO_IMPLEMENT("pending"); }
}
