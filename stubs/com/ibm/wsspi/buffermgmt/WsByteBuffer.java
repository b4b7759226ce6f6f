/*
 * Stand-in for the application server's pooled byte buffer (outside code): a buffer over a
 * byte[] that can be released.
 */
package com.ibm.wsspi.buffermgmt;

public class WsByteBuffer {
    private byte[] data;

    public WsByteBuffer(byte[] data) {
        this.data = data;
    }

    public byte[] array() {
        return data;
    }

    public void release() {
        data = null;
    }
}
