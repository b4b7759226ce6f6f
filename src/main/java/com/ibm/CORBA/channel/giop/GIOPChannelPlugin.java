/*
 * Marker plugin type that adds nothing to Plugin's single init(ORB) hook.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.Plugin;

public interface GIOPChannelPlugin extends Plugin {
}
