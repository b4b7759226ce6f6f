/*
 * Reads and writes a boxed IDL long named Tally. The helper marshals only the box's int. The box
 * reports the helper's repository id as its single truncatable id, so both sides name the type the
 * same way.
 */
package com.ibm.rmi.wire;

import java.io.Serializable;

import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueBase;

/** The helper of valuetype com::ibm::rmi::wire::Tally long, as an IDL compiler writes it. */
public class TallyHelper implements BoxedValueHelper {
    /**
     * The helper's get_id and the box's _truncatable_ids both return this id.
     */
    static final String ID = "IDL:com/ibm/rmi/wire/Tally:1.0";

    public Serializable read_value(InputStream in) {
        return new Tally(in.read_long());
    }

    public void write_value(OutputStream out, Serializable v) {
        // The cast is unchecked, so v must be a Tally.
        out.write_long(((Tally) v).value);
    }

    public String get_id() {
        return ID;
    }
}

/** The box class of Tally. */
class Tally implements ValueBase {
    public int value;

    Tally(int value) {
        this.value = value;
    }

    public String[] _truncatable_ids() {
        return new String[] { TallyHelper.ID };
    }
}
