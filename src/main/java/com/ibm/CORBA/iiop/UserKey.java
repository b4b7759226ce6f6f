/*
 * The user part of an object key, exposed as its bytes.
 */
package com.ibm.CORBA.iiop;

public interface UserKey {
    byte[] getBytes();
}
