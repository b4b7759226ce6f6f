/*
 * Makes the message and the trace TrcLogger, each from four strings: org, prod, comp and name.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.TrcLogger;

public interface ORBRasManager {
    TrcLogger createOrbMsgLogger(String org, String prod, String comp, String name);
    TrcLogger createOrbTrcLogger(String org, String prod, String comp, String name);
}
