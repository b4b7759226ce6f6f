/*
 * Per-connection GIOP data: a code base IOR fetched or cached together with byte buffers, char and
 * wchar code set values, the partner's major, minor and extended version, and a stream format
 * byte.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

public interface GIOPConnectionInfo {
    IOR getCodeBaseRef(WsByteBuffer[] buffers);
    void cacheCodeBaseRef(IOR ref, WsByteBuffer[] buffers);
    int getCharCodeSet();
    int getWCharCodeSet();
    short getPartnerMajor();
    short getPartnerMinor();
    short getPartnerExtended();
    byte getStreamFormatVersion();
}
