package com.ibm.rmi.channel.giop;

import java.io.InputStream;

/**
 * Reads the bytes of GIOP messages delivered by a channel.
 */
public class MessageReader extends InputStream {
    public int read() {
        throw new org.omg.CORBA.NO_IMPLEMENT("pending");
    }
}
