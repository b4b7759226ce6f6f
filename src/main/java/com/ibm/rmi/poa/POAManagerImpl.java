package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * Controls the processing state of the POAs that it manages.
 */
public class POAManagerImpl extends LocalObject implements POAManager {
    private static final String CLASS = POAManagerImpl.class.getName();
    /** The POA managers of each ORB. */
    private static final Map managers = new WeakHashMap();

    private final com.ibm.rmi.iiop.ORB orb;
    private final List poas = new ArrayList();
    private int state = State._HOLDING;
    /** The requests running in its POAs. */
    private int running;

    POAManagerImpl(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
        synchronized (managers) {
            List list = (List) managers.get(orb);
            if (list == null)
                managers.put(orb, list = new ArrayList());
            list.add(this);
        }
    }

    /**
     * Deactivates every POA manager of the ORB, as ORB.shutdown does; BAD_INV_ORDER when asked to
     * wait from a thread that serves a request of the ORB.
     */
    public static void shutdown(com.ibm.rmi.iiop.ORB orb, boolean waitForCompletion) {
        if (waitForCompletion && ServerDelegate.isServing((com.ibm.CORBA.iiop.ORB) orb))
            throw new BAD_INV_ORDER("shutdown would wait for the request it serves", 1330446342, CompletionStatus.COMPLETED_NO);
        List list;
        synchronized (managers) {
            list = (List) managers.remove(orb);
        }
        if (list == null)
            return;
        for (int i = 0; i < list.size(); i++) {
            try {
                ((POAManagerImpl) list.get(i)).deactivate(true, waitForCompletion);
            } catch (AdapterInactive e) {
                // deactivated before
            }
        }
    }

    public void activate() throws AdapterInactive {
        change(State._ACTIVE, false);
    }

    public void hold_requests(boolean waitForCompletion) throws AdapterInactive {
        change(State._HOLDING, waitForCompletion);
    }

    public void discard_requests(boolean waitForCompletion) throws AdapterInactive {
        change(State._DISCARDING, waitForCompletion);
    }

    /**
     * Refuses all further requests; etherealizes the objects of its POAs when asked.
     */
    public void deactivate(boolean etherealize, boolean waitForCompletion) throws AdapterInactive {
        change(State._INACTIVE, waitForCompletion);
        if (etherealize) {
            Object[] all;
            synchronized (this) {
                all = poas.toArray();
            }
            for (int i = 0; i < all.length; i++)
                ((POAImpl) all[i]).deactivateAll(true);
        }
    }

    public synchronized State get_state() {
        return State.from_int(state);
    }

    private synchronized void change(int to, boolean waitForCompletion) throws AdapterInactive {
        if (state == State._INACTIVE)
            throw new AdapterInactive();
        checkWait(waitForCompletion);
        if (Trc.enabled())
            Trc.info(Trc.FINE, "state ", Trc.str(state), " to ", Trc.str(to), CLASS, "change:101");
        state = to;
        notifyAll();
        if (waitForCompletion)
            drain();
    }

    /**
     * BAD_INV_ORDER when asked to wait from a thread that serves a request of the ORB.
     */
    void checkWait(boolean waitForCompletion) {
        if (waitForCompletion && ServerDelegate.isServing((com.ibm.CORBA.iiop.ORB) orb))
            throw new BAD_INV_ORDER("would wait for the request it serves", 1330446339, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Waits until no request runs in its POAs.
     */
    synchronized void drain() {
        while (running > 0)
            await();
    }

    /**
     * Lets a request in: waits while holding; TRANSIENT while discarding, OBJ_ADAPTER when inactive.
     */
    synchronized void enter() {
        while (state == State._HOLDING)
            await();
        if (state == State._DISCARDING)
            throw new TRANSIENT("the POA manager discards requests", 1330446337, CompletionStatus.COMPLETED_NO);
        if (state == State._INACTIVE)
            throw new OBJ_ADAPTER("the POA manager is inactive", 1229126529, CompletionStatus.COMPLETED_NO);
        running++;
    }

    synchronized void exit() {
        running--;
        notifyAll();
    }

    synchronized void manage(POAImpl poa, boolean add) {
        if (add)
            poas.add(poa);
        else
            poas.remove(poa);
    }

    private void await() {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TRANSIENT("interrupted", 1229126405, CompletionStatus.COMPLETED_NO);
        }
    }
}
