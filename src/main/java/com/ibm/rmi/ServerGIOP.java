/*
 * Exposes the RequestHandler that serves this server's incoming requests.
 */
package com.ibm.rmi;

public interface ServerGIOP {
    RequestHandler getRequestHandler();
}
