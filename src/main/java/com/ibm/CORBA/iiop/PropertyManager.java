/*
 * Gets and sets named properties, and override hands a name to another PropertyManager.
 */
package com.ibm.CORBA.iiop;

public interface PropertyManager {
    String getProperty(String name);
    boolean setProperty(String name, String value);
    void override(String name, PropertyManager newOwner);
}
