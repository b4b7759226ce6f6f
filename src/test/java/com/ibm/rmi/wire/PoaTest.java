/*
 * Runs POA servants in the server ORB and calls them from the client ORB through Calc stubs. It
 * checks results and dispatched object ids, whether references survive POA recreation, POA manager
 * states, servant managers, adapter activation, policy errors and shutdown. CalcPOA is the servant
 * used throughout. Managers serves as servant activator, servant locator and adapter activator at
 * once, and logs every callback in seen, which one test compares as a whole sequence. root and
 * persistentUserIds supply the root POA and a USER_ID plus PERSISTENT policy pair used by several
 * tests.
 */
package com.ibm.rmi.wire;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.*;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;
import org.omg.PortableServer.POAPackage.*;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * Servants of POAs called from another ORB, and the rules of POAs and POA managers.
 */
public class PoaTest extends Wire {

    /** A POA skeleton of test::Calc as an IDL compiler writes one; crash shuts its ORB down. */
    static class CalcPOA extends Servant implements InvokeHandler {
        /**
         * Set from POACurrent on every call, so a test can check which object id was dispatched.
         */
        volatile byte[] oid;

        public String[] _all_interfaces(POA poa, byte[] id) {
            // Reports both Calc ids, which lets _is_a on the base id answer true from the server.
            return Calc.IDS;
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            try {
                // POACurrent gives an id only inside a dispatch; outside one, get_POA throws
                // NoContext, as the first test checks.
                oid = ((Current) _orb().resolve_initial_references("POACurrent")).get_object_id();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (op.equals("crash"))
                _orb().shutdown(true);
            int r = in.read_long() + in.read_long();
            OutputStream out = rh.createReply();
            out.write_long(r);
            return out;
        }
    }

    /** Servant and adapter activator and servant locator: notes each call, forwards id "fwd". */
    static class Managers extends LocalObject implements ServantActivator, ServantLocator, AdapterActivator {
        final List<String> seen = new Vector<>();
        /**
         * The target thrown in ForwardRequest for id "fwd"; the test sets it before the call.
         */
        Calc forward;

        public Servant incarnate(byte[] oid, POA poa) {
            seen.add("incarnate " + new String(oid));
            return new CalcPOA();
        }

        public void etherealize(byte[] oid, POA poa, Servant s, boolean cleanup, boolean remaining) {
            seen.add("etherealize " + new String(oid) + " " + cleanup);
        }

        public Servant preinvoke(byte[] oid, POA poa, String op, CookieHolder cookie) throws ForwardRequest {
            seen.add("pre " + new String(oid) + " " + op);
            if (new String(oid).equals("fwd"))
                throw new ForwardRequest(forward);
            // The cookie carries the operation name to postinvoke, which logs it as "post add".
            cookie.value = op;
            return new CalcPOA();
        }

        public void postinvoke(byte[] oid, POA poa, String op, Object cookie, Servant s) {
            seen.add("post " + cookie);
        }

        /**
         * Creates the missing child with a servant-manager policy and installs itself as that
         * child's manager. Any exception returns false, so the request for the unknown adapter
         * fails.
         */
        public boolean unknown_adapter(POA parent, String name) {
            seen.add("adapter " + name);
            try {
                Policy[] p = persistentUserIds(parent);
                // Overwrites the USER_ID entry, so the new POA gets USE_SERVANT_MANAGER and
                // PERSISTENT and keeps the default id assignment.
                p[0] = parent.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER);
                parent.create_POA(name, parent.the_POAManager(), p).set_servant_manager(this);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    POA root() throws Exception {
        return POAHelper.narrow(server.resolve_initial_references("RootPOA"));
    }

    /**
     * Index 0 is the USER_ID policy and index 1 is PERSISTENT; callers may overwrite an entry.
     */
    static Policy[] persistentUserIds(POA root) {
        return new Policy[] {root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
            root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT)};
    }

    @Test(timeout = 60000)
    public void clientCallsServantOfChildPoa() throws Exception {
        POA root = root();
        // The child shares the root's manager, so activating that manager opens both POAs.
        POA child = root.create_POA("child", root.the_POAManager(), persistentUserIds(root));
        CalcPOA s = new CalcPOA();
        child.activate_object_with_id("one".getBytes(), s);
        root.the_POAManager().activate();
        String ref = server.object_to_string(child.servant_to_reference(s));
        Calc c = stub(client, ref);
        assertEquals(5, c.add(2, 3));
        assertEquals("one", new String(s.oid));
        // The same reference also works through a stub in the server's own ORB.
        assertEquals(7, stub(server, ref).add(3, 4));
        assertTrue(client.string_to_object(ref)._is_a(Calc.IDS[1]));
        assertFalse(c._non_existent());
        try {
            ((Current) server.resolve_initial_references("POACurrent")).get_POA();
            fail();
        } catch (NoContext e) {
        }
        // a PERSISTENT POA made again gives the same references, a TRANSIENT one does not
        child.destroy(false, true);
        child = root.create_POA("child", root.the_POAManager(), persistentUserIds(root));
        // Same POA name, user id and persistent lifespan produce an identical stringified
        // reference.
        assertEquals(ref, server.object_to_string(child.create_reference_with_id("one".getBytes(), Calc.IDS[0])));
        try {
            // The recreated child has no object active under "one" yet, so the call fails with
            // OBJECT_NOT_EXIST.
            c.add(1, 1);
            fail();
        } catch (OBJECT_NOT_EXIST e) {
            assertEquals(1229126535, e.minor);
        }
        child.activate_object_with_id("one".getBytes(), s);
        // Default policies give a transient POA that assigns its own ids.
        POA temp = root.create_POA("temp", root.the_POAManager(), new Policy[0]);
        byte[] id = temp.activate_object(s);
        Calc t = stub(client, server.object_to_string(temp.id_to_reference(id)));
        assertEquals(2, t.add(1, 1));
        temp.destroy(false, true);
        // Reactivating the same id in a recreated transient POA does not revive the old reference
        // t.
        root.create_POA("temp", root.the_POAManager(), new Policy[0]).activate_object_with_id(id, s);
        try {
            t.add(1, 1);
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        try {
            c.crash(0);
            fail();
        } catch (BAD_INV_ORDER e) {
            assertEquals(1330446339, e.minor);
        }
    }

    @Test(timeout = 60000)
    public void managerHoldsDiscardsAndDeactivates() throws Exception {
        POA root = root();
        POAManager m = root.the_POAManager();
        // _this_object activates the servant implicitly in the root POA, whose manager is still
        // holding, so the call is queued.
        final Calc c = stub(client, server.object_to_string(new CalcPOA()._this_object(server)));
        FutureTask<Integer> held = new FutureTask<>(new Callable<Integer>() {
            public Integer call() {
                return c.add(1, 2);
            }
        });
        new Thread(held).start();
        try {
            // Half a second with no answer shows that the request is being held.
            held.get(500, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException e) {
        }
        m.activate();
        // Activation releases the queued add(1, 2), which returns 3.
        assertEquals(3, (int) held.get(10, TimeUnit.SECONDS));
        // While discarding, new calls are rejected with TRANSIENT.
        m.discard_requests(false);
        try {
            c.add(1, 1);
            fail();
        } catch (TRANSIENT e) {
        }
        // A deactivated manager rejects calls with OBJ_ADAPTER and cannot be activated again.
        m.deactivate(false, true);
        try {
            c.add(1, 1);
            fail();
        } catch (OBJ_ADAPTER e) {
        }
        try {
            m.activate();
            fail();
        } catch (AdapterInactive e) {
        }
    }

    @Test(timeout = 60000)
    public void servantManagersAndAdapterActivator() throws Exception {
        POA root = root();
        Managers sm = new Managers();
        Policy manager = root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER);
        // Default RETAIN makes sm act as an activator: incarnate runs once, and the second add
        // reuses that servant.
        POA act = root.create_POA("act", root.the_POAManager(), new Policy[] {manager});
        act.set_servant_manager(sm);
        // NON_RETAIN makes sm act as a locator, so preinvoke runs for every call.
        POA loc = root.create_POA("loc", root.the_POAManager(), new Policy[] {manager,
            root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN)});
        loc.set_servant_manager(sm);
        root.the_activator(sm);
        root.the_POAManager().activate();
        Calc a = stub(client, server.object_to_string(act.create_reference_with_id("a".getBytes(), Calc.IDS[0])));
        assertEquals(3, a.add(1, 2));
        assertEquals(4, a.add(2, 2));
        sm.forward = stub(server, server.object_to_string(loc.create_reference_with_id("l".getBytes(), Calc.IDS[0])));
        // preinvoke for "fwd" throws ForwardRequest, and the client retries at "l". Only that
        // second call logs post.
        assertEquals(5, stub(client, server.object_to_string(loc.create_reference_with_id("fwd".getBytes(), Calc.IDS[0]))).add(2, 3));
        // Deactivation etherealizes "a" with cleanup false.
        act.deactivate_object("a".getBytes());
        // Asking find_POA to activate calls unknown_adapter to create "late". Destroying it makes
        // the client's call create it again, giving a second "adapter late", then "incarnate x".
        String late = server.object_to_string(root.find_POA("late", true).create_reference_with_id("x".getBytes(), Calc.IDS[0]));
        root.find_POA("late", false).destroy(false, false);
        assertEquals(9, stub(client, late).add(4, 5));
        try {
            // A POA's servant manager can be set only once.
            act.set_servant_manager(sm);
            fail();
        } catch (BAD_INV_ORDER e) {
            assertEquals(1330446342, e.minor);
        }
        assertEquals("[incarnate a, pre fwd add, pre l add, post add, etherealize a false, adapter late, adapter late, incarnate x]",
                     sm.seen.toString());
    }

    @Test(timeout = 60000)
    public void policiesRuleOutCalls() throws Exception {
        POA root = root();
        try {
            // NON_RETAIN alone is rejected; index 0 names the offending policy's position in the
            // array.
            root.create_POA("bad", null, new Policy[] {root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN)});
            fail();
        } catch (InvalidPolicy e) {
            assertEquals(0, e.index);
        }
        POA user = root.create_POA("user", null, persistentUserIds(root));
        try {
            root.create_POA("user", null, new Policy[0]);
            fail();
        } catch (AdapterAlreadyExists e) {
        }
        CalcPOA s = new CalcPOA();
        try {
            // activate_object needs system-assigned ids, and this POA uses USER_ID.
            user.activate_object(s);
            fail();
        } catch (WrongPolicy e) {
        }
        try {
            // set_servant requires the default-servant policy, which the root POA lacks.
            root.set_servant(s);
            fail();
        } catch (WrongPolicy e) {
        }
        user.activate_object_with_id(new byte[] {1}, s);
        try {
            user.activate_object_with_id(new byte[] {1}, new CalcPOA());
            fail();
        } catch (ObjectAlreadyActive e) {
        }
        try {
            // Unique ids forbid activating the same servant under a second id.
            user.activate_object_with_id(new byte[] {2}, s);
            fail();
        } catch (ServantAlreadyActive e) {
        }
        org.omg.CORBA.Object ref = user.servant_to_reference(s);
        assertSame(s, user.reference_to_servant(ref));
        try {
            // The reference belongs to user, not to root.
            root.reference_to_id(ref);
            fail();
        } catch (WrongAdapter e) {
        }
        try {
            // The root has no adapter activator in this test, so asking it to create "none" fails.
            root.find_POA("none", true);
            fail();
        } catch (AdapterNonExistent e) {
        }
    }

    @Test(timeout = 60000)
    public void shutdownDeactivatesManagers() throws Exception {
        POA root = root();
        POAManager other = root.create_POA("other", null, new Policy[0]).the_POAManager();
        root.the_POAManager().activate();
        // Shutdown makes every manager inactive, including other, which was never activated.
        server.shutdown(true);
        assertEquals(State.INACTIVE, root.the_POAManager().get_state());
        assertEquals(State.INACTIVE, other.get_state());
    }
}
