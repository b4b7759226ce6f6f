package com.ibm.rmi.util;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.omg.CORBA.SystemException;

/**
 * The ORB's delegate for javax.rmi.CORBA.Util, registered through javax.rmi.CORBA.UtilClass. The
 * RMI-IIOP calls are those of the glassfish util delegate; class loading and copying are this ORB's.
 */
public class UtilDelegateImpl extends com.sun.corba.ee.impl.javax.rmi.CORBA.Util {

    /**
     * Loads a class through the thread's context class loader, then the given loader.
     */
    public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(className, false, context);
            } catch (ClassNotFoundException e) {
                // try the given loader
            }
        }
        return Class.forName(className, false, loader != null ? loader : UtilDelegateImpl.class.getClassLoader());
    }

    /**
     * Copies a value by marshalling it on a stream of the ORB and reading it back; a remote
     * object is connected to the ORB instead.
     */
    public Object copyObject(Object obj, org.omg.CORBA.ORB orb) throws RemoteException {
        if (obj instanceof Remote)
            return com.sun.corba.ee.impl.util.Utility.autoConnect(obj, orb, true);
        try {
            org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
            out.write_value((Serializable) obj);
            return ((org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream()).read_value();
        } catch (SystemException e) {
            throw mapSystemException(e);
        }
    }
}
