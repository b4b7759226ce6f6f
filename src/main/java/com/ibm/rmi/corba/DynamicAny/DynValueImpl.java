package com.ibm.rmi.corba.DynamicAny;

import java.util.ArrayList;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;
import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;

/**
 * A DynAny of a value type; its members, those of the concrete base first, are its components.
 */
class DynValueImpl extends DynValueCommonImpl implements org.omg.DynamicAny.DynValue {
    /**
     * Makes t a value TypeCode that lists all the members.
     */
    void read(InputStream in) throws UserException {
        ArrayList m = new ArrayList();
        members(t, m);
        t = factory.orb.create_value_tc(t.id(), t.name(), t.type_modifier(), null, (ValueMember[]) m.toArray(new ValueMember[0]));
        super.read(in);
    }

    private static void members(TypeCode v, ArrayList m) throws UserException {
        if (v.concrete_base_type().kind() == TCKind.tk_value)
            members(v.concrete_base_type(), m);
        for (int i = 0; i < v.member_count(); i++)
            m.add(new ValueMember(v.member_name(i), "", "", "", v.member_type(i), null, v.member_visibility(i)));
    }

    public NameValuePair[] get_members() throws InvalidValue { return present().members(); }
    public NameDynAnyPair[] get_members_as_dyn_any() throws InvalidValue { return present().dynMembers(); }

    /**
     * A null value takes the members.
     */
    public void set_members(NameValuePair[] v) throws TypeMismatch, InvalidValue {
        set_to_value();
        super.set_members(v);
    }
}
