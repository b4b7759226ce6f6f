package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;

/**
 * A DynAny of a value type or value box: the members or the boxed value are its components, none
 * while it is null. They are read from the state the value writes; the value's factory reads them.
 */
abstract class DynValueCommonImpl extends DynAnyImpl {
    boolean isNull;
    private String id;

    /**
     * The initial value is null.
     */
    void read(InputStream in) throws UserException {
        Serializable v = in == null ? null : ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
        id = t.id();
        set_to_null();
        if (v != null) {
            CDROutputStream o = out();
            if (v instanceof StreamableValue)
                ((StreamableValue) v)._write(o);
            else
                Utility.boxedHelper(Utility.className(id), null).write_value(o, v);
            fill(o.create_input_stream());
        }
    }

    private void fill(InputStream in) throws UserException {
        boolean members = t.kind().value() == TCKind._tk_value;
        build(members ? t.member_count() : 1, members, in);
        isNull = false;
    }

    /**
     * A value tag with the repository id, then the components.
     */
    void write(OutputStream out) {
        if (isNull) {
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(null);
            return;
        }
        out.write_long(0x7fffff02);
        out.write_string(id);
        super.write(out);
    }

    DynAnyImpl present() throws InvalidValue {
        if (isNull)
            throw new InvalidValue();
        return live();
    }

    public boolean is_null() { return isNull; }

    public void set_to_null() {
        set(new DynAnyImpl[0]);
        isNull = true;
    }

    public void set_to_value() {
        try {
            if (isNull)
                fill(null);
        } catch (UserException e) {
            throw internal(e);
        }
    }
}
