/*
 * Declares no members; implementing it only marks a type as one.
 */
package com.ibm.rmi.channel.giop;

public interface GIOPClientLink {
}
