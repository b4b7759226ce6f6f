package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A portable object adapter; the root POA is created by the ORB on first request.
 */
public class POAImpl extends LocalObject implements org.omg.PortableServer.POA {
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) { throw new NO_IMPLEMENT("pending"); }
    public void initializeTemplateProfile() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.POA create_POA(java.lang.String a0, org.omg.PortableServer.POAManager a1, org.omg.CORBA.Policy[] a2) throws org.omg.PortableServer.POAPackage.AdapterAlreadyExists, org.omg.PortableServer.POAPackage.InvalidPolicy { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.POA find_POA(java.lang.String a0, boolean a1) throws org.omg.PortableServer.POAPackage.AdapterNonExistent { throw new NO_IMPLEMENT("pending"); }
    public void destroy(boolean a0, boolean a1) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.ThreadPolicy create_thread_policy(org.omg.PortableServer.ThreadPolicyValue a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.LifespanPolicy create_lifespan_policy(org.omg.PortableServer.LifespanPolicyValue a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.IdUniquenessPolicy create_id_uniqueness_policy(org.omg.PortableServer.IdUniquenessPolicyValue a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.IdAssignmentPolicy create_id_assignment_policy(org.omg.PortableServer.IdAssignmentPolicyValue a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.ImplicitActivationPolicy create_implicit_activation_policy(org.omg.PortableServer.ImplicitActivationPolicyValue a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.ServantRetentionPolicy create_servant_retention_policy(org.omg.PortableServer.ServantRetentionPolicyValue a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.RequestProcessingPolicy create_request_processing_policy(org.omg.PortableServer.RequestProcessingPolicyValue a0) { throw new NO_IMPLEMENT("pending"); }
    public java.lang.String the_name() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.POA the_parent() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.POA[] the_children() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.POAManager the_POAManager() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.AdapterActivator the_activator() { throw new NO_IMPLEMENT("pending"); }
    public void the_activator(org.omg.PortableServer.AdapterActivator a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.ServantManager get_servant_manager() throws org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public void set_servant_manager(org.omg.PortableServer.ServantManager a0) throws org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.Servant get_servant() throws org.omg.PortableServer.POAPackage.NoServant, org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public void set_servant(org.omg.PortableServer.Servant a0) throws org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public byte[] activate_object(org.omg.PortableServer.Servant a0) throws org.omg.PortableServer.POAPackage.ServantAlreadyActive, org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public void activate_object_with_id(byte[] a0, org.omg.PortableServer.Servant a1) throws org.omg.PortableServer.POAPackage.ServantAlreadyActive, org.omg.PortableServer.POAPackage.ObjectAlreadyActive, org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public void deactivate_object(byte[] a0) throws org.omg.PortableServer.POAPackage.ObjectNotActive, org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Object create_reference(java.lang.String a0) throws org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Object create_reference_with_id(byte[] a0, java.lang.String a1) { throw new NO_IMPLEMENT("pending"); }
    public byte[] servant_to_id(org.omg.PortableServer.Servant a0) throws org.omg.PortableServer.POAPackage.ServantNotActive, org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Object servant_to_reference(org.omg.PortableServer.Servant a0) throws org.omg.PortableServer.POAPackage.ServantNotActive, org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.Servant reference_to_servant(org.omg.CORBA.Object a0) throws org.omg.PortableServer.POAPackage.ObjectNotActive, org.omg.PortableServer.POAPackage.WrongPolicy, org.omg.PortableServer.POAPackage.WrongAdapter { throw new NO_IMPLEMENT("pending"); }
    public byte[] reference_to_id(org.omg.CORBA.Object a0) throws org.omg.PortableServer.POAPackage.WrongAdapter, org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public org.omg.PortableServer.Servant id_to_servant(byte[] a0) throws org.omg.PortableServer.POAPackage.ObjectNotActive, org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Object id_to_reference(byte[] a0) throws org.omg.PortableServer.POAPackage.ObjectNotActive, org.omg.PortableServer.POAPackage.WrongPolicy { throw new NO_IMPLEMENT("pending"); }
    public byte[] id() { throw new NO_IMPLEMENT("pending"); }
}
