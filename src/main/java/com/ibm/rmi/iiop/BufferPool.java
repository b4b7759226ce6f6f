package com.ibm.rmi.iiop;

import java.util.LinkedList;

/**
 * A pool of byte buffers of one size, holding at most maxBuffers free ones.
 */
public class BufferPool {
    private final int bufferSize;
    private final int maxBuffers;
    private final LinkedList free = new LinkedList();

    public BufferPool(String name, int bufferSize, int maxBuffers) {
        this.bufferSize = bufferSize;
        this.maxBuffers = maxBuffers;
    }

    public synchronized byte[] getBuffer() {
        return free.isEmpty() ? new byte[bufferSize] : (byte[]) free.removeFirst();
    }

    public synchronized void releaseBuffer(byte[] buf) {
        if (buf.length == bufferSize && free.size() < maxBuffers)
            free.addFirst(buf);
    }
}
