/*
 * Abstract CORBA 2.3 input stream that adds one hook, consumeEndian.
 */
package com.ibm.CORBA.iiop;

public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
    public abstract void consumeEndian();
}
