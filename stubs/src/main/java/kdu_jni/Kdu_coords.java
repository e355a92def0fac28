/*
 * Stand-in for the class of the same name in the native JPEG 2000 codec kdu_jni, which can't be
 * had: only the members JPEG2KImageDecoderKDU calls; the decoding is handed to jai-imageio-jpeg2000
 * (see Kdu_region_decompressor and the README).
 */
package kdu_jni;

/** A point or a size: x across, y down. */
public class Kdu_coords {
    private int x;
    private int y;

    public Kdu_coords() {
    }

    public Kdu_coords(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int Get_x() { return x; }
    public int Get_y() { return y; }
    public void Set_x(int x) { this.x = x; }
    public void Set_y(int y) { this.y = y; }

    public void Assign(Kdu_coords src) {
        x = src.x;
        y = src.y;
    }

    public Kdu_coords Minus(Kdu_coords other) {
        return new Kdu_coords(x - other.x, y - other.y);
    }
}
