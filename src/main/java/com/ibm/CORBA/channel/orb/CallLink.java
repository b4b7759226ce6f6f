/*
 * Declares one operation, destroy, which receives an Exception.
 */
package com.ibm.CORBA.channel.orb;

public interface CallLink {
    void destroy(Exception e);
}
