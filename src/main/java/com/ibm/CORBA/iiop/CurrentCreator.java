/*
 * Factory with one method that returns an org.omg.CORBA.Current.
 */
package com.ibm.CORBA.iiop;

public interface CurrentCreator {
    org.omg.CORBA.Current create_current();
}
