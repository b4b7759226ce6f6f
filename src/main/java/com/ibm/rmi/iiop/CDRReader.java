package com.ibm.rmi.iiop;

/**
 * The reading side of a CDR stream, as IORs and GIOP messages unmarshal themselves.
 */
public interface CDRReader {
}
