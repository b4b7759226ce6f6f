/*
 * Gives the partner version as an int, its extended version, and code set info.
 */
package com.ibm.CORBA.iiop;

public interface GIOPConnectionProfile {
    int getPartnerVersion();
    short getPartnerExtended();
    CodeSetComponentInfo getCodeSetComponentInfo();
}
