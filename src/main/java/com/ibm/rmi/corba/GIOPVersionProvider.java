package com.ibm.rmi.corba;

/**
 * Whether wchar data may be sent and received in GIOP 1.0, where its encoding is undefined.
 */
public interface GIOPVersionProvider {
    boolean allowSendingGiop10Wchars();
    boolean allowReceivingGiop10Wchars();
}
