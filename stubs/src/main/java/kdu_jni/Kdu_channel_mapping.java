/*
 * Stand-in for the class of the same name in the native JPEG 2000 codec kdu_jni, which can't be
 * had: only the members JPEG2KImageDecoderKDU calls; the decoding is handed to jai-imageio-jpeg2000
 * (see Kdu_region_decompressor and the README).
 */
package kdu_jni;

/** Which components make the colour channels: three for a colour image, else one (grey). */
public class Kdu_channel_mapping {
    private int[] components = new int[0];

    public boolean Configure(Kdu_codestream codestream) {
        setChannels(codestream.numComponents);
        return true;
    }

    public boolean Configure(Jp2_source src, boolean ignoreAlpha) {
        setChannels(src.subX.length);
        return true;
    }

    private void setChannels(int numComponents) {
        components = numComponents >= 3 ? new int[] {0, 1, 2} : new int[] {0};
    }

    public int Get_num_channels() { return components.length; }

    public int Get_source_component(int channel) { return components[channel]; }
}
