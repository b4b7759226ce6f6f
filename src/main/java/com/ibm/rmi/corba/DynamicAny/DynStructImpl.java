package com.ibm.rmi.corba.DynamicAny;

import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;

/**
 * A DynAny of a struct or an exception; the members are its components.
 */
class DynStructImpl extends DynAnyImpl implements org.omg.DynamicAny.DynStruct {
    public NameValuePair[] get_members() { return members(); }
    public NameDynAnyPair[] get_members_as_dyn_any() { return dynMembers(); }
}
