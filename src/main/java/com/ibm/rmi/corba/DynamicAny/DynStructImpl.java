package com.ibm.rmi.corba.DynamicAny;

/**
 * A DynAny of a struct or an exception; the members are its components.
 */
class DynStructImpl extends DynAnyImpl implements org.omg.DynamicAny.DynStruct {
}
