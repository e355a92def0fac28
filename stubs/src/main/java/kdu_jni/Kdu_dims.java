/*
 * Stand-in for the class of the same name in the native JPEG 2000 codec kdu_jni, which can't be
 * had: only the members JPEG2KImageDecoderKDU calls; the decoding is handed to jai-imageio-jpeg2000
 * (see Kdu_region_decompressor and the README).
 */
package kdu_jni;

/** A rectangle: position and size; Access_pos/Access_size hand out the live members. */
public class Kdu_dims {
    private final Kdu_coords pos = new Kdu_coords();
    private final Kdu_coords size = new Kdu_coords();

    public Kdu_coords Access_pos() { return pos; }
    public Kdu_coords Access_size() { return size; }

    public void Assign(Kdu_dims src) {
        pos.Assign(src.pos);
        size.Assign(src.size);
    }

    public boolean Is_empty() {
        return size.Get_x() <= 0 || size.Get_y() <= 0;
    }

    public long Area() {
        return Is_empty() ? 0 : (long) size.Get_x() * size.Get_y();
    }

    /** true when rect lies wholly inside this rectangle */
    public boolean Contains(Kdu_dims rect) {
        return rect.pos.Get_x() >= pos.Get_x() && rect.pos.Get_y() >= pos.Get_y()
                && (long) rect.pos.Get_x() + rect.size.Get_x() <= (long) pos.Get_x() + size.Get_x()
                && (long) rect.pos.Get_y() + rect.size.Get_y() <= (long) pos.Get_y() + size.Get_y();
    }

    public Kdu_dims Intersection(Kdu_dims rect) {
        Kdu_dims result = new Kdu_dims();
        int x0 = Math.max(pos.Get_x(), rect.pos.Get_x());
        int y0 = Math.max(pos.Get_y(), rect.pos.Get_y());
        long x1 = Math.min((long) pos.Get_x() + size.Get_x(), (long) rect.pos.Get_x() + rect.size.Get_x());
        long y1 = Math.min((long) pos.Get_y() + size.Get_y(), (long) rect.pos.Get_y() + rect.size.Get_y());
        result.pos.Set_x(x0);
        result.pos.Set_y(y0);
        result.size.Set_x((int) Math.max(0, x1 - x0));
        result.size.Set_y((int) Math.max(0, y1 - y0));
        return result;
    }

    static Kdu_dims of(int x, int y, int width, int height) {
        Kdu_dims d = new Kdu_dims();
        d.pos.Set_x(x);
        d.pos.Set_y(y);
        d.size.Set_x(width);
        d.size.Set_y(height);
        return d;
    }
}
