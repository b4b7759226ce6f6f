/*
 * Server side of a subcontract: dispatch runs requests, locate and getServant look up an
 * ObjectKey, and createObjref and destroyObjref connect and disconnect objects.
 */
package com.ibm.CORBA.iiop;

public interface ServerSubcontract {
    ServerResponse dispatch(ServerRequest request);
    IOR locate(ObjectKey key);
    boolean isServantSupported();
    Object getServant(ObjectKey key);
    void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile);
    void destroyObjref(org.omg.CORBA.Object obj);
}
