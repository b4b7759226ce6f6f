package com.ibm.rmi;

import com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The native and conversion code sets of an ORB or of an IOR's code sets component.
 */
public class CodeSetComponentInfo extends com.ibm.CORBA.iiop.CodeSetComponentInfo {
    private static final int UTF8 = 0x05010001, UCS2 = 0x00010100, UTF16 = 0x00010109;
    private int charNative, wcharNative;
    private int[] charConversion = {}, wcharConversion = {};

    /**
     * An empty info, to be filled by read.
     */
    public CodeSetComponentInfo() {
    }

    /**
     * The ORB's code sets: these natives, with UTF-8 and UTF-16 or UCS-2 as conversion sets.
     */
    public CodeSetComponentInfo(int charCodeSet, int wcharCodeSet) {
        charNative = charCodeSet;
        wcharNative = wcharCodeSet;
        charConversion = charCodeSet == UTF8 ? new int[0] : new int[] { UTF8 };
        wcharConversion = new int[] { wcharCodeSet == UTF16 ? UCS2 : UTF16 };
    }

    /**
     * Writes the body of a TAG_CODE_SETS component (the part after its endian octet).
     */
    public void write(OutputStream out) {
        out.write_ulong(charNative);
        out.write_ulong(charConversion.length);
        out.write_ulong_array(charConversion, 0, charConversion.length);
        out.write_ulong(wcharNative);
        out.write_ulong(wcharConversion.length);
        out.write_ulong_array(wcharConversion, 0, wcharConversion.length);
    }

    /**
     * Reads what write writes.
     */
    public void read(InputStream in) {
        charNative = in.read_ulong();
        charConversion = new int[in.read_ulong()];
        in.read_ulong_array(charConversion, 0, charConversion.length);
        wcharNative = in.read_ulong();
        wcharConversion = new int[in.read_ulong()];
        in.read_ulong_array(wcharConversion, 0, wcharConversion.length);
    }

    /**
     * Chooses the code sets for talking to target (CORBA code set negotiation, this side being the
     * client). Without a common code set the fallbacks UTF-8 and UTF-16 are chosen.
     */
    public Object negotiate(com.ibm.CORBA.iiop.CodeSetComponentInfo target) {
        CodeSetComponentInfo t = (CodeSetComponentInfo) target;
        return new CodeSetContext(choose(charNative, charConversion, t.charNative, t.charConversion, UTF8),
                                  choose(wcharNative, wcharConversion, t.wcharNative, t.wcharConversion, UTF16));
    }

    private static int choose(int clientNative, int[] clientConversion, int serverNative, int[] serverConversion, int fallback) {
        if (clientNative == serverNative || contains(serverConversion, clientNative))
            return clientNative;
        if (contains(clientConversion, serverNative))
            return serverNative;
        for (int i = 0; i < serverConversion.length; i++)
            if (contains(clientConversion, serverConversion[i]))
                return serverConversion[i];
        return fallback;
    }

    private static boolean contains(int[] set, int codeSet) {
        for (int i = 0; i < set.length; i++)
            if (set[i] == codeSet)
                return true;
        return false;
    }
}
