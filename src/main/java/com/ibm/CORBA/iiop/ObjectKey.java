package com.ibm.CORBA.iiop;

public interface ObjectKey {
    int getServerId();
    byte[] getBytes();
}
