/*
 * Abstract CORBA 2.3 output stream that adds putEndian, byte-array export and buffer release.
 */
package com.ibm.CORBA.iiop;

public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
    public abstract void putEndian();
    public abstract byte[] toByteArray();
    public abstract void releaseBuffer();
}
