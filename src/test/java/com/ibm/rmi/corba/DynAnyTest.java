/*
 * Exercises the ORB's DynamicAny factory. It builds a struct one component at a time and checks
 * its CDR encoding, switches union members through the discriminator, hits the error rules of
 * structs, sequences, fixed and native types, and edits value types whose type codes are recursive
 * or truncatable. Each test gets a fresh ORB from the field initialisers and the factory from the
 * DynAnyFactory initial reference, and @After ends that ORB.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.rmi.wire.ValueTest;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

public class DynAnyTest {
    private final ORB orb = Orbs.init(new String[0]);
    private final DynAnyFactory f;
    private final TypeCode lng = orb.get_primitive_tc(TCKind.tk_long), str = orb.create_string_tc(0);

    public DynAnyTest() throws Exception {
        f = DynAnyFactoryHelper.narrow(orb.resolve_initial_references("DynAnyFactory"));
    }

    @After
    public void end() { Orbs.end(orb); }

    /**
     * Builds S {long n; string s; Color c; sequence<short> q} with Color {red, green}. Each call
     * makes new type code objects of the same structure, so an Any read with a second struct()
     * still equals the first.
     */
    private TypeCode struct() {
        TypeCode color = orb.create_enum_tc("IDL:Color:1.0", "Color", new String[] { "red", "green" });
        return orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] { new StructMember("n", lng, null),
            new StructMember("s", str, null), new StructMember("c", color, null),
            new StructMember("q", orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_short)), null) });
    }

    @Test(timeout = 20000)
    public void buildStruct() throws Exception {
        DynStruct d = DynStructHelper.narrow(f.create_dyn_any_from_type_code(struct()));
        // A DynAny made from a type code starts on component 0 with default values, so the long
        // reads 0.
        assertEquals(0, d.get_long());
        d.insert_long(7);
        d.next();
        d.insert_string("x");
        d.next();
        // Setting the enum by name stores its ordinal, so "green" is encoded as 1, which is read
        // back below.
        DynEnumHelper.narrow(d.current_component()).set_as_string("green");
        d.next();
        assertEquals("q", d.current_member_name());
        DynSequence q = DynSequenceHelper.narrow(d.current_component());
        // Growing a sequence from length 0 puts the cursor on the first new element, so the next
        // insert fills element 0.
        q.set_length(2);
        q.insert_short((short) 3);
        q.next();
        q.insert_short((short) 4);
        Any a = d.to_any();
        // The encoding follows member order: long 7, the string, the enum as 4 bytes, then the
        // sequence length 2 and the two shorts.
        InputStream in = a.create_input_stream();
        assertEquals(7, in.read_long());
        assertEquals("x", in.read_string());
        assertEquals(1, in.read_long());
        assertEquals(2, in.read_ulong());
        assertEquals(3, in.read_short());
        assertEquals(4, in.read_short());
        Any b = orb.create_any();
        // Decodes the same bytes with a structurally equal type code; both the Anys and the
        // DynAnys must compare equal.
        b.read_value(a.create_input_stream(), struct());
        assertTrue(b.equal(a));
        assertTrue(f.create_dyn_any(b).equal(d));
    }

    @Test(timeout = 20000)
    public void readUnion() throws Exception {
        Any one = orb.create_any(), two = orb.create_any(), dflt = orb.create_any();
        one.insert_long(1);
        two.insert_long(2);
        dflt.insert_octet((byte) 0);
        // Labels 1 and 2 both select member "a"; the octet label 0 marks "s" as the default
        // member.
        TypeCode u = orb.create_union_tc("IDL:U:1.0", "U", lng, new UnionMember[] { new UnionMember("a", one, lng, null),
            new UnionMember("a", two, lng, null), new UnionMember("s", dflt, str, null) });
        // Raw union encoding: discriminator 1, then the long 42 of member "a".
        OutputStream v = orb.create_output_stream();
        v.write_long(1);
        v.write_long(42);
        Any a = orb.create_any();
        a.read_value(v.create_input_stream(), u);
        // The round trip through write_any and read_any carries the type code along with the
        // value.
        OutputStream wire = orb.create_output_stream();
        wire.write_any(a);
        DynUnion d = DynUnionHelper.narrow(f.create_dyn_any(wire.create_input_stream().read_any()));
        assertEquals("a", d.member_name());
        assertEquals(42, d.member().get_long());
        DynAny disc = d.get_discriminator().copy();
        disc.insert_long(2);
        d.set_discriminator(disc);
        // labels 1 and 2 select the same member, which keeps its value
        assertEquals(42, d.member().get_long());
        // No explicit label is 5, so the default member "s" of type string becomes active.
        disc.insert_long(5);
        d.set_discriminator(disc);
        assertEquals(TCKind.tk_string, d.member_kind());
        d.insert_string("y");
        InputStream in = d.to_any().create_input_stream();
        assertEquals(5, in.read_long());
        assertEquals("y", in.read_string());
        // A union that has a default member always has an active member, so clearing it is refused
        // with TypeMismatch.
        try {
            d.set_to_no_active_member();
            fail();
        } catch (TypeMismatch expected) {
        }
    }

    @Test(timeout = 20000)
    public void rules() throws Exception {
        // The cursor starts on member n, a long.
        DynStruct d = (DynStruct) f.create_dyn_any_from_type_code(struct());
        DynAny n = d.current_component();
        try {
            // Inserting a string into the long component is a type mismatch.
            n.insert_string("x");
            fail();
        } catch (TypeMismatch expected) {
        }
        try {
            // A basic-type DynAny has no components, so current_component fails.
            n.current_component();
            fail();
        } catch (TypeMismatch expected) {
        }
        try {
            // The array has 1 pair but S has 4 members, which is an InvalidValue.
            d.set_members(new NameValuePair[1]);
            fail();
        } catch (InvalidValue expected) {
        }
        NameValuePair[] m = d.get_members();
        // A renamed member no longer matches the type code, which is a TypeMismatch.
        m[1].id = "t";
        try {
            d.set_members(m);
            fail();
        } catch (TypeMismatch expected) {
        }
        try {
            // The Any holds a long, not an S.
            d.from_any(n.to_any());
            fail();
        } catch (TypeMismatch expected) {
        }
        // seek(3) lands on the last member; next() then leaves the end, the cursor becomes -1, and
        // there is no current component.
        assertTrue(d.seek(3));
        assertFalse(d.next());
        assertNull(d.current_component());
        // With no current position an insert is an InvalidValue.
        try {
            d.insert_long(1);
            fail();
        } catch (InvalidValue expected) {
        }
        d.rewind();
        assertEquals(TCKind.tk_long, d.current_member_kind());
        // Color has two enumerators, so ordinal 2 is out of range.
        try {
            ((DynEnum) d.get_members_as_dyn_any()[2].value).set_as_ulong(2);
            fail();
        } catch (InvalidValue expected) {
        }

        // Bound 2: a length or element count of 3 exceeds it.
        DynSequence s = (DynSequence) f.create_dyn_any_from_type_code(orb.create_sequence_tc(2, lng));
        s.set_length(2);
        try {
            s.set_length(3);
            fail();
        } catch (InvalidValue expected) {
        }
        try {
            s.set_elements(new Any[3]);
            fail();
        } catch (InvalidValue expected) {
        }

        // fixed<5,2> allows 3 integer digits and 2 fraction digits and starts as "0.00".
        DynFixed x = (DynFixed) f.create_dyn_any_from_type_code(orb.create_fixed_tc((short) 5, (short) 2));
        assertEquals("0.00", x.get_value());
        // "1.239" is truncated to 1.23, and false reports the lost digit.
        assertFalse(x.set_value("1.239"));
        assertEquals("1.23", x.get_value());
        // "-123.4d" fits within five digits, and the trailing d is accepted.
        assertTrue(x.set_value("-123.4d"));
        // "1234" needs 4 integer digits but only 3 fit (InvalidValue), while "x" is not a number
        // (TypeMismatch).
        for (String bad : new String[] { "1234", "x" })
            try {
                x.set_value(bad);
                fail();
            } catch (InvalidValue | TypeMismatch expected) {
                assertEquals(bad.equals("x"), expected instanceof TypeMismatch);
            }

        try {
            // A native type code cannot back a DynAny.
            f.create_dyn_any_from_type_code(orb.create_native_tc("IDL:N:1.0", "N"));
            fail();
        } catch (InconsistentTypeCode expected) {
        }
    }

    /**
     * Visibility 1 is PUBLIC_MEMBER; id, defined_in and version are left empty.
     */
    private ValueMember vm(String name, TypeCode t) { return new ValueMember(name, "", "", "", t, null, (short) 1); }

    @Test(timeout = 20000)
    public void values() throws Exception {
        String id = "IDL:test/Node:1.0", leafId = "IDL:test/Leaf:1.0";
        org.omg.CORBA_2_3.ORB o = (org.omg.CORBA_2_3.ORB) orb;
        // Registers factories under both repository ids so that values of these types can be built
        // when they are extracted.
        o.register_value_factory(id, ValueTest.factory(0));
        o.register_value_factory(leafId, ValueTest.factory(1));
        // A placeholder for node's own id lets members n and o refer to node itself;
        // create_value_tc resolves it.
        TypeCode node = orb.create_recursive_tc(id);
        node = orb.create_value_tc(id, "", (short) 0, null, new ValueMember[] { vm("id", lng), vm("n", node), vm("o", node) });
        // Leaf has modifier 3 (truncatable) and base node, so its members are id, n, o (inherited)
        // and then tag.
        TypeCode leaf = orb.create_value_tc(leafId, "", (short) 3, node, new ValueMember[] { vm("tag", str) });
        ValueTest.Leaf v = new ValueTest.Leaf();
        v.tag = "t";
        Any a = orb.create_any();
        a.insert_Value(v, leaf);
        DynValue d = (DynValue) f.create_dyn_any(a);
        // Index 3 skips the three inherited members and lands on tag.
        d.seek(3);
        assertEquals("tag", d.current_member_name());
        assertEquals("t", d.get_string());
        d.insert_string("u");
        // Index 1 is n, which is null until a Node is inserted.
        d.seek(1);
        assertNull(d.get_val());
        d.insert_val(new ValueTest.Node());
        v = (ValueTest.Leaf) d.to_any().extract_Value();
        assertEquals("u", v.tag);
        assertNotNull(v.next);
        // A DynValue made from a type code starts as null, and a null value has no members to get.
        d = (DynValue) f.create_dyn_any_from_type_code(leaf);
        assertTrue(d.is_null());
        try {
            d.get_members();
            fail();
        } catch (InvalidValue expected) {
        }
        // set_to_value fills in default members, so tag becomes the empty string.
        d.set_to_value();
        assertEquals("", ((ValueTest.Leaf) d.to_any().extract_Value()).tag);

        // A String inserted without a type code is expected to come back as a DynValueBox of
        // wstring.
        a.insert_Value("w");
        DynValueBox b = (DynValueBox) f.create_dyn_any(a);
        assertEquals("w", b.get_boxed_value().extract_wstring());
        // After set_to_null, set_boxed_value makes the box non-null again, holding "v".
        b.set_to_null();
        a.insert_wstring("v");
        b.set_boxed_value(a);
        assertEquals("v", b.to_any().extract_Value());
    }
}
