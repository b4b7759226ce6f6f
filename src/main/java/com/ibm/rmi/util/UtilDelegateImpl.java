package com.ibm.rmi.util;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB's delegate for javax.rmi.CORBA.Util, registered through javax.rmi.CORBA.UtilClass.
 */
public class UtilDelegateImpl implements javax.rmi.CORBA.UtilDelegate {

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

    public java.rmi.RemoteException mapSystemException(org.omg.CORBA.SystemException a0) { throw new NO_IMPLEMENT("pending"); }
    public void writeAny(org.omg.CORBA.portable.OutputStream a0, java.lang.Object a1) { throw new NO_IMPLEMENT("pending"); }
    public java.lang.Object readAny(org.omg.CORBA.portable.InputStream a0) { throw new NO_IMPLEMENT("pending"); }
    public void writeRemoteObject(org.omg.CORBA.portable.OutputStream a0, java.lang.Object a1) { throw new NO_IMPLEMENT("pending"); }
    public void writeAbstractObject(org.omg.CORBA.portable.OutputStream a0, java.lang.Object a1) { throw new NO_IMPLEMENT("pending"); }
    public void registerTarget(javax.rmi.CORBA.Tie a0, java.rmi.Remote a1) { throw new NO_IMPLEMENT("pending"); }
    public void unexportObject(java.rmi.Remote a0) throws java.rmi.NoSuchObjectException { throw new NO_IMPLEMENT("pending"); }
    public javax.rmi.CORBA.Tie getTie(java.rmi.Remote a0) { throw new NO_IMPLEMENT("pending"); }
    public javax.rmi.CORBA.ValueHandler createValueHandler() { throw new NO_IMPLEMENT("pending"); }
    public java.lang.String getCodebase(java.lang.Class a0) { throw new NO_IMPLEMENT("pending"); }
    public boolean isLocal(javax.rmi.CORBA.Stub a0) throws java.rmi.RemoteException { throw new NO_IMPLEMENT("pending"); }
    public java.rmi.RemoteException wrapException(java.lang.Throwable a0) { throw new NO_IMPLEMENT("pending"); }
    public java.lang.Object copyObject(java.lang.Object a0, org.omg.CORBA.ORB a1) throws java.rmi.RemoteException { throw new NO_IMPLEMENT("pending"); }
    public java.lang.Object[] copyObjects(java.lang.Object[] a0, org.omg.CORBA.ORB a1) throws java.rmi.RemoteException { throw new NO_IMPLEMENT("pending"); }
}
