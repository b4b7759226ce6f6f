/*
 * Stand-in for the application server's buffer pool manager (outside code): wraps byte arrays
 * in WsByteBuffers.
 */
package com.ibm.ws.buffermgmt.impl;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

public class WsByteBufferPoolManagerImpl {
    private static final WsByteBufferPoolManagerImpl ref = new WsByteBufferPoolManagerImpl();

    public static WsByteBufferPoolManagerImpl getRef() {
        return ref;
    }

    public WsByteBuffer wrap(byte[] data) {
        return new WsByteBuffer(data);
    }
}
