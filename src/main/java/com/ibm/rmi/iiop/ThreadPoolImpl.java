/*
 * Worker threads share one FIFO queue, and the pool's monitor guards it together with the threads
 * and idle counters. startWorkerThread enqueues work, then either starts a thread or wakes a
 * waiting one. Each worker takes work under the monitor but runs it outside, so others can enqueue
 * meanwhile. init must run before work is submitted, because it sets the sizes, the thread group
 * and the name that startThread uses. cleanup stops new work, yet workers still drain what is
 * queued.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;

import java.util.LinkedList;

/**
 * The ORB's default thread pool. It keeps at least ThreadPool.MinimumSize threads, starts a new
 * one for work that finds none idle until ThreadPool.MaximumSize (beyond it when IsGrowable),
 * queues the work otherwise, and ends a thread above the minimum that was idle for
 * ThreadPool.InactivityTimeout ms (-1: never).
 */
public class ThreadPoolImpl implements ThreadPool {
    private static final String CLASS = ThreadPoolImpl.class.getName();

    private final LinkedList queue = new LinkedList();
    private int minSize;
    private int maxSize;
    private boolean growable;
    private long timeout;
    private ThreadGroup group;
    private String name;
    private int threads = 0;
    private int idle = 0;
    private int serial = 0;
    private boolean closed = false;

    public void init(com.ibm.CORBA.iiop.ORB orb) {
        minSize = orb.getThreadPoolMinSize();
        maxSize = orb.getThreadPoolMaxSize();
        growable = orb.getThreadPoolIsGrowable();
        timeout = orb.getThreadPoolTimeOut();
        group = orb.threadGroup();
        name = "ORB.thread.pool:" + orb.getORBId();
        synchronized (this) {
            // Held under the monitor because startThread changes the counters that workers and
            // startWorkerThread read.
            while (threads < minSize)
                startThread();
        }
        if (Trc.enabled())
            Trc.info(Trc.FINE, this, CLASS, "init:44");
    }

    public synchronized void startWorkerThread(Runnable work) {
        if (closed)
            throw new org.omg.CORBA.INTERNAL("thread pool " + name + " is shut down", 1229125016,
                                             org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        queue.addLast(work);
        // A thread is started only when queued work outnumbers idle threads. For example, with 2
        // idle and the queue now at 3, a thread starts; with 2 idle and 1 queued, notify wakes a
        // waiter instead.
        if (idle < queue.size() && (threads < maxSize || growable))
            startThread();
        else
            notify();
    }

    private void startThread() {
        // Counted before start, so the next startWorkerThread already sees this thread.
        threads++;
        Thread t = new Thread(group, new Runnable() {
            public void run() {
                work();
            }
        }, name + ":" + (serial++));
        // Daemon threads do not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private void work() {
        while (true) {
            Runnable next;
            synchronized (this) {
                // The deadline is fixed once per wait for work, so a wake-up that finds the queue
                // still empty does not restart the idle clock.
                long end = System.currentTimeMillis() + timeout;
                while (queue.isEmpty() && !closed) {
                    long left = end - System.currentTimeMillis();
                    // Expiry applies only to a positive timeout, and only to threads above
                    // minSize. For example, with timeout 60000, 5 threads and min 3, a thread idle
                    // for 60 s ends.
                    if (timeout > 0 && left <= 0 && threads > minSize) {
                        threads--;
                        return;
                    }
                    // The idle count spans the wait, so startWorkerThread can tell that a waiter
                    // will take new work.
                    idle++;
                    try {
                        // A non-positive remainder becomes 1 ms, because wait(0) would block
                        // without a limit.
                        wait(timeout > 0 ? Math.max(left, 1) : 0);
                    } catch (InterruptedException e) {
                        // Interrupts end nothing but a closed pool.
                    } finally {
                        idle--;
                    }
                }
                // A closed pool ends a worker only once the queue is empty, so work queued before
                // cleanup still runs.
                if (closed && queue.isEmpty()) {
                    threads--;
                    return;
                }
                next = (Runnable) queue.removeFirst();
            }
            try {
                // Any Throwable is logged, so a failing task never ends its worker thread.
                next.run();
            } catch (Throwable t) {
                Trc.ffdc(t, CLASS, "work:103");
            }
        }
    }

    /**
     * Ends the threads once the queued work is done.
     */
    public synchronized void cleanup() {
        // Later startWorkerThread calls throw INTERNAL; notifyAll lets every waiter see closed.
        closed = true;
        notifyAll();
    }

    public synchronized String toString() {
        return name + "(threads=" + threads + ", idle=" + idle + ", queued=" + queue.size() + ", min=" + minSize
            + ", max=" + maxSize + ", growable=" + growable + ", timeout=" + timeout + ")";
    }
}
