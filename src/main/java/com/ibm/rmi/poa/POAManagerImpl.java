package com.ibm.rmi.poa;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Controls the processing state of the POAs that it manages.
 */
public class POAManagerImpl {
    /** The POA managers of each ORB. */
    private static final Map managers = new WeakHashMap();

    /**
     * Deactivates every POA manager of the ORB, as ORB.shutdown does.
     */
    public static void shutdown(com.ibm.rmi.iiop.ORB orb, boolean waitForCompletion) {
        List list;
        synchronized (managers) {
            list = (List) managers.remove(orb);
        }
        if (list == null)
            return;
        for (int i = 0; i < list.size(); i++)
            ((POAManagerImpl) list.get(i)).deactivate(true, waitForCompletion);
    }

    public void deactivate(boolean etherealize, boolean waitForCompletion) {
        throw new org.omg.CORBA.NO_IMPLEMENT("pending");
    }
}
