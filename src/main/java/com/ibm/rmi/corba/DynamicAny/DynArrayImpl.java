package com.ibm.rmi.corba.DynamicAny;

/**
 * A DynAny of an array; the elements are its components.
 */
class DynArrayImpl extends DynAnyImpl implements org.omg.DynamicAny.DynArray {
}
