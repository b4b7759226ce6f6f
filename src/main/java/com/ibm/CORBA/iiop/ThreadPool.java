/*
 * Plugin that runs a Runnable on a worker thread and can be cleaned up.
 */
package com.ibm.CORBA.iiop;

public interface ThreadPool extends Plugin {
    void startWorkerThread(Runnable work);
    void cleanup();
}
