/*
 * Implements every TypeCode kind in one class, using fields according to kind. id and name serve
 * named kinds, parallel arrays hold member names, types, labels and visibilities, and content
 * holds the element, aliased, boxed, discriminator or base type. Each constructor that takes
 * member or content TypeCodes calls resolve, which walks the new graph and points matching
 * placeholders or offset sequences back at it. Every accessor goes through real(), so a bound
 * placeholder answers as its target and an unbound one throws BAD_TYPECODE. equal, equivalent and
 * get_compact_typecode track visited nodes so that cycles end.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;

/**
 * A TypeCode of any kind. Recursive TypeCodes start as placeholders (create_recursive_tc, or
 * create_recursive_sequence_tc) and are resolved when the TypeCode they stand for is built
 * around them; after that a TypeCode graph may contain cycles.
 */
public class TypeCodeImpl extends TypeCode implements Cloneable {
    /** The kind of a create_recursive_tc placeholder. */
    private static final int RECURSIVE = -1;
    /**
     * These kind tables say which accessors apply to which kinds; is() throws BadKind for a
     * resolved kind not listed.
     */
    private static final int[] NAMED = { TCKind._tk_objref, TCKind._tk_struct, TCKind._tk_union, TCKind._tk_enum, TCKind._tk_alias,
        TCKind._tk_except, TCKind._tk_value, TCKind._tk_value_box, TCKind._tk_native, TCKind._tk_abstract_interface };
    private static final int[] MEMBERS = { TCKind._tk_struct, TCKind._tk_union, TCKind._tk_enum, TCKind._tk_except, TCKind._tk_value };
    /**
     * resolve searches TYPED with Arrays.binarySearch, so its entries must stay in ascending kind
     * order.
     */
    private static final int[] TYPED = { TCKind._tk_struct, TCKind._tk_union, TCKind._tk_except, TCKind._tk_value };
    private static final int[] BOUNDED = { TCKind._tk_string, TCKind._tk_wstring, TCKind._tk_sequence, TCKind._tk_array };
    private static final int[] CONTENT = { TCKind._tk_sequence, TCKind._tk_array, TCKind._tk_alias, TCKind._tk_value_box };
    private static final int[] UNION = { TCKind._tk_union }, FIXED = { TCKind._tk_fixed }, VALUE = { TCKind._tk_value };
    /**
     * Indexed by kind value, from tk_null up to tk_wstring.
     */
    private static final TypeCodeImpl[] primitives = new TypeCodeImpl[TCKind._tk_wstring + 1];
    static {
        for (int k = 0; k < primitives.length; k++)
            if (k < TCKind._tk_objref || k >= TCKind._tk_longlong || k == TCKind._tk_string)
                primitives[k] = new TypeCodeImpl(k);
    }

    protected int kind;
    /**
     * Default to empty strings so that comparisons and equivalent's id test never meet null.
     */
    String id = "", name = "";
    /** Bound or length; for a recursive sequence, offset counts the levels up to its element. */
    int length, offset, defaultIndex = -1;
    short digits, scale, modifier;
    /** Element, original, boxed, discriminator or concrete base type, by kind. */
    TypeCode content;
    String[] names;
    TypeCode[] types;
    Any[] labels;
    short[] access;
    /**
     * Set once by resolve on a RECURSIVE placeholder to the TypeCode it stands for; null until
     * then.
     */
    private TypeCodeImpl target;

    public TypeCodeImpl(int kind) { this.kind = kind; }

    /**
     * A placeholder for the struct, union or value type of this id that will enclose it.
     */
    public TypeCodeImpl(ORB orb, String id) { this(orb, RECURSIVE, id, null); }

    public TypeCodeImpl(ORB orb, int kind, int bound) {
        this(kind);
        length = bound;
    }

    /**
     * A sequence of the TypeCode that encloses it offset levels up; that TypeCode resolves it.
     */
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) {
        this(orb, kind, bound);
        // content stays null until an enclosing TypeCode exactly offset levels up is built and
        // resolve fills it. For example, offset 1 is a struct member that is a sequence of that
        // struct.
        this.offset = offset;
    }

    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) {
        this(kind);
        this.digits = digits;
        this.scale = scale;
    }

    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode element) {
        this(orb, kind, bound);
        content = element;
        // Fills offset sequences inside element that point at this sequence. A placeholder is
        // bound only by a struct, union, exception or value type with its id.
        resolve();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name) {
        this(kind);
        // A null id or name is stored as the empty string.
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) {
        this(orb, kind, id, name);
        names = new String[members.length];
        types = new TypeCode[members.length];
        for (int i = 0; i < members.length; i++) {
            names[i] = members[i].name;
            types[i] = members[i].type;
        }
        resolve();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode content) {
        this(orb, kind, id, name);
        this.content = content;
        resolve();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
        this(orb, kind, id, name);
        // Enumerators have names only, so no types array is built and there is nothing to resolve.
        names = members.clone();
    }

    /**
     * The member whose label is the octet 0 is the default member.
     */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode discriminator, UnionMember[] members) {
        this(orb, kind, id, name);
        content = discriminator;
        names = new String[members.length];
        types = new TypeCode[members.length];
        labels = new Any[members.length];
        for (int i = 0; i < members.length; i++) {
            names[i] = members[i].name;
            types[i] = members[i].type;
            labels[i] = members[i].label;
            // A later octet label replaces an earlier one; with none, defaultIndex stays -1.
            if (labels[i].type().kind().value() == TCKind._tk_octet)
                defaultIndex = i;
        }
        resolve();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, short modifier, TypeCode base, ValueMember[] members) {
        this(orb, kind, id, name);
        this.modifier = modifier;
        content = base;
        names = new String[members.length];
        types = new TypeCode[members.length];
        access = new short[members.length];
        for (int i = 0; i < members.length; i++) {
            names[i] = members[i].name;
            types[i] = members[i].type;
            access[i] = members[i].access;
        }
        resolve();
    }

    public static TypeCode get_primitive_tc(TCKind kind) {
        int k = kind.value();
        // Kinds that need parameters, such as struct or sequence, and values beyond tk_wstring
        // have no shared instance.
        if (k >= primitives.length || primitives[k] == null)
            throw new BAD_PARAM("no primitive TypeCode of kind " + k, 1229125460, CompletionStatus.COMPLETED_NO);
        return primitives[k];
    }

    private void resolve() { resolve(this, 0, new HashSet()); }

    /**
     * Makes this TypeCode the target of the placeholders among its members that stand for it.
     */
    private void resolve(TypeCode tc, int depth, HashSet seen) {
        // The seen set stops the walk at any node already visited, so graphs that already contain
        // cycles still terminate. TypeCodes of other classes are not walked.
        if (!(tc instanceof TypeCodeImpl) || !seen.add(tc))
            return;
        TypeCodeImpl t = (TypeCodeImpl) tc;
        if (t.kind == RECURSIVE) {
            // Example: building sequence<P> binds nothing, because a sequence is not in TYPED.
            // Building struct S, with P's id, around that sequence then reaches P at depth 2 and
            // sets its target to S.
            if (t.target == null && t.id.equals(id) && Arrays.binarySearch(TYPED, kind) >= 0)
                t.target = this;
        } else if (t.offset > 0) {
            // Binds when the sequence lies exactly offset levels below this TypeCode. For struct S
            // whose member 0 is a sequence with offset 1, resolve(S, 0) reaches that sequence at
            // depth 1 and sets its content to S.
            if (t.content == null && t.offset == depth)
                t.content = this;
        } else {
            // Placeholders and offset sequences are leaves of the walk; other nodes pass the
            // search one level deeper through their content and member types.
            resolve(t.content, depth + 1, seen);
            for (int i = 0; t.types != null && i < t.types.length; i++)
                resolve(t.types[i], depth + 1, seen);
        }
    }

    private static BAD_TYPECODE unresolved() {
        return new BAD_TYPECODE("recursive TypeCode used before it is embedded", 1229125461, CompletionStatus.COMPLETED_NO);
    }

    private TypeCodeImpl real() {
        if (kind != RECURSIVE)
            return this;
        if (target == null)
            throw unresolved();
        return target;
    }

    static TypeCode real(TypeCode tc) {
        if (tc == null)
            throw unresolved();
        // A null here is an offset sequence whose content was never filled, reported like an
        // unbound placeholder. TypeCodes of other classes pass through unchanged.
        return tc instanceof TypeCodeImpl ? ((TypeCodeImpl) tc).real() : tc;
    }

    /**
     * tc with recursion placeholders and aliases resolved.
     */
    static TypeCodeImpl unalias(TypeCode tc) {
        TypeCodeImpl t = (TypeCodeImpl) real(tc);
        // Follows alias chains of any length, resolving a placeholder at each step.
        while (t.kind == TCKind._tk_alias)
            t = (TypeCodeImpl) real(t.content);
        return t;
    }

    private TypeCodeImpl is(int[] kinds) throws BadKind {
        // The kind is checked on the resolved target, which is returned so the caller reads its
        // fields and not the placeholder's.
        TypeCodeImpl t = real();
        for (int i = 0; i < kinds.length; i++)
            if (t.kind == kinds[i])
                return t;
        throw new BadKind();
    }

    private TypeCodeImpl member(int index, int[] kinds) throws BadKind, Bounds {
        TypeCodeImpl t = is(kinds);
        // names bounds every member accessor, since types, labels and access are built with the
        // same length.
        if (index < 0 || index >= t.names.length)
            throw new Bounds();
        return t;
    }

    public TCKind kind() { return TCKind.from_int(real().kind); }
    public String id() throws BadKind { return is(NAMED).id; }
    public String name() throws BadKind { return is(NAMED).name; }
    public int member_count() throws BadKind { return is(MEMBERS).names.length; }
    public String member_name(int index) throws BadKind, Bounds { return member(index, MEMBERS).names[index]; }
    public TypeCode member_type(int index) throws BadKind, Bounds { return real(member(index, TYPED).types[index]); }
    public Any member_label(int index) throws BadKind, Bounds { return member(index, UNION).labels[index]; }
    public TypeCode discriminator_type() throws BadKind { return real(is(UNION).content); }
    public int default_index() throws BadKind { return is(UNION).defaultIndex; }
    public int length() throws BadKind { return is(BOUNDED).length; }
    public TypeCode content_type() throws BadKind { return real(is(CONTENT).content); }
    public short fixed_digits() throws BadKind { return is(FIXED).digits; }
    public short fixed_scale() throws BadKind { return is(FIXED).scale; }
    public short member_visibility(int index) throws BadKind, Bounds { return member(index, VALUE).access[index]; }
    public short type_modifier() throws BadKind { return is(VALUE).modifier; }
    public TypeCode concrete_base_type() throws BadKind { return real(is(VALUE).content); }

    public boolean equal(TypeCode tc) { return same(this, tc, false, new ArrayList()); }

    /**
     * Like equal, but aliases are resolved, names are ignored, and two TypeCodes that both have
     * repository ids are equivalent when the ids are.
     */
    public boolean equivalent(TypeCode tc) { return same(this, tc, true, new ArrayList()); }

    private static boolean same(TypeCode x, TypeCode y, boolean equiv, ArrayList seen) {
        if (!(x instanceof TypeCodeImpl && y instanceof TypeCodeImpl))
            return x == y;
        // equivalent strips aliases on both sides, so an alias of long unaliases to the shared
        // long instance and matches at once. equal only resolves placeholders.
        TypeCodeImpl a = equiv ? unalias(x) : ((TypeCodeImpl) x).real();
        TypeCodeImpl b = equiv ? unalias(y) : ((TypeCodeImpl) y).real();
        if (a == b)
            return true;
        if (a.kind != b.kind)
            return false;
        // Pairs are never removed, and any false ends the whole comparison. A pair met again has
        // therefore matched already or is still in progress on a cycle, and treating it as equal
        // lets recursive types compare without looping.
        for (int i = 0; i < seen.size(); i++) {
            TypeCode[] pair = (TypeCode[]) seen.get(i);
            if (pair[0] == a && pair[1] == b)
                return true; // already being compared further up
        }
        seen.add(new TypeCode[] { a, b });
        // For equivalent, two non-empty ids decide alone, so two structs with one id but different
        // members are equivalent.
        if (equiv && a.id.length() > 0 && b.id.length() > 0)
            return a.id.equals(b.id);
        int count = a.names == null ? 0 : a.names.length;
        // For equal, the id, name and member names must match exactly. Both modes then compare
        // member counts and every scalar field, including ones a kind leaves at their defaults.
        if (!equiv && !(a.id.equals(b.id) && a.name.equals(b.name) && Arrays.equals(a.names, b.names))
            || count != (b.names == null ? 0 : b.names.length) || a.length != b.length || a.digits != b.digits
            || a.scale != b.scale || a.modifier != b.modifier || a.defaultIndex != b.defaultIndex || !Arrays.equals(a.access, b.access))
            return false;
        for (int i = 0; i < count; i++)
            if (a.types != null && !same(a.types[i], b.types[i], equiv, seen) || a.labels != null && !a.labels[i].equal(b.labels[i]))
                return false;
        // Content is compared last; a null on only one side means the shapes differ.
        return a.content == null ? b.content == null : same(a.content, b.content, equiv, seen);
    }

    /**
     * Starts from the resolved TypeCode, so a placeholder compacts as its target.
     */
    public TypeCode get_compact_typecode() { return real().compact(new HashMap()); }

    private TypeCodeImpl compact(HashMap done) {
        TypeCodeImpl c = (TypeCodeImpl) done.get(this);
        if (c != null)
            return c;
        try {
            c = (TypeCodeImpl) clone();
        } catch (CloneNotSupportedException e) {
            throw new org.omg.CORBA.INTERNAL(e.toString(), 1229125462, CompletionStatus.COMPLETED_NO);
        }
        // Registered before the members are compacted, so a cycle back to this TypeCode reuses the
        // clone being built and the copy keeps the original's cycles.
        done.put(this, c);
        // Only names are blanked; id, bounds and labels stay. The clone is shallow, so labels and
        // access are the same arrays as the original's.
        c.name = "";
        if (names != null) {
            c.names = new String[names.length];
            Arrays.fill(c.names, "");
        }
        if (types != null) {
            c.types = new TypeCode[types.length];
            for (int i = 0; i < types.length; i++)
                c.types[i] = ((TypeCodeImpl) real(types[i])).compact(done);
        }
        if (content != null)
            c.content = ((TypeCodeImpl) real(content)).compact(done);
        return c;
    }
}
