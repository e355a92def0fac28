/*
 * Stand-in for the class of the same name in the native JPEG 2000 codec kdu_jni, which can't be
 * had: only the members JPEG2KImageDecoderKDU calls; the decoding is handed to jai-imageio-jpeg2000
 * (see Kdu_region_decompressor and the README).
 */
package kdu_jni;

import com.github.jaiimageio.jpeg2000.J2KImageReadParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Renders a region of a codestream at a resolution level (some wavelet levels discarded) into
 * packed ARGB ints. The decoding is done by jai-imageio-jpeg2000: its resolution level is the
 * codestream's level count less the discarded levels, and its source region is the requested
 * region on that level's grid.
 */
public class Kdu_region_decompressor {
    private Kdu_codestream codestream;
    private Kdu_channel_mapping mapping;
    private int discardLevels;
    private Kdu_coords expandNumerator;
    private Kdu_coords expandDenominator;

    /** the image's dims at a resolution level, on the reference component's grid times the expansion */
    public Kdu_dims Get_rendered_image_dims(Kdu_codestream cs, Kdu_channel_mapping map, int singleComponent,
            int discardLevels, Kdu_coords expandNumerator, Kdu_coords expandDenominator, int accessMode) {
        Kdu_dims comp = new Kdu_dims();
        cs.Get_dims(singleComponent >= 0 ? singleComponent : map.Get_source_component(0), comp);
        long divisor = 1L << discardLevels;
        int x0 = scale(Kdu_codestream.ceilDiv(comp.Access_pos().Get_x(), divisor), expandNumerator.Get_x(), expandDenominator.Get_x());
        int y0 = scale(Kdu_codestream.ceilDiv(comp.Access_pos().Get_y(), divisor), expandNumerator.Get_y(), expandDenominator.Get_y());
        int x1 = scale(Kdu_codestream.ceilDiv((long) comp.Access_pos().Get_x() + comp.Access_size().Get_x(), divisor),
                expandNumerator.Get_x(), expandDenominator.Get_x());
        int y1 = scale(Kdu_codestream.ceilDiv((long) comp.Access_pos().Get_y() + comp.Access_size().Get_y(), divisor),
                expandNumerator.Get_y(), expandDenominator.Get_y());
        return Kdu_dims.of(x0, y0, x1 - x0, y1 - y0);
    }

    /** false when the region does not lie inside the image at that resolution level */
    public boolean Start(Kdu_codestream cs, Kdu_channel_mapping map, int singleComponent, int discardLevels,
            int maxLayers, Kdu_dims region, Kdu_coords expandNumerator, Kdu_coords expandDenominator,
            boolean precise, int accessMode) {
        if (discardLevels < 0 || discardLevels > cs.Get_min_dwt_levels() || region.Is_empty()
                || !Get_rendered_image_dims(cs, map, singleComponent, discardLevels, expandNumerator,
                        expandDenominator, accessMode).Contains(region))
            return false;
        this.codestream = cs;
        this.mapping = map;
        this.discardLevels = discardLevels;
        this.expandNumerator = expandNumerator;
        this.expandDenominator = expandDenominator;
        return true;
    }

    /**
     * Decodes the whole incomplete region at once: writes it to buffer (rows of row_gap ints, or of
     * the region's width when row_gap is 0, from buffer[0]), sets new_region to it and empties
     * incomplete_region. Returns false when there is nothing left to decode.
     */
    public boolean Process(int[] buffer, Kdu_coords bufferOrigin, int rowGap, int suggestedIncrement,
            int maxRegionPixels, Kdu_dims incompleteRegion, Kdu_dims newRegion) throws KduException {
        if (codestream == null || incompleteRegion.Is_empty())
            return false;
        Kdu_dims region = new Kdu_dims();
        region.Assign(incompleteRegion);
        int w = region.Access_size().Get_x(), h = region.Access_size().Get_y();
        if (region.Area() > maxRegionPixels)
            throw new KduException("Region exceeds " + maxRegionPixels + " pixels");
        BufferedImage image = decode(region);
        Raster raster = image.getRaster();
        boolean grey = mapping.Get_num_channels() < 3;
        int band = Math.min(mapping.Get_source_component(0), raster.getNumBands() - 1);
        int gap = rowGap == 0 ? w : rowGap;
        int base = rowGap == 0 ? 0 : (region.Access_pos().Get_y() - bufferOrigin.Get_y()) * rowGap
                + region.Access_pos().Get_x() - bufferOrigin.Get_x();
        int shift = raster.getSampleModel().getSampleSize(band) - 8;
        for (int y = 0; y < Math.min(h, image.getHeight()); y++) {
            for (int x = 0; x < Math.min(w, image.getWidth()); x++) {
                int argb;
                if (grey) {
                    int v = raster.getSample(x, y, band);
                    v = shift > 0 ? v >> shift : v;
                    argb = 0xFF000000 | (v << 16) | (v << 8) | v;
                } else {
                    argb = image.getRGB(x, y);
                }
                buffer[base + y * gap + x] = argb;
            }
        }
        newRegion.Assign(region);
        incompleteRegion.Access_pos().Set_y(region.Access_pos().Get_y() + h);
        incompleteRegion.Access_size().Set_y(0);
        return true;
    }

    private BufferedImage decode(Kdu_dims region) throws KduException {
        Kdu_compressed_source source = codestream.source;
        int refComponent = codestream.firstComponent + mapping.Get_source_component(0);
        int subX = source.subX[refComponent], subY = source.subY[refComponent];
        Kdu_dims origin = Get_rendered_image_dims(codestream, mapping, -1, discardLevels,
                new Kdu_coords(1, 1), new Kdu_coords(1, 1), 0);
        // rendered grid -> the reader's grid at this level (the whole image, origin at 0,0)
        int x = scale(region.Access_pos().Get_x(), subX * expandDenominator.Get_x(), expandNumerator.Get_x());
        int y = scale(region.Access_pos().Get_y(), subY * expandDenominator.Get_y(), expandNumerator.Get_y());
        int w = scale(region.Access_size().Get_x(), subX * expandDenominator.Get_x(), expandNumerator.Get_x());
        int h = scale(region.Access_size().Get_y(), subY * expandDenominator.Get_y(), expandNumerator.Get_y());
        J2KImageReadParam param = new J2KImageReadParam();
        param.setResolution(source.minLevels - discardLevels);
        param.setSourceRegion(new Rectangle(x - origin.Access_pos().Get_x(), y - origin.Access_pos().Get_y(),
                Math.max(1, w), Math.max(1, h)));
        ImageReader reader = null;
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(source.path))) {
            reader = new J2KImageReaderSpi().createReaderInstance(null);
            reader.setInput(in);
            return reader.read(0, param);
        } catch (IOException | RuntimeException e) {
            throw new KduException("Unable to decode " + source.path + ": " + e);
        } finally {
            if (reader != null)
                reader.dispose();
        }
    }

    public boolean Finish() {
        boolean started = codestream != null;
        codestream = null;
        return started;
    }

    public void Native_destroy() {
        codestream = null;
        mapping = null;
    }

    private static int scale(long value, long numerator, long denominator) {
        return (int) Math.floorDiv(value * numerator, denominator);
    }
}
