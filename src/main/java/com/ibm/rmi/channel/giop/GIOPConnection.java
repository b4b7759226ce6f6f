/*
 * Lets callers ask a GIOP connection whether it is busy.
 */
package com.ibm.rmi.channel.giop;

public interface GIOPConnection {
    boolean isBusy();
}
