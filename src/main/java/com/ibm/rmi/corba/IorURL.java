package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * A reference string of the form "IOR:hex", or an IOR already read.
 */
public class IorURL implements ObjectURL {
    private byte[] data;
    private IOR ior;

    /**
     * Takes the hex digits (either case) after "IOR:"; BAD_PARAM if they are not pairs of hex digits.
     */
    public IorURL(String url) {
        String hex = url.substring(4);
        data = new byte[hex.length() / 2];
        boolean ok = hex.length() % 2 == 0;
        for (int i = 0; ok && i < data.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            ok = hi >= 0 && lo >= 0;
            data[i] = (byte) (hi << 4 | lo);
        }
        if (!ok)
            throw new BAD_PARAM("Bad IOR string: " + url, 1330446344, CompletionStatus.COMPLETED_NO);
    }

    public IorURL(IOR ior, ORB orb) {
        this.ior = ior;
    }

    public boolean isIOR() {
        return true;
    }

    /**
     * A stub over the IOR, or null for the null reference.
     */
    public org.omg.CORBA.Object resolve(ORB orb) {
        com.ibm.rmi.IOR ref = (com.ibm.rmi.IOR) ior;
        try {
            if (ref == null)
                ref = new com.ibm.rmi.IOR((com.ibm.rmi.iiop.ORB) orb, data);
        } catch (MARSHAL e) {
            throw new BAD_PARAM("Bad IOR: " + e, 1330446344, CompletionStatus.COMPLETED_NO);
        }
        if (ref.isNull())
            return null;
        return bind(new Stub(ref.getTypeId()), ref, (com.ibm.CORBA.iiop.ORB) orb);
    }

    /**
     * Gives the object a ClientDelegate over the IOR.
     */
    public static ObjectImpl bind(ObjectImpl obj, IOR ior, com.ibm.CORBA.iiop.ORB orb) {
        ClientDelegate d = new ClientDelegate();
        d.unmarshal(ior);
        d.setOrb(orb);
        obj._set_delegate(d);
        return obj;
    }

    /**
     * The stub of a reference whose interface is known only by its repository id.
     */
    static class Stub extends org.omg.CORBA_2_3.portable.ObjectImpl {
        private final String[] ids;

        Stub(String id) {
            ids = new String[] { id };
        }

        public String[] _ids() {
            return ids;
        }
    }
}
