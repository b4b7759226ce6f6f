/*
 * Lets a caller detect a NEEDS_ADDRESSING_MODE reply and read the requested disposition.
 */
package com.ibm.rmi.iiop;

public interface ClientResponseReader {
    boolean isNeedsAddressingMode();
    short getAddressingDisposition();
}
