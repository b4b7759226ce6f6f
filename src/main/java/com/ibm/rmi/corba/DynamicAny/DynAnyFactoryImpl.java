package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Makes DynAny objects from Anys and TypeCodes.
 */
public class DynAnyFactoryImpl extends LocalObject implements org.omg.DynamicAny.DynAnyFactory {
    private final com.ibm.rmi.corba.ORB orb;

    public DynAnyFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public org.omg.DynamicAny.DynAny create_dyn_any(org.omg.CORBA.Any a0) throws org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode { throw new NO_IMPLEMENT("pending"); }
    public org.omg.DynamicAny.DynAny create_dyn_any_from_type_code(org.omg.CORBA.TypeCode a0) throws org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode { throw new NO_IMPLEMENT("pending"); }
}
