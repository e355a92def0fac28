/*
 * Stand-in for the class of the same name in the native JPEG 2000 codec kdu_jni, which can't be
 * had: only the members JPEG2KImageDecoderKDU calls; the decoding is handed to jai-imageio-jpeg2000
 * (see Kdu_region_decompressor and the README).
 */
package kdu_jni;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A source of a JPEG 2000 codestream. Here it holds what the main header (SIZ, COD, COC) of the
 * codestream says: the image area on the canvas, each component's subsampling and the smallest
 * number of wavelet levels.
 */
public class Kdu_compressed_source {
    String path;
    int canvasX0, canvasY0, canvasX1, canvasY1;
    int[] subX, subY;
    int minLevels = Integer.MAX_VALUE;

    void readMainHeader(RandomAccessFile in, long offset) throws IOException, KduException {
        in.seek(offset);
        if (in.readUnsignedShort() != 0xFF4F)
            throw new KduException("No JPEG 2000 codestream in " + path);
        while (true) {
            int marker = in.readUnsignedShort();
            if (marker == 0xFF90 || marker == 0xFFD9)
                break;
            int length = in.readUnsignedShort();
            long next = in.getFilePointer() + length - 2;
            if (marker == 0xFF51) {                     // SIZ
                in.readUnsignedShort();
                canvasX1 = in.readInt();
                canvasY1 = in.readInt();
                canvasX0 = in.readInt();
                canvasY0 = in.readInt();
                in.skipBytes(16);
                int components = in.readUnsignedShort();
                subX = new int[components];
                subY = new int[components];
                for (int c = 0; c < components; c++) {
                    in.readUnsignedByte();
                    subX[c] = in.readUnsignedByte();
                    subY[c] = in.readUnsignedByte();
                }
            } else if (marker == 0xFF52) {              // COD
                in.skipBytes(5);
                minLevels = Math.min(minLevels, in.readUnsignedByte());
            } else if (marker == 0xFF53 && subX != null) { // COC
                in.skipBytes(subX.length < 257 ? 2 : 3);
                minLevels = Math.min(minLevels, in.readUnsignedByte());
            }
            in.seek(next);
        }
        if (subX == null || minLevels == Integer.MAX_VALUE)
            throw new KduException("Incomplete JPEG 2000 main header in " + path);
    }
}
