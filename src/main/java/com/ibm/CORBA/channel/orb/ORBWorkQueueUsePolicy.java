package com.ibm.CORBA.channel.orb;

/**
 * Whether requests are dispatched on the ORB's thread pool; compared by identity.
 */
public final class ORBWorkQueueUsePolicy {
    public static final ORBWorkQueueUsePolicy ALWAYS = new ORBWorkQueueUsePolicy("ALWAYS");
    public static final ORBWorkQueueUsePolicy NEVER = new ORBWorkQueueUsePolicy("NEVER");

    private final String name;

    private ORBWorkQueueUsePolicy(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
