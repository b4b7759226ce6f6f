/*
 * Stand-in for the application server's buffer utilities (outside code).
 */
package com.ibm.wsspi.buffermgmt;

import java.io.ByteArrayOutputStream;

public class WsByteBufferUtils {

    public static void releaseBufferArray(WsByteBuffer[] buffers) {
        if (buffers == null)
            return;
        for (int i = 0; i < buffers.length; i++)
            if (buffers[i] != null)
                buffers[i].release();
    }

    /**
     * The contents of the buffers joined in order.
     */
    public static byte[] asByteArray(WsByteBuffer[] buffers) {
        if (buffers == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < buffers.length; i++)
            if (buffers[i] != null && buffers[i].array() != null)
                out.write(buffers[i].array(), 0, buffers[i].array().length);
        return out.toByteArray();
    }
}
