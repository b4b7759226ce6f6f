package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

/**
 * The application's part of an object key.
 */
public class UserKeyImpl implements UserKey {
    private final byte[] key;

    public UserKeyImpl(byte[] key) {
        this.key = key;
    }

    public byte[] getBytes() {
        return key;
    }
}
