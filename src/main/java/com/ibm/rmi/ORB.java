package com.ibm.rmi;

import com.ibm.rmi.iiop.TransportInterface;

/**
 * The transport-level contract of the ORB implementation.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {

    /** Reads the interoperability settings at the end of property parsing. */
    protected Interop interop = new Interop();

    public abstract TransportInterface getTransport();

    public abstract void setTransportMode();

    public abstract boolean useChannelFramework();

    protected abstract String getProperty(String name);

    /** The ORB's native code sets, as its profiles advertise them. */
    protected abstract com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo();

    /**
     * The properties that the ORB reads only when it needs them (comm trace, exception details);
     * reading them here at init marks them as parsed.
     */
    protected class Interop {
        private final String[] names = { "com.ibm.CORBA.CommTrace", "com.ibm.CORBA.CommTraceSplit",
                                         "com.ibm.CORBA.ShortExceptionDetails" };

        public void readProperties() {
            for (int i = 0; i < names.length; i++)
                getProperty(names[i]);
        }
    }
}
