package com.ibm.rmi.corba.DynamicAny;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * A DynAny of a fixed-point decimal.
 */
class DynFixedImpl extends DynAnyImpl implements org.omg.DynamicAny.DynFixed {
    public String get_value() { return any.extract_fixed().toPlainString(); }

    /**
     * Takes a fixed-point literal with or without its d suffix; false when fraction digits were
     * cut off to fit the scale.
     */
    public boolean set_value(String v) throws TypeMismatch, InvalidValue {
        BigDecimal d;
        try {
            d = new BigDecimal(v.trim().replaceFirst("[dD]$", ""));
        } catch (NumberFormatException e) {
            throw new TypeMismatch();
        }
        try {
            BigDecimal f = d.setScale(t.fixed_scale(), RoundingMode.DOWN);
            if (f.precision() - f.scale() > t.fixed_digits() - t.fixed_scale())
                throw new InvalidValue();
            any.insert_fixed(f, tc);
            return f.compareTo(d) == 0;
        } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            throw internal(e);
        }
    }
}
