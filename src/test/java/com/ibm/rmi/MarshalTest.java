/*
 * Round-trips values through the ORB's CDR streams and checks the exact bytes: recursive TypeCodes
 * inside Anys, alignment and byte order, encapsulations, string and wstring encoding under several
 * GIOP versions and char settings, code set negotiation, and TypeCode and Any rules. Each test
 * uses the shared orb; codeSets also starts orb2, and stop ends both after every test.
 */
package com.ibm.rmi;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext;
import com.ibm.rmi.corba.Orbs;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.ORB;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class MarshalTest {
    private ORB orb = (ORB) Orbs.init(null), orb2;

    @After
    public void stop() {
        Orbs.end(orb);
        if (orb2 != null)
            Orbs.end(orb2);
    }

    private static byte[] bytes(OutputStream out) { return ((CDROutputStream) out).toByteArray(); }

    private static StructMember member(String name, TypeCode tc) { return new StructMember(name, tc, null); }

    @Test
    public void recursiveStructInAnyRoundTrip() throws Exception {
        TypeCode lng = orb.get_primitive_tc(TCKind.tk_long), str = orb.create_string_tc(0);
        Any one = orb.create_any(), dflt = orb.create_any();
        one.insert_long(1);
        dflt.insert_octet((byte) 0);
        TypeCode u = orb.create_union_tc("IDL:U:1.0", "U", lng,
            new UnionMember[] { new UnionMember("a", one, lng, null), new UnionMember("s", dflt, str, null) });
        TypeCode node = orb.create_struct_tc("IDL:Node:1.0", "Node", new StructMember[] { member("id", lng), member("name", str),
            member("kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:Node:1.0"))), member("u", u),
            member("c", orb.create_enum_tc("IDL:Color:1.0", "Color", new String[] { "red", "green" })) });
        // The recursive TypeCode nested in the kids sequence resolves to node itself once the
        // struct is built.
        assertSame(node, node.member_type(2).content_type());
        OutputStream v = orb.create_output_stream();
        // A Node written by hand in member order: root id 1, its name, kids length 1, then the
        // child with id 2, "kid", no kids, discriminator 5, which matches no label, so the default
        // string branch holds "x", and enum ordinal 1.
        v.write_long(1); v.write_string("root"); v.write_ulong(1);
        v.write_long(2); v.write_string("kid"); v.write_ulong(0); v.write_long(5); v.write_string("x"); v.write_ulong(1);
        // The root's union: discriminator 1 selects the long branch holding 7, then enum ordinal
        // 0.
        v.write_long(1); v.write_long(7); v.write_ulong(0);
        Any a = orb.create_any();
        a.read_value(v.create_input_stream(), node);

        OutputStream out = orb.create_output_stream();
        out.write_any(a);
        Any b = out.create_input_stream().read_any();
        assertTrue(b.equal(a));
        assertTrue(b.type().equal(node));
        assertSame(b.type(), b.type().member_type(2).content_type());
        // Writing b's value alone gives back the bytes of v, so nothing was lost in the round
        // trip.
        assertArrayEquals(bytes(v), bytes(copyOf(b)));
        // The nested Node reference is written as a 0xffffffff marker and offset instead of a
        // second copy of the struct.
        assertTrue(new String(bytes(out), "ISO-8859-1").indexOf("\u00ff\u00ff\u00ff\u00ff") > 0); // an indirection
    }

    private OutputStream copyOf(Any a) {
        OutputStream o = orb.create_output_stream();
        a.write_value(o);
        return o;
    }

    @Test
    public void alignmentAndEncapsulations() {
        OutputStream out = orb.create_output_stream();
        out.write_octet((byte) 9);
        out.write_longlong(0x0102030405060708L);
        out.write_octet((byte) 1);
        out.write_short((short) -2);
        // 9 at offset 0, seven pad bytes so the longlong starts at 8, its bytes most significant
        // first, 1 at 16, one pad byte, then -2 as 0xFFFE at 18.
        assertArrayEquals(new byte[] { 9, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 1, 0, -1, -2 }, bytes(out));
        byte[] le = { 9, 0, 0, 0, 0, 0, 0, 0, 8, 7, 6, 5, 4, 3, 2, 1, 1, 0, -2, -1 };
        // The same layout in little-endian order decodes to the same values.
        InputStream in = new CDRInputStream(orb, le, le.length, true);
        assertEquals(9, in.read_octet());
        assertEquals(0x0102030405060708L, in.read_longlong());
        in.read_octet();
        assertEquals(-2, in.read_short());

        CDROutputStream enc = (CDROutputStream) orb.create_output_stream();
        // putEndian writes the byte-order flag first, so the encapsulation decodes on its own
        // after consumeEndian.
        enc.putEndian();
        enc.write_double(1.5);
        out = orb.create_output_stream();
        out.write_octet((byte) 1);
        out.write_ulong(enc.toByteArray().length);
        out.write_octet_array(enc.toByteArray(), 0, enc.toByteArray().length);
        enc.releaseBuffer();
        in = out.create_input_stream();
        in.read_octet();
        byte[] e = new byte[in.read_ulong()];
        in.read_octet_array(e, 0, e.length);
        // A hand-built little-endian encapsulation: flag 1, seven pad bytes, then 1.5 low byte
        // first; padding counts from the encapsulation's own start.
        byte[] leEnc = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -8, 63 };
        for (byte[] b : new byte[][] { e, leEnc }) {
            CDRInputStream ein = new CDRInputStream(orb, b, b.length);
            ein.consumeEndian();
            assertEquals(1.5, ein.read_double(), 0);
        }
    }

    @Test
    public void codeSets() throws Exception {
        // orb2 writes chars as UTF8, and with DisableOMG3681 set it accepts wstrings under GIOP
        // 1.0, where the default orb throws MARSHAL.
        orb2 = (ORB) Orbs.init(null, "com.ibm.CORBA.DisableOMG3681", "true", "com.ibm.CORBA.ORBCharEncoding", "UTF8");
        OutputStream latin = orb.create_output_stream(), utf8 = orb2.create_output_stream();
        latin.write_string("n\u00e9");
        utf8.write_string("n\u00e9");
        // Length 3 counts the terminating zero; é is the single Latin-1 byte 0xE9 but the two
        // UTF-8 bytes 0xC3 0xA9, giving length 4.
        assertArrayEquals(new byte[] { 0, 0, 0, 3, 'n', -23, 0 }, bytes(latin));
        assertArrayEquals(new byte[] { 0, 0, 0, 4, 'n', -61, -87, 0 }, bytes(utf8));
        assertEquals("n\u00e9", utf8.create_input_stream().read_string());
        try {
            // The euro sign has no Latin-1 byte, so the default stream throws DATA_CONVERSION.
            latin.write_string("\u20ac");
            fail();
        } catch (DATA_CONVERSION expected) {
        }

        // Under GIOP 1.0 and 1.1 the length 3 counts two-byte chars including a zero terminator;
        // under 1.2 it is the byte count 4 with no terminator.
        byte[] w11 = { 0, 0, 0, 3, 0, 'h', 0, 'i', 0, 0 };
        for (int minor = 0; minor < 3; minor++) {
            OutputStream o = new CDROutputStream(orb2, (byte) 1, (byte) minor);
            o.write_wstring("hi");
            assertArrayEquals(minor < 2 ? w11 : new byte[] { 0, 0, 0, 4, 0, 'h', 0, 'i' }, bytes(o));
        }
        try {
            new CDROutputStream(orb, (byte) 1, (byte) 0).write_wstring("hi");
            fail();
        } catch (MARSHAL expected) {
        }
        CDRInputStream in = new CDRInputStream(orb, w11, w11.length);
        in.setGIOPVersion((byte) 1, (byte) 0, true);
        try {
            in.read_wstring();
            fail();
        } catch (MARSHAL expected) {
        }
        in = new CDRInputStream(orb2, w11, w11.length);
        in.setGIOPVersion((byte) 1, (byte) 0, true);
        assertEquals("hi", in.read_wstring());
        // Length 6 bytes: a 0xFFFE byte-order mark, then little-endian chars; the mark sets the
        // order for this wstring.
        byte[] bom = { 0, 0, 0, 6, -1, -2, 'h', 0, 'i', 0 };
        assertEquals("hi", new CDRInputStream(orb, bom, bom.length).read_wstring());

        OutputStream c = orb.create_output_stream();
        new CodeSetComponentInfo(0x05010001, 0x10109).write(c);
        CodeSetComponentInfo target = new CodeSetComponentInfo();
        target.read(c.create_input_stream());
        // Negotiating against the target read back from the stream keeps the target's char set but
        // picks a different wchar set.
        CodeSetContext ctx = (CodeSetContext) new CodeSetComponentInfo(orb.getCharEncoding(), orb.getWCharEncoding()).negotiate(target);
        assertEquals(0x05010001, ctx.getCharCodeSet());
        assertEquals(0x10100, ctx.getWCharCodeSet());
        // Neither side's native sets appear in the result, so negotiation falls back to other sets
        // instead of failing.
        ctx = (CodeSetContext) new CodeSetComponentInfo(0x10020, 0x10106).negotiate(new CodeSetComponentInfo(0x10001, 0x10100));
        assertEquals(0x05010001, ctx.getCharCodeSet());
        assertEquals(0x10109, ctx.getWCharCodeSet());
    }

    @Test
    public void typeCodeAndAnyRules() throws Exception {
        // The alias is not equal to long but is equivalent, since equivalent looks through
        // aliases.
        TypeCode lng = orb.get_primitive_tc(TCKind.tk_long), alias = orb.create_alias_tc("IDL:L:1.0", "L", lng);
        assertFalse(alias.equal(lng));
        assertTrue(alias.equivalent(lng));
        TypeCode s1 = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] { member("a", lng) });
        // s2 differs in name, member name and an aliased member type, yet is equivalent to s1.
        TypeCode s2 = orb.create_struct_tc("IDL:S:1.0", "T", new StructMember[] { member("b", alias) });
        assertFalse(s1.equal(s2));
        assertTrue(s1.equivalent(s2));
        // The compact form empties member names.
        assertEquals("", s1.get_compact_typecode().member_name(0));
        try {
            lng.member_count();
            fail();
        } catch (BadKind expected) {
        }
        try {
            s1.member_name(1);
            fail();
        } catch (Bounds expected) {
        }
        try {
            orb.create_recursive_tc("IDL:X:1.0").kind();
            fail();
        } catch (BAD_TYPECODE expected) {
        }
        // Offset 1 points the sequence one level up, to the enclosing Foo.
        TypeCode foo = orb.create_struct_tc("IDL:Foo:1.0", "Foo",
            new StructMember[] { member("v", lng), member("chain", orb.create_recursive_sequence_tc(0, 1)) });
        assertSame(foo, foo.member_type(1).content_type());

        Any a = orb.create_any();
        a.insert_long(5);
        try {
            a.extract_string();
            fail();
        } catch (BAD_OPERATION expected) {
        }
        a.insert_fixed(new BigDecimal("-12.345"));
        assertEquals(new BigDecimal("-12.345"), a.extract_fixed());
        // Fixed -12.345 packs the digits 1 to 5 two per byte, with 0xD as the negative sign nibble
        // in the last byte; the scale is not written.
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x5D }, bytes(copyOf(a)));
    }
}
