/*
 * Holds PICurrent state per thread: an array of Any slots and a map from delegate to IOR. Slot ids
 * come from a counter shared by all threads, while each thread's array is made lazily and grown to
 * the current count on access. Unset slots read as a new empty Any.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * PICurrent: per-thread slots, and the per-thread WLM target of each delegate.
 */
public class CurrentImpl extends LocalObject implements org.omg.PortableInterceptor.Current {
    private final com.ibm.rmi.corba.ORB orb;
    private int slotCount = 0;
    private final ThreadLocal slots = new ThreadLocal();
    private final ThreadLocal targets = new ThreadLocal();

    public CurrentImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /** Reserves a slot; called while ORB initializers run. */
    public synchronized int allocateSlotId() {
        // Ids are handed out in order from 0, so slotCount is both the next id and the number of
        // valid ids.
        return slotCount++;
    }

    private Any[] slots() {
        Any[] s = (Any[]) slots.get();
        // Grows an array shorter than the slot count, as after setSlots with a shorter array or a
        // slot added later: with 2 values and a third id, both are copied into a new array of 3
        // whose last entry is null.
        if (s == null || s.length < slotCount) {
            Any[] n = new Any[slotCount];
            if (s != null)
                System.arraycopy(s, 0, n, 0, s.length);
            slots.set(n);
            s = n;
        }
        return s;
    }

    public Any get_slot(int id) throws InvalidSlot {
        // Bounds are checked against the shared count, not the thread's array, which slots() grows
        // to match.
        if (id < 0 || id >= slotCount)
            throw new InvalidSlot();
        Any a = slots()[id];
        // The empty Any is not stored, so each read of an unset slot gets a new one.
        return a != null ? a : orb.create_any();
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        if (id < 0 || id >= slotCount)
            throw new InvalidSlot();
        slots()[id] = data;
    }

    /** A copy of the thread's slots. */
    public Any[] getSlots() {
        // Only the array is copied; the Any objects in it are shared.
        return slots().clone();
    }

    /** Makes s the thread's slots. */
    public void setSlots(Any[] s) {
        slots.set(s);
    }

    private Map targets() {
        Map m = (Map) targets.get();
        // A thread without a map gets an empty one, so getIOR returns null for any delegate never
        // set.
        if (m == null) {
            m = new HashMap();
            targets.set(m);
        }
        return m;
    }

    public IOR getIOR(Object delegate) {
        return (IOR) targets().get(delegate);
    }

    public void setIOR(Object delegate, IOR ior) {
        targets().put(delegate, ior);
    }
}
