/*
 * Turns Any values into CDR encapsulation bytes and back, for GIOP 1.0, 1.1 or 1.2. The factory
 * checks the requested Encoding and hands its minor version to a CodecImpl, which builds its
 * streams at GIOP 1.minor. Encoding writes the byte order octet, then either the full any
 * (TypeCode and value) or the value alone. Decoding checks that first octet, sets the stream's
 * version, consumes the flag and then reads. Runtime failures inside a stream become the matching
 * Codec exception.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.ORB;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;

/**
 * Makes Codecs for the CDR encapsulation.
 */
public class CodecFactoryImpl extends LocalObject implements org.omg.IOP.CodecFactory {
    private final com.ibm.rmi.corba.ORB orb;

    public CodecFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /**
     * A Codec for the CDR encapsulation of GIOP 1.0, 1.1 or 1.2.
     */
    public Codec create_codec(Encoding enc) throws UnknownEncoding {
        // Only CDR encapsulation at major 1 and minor 0 to 2 passes; for example format CDR_ENCAPS
        // at version 1.3 gets UnknownEncoding.
        if (enc.format != ENCODING_CDR_ENCAPS.value || enc.major_version != 1 || enc.minor_version < 0
            || enc.minor_version > 2)
            throw new UnknownEncoding();
        // The factory's ORB must be the iiop ORB, or this cast throws ClassCastException.
        return new CodecImpl((ORB) orb, enc.minor_version);
    }

    /**
     * Encodes values as CDR encapsulations: a byte order octet, then the value (encode: its
     * TypeCode first).
     */
    private static class CodecImpl extends LocalObject implements Codec {
        private final ORB orb;
        private final byte minor;

        CodecImpl(ORB orb, byte minor) {
            this.orb = orb;
            this.minor = minor;
        }

        private byte[] encode(Any data, boolean withType) throws InvalidTypeForEncoding {
            CDROutputStream out = new CDROutputStream(orb, (byte) 1, minor);
            try {
                // The byte order flag goes first, because open() rejects any data whose first
                // octet is not a valid flag.
                out.putEndian();
                if (withType)
                    out.write_any(data);
                else
                    data.write_value(out);
                return out.toByteArray();
            } catch (RuntimeException e) {
                // Any runtime failure while writing, such as a value its TypeCode cannot marshal,
                // is reported as InvalidTypeForEncoding.
                throw new InvalidTypeForEncoding(e.toString());
            } finally {
                // Runs on both paths, after toByteArray has copied the result out on success.
                out.releaseBuffer();
            }
        }

        public byte[] encode(Any data) throws InvalidTypeForEncoding {
            return encode(data, true);
        }

        public byte[] encode_value(Any data) throws InvalidTypeForEncoding {
            return encode(data, false);
        }

        private CDRInputStream open(byte[] data) throws FormatMismatch {
            // Masking with 0xfe leaves only the bits above the lowest, so only 0 or 1 passes; a
            // first octet of 0x02 fails, as do null and empty data.
            if (data == null || data.length == 0 || (data[0] & 0xfe) != 0)
                throw new FormatMismatch("no CDR encapsulation");
            CDRInputStream in = new CDRInputStream(orb, data, data.length);
            in.setGIOPVersion((byte) 1, minor, true);
            in.consumeEndian();
            return in;
        }

        public Any decode(byte[] data) throws FormatMismatch {
            CDRInputStream in = open(data);
            try {
                return in.read_any();
            } catch (RuntimeException e) {
                // Only failures while reading become FormatMismatch here; those from open() are
                // raised before the try.
                throw new FormatMismatch(e.toString());
            }
        }

        public Any decode_value(byte[] data, TypeCode tc) throws FormatMismatch, TypeMismatch {
            CDRInputStream in = open(data);
            try {
                Any a = orb.create_any();
                a.read_value(in, tc);
                return a;
            } catch (RuntimeException e) {
                // Every read failure, malformed bytes included, is reported as TypeMismatch.
                throw new TypeMismatch(e.toString());
            }
        }
    }
}
