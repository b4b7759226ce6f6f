package com.ibm.rmi.iiop;

/**
 * Buffer sizes of the CDR output streams.
 */
public class CDRWriter {
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    /**
     * The default fragment size, which is also the size of a stream's first buffer.
     */
    public static int getDefaultBufferSize() {
        return DEFAULT_BUFFER_SIZE;
    }
}
