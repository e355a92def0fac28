/*
 * Stand-in for the class of the same name in the native JPEG 2000 codec kdu_jni, which can't be
 * had: only the members JPEG2KImageDecoderKDU calls; the decoding is handed to jai-imageio-jpeg2000
 * (see Kdu_region_decompressor and the README).
 */
package kdu_jni;

import java.io.File;

/** A JP2 family file opened for reading. */
public class Jp2_family_src {
    String path;

    public void Open(String fname, boolean allowSharedAccess) throws KduException {
        if (!new File(fname).isFile())
            throw new KduException("Unable to open " + fname);
        path = fname;
    }

    public boolean Exists() { return path != null; }

    public void Close() { path = null; }
}
