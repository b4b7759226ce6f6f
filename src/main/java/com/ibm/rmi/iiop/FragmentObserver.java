/*
 * A type with no methods that the colocated output stream's constructor accepts.
 */
package com.ibm.rmi.iiop;

public interface FragmentObserver {
}
