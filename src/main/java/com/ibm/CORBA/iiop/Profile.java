/*
 * IOR profile view that yields its ObjectKey; ServerDelegate reads keys from profiles through it.
 */
package com.ibm.CORBA.iiop;

public interface Profile {
    ObjectKey getObjectKeyObject();
}
