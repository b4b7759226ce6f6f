package com.ibm.rmi.channel.giop;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;

/**
 * Reads the bytes of GIOP messages delivered by a channel: the channel adds each message it has
 * framed, and the connection reads them in turn.
 */
public class MessageReader extends InputStream {
    private byte[] data = new byte[0];
    private int pos;

    /**
     * Adds a whole message behind the bytes not read yet.
     */
    public synchronized void add(byte[] message) {
        byte[] rest = Arrays.copyOfRange(data, pos, data.length + message.length);
        System.arraycopy(message, 0, rest, data.length - pos, message.length);
        data = rest;
        pos = 0;
        notifyAll();
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        read(b, 0, 1);
        return b[0] & 0xff;
    }

    /**
     * Reads what has been added, waiting while nothing is there.
     */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        while (pos == data.length) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        int n = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, b, off, n);
        pos += n;
        return n;
    }
}
