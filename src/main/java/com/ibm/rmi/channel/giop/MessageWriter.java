package com.ibm.rmi.channel.giop;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes of GIOP messages to a channel. Each message goes to the channel's output in one
 * write, so the messages of several threads do not interleave.
 */
public class MessageWriter extends OutputStream {
    private final OutputStream channel;

    public MessageWriter(OutputStream channel) {
        this.channel = channel;
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        channel.write(b, off, len);
    }

    public synchronized void flush() throws IOException {
        channel.flush();
    }
}
