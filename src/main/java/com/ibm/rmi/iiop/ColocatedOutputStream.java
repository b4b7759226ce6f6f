package com.ibm.rmi.iiop;

/**
 * An output stream for calls between objects of the same ORB.
 */
public class ColocatedOutputStream extends CDROutputStream {
    public ColocatedOutputStream(ORB orb, FragmentObserver observer, ClassLoader readerClassLoader) {
        super(orb);
    }
}
