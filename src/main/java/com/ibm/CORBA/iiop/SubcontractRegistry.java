/*
 * Finds a server subcontract by id or by ObjectKey, registers one for a repository id, and
 * installs the defaults.
 */
package com.ibm.CORBA.iiop;

public interface SubcontractRegistry {
    ServerSubcontract getServerSubcontract(int scid);
    ServerSubcontract getServerSubcontract(ObjectKey key);
    boolean registerServerSubcontract(String repositoryId, int subcontractId, int serverScid);
    void registerDefaultSubcontracts();
}
