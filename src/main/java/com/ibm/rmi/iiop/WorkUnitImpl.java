package com.ibm.rmi.iiop;

import com.ibm.rmi.RequestHandler;

/**
 * A request read from a connection, run on a ThreadPool thread.
 */
public class WorkUnitImpl implements Runnable {
    private final RequestHandler handler;
    private final Connection connection;
    private final IIOPReader reader;

    public WorkUnitImpl(RequestHandler handler, Connection connection, IIOPReader reader) {
        this.handler = handler;
        this.connection = connection;
        this.reader = reader;
    }

    /** Bracketed by requestBegins and requestEnds, as the connection's inline handling is. */
    public void run() {
        connection.requestBegins();
        try {
            connection.doWork(handler, reader);
        } finally {
            connection.requestEnds();
        }
    }
}
