package com.ibm.rmi.wire;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Object operations on a remote reference.
 */
public class ObjectOpsTest extends Wire {

    @Test(timeout = 60000)
    public void objectOperations() {
        Calc twin = stub(client, ior);
        assertTrue(calc._is_equivalent(twin));
        int hash = calc._hash(100);
        assertTrue(hash >= 0 && hash <= 100);
        assertEquals(hash, twin._hash(100));
        assertFalse(calc._is_local());
        assertSame(calc, calc._duplicate());
        assertTrue(calc.toString().endsWith(ior));
        // a plain reference knows only the IOR's type id: the server confirms the base
        assertTrue(client.string_to_object(ior)._is_a(Calc.IDS[1]));
        String other = "IDL:test/Other:1.0";
        assertFalse(calc._is_a(other));
        assertFalse(calc._non_existent());
        server.disconnect(servant);
        assertTrue(calc._non_existent());
        server.shutdown(true);
        // answered without the server: the cache, the stub's ids
        assertFalse(calc._is_a(other));
        assertTrue(calc._is_a(Calc.IDS[0]) && calc._is_a(Calc.IDS[1]));
    }
}
