/*
 * Stand-in for the class of the same name in the native JPEG 2000 codec kdu_jni, which can't be
 * had: only the members JPEG2KImageDecoderKDU calls; the decoding is handed to jai-imageio-jpeg2000
 * (see Kdu_region_decompressor and the README).
 */
package kdu_jni;

import java.io.IOException;
import java.io.RandomAccessFile;

/** The JP2 boxes of a Jp2_family_src; Read_header finds the contiguous codestream box (jp2c). */
public class Jp2_source extends Kdu_compressed_source {
    private Jp2_family_src family;

    public void Open(Jp2_family_src src, Jp2_locator loc) throws KduException {
        if (!src.Exists())
            throw new KduException("JP2 family source is not open");
        family = src;
    }

    public boolean Read_header() throws KduException {
        path = family.path;
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            long pos = 0;
            boolean first = true;
            while (pos + 8 <= in.length()) {
                in.seek(pos);
                long length = in.readInt() & 0xFFFFFFFFL;
                int type = in.readInt();
                long header = 8;
                if (length == 1) {
                    length = in.readLong();
                    header = 16;
                } else if (length == 0) {
                    length = in.length() - pos;
                }
                if (first && type != 0x6A502020)       // 'jP  '
                    throw new KduException("Not a JP2 file: " + path);
                first = false;
                if (type == 0x6A703263) {              // 'jp2c'
                    readMainHeader(in, pos + header);
                    return true;
                }
                pos += length;
            }
        } catch (IOException e) {
            throw new KduException("Unable to read " + path + ": " + e);
        }
        throw new KduException("No codestream box in " + path);
    }

    public boolean Exists() { return family != null; }

    public void Close() {
        family = null;
        path = null;
    }
}
