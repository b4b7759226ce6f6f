/*
 * Pairs a GIOP service context id with its data array; getContextData hands out the stored array
 * itself, not a copy.
 */
package com.ibm.rmi;

/**
 * A GIOP service context: its id and its encapsulated data.
 */
public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {
    private final int id;
    private final byte[] data;

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public byte[] getContextData() {
        return data;
    }

    public String toString() {
        // A null data array is reported as 0 bytes.
        return "ServiceContext(id=" + id + ", " + (data == null ? 0 : data.length) + " bytes)";
    }
}
