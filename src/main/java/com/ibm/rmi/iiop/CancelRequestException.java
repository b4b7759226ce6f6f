package com.ibm.rmi.iiop;

/**
 * Thrown to a reader waiting for fragments of a request that the peer cancelled.
 */
public class CancelRequestException extends RuntimeException {
}
