package com.ibm.CORBA.iiop;

/**
 * A class loaded through com.ibm.CORBA.ORBPluginClass.&lt;class&gt;.
 */
public interface Plugin {
    /**
     * Called once when the ORB initialises the plugin.
     */
    void init(ORB orb);
}
