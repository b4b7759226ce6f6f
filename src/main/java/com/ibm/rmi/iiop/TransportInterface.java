/*
 * Starts, stops and describes the ORB's listeners; TransportManager implements it.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.Profile;

public interface TransportInterface {
    void initTransports();
    void shutdown();
    Profile getServerIIOPProfile();
    void createListener(int port);
    void destroyListener(int port);
}
