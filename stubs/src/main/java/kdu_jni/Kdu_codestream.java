/*
 * Stand-in for the class of the same name in the native JPEG 2000 codec kdu_jni, which can't be
 * had: only the members JPEG2KImageDecoderKDU calls; the decoding is handed to jai-imageio-jpeg2000
 * (see Kdu_region_decompressor and the README).
 */
package kdu_jni;

/** The codestream of a source, as its main header describes it. */
public class Kdu_codestream {
    Kdu_compressed_source source;
    int firstComponent;
    int numComponents;

    public void Create(Kdu_compressed_source src) throws KduException {
        if (src.path == null || src.subX == null)
            throw new KduException("Codestream source is not open");
        source = src;
        firstComponent = 0;
        numComponents = src.subX.length;
    }

    /** the dims of a component (of the whole image when comp is negative) on its own grid */
    public void Get_dims(int comp, Kdu_dims dims) {
        int sx = 1, sy = 1;
        if (comp >= 0) {
            sx = source.subX[firstComponent + comp];
            sy = source.subY[firstComponent + comp];
        }
        int x0 = ceilDiv(source.canvasX0, sx), y0 = ceilDiv(source.canvasY0, sy);
        dims.Assign(Kdu_dims.of(x0, y0, ceilDiv(source.canvasX1, sx) - x0, ceilDiv(source.canvasY1, sy) - y0));
    }

    public void Get_subsampling(int comp, Kdu_coords subs) {
        subs.Set_x(source.subX[firstComponent + comp]);
        subs.Set_y(source.subY[firstComponent + comp]);
    }

    public int Get_min_dwt_levels() { return source.minLevels; }

    /** Only the component range is kept here; the other restrictions are not used by the callers. */
    public void Apply_input_restrictions(int firstComp, int maxComps, int discardLevels, int maxLayers,
            Kdu_dims region, int accessMode) {
        int total = source.subX.length;
        firstComponent = Math.min(firstComp, total - 1);
        numComponents = maxComps <= 0 ? total - firstComponent : Math.min(maxComps, total - firstComponent);
    }

    public boolean Exists() { return source != null; }

    public void Destroy() { source = null; }

    static int ceilDiv(long value, long divisor) {
        return (int) -Math.floorDiv(-value, divisor);
    }
}
