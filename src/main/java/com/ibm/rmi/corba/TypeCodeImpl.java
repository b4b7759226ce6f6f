package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;

/**
 * A TypeCode of any kind.
 */
public class TypeCodeImpl extends TypeCode {
    protected int kind;

    public TypeCodeImpl(int kind) { this.kind = kind; }
    public TypeCodeImpl(ORB orb, String id) { throw new NO_IMPLEMENT("pending"); }
    public TypeCodeImpl(ORB orb, int kind, int bound) { throw new NO_IMPLEMENT("pending"); }
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) { throw new NO_IMPLEMENT("pending"); }
    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) { throw new NO_IMPLEMENT("pending"); }
    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode element) { throw new NO_IMPLEMENT("pending"); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name) { throw new NO_IMPLEMENT("pending"); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) { throw new NO_IMPLEMENT("pending"); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode content) { throw new NO_IMPLEMENT("pending"); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) { throw new NO_IMPLEMENT("pending"); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode discriminator, UnionMember[] members) { throw new NO_IMPLEMENT("pending"); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, short modifier, TypeCode base, ValueMember[] members) { throw new NO_IMPLEMENT("pending"); }

    public static TypeCode get_primitive_tc(TCKind kind) { throw new NO_IMPLEMENT("pending"); }

    public boolean equal(org.omg.CORBA.TypeCode a0) { throw new NO_IMPLEMENT("pending"); }
    public boolean equivalent(org.omg.CORBA.TypeCode a0) { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.TypeCode get_compact_typecode() { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.TCKind kind() { throw new NO_IMPLEMENT("pending"); }
    public java.lang.String id() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT("pending"); }
    public java.lang.String name() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT("pending"); }
    public int member_count() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT("pending"); }
    public java.lang.String member_name(int a0) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.TypeCode member_type(int a0) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.Any member_label(int a0) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.TypeCode discriminator_type() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT("pending"); }
    public int default_index() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT("pending"); }
    public int length() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.TypeCode content_type() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT("pending"); }
    public short fixed_digits() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT("pending"); }
    public short fixed_scale() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT("pending"); }
    public short member_visibility(int a0) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds { throw new NO_IMPLEMENT("pending"); }
    public short type_modifier() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT("pending"); }
    public org.omg.CORBA.TypeCode concrete_base_type() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT("pending"); }
}
