/*
 * Stand-in for the class of the same name in the native JPEG 2000 codec kdu_jni, which can't be
 * had: only the members JPEG2KImageDecoderKDU calls; the decoding is handed to jai-imageio-jpeg2000
 * (see Kdu_region_decompressor and the README).
 */
package kdu_jni;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A file holding a raw codestream. */
public class Kdu_simple_file_source extends Kdu_compressed_source {

    public void Open(String fname, boolean allowSeeks) throws KduException {
        path = fname;
        try (RandomAccessFile in = new RandomAccessFile(fname, "r")) {
            readMainHeader(in, 0);
        } catch (IOException e) {
            path = null;
            throw new KduException("Unable to read " + fname + ": " + e);
        }
    }

    public boolean Exists() { return path != null; }

    public void Close() { path = null; }
}
