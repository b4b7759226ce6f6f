package com.ibm.rmi.channel.giop;

import java.io.OutputStream;

/**
 * Writes the bytes of GIOP messages to a channel.
 */
public class MessageWriter extends OutputStream {
    public void write(int b) {
        throw new org.omg.CORBA.NO_IMPLEMENT("pending");
    }
}
