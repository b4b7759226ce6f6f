/*
 * Plugin marker type declaring nothing beyond Plugin's init(ORB).
 */
package com.ibm.CORBA.iiop;

public interface AsynchronousServantPlugin extends Plugin {
}
