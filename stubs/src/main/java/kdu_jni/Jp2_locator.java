/*
 * Stand-in for the class of the same name in the native JPEG 2000 codec kdu_jni, which can't be
 * had: only the members JPEG2KImageDecoderKDU calls; the decoding is handed to jai-imageio-jpeg2000
 * (see Kdu_region_decompressor and the README).
 */
package kdu_jni;

/** Where a JP2 box lies in its file; a new one stands for the file's start. */
public class Jp2_locator {
}
