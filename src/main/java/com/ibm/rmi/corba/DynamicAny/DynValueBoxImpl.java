/*
 * Exposes and replaces the one component that holds a value box's content; the getters go through
 * present(), which raises InvalidValue while the box is null.
 */
package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * A DynAny of a value box; the boxed value is its component.
 */
class DynValueBoxImpl extends DynValueCommonImpl implements org.omg.DynamicAny.DynValueBox {
    public Any get_boxed_value() throws InvalidValue { return present().comps[0].to_any(); }
    public DynAny get_boxed_value_as_dyn_any() throws InvalidValue { return present().comps[0]; }

    /**
     * A null value box takes the value.
     */
    public void set_boxed_value(Any a) throws TypeMismatch {
        try {
            TypeCode c = t.content_type();
            // The Any must carry a type equivalent to the box's content type before it is copied
            // into a new component.
            if (!a.type().equivalent(c))
                throw new TypeMismatch();
            set(new DynAnyImpl[] { dyn(c, a.create_input_stream()) });
        } catch (BadKind e) {
            throw internal(e);
        }
        // Cleared only after the component is set, so a type mismatch leaves the null flag as it
        // was.
        isNull = false;
    }

    public void set_boxed_value_as_dyn_any(DynAny d) throws TypeMismatch { set_boxed_value(d.to_any()); }
}
