/*
 * A GIOP MessageError carries only the 12-byte common header, since Message writes nothing more
 * for it.
 */
package com.ibm.rmi.iiop;

public class MessageErrorMessage extends Message {
    public MessageErrorMessage(byte major, byte minor) {
        super(major, minor);
        setType(GIOPMessageError);
    }
}
