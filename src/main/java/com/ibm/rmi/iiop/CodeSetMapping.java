package com.ibm.rmi.iiop;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

/**
 * Maps Java encoding names to OSF code set ids and back.
 */
public class CodeSetMapping {
    private static final Object[][] table = {
        { Integer.valueOf(0x00010001), "ISO-8859-1" },
        { Integer.valueOf(0x00010002), "ISO-8859-2" },
        { Integer.valueOf(0x00010003), "ISO-8859-3" },
        { Integer.valueOf(0x00010004), "ISO-8859-4" },
        { Integer.valueOf(0x00010005), "ISO-8859-5" },
        { Integer.valueOf(0x00010006), "ISO-8859-6" },
        { Integer.valueOf(0x00010007), "ISO-8859-7" },
        { Integer.valueOf(0x00010008), "ISO-8859-8" },
        { Integer.valueOf(0x00010009), "ISO-8859-9" },
        { Integer.valueOf(0x0001000f), "ISO-8859-15" },
        { Integer.valueOf(0x00010020), "US-ASCII" },
        { Integer.valueOf(0x00010100), "UCS-2" },
        { Integer.valueOf(0x00010109), "UTF-16" },
        { Integer.valueOf(0x05010001), "UTF-8" },
        { Integer.valueOf(0x10020025), "IBM037" },
        { Integer.valueOf(0x10020417), "IBM1047" },
    };

    /**
     * The OSF id of a Java encoding name or alias, 0 if it has none.
     */
    public static int mapFromJavaEncoding(String encoding) {
        String name = encoding.trim();
        try {
            name = Charset.forName(name).name();
        } catch (RuntimeException e) {
            return 0;
        }
        for (int i = 0; i < table.length; i++)
            if (((String) table[i][1]).equalsIgnoreCase(name))
                return ((Integer) table[i][0]).intValue();
        return 0;
    }

    /**
     * The Java encoding name of an OSF id, null if it has none.
     */
    public static String mapToJavaEncoding(int osfId) {
        for (int i = 0; i < table.length; i++)
            if (((Integer) table[i][0]).intValue() == osfId)
                return (String) table[i][1];
        return null;
    }

    /**
     * Encodes s in an OSF code set; UCS-2 and UTF-16 are written big-endian without a byte order mark.
     */
    public static byte[] encode(int osfId, String s) {
        try {
            ByteBuffer b = charset(osfId, StandardCharsets.UTF_16BE).newEncoder().encode(CharBuffer.wrap(s));
            byte[] r = new byte[b.remaining()];
            b.get(r);
            return r;
        } catch (CharacterCodingException e) {
            throw new DATA_CONVERSION("cannot encode in code set 0x" + Integer.toHexString(osfId), 1330446337, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Decodes bytes of an OSF code set; UCS-2 and UTF-16 follow a byte order mark, else big-endian.
     */
    public static String decode(int osfId, byte[] buf, int off, int len) {
        try {
            return charset(osfId, StandardCharsets.UTF_16).newDecoder().decode(ByteBuffer.wrap(buf, off, len)).toString();
        } catch (CharacterCodingException e) {
            throw new DATA_CONVERSION("cannot decode code set 0x" + Integer.toHexString(osfId), 1229125441, CompletionStatus.COMPLETED_NO);
        }
    }

    private static Charset charset(int osfId, Charset wide) {
        if (osfId == 0x00010100 || osfId == 0x00010109)
            return wide;
        String name = mapToJavaEncoding(osfId);
        if (name == null)
            throw new DATA_CONVERSION("unknown code set 0x" + Integer.toHexString(osfId), 1229125442, CompletionStatus.COMPLETED_NO);
        return Charset.forName(name);
    }
}
