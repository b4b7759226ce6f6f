package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.UserKeyImpl;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An object key. The keys this ORB makes hold a magic number, the server subcontract id, the
 * server id and the user key; any other key is kept as it is, with subcontract and server id -1.
 */
public class ObjectKey {
    private static final int MAGIC = 0x4f524b31;

    private final byte[] bytes;
    private final int scid;
    private final int serverId;
    private final byte[] userKey;

    public ObjectKey(byte[] bytes) {
        this.bytes = bytes;
        ByteBuffer b = ByteBuffer.wrap(bytes);
        boolean ours = bytes.length >= 12 && b.getInt() == MAGIC;
        scid = ours ? b.getInt() : -1;
        serverId = ours ? b.getInt() : -1;
        userKey = ours ? Arrays.copyOfRange(bytes, 12, bytes.length) : bytes;
    }

    public ObjectKey(int scid, int serverId, byte[] userKey) {
        this(ByteBuffer.allocate(12 + userKey.length).putInt(MAGIC).putInt(scid).putInt(serverId).put(userKey).array());
    }

    public int getSubcontractId() {
        return scid;
    }

    public int getServerId() {
        return serverId;
    }

    public UserKey getUserKey() {
        return new UserKeyImpl(userKey);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean equals(Object o) {
        return o instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) o).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    public String toString() {
        return "ObjectKey(scid=" + scid + ", serverId=0x" + Integer.toHexString(serverId) + ", key="
            + new String(userKey, java.nio.charset.StandardCharsets.ISO_8859_1) + ")";
    }
}
