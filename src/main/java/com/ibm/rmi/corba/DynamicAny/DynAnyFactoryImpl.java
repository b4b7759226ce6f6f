/*
 * Creates DynAny objects for the DynamicAny interfaces. create_dyn_any reads the value from the
 * Any's own stream, while create_dyn_any_from_type_code starts from the initial value. make
 * resolves aliases, picks the DynAnyImpl subclass for the kind, sets its factory and type codes,
 * and then calls read. read calls make again for each member or element, so one stream fills a
 * whole tree of components.
 */
package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

/**
 * Makes DynAny objects from Anys and TypeCodes.
 */
public class DynAnyFactoryImpl extends LocalObject implements org.omg.DynamicAny.DynAnyFactory {
    final com.ibm.rmi.corba.ORB orb;

    public DynAnyFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public DynAny create_dyn_any(Any a) throws InconsistentTypeCode { return make(a.type(), a.create_input_stream()); }
    public DynAny create_dyn_any_from_type_code(TypeCode tc) throws InconsistentTypeCode { return make(tc, null); }

    /**
     * The DynAny of the kind of tc, with the value read from in, or the initial value when in is null.
     */
    DynAnyImpl make(TypeCode tc, InputStream in) throws InconsistentTypeCode {
        try {
            TypeCode t = tc;
            // Resolving the alias chain picks the class by the underlying kind, so a typedef of a
            // struct becomes a DynStructImpl.
            while (t.kind().value() == TCKind._tk_alias)
                t = t.content_type();
            DynAnyImpl d;
            switch (t.kind().value()) {
            case TCKind._tk_struct:
            case TCKind._tk_except: d = new DynStructImpl(); break;
            case TCKind._tk_union: d = new DynUnionImpl(); break;
            case TCKind._tk_enum: d = new DynEnumImpl(); break;
            case TCKind._tk_fixed: d = new DynFixedImpl(); break;
            case TCKind._tk_sequence: d = new DynSequenceImpl(); break;
            case TCKind._tk_array: d = new DynArrayImpl(); break;
            case TCKind._tk_value: d = new DynValueImpl(); break;
            case TCKind._tk_value_box: d = new DynValueBoxImpl(); break;
            case TCKind._tk_Principal:
            case TCKind._tk_longdouble:
            case TCKind._tk_native:
            // These kinds have no DynAny form.
            case TCKind._tk_abstract_interface: throw new InconsistentTypeCode();
            // Every other kind is basic: its value sits in one Any.
            default: d = new DynAnyImpl();
            }
            d.factory = this;
            // The type as given, aliases included, so type() and to_any report the caller's type
            // code.
            d.tc = tc;
            d.t = t;
            // read runs last because it needs factory and t, and recursion through read reaches
            // make again.
            d.read(in);
            return d;
        } catch (InconsistentTypeCode e) {
            // Passed through unchanged even when it comes from a nested component; any other user
            // exception, such as one from a type code query, becomes INTERNAL.
            throw e;
        } catch (UserException e) {
            throw DynAnyImpl.internal(e);
        }
    }
}
