/*
 * Decodes a JPEG 2000 file, named at construction, into a BufferedImage through the Kakadu JNI
 * bindings, steered by an IJPEG2KDecodeParam that must be set before decoding.
 * decodeAsBufferedImage first parses an optional region string from the param. It then opens the
 * file as a JP2/JPX family or as a raw codestream, chosen by its suffix. JPEG2KScaling maps the
 * region into rendered coordinates at the chosen resolution level, and the decoder fills an int
 * buffer strip by strip that is copied into the image. When the param carries a result dimension,
 * a decode plan chooses the level reduction and writes the target size and reduction back into the
 * param. Every native object is released in a finally block, whatever the outcome.
 */
package com.talrabex.insight.core.jpeg2000;

import com.talrabex.insight.core.util.CoreUtilities;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import kdu_jni.Jp2_family_src;
import kdu_jni.Jp2_locator;
import kdu_jni.Jp2_source;
import kdu_jni.KduException;
import kdu_jni.Kdu_channel_mapping;
import kdu_jni.Kdu_codestream;
import kdu_jni.Kdu_compressed_source;
import kdu_jni.Kdu_coords;
import kdu_jni.Kdu_dims;
import kdu_jni.Kdu_global;
import kdu_jni.Kdu_region_decompressor;
import kdu_jni.Kdu_simple_file_source;

/**
*
* JPEG2KImageDecoderKDU.java
*
* This class implements the IJPEG2KImageDecoder interface as a wrapper to
* the KakaduJP2K package.
*
*/
public class JPEG2KImageDecoderKDU implements IJPEG2KImageDecoder
{
    /**
     * Path of the compressed file; it is checked for existence and its suffix picks the JP2 or raw
     * codestream reader on each decode.
     */
    private String sourceFile;

    /**
     * Decode settings read and updated by decodeAsBufferedImage; it is dereferenced there without
     * a null check, so it must be set through the two-argument constructor or setJPEG2KDecodeParam
     * before decoding.
     */
    private IJPEG2KDecodeParam currentParam = null;


    /**
     * Constructor
     *
     *@param sourceFile 	 	Filename for source of compressed image data
     */
    public JPEG2KImageDecoderKDU(String sourceFile)
    {
        this.sourceFile = sourceFile;
    }


    /**
    * Constructor
    *
    *@param sourceFile	 	Filename for source of compressed image data
    *@param params - IJPEG2KDecodeParam
    */
    public JPEG2KImageDecoderKDU(String sourceFile, IJPEG2KDecodeParam params)
    {
        // Delegates so the file path is stored the same way by both constructors.
        this(sourceFile);

        this.currentParam = params;
    }


    /**
    *
    * Get the decoding param for the decoding process
    *
    * @return IJPEG2KDecodeParam object with decoding parameters
    */
    public IJPEG2KDecodeParam getJPEG2KDecodeParam()
    {
        return this.currentParam;
    }


    /**
    * Set the decoding param for the decoding process
    *
    * @param params IJPEG2KDecodeParam object with decoding parameters,
    */
    public void setJPEG2KDecodeParam( IJPEG2KDecodeParam params )
    {
        // The decoder writes the chosen result dimension and level reduction back into this object
        // during IIIF-style requests, so the caller sees those changes after decoding.
        this.currentParam = params;
    }


    public Raster decodeAsRaster() throws IOException, JPEG2KException
    {
        return null;
    }


    public BufferedImage decodeAsBufferedImage() throws IOException, JPEG2KException
    {
        int top = 0, left = 192, width = 192, height = 153;
        boolean isRegionRequested = false;

        // Fractional region defaults describe the whole image: origin 0,0 with full height and
        // width.
        float topFloat = 0.00f, leftFloat = 0.00f, heightFloat = 1.00f, widthFloat = 1.00f;
        boolean isFloatRegionRequested = false;

        boolean precise = false;
        int accessMode = 0;

        // Points at whichever of the JP2 source or the simple file source was opened, and is what
        // the codestream is created from.
        Kdu_compressed_source input = null;

        Kdu_simple_file_source file_in = null;
        Jp2_family_src jp2_family_in = null;
        Jp2_source jp2_in = null;

        Kdu_codestream codestream = null;
        Kdu_region_decompressor decompressor = null;
        // Tracks whether Start succeeded and Finish has not yet run, so the finally block calls
        // Finish at most once and only on a started decompressor.
        boolean decompressorStarted = false;

        try
        {
            // Region format: {top,left}{height,width}
            if( currentParam.getRegionbyFloat() != null )
            {
                // Parsed as {top,left}{height,width}; for "{0.1,0.2}{0.5,0.25}" the first
                // substring is "0.1", the rest becomes "0.2}{0.5,0.25}", giving left "0.2", then
                // "0.5,0.25}" gives height "0.5" and width "0.25". Missing braces or commas raise
                // an exception that is wrapped below.
                String regionVal = currentParam.getRegionbyFloat();

                String val = regionVal.substring(1, regionVal.indexOf(','));
                topFloat = Float.parseFloat(val);

                regionVal = regionVal.substring(regionVal.indexOf(',') + 1);

                val = regionVal.substring(0, regionVal.indexOf('}'));
                leftFloat = Float.parseFloat(val);

                regionVal = regionVal.substring(regionVal.indexOf('{') + 1);

                val = regionVal.substring(0, regionVal.indexOf(','));
                heightFloat = Float.parseFloat(val);

                regionVal = regionVal.substring(regionVal.indexOf(',') + 1);

                val = regionVal.substring(0, regionVal.indexOf('}'));
                widthFloat = Float.parseFloat(val);
                isFloatRegionRequested = true;

                CoreUtilities.logInfo("topFloat=" + topFloat);
                CoreUtilities.logInfo("leftFloat=" + leftFloat);
                CoreUtilities.logInfo("heightFloat=" + heightFloat);
                CoreUtilities.logInfo("widthFloat=" + widthFloat);
            }
            else if( currentParam.getRegion() != null )
            {
                // Same {top,left}{height,width} layout as the fractional form, but each field must
                // parse as an integer; the float copies are kept in step alongside.
                String regionVal = currentParam.getRegion();

                String val = regionVal.substring(1, regionVal.indexOf(','));
                top = Integer.parseInt(val);
                topFloat = Float.parseFloat(val);

                regionVal = regionVal.substring(regionVal.indexOf(',') + 1);

                val = regionVal.substring(0, regionVal.indexOf('}'));
                left = Integer.parseInt(val);
                leftFloat = Float.parseFloat(val);

                regionVal = regionVal.substring(regionVal.indexOf('{') + 1);

                val = regionVal.substring(0, regionVal.indexOf(','));
                height  = Integer.parseInt(val);
                heightFloat = Float.parseFloat(val);

                regionVal = regionVal.substring(regionVal.indexOf(',') + 1);

                val = regionVal.substring(0, regionVal.indexOf('}'));
                width = Integer.parseInt(val);
                widthFloat = Float.parseFloat(val);
                isRegionRequested = true;

                CoreUtilities.logInfo("top=" + top);
                CoreUtilities.logInfo("left=" + left);
                CoreUtilities.logInfo("height=" + height);
                CoreUtilities.logInfo("width=" + width);
            }

        } catch ( Exception e )
        {
            // Any parse failure, including a malformed region or a null param, is reported as a
            // JPEG2KException before any native object is created.
            e.printStackTrace();
            throw new JPEG2KException( e );
        }

        try
        {

            // Checked up front so a missing file fails before native opening; the
            // FileNotFoundException is caught below and wrapped as a JPEG2KException.
            if( new File(sourceFile).exists() == false )
                throw new FileNotFoundException("Unable to locate " + sourceFile);

            // All three sources are created whatever the path, so the Exists checks below and the
            // cleanup in finally can tell which one was actually opened.
            file_in = new Kdu_simple_file_source();
            jp2_family_in = new Jp2_family_src();
            jp2_in = new Jp2_source();

            //
            // Read header and open as the appropriate input type
            if (check_jp2_compatible_suffix(sourceFile)) {
                // JP2 and JPX files are opened as a box family, and the header is read so that the
                // colour mapping can come from it; other names are read as a raw codestream.
                Jp2_locator loc = new Jp2_locator();
                jp2_family_in.Open(sourceFile, false);
                jp2_in.Open(jp2_family_in, loc);
                jp2_in.Read_header();
                input = jp2_in;
            } else {
                file_in.Open(sourceFile, false);
                input = file_in;
            }


            //
            // Create a codestream object
            codestream = new Kdu_codestream();
            codestream.Create(input);
            Kdu_channel_mapping channels = new Kdu_channel_mapping();
            // Only the JP2 path opens jp2_in, so this chooses between the JP2 header's channel
            // mapping and a mapping derived from the codestream alone.
            if (jp2_in.Exists()) {
                CoreUtilities.logInfo("InputSource exists: TRUE");
                channels.Configure(jp2_in, false);
            } else {
                CoreUtilities.logInfo("InputSource exists: FALSE");
                channels.Configure(codestream);
            }

            CoreUtilities.logInfo("$$$$>>>Memory Before>>>>>free = " + Runtime.getRuntime().freeMemory() + " | total = "
                    + Runtime.getRuntime().totalMemory());


            //
            // Create the KakaduJP2K image engine
            int ref_component = channels.Get_source_component(0); // This component identifies
            // the image dimensions
            Kdu_coords ref_expansion =
                    determine_reference_expansion(ref_component, channels, codestream);
            // Full dimensions of the reference component, in codestream coordinates, before any
            // region is applied.
            Kdu_dims image_dims = new Kdu_dims();
            codestream.Get_dims(ref_component, image_dims);
            Kdu_coords imageSize = image_dims.Access_size();
            Kdu_coords imagePosition = image_dims.Access_pos();
            CoreUtilities.logInfo("image dim = " + imageSize.Get_x() + " , " + imageSize.Get_y());

            //
            // Handle Float Region for Full image buffer or update dim
            if (isFloatRegionRequested == true) {
                // A fractional region scales against the reference dims; for a 1000x800 image at
                // origin 0,0 with left 0.2, top 0.1, width 0.25 and height 0.5, this yields left
                // 200, top 80, width 250 and height 400.
                left = Math.round(imagePosition.Get_x() + (leftFloat * imageSize.Get_x()));
                top = Math.round(imagePosition.Get_y() + (topFloat * imageSize.Get_y()));

                width = Math.round(widthFloat * imageSize.Get_x());
                height = Math.round(heightFloat * imageSize.Get_y());
            }
            // Either kind of region replaces the full dimensions; with no region, the whole
            // reference component is decoded.
            if (isRegionRequested == true || isFloatRegionRequested == true) {
                imageSize.Set_x(width);
                imageSize.Set_y(height);
                imagePosition.Set_x(left);
                imagePosition.Set_y(top);
            }


            //
            // Handle IIIF RegionSize request
            String resultDim = currentParam.getResultDimension();
            CoreUtilities.logInfo("result image Dimension = " + resultDim);
            boolean isIIIFRequest = false;


            //
            // Add Decompressor Start Process
            decompressor = new Kdu_region_decompressor();
            JPEG2KScaling.Dimensions iiifTarget = null;
            JPEG2KScaling.RenderedRegion iiifNativeSource = null;
            // The position and size are scaled by the reference expansion through JPEG2KScaling to
            // give the request in level-zero rendered coordinates.
            int renderedX = JPEG2KScaling.scalePosition(imagePosition.Get_x(), ref_expansion.Get_x(), 0);
            int renderedY = JPEG2KScaling.scalePosition(imagePosition.Get_y(), ref_expansion.Get_y(), 0);
            int renderedWidth = JPEG2KScaling.expandDimension(imageSize.Get_x(), ref_expansion.Get_x());
            int renderedHeight = JPEG2KScaling.expandDimension(imageSize.Get_y(), ref_expansion.Get_y());
            // Rendered bounds of the whole image at reduction 0 and scale 1:1; they serve as the
            // level-zero frame for clipping and for mapping to the reduced level.
            Kdu_dims levelZeroActualDims = decompressor.Get_rendered_image_dims(
                    codestream, channels, -1, 0, ref_expansion, new Kdu_coords(1, 1), accessMode);
            JPEG2KScaling.RenderedRegion levelZeroBounds = new JPEG2KScaling.RenderedRegion(
                    levelZeroActualDims.Access_pos().Get_x(),
                    levelZeroActualDims.Access_pos().Get_y(),
                    levelZeroActualDims.Access_size().Get_x(),
                    levelZeroActualDims.Access_size().Get_y());
            JPEG2KScaling.RenderedRegion levelZeroRequested = new JPEG2KScaling.RenderedRegion(
                    renderedX, renderedY, renderedWidth, renderedHeight);
            imagePosition.Set_x(levelZeroRequested.x);
            imagePosition.Set_y(levelZeroRequested.y);
            imageSize.Set_x(levelZeroRequested.width);
            imageSize.Set_y(levelZeroRequested.height);

            JPEG2KScaling.RenderedRegion levelZeroDecodeRegion;
            // A result dimension marks an IIIF-style request: the region is clipped to the image
            // instead of being rejected, and a decode plan limited by the codestream's minimum DWT
            // levels chooses the reduction and target size.
            if (resultDim != null) {
                levelZeroDecodeRegion = JPEG2KScaling.intersectRegion(levelZeroRequested, levelZeroBounds);
                imagePosition.Set_x(levelZeroDecodeRegion.x);
                imagePosition.Set_y(levelZeroDecodeRegion.y);
                imageSize.Set_x(levelZeroDecodeRegion.width);
                imageSize.Set_y(levelZeroDecodeRegion.height);

                int maxLevelReduction = codestream.Get_min_dwt_levels();
                JPEG2KScaling.DecodePlan plan = JPEG2KScaling.createDecodePlan(
                        resultDim, levelZeroDecodeRegion.width, levelZeroDecodeRegion.height, maxLevelReduction);
                iiifTarget = plan.target;
                iiifNativeSource = levelZeroDecodeRegion;
                // The plan's target and reduction are stored back into the param, so every later
                // read of getLevelReductionFactor uses the planned value.
                currentParam.setResultDimension(plan.target.toString());
                currentParam.setLevelReductionFactor(plan.levelReduction);
                isIIIFRequest = true;
            } else {
                // Standard Request
                int levelReduction = currentParam.getLevelReductionFactor();
                int maxLevelReduction = codestream.Get_min_dwt_levels();
                if (levelReduction < 0 || levelReduction > maxLevelReduction) {
                    throw new JPEG2KException("Unsupported level reduction");
                }
                if (levelZeroActualDims.Contains(image_dims) == false ) {
                    throw new KduException("Image request out of bounds.");
                }
                levelZeroDecodeRegion = levelZeroRequested;
            }

            // Rendered bounds of the whole image at the chosen reduction, which are the bounds the
            // region must finally fit.
            Kdu_dims actual_dims =
                    decompressor.Get_rendered_image_dims(codestream, channels, -1,
                            currentParam.getLevelReductionFactor(),
                            ref_expansion, new Kdu_coords(1, 1), accessMode);
            JPEG2KScaling.RenderedRegion actualBounds = new JPEG2KScaling.RenderedRegion(
                    actual_dims.Access_pos().Get_x(),
                    actual_dims.Access_pos().Get_y(),
                    actual_dims.Access_size().Get_x(),
                    actual_dims.Access_size().Get_y());
            // For an IIIF request with a reduction above zero whose reported bounds still equal
            // the level-zero size, the reduced bounds are instead derived from the level-zero
            // bounds by JPEG2KScaling.reduceRegion.
            if (isIIIFRequest == true
                    && currentParam.getLevelReductionFactor() > 0
                    && actualBounds.width == levelZeroBounds.width
                    && actualBounds.height == levelZeroBounds.height) {
                actualBounds = JPEG2KScaling.reduceRegion(
                        levelZeroBounds, levelZeroBounds, currentParam.getLevelReductionFactor());
            }
            JPEG2KScaling.RenderedRegion mappedRegion;
            // IIIF requests are mapped proportionally from the level-zero bounds onto the actual
            // bounds, while standard requests are mapped by the level reduction factor alone.
            if (isIIIFRequest == true) {
                mappedRegion = JPEG2KScaling.mapRegionBetweenBounds(
                        levelZeroDecodeRegion, levelZeroBounds, actualBounds);
            } else {
                mappedRegion = JPEG2KScaling.mapDirectLevelRegion(
                        levelZeroDecodeRegion, levelZeroBounds, currentParam.getLevelReductionFactor());
            }
            // The mapped region becomes the decode region, written into both the loose coords and
            // image_dims, which is the value later passed to Start and Process.
            imagePosition.Set_x(mappedRegion.x);
            imagePosition.Set_y(mappedRegion.y);
            imageSize.Set_x(mappedRegion.width);
            imageSize.Set_y(mappedRegion.height);
            image_dims.Access_pos().Set_x(mappedRegion.x);
            image_dims.Access_pos().Set_y(mappedRegion.y);
            image_dims.Access_size().Set_x(mappedRegion.width);
            image_dims.Access_size().Set_y(mappedRegion.height);
            // Rejects an IIIF decode whose mapped size falls below what the target needs relative
            // to the clipped native source size.
            if (isIIIFRequest == true
                    && !JPEG2KScaling.decodeMeetsRequiredDetail(
                            mappedRegion.width,
                            mappedRegion.height,
                            iiifTarget,
                            iiifNativeSource.width,
                            iiifNativeSource.height)) {
                throw new JPEG2KException("Kakadu mapped an IIIF decode below the required native detail");
            }

            // This divisor is only reported in the log lines below.
            int downscaleForLevelReduction = JPEG2KScaling.reductionDivisor(currentParam.getLevelReductionFactor());
            CoreUtilities.logInfo("ImageSize: x = " + imageSize.Get_x());
            CoreUtilities.logInfo("ImageSize: y = " + imageSize.Get_y());
            CoreUtilities.logInfo("ImagePos: X = "  + imagePosition.Get_x()
                     + " , ref_Exp: X = " + ref_expansion.Get_x() + " , downscaleForLevelReduction = " + downscaleForLevelReduction );
            CoreUtilities.logInfo("ImagePos: Y = "  + imagePosition.Get_y()
                     + " , ref_Exp: Y = " + ref_expansion.Get_y() + " , downscaleForLevelReduction = " + downscaleForLevelReduction );
            CoreUtilities.logInfo ("Image Position: x = " + imagePosition.Get_x());
            CoreUtilities.logInfo ("Image Position: y = " + imagePosition.Get_y());
            CoreUtilities.logInfo("x=" + image_dims.Access_pos().Get_x()
                                   + ",y=" + image_dims.Access_pos().Get_y() );
            CoreUtilities.logInfo("width=" + image_dims.Access_size().Get_x()
                                   + ",height=" + image_dims.Access_size().Get_y() );
            CoreUtilities.logInfo("LevelReductionFactor="+ currentParam.getLevelReductionFactor() );
            CoreUtilities.logInfo("imageSize.Get_x()= " + imageSize.Get_x()
                                  + " ,  imagePosition.Get_x() = " + imagePosition.Get_x());
            CoreUtilities.logInfo("imageSize.Get_y()= " + imageSize.Get_y()
                                  + " ,  imagePosition.Get_y() = " + imagePosition.Get_y());
            CoreUtilities.logInfo("Actual image width= " + actual_dims.Access_size().Get_x()
                    + " ,  Actual image height = " + actual_dims.Access_size().Get_y());

            // Standard requests must fit the reduced bounds exactly; IIIF requests are clipped to
            // them, and an empty intersection is an error.
            if (actual_dims.Contains(image_dims) == false) {
                // We allow IIIF clipping. The non-IIIF bounds check was done before decode start.
                if (isIIIFRequest == false) {
                    throw new KduException("Image request out of bounds.");
                }
                image_dims = image_dims.Intersection(actual_dims);
                if (image_dims == null || image_dims.Is_empty()) {
                    throw new JPEG2KException("IIIF image request does not intersect image bounds");
                }
            }
            imageSize = image_dims.Access_size();
            imagePosition = image_dims.Access_pos();
            // Detail is checked again because clipping may have shrunk the region below what the
            // target requires.
            if (isIIIFRequest == true
                    && !JPEG2KScaling.decodeMeetsRequiredDetail(
                            imageSize.Get_x(),
                            imageSize.Get_y(),
                            iiifTarget,
                            iiifNativeSource.width,
                            iiifNativeSource.height)) {
                throw new JPEG2KException("Clipped IIIF decode is below the required native detail");
            }

            // The buffer is an int array, so the area must be positive and no larger than
            // Integer.MAX_VALUE; it must also equal the checked width times height product, so
            // both computations agree.
            long imageArea = image_dims.Area();
            if (imageArea <= 0 || imageArea > Integer.MAX_VALUE) {
                throw new JPEG2KException("Rendered image area is invalid");
            }
            int region_buf_size = JPEG2KScaling.checkedPixelArea(imageSize.Get_x(), imageSize.Get_y());
            if (imageArea != region_buf_size) {
                throw new JPEG2KException("Rendered image area is invalid");
            }


            //
            // Allocate Buffer for the image
            int[] region_buf = new int[region_buf_size];


            // Starts region decoding at the chosen reduction over image_dims; a false result is
            // raised as an error, so the decompressorStarted flag stays false and no Finish is
            // attempted in cleanup.
            decompressorStarted = decompressor.Start(codestream, channels, -1, currentParam.getLevelReductionFactor(),
                    16384, image_dims, ref_expansion,  new Kdu_coords(1, 1), precise, accessMode);
            if (decompressorStarted == false) {
                throw new JPEG2KException("Unable to start Kakadu decompressor");
            }
            CoreUtilities.logInfo("Started kakadu process");

            //
            // Use the incomplete region
            Kdu_dims new_region = new Kdu_dims();
            Kdu_dims incomplete_region = new Kdu_dims();
            incomplete_region.Assign(image_dims);

            //
            // This will hold the image data
            BufferedImage image = null;

            CoreUtilities.logInfo("$$$$>>>Memory Before Process>>>>>free = " + Runtime.getRuntime().freeMemory() + " | total = "
                + Runtime.getRuntime().totalMemory());

            // Sized to the final clipped region, matching the buffer and the row stride used by
            // setRGB.
            image = new BufferedImage(imageSize.Get_x(), imageSize.Get_y(),
                    BufferedImage.TYPE_INT_RGB);

            //
            // Loop while we process the region of image data
            while( decompressor.Process(region_buf, image_dims.Access_pos(), 0, 0, region_buf_size,
                        incomplete_region, new_region)) {

                // Each call writes its newly decoded rows at the start of region_buf; they are
                // copied into the image at their vertical offset from the region origin, starting
                // at column zero with a stride equal to the region width.
                Kdu_coords offset = new_region.Access_pos().Minus(image_dims.Access_pos());
                image.setRGB(0, offset.Get_y(), new_region.Access_size().Get_x(),
                        new_region.Access_size().Get_y(), region_buf, 0, imageSize.Get_x());

            }

            CoreUtilities.logInfo("$$$$$>>>Memory After Process>>>>>free = " + Runtime.getRuntime().freeMemory()
                + " | total = " + Runtime.getRuntime().totalMemory());

            // The flag is cleared before the result is checked, so neither a false result nor an
            // exception from Finish leads the finally block to call Finish a second time.
            try {
                boolean decompressionFinished = decompressor.Finish();
                decompressorStarted = false;
                if (decompressionFinished == false) {
                    throw new JPEG2KException("Kakadu decompressor did not finish successfully");
                }
            } catch (Throwable t) {
                decompressorStarted = false;
                throw t;
            }

            CoreUtilities.logInfo("$$$$$>>>Memory Release>>>>>free = " + Runtime.getRuntime().freeMemory() + " | total = "
                + Runtime.getRuntime().totalMemory());

            return image;
        } catch ( JPEG2KException e )
        {
            throw e;
        } catch ( KduException e )
        {
            throw new JPEG2KException(e);
        } catch (Exception e )
        {
            throw new JPEG2KException(e);
        }
        finally
        {
            // Each release sits in its own try, so one failing release is logged without skipping
            // the rest; the decompressor is finished, then destroyed, before the codestream is
            // destroyed and the sources are closed.
            if (decompressorStarted == true && decompressor != null) {
                try {
                    decompressor.Finish();
                } catch(Throwable cleanupFailure) {
                    CoreUtilities.logError("Unable to finish Kakadu decompressor during cleanup: " + cleanupFailure);
                }
            }
            if (decompressor != null) {
                try {
                    decompressor.Native_destroy();
                } catch(Throwable cleanupFailure) {
                    CoreUtilities.logError("Unable to destroy Kakadu decompressor during cleanup: " + cleanupFailure);
                }
            }
            try {
                if (codestream != null && codestream.Exists()) {
                    codestream.Destroy();
                }
            } catch(Throwable cleanupFailure) {
                CoreUtilities.logError("Unable to destroy Kakadu codestream during cleanup: " + cleanupFailure);
            }
            try {
                // The Exists checks skip sources that were never opened on the chosen path.
                if (jp2_in != null && jp2_in.Exists()) {
                    jp2_in.Close();
                }
            } catch(Throwable cleanupFailure) {
                CoreUtilities.logError("Unable to close JP2 input during cleanup: " + cleanupFailure);
            }
            try {
                if (file_in != null && file_in.Exists()) {
                    file_in.Close();
                }
            } catch(Throwable cleanupFailure) {
                CoreUtilities.logError("Unable to close codestream input during cleanup: " + cleanupFailure);
            }
            try {
                if (jp2_family_in != null && jp2_family_in.Exists()) {
                    jp2_family_in.Close();
                }
            } catch(Throwable cleanupFailure) {
                CoreUtilities.logError("Unable to close JP2 family input during cleanup: " + cleanupFailure);
            }
            CoreUtilities.logInfo("$$$$$>>>Memory Finally at the end>>>>>free = " + Runtime.getRuntime().freeMemory() + " | total = "
                + Runtime.getRuntime().totalMemory());
        }
    }


    /**
     * Picks the same JP2 or raw codestream reader by suffix as decodeAsBufferedImage, opening the
     * JP2 family into the caller's jp2_in or a new simple file source, and returns whichever was
     * opened.
     */
    private Kdu_compressed_source readSource( Jp2_source jp2_in ) throws KduException {
        Kdu_compressed_source input = null;
        Kdu_simple_file_source file_in = new Kdu_simple_file_source();
        Jp2_family_src jp2_family_in = new Jp2_family_src();
        if (check_jp2_compatible_suffix(sourceFile)) {
            Jp2_locator loc = new Jp2_locator();
            jp2_family_in.Open(sourceFile,true);
            jp2_in.Open(jp2_family_in,loc);
            jp2_in.Read_header();
            input = jp2_in;
        } else {
            file_in.Open(sourceFile,true);
            input = file_in;
        }
        return input;
    }


    /**
     * Case-insensitive suffix test: "scan.jpx" and "scan.JP2" match, while "scan.j2k" does not and
     * is read as a raw codestream; no dot is required before the suffix.
     */
    private static boolean check_jp2_compatible_suffix(String fname)
    {
        String upper = fname.toUpperCase();
        if (!(upper.endsWith("JP2") || upper.endsWith("JPX"))) {
            return false;
        }
        return true;
    }


    /**
     * Finds the smallest subsampling over all channels and divides the reference component's
     * subsampling by it; with reference subsampling 2,2 and another channel at 1,1, the expansion
     * is 2,2. Each channel's subsampling times the expansion must then be a multiple of the
     * reference subsampling, and otherwise the codestream is restricted and remapped and the
     * expansion falls back to 1,1.
     */
    private static Kdu_coords determine_reference_expansion(int reference_component,
                               Kdu_channel_mapping channels,
                               Kdu_codestream codestream)
            throws KduException

    {
        Kdu_coords ref_subs = new Kdu_coords(); // Colour subsampling of the reference component
        Kdu_coords subs = new Kdu_coords(); // Colour subsampling over channels
        codestream.Get_subsampling(reference_component,ref_subs);
        Kdu_coords min_subs = new Kdu_coords();
        // min_subs starts at the reference subsampling, so the minimum can never exceed it and
        // each division gives at least 1.
        min_subs.Assign(ref_subs);
        int c;
        int accessMode = 1;
        for (c=0; c < channels.Get_num_channels(); c++)
        {
            codestream.Get_subsampling(channels.Get_source_component(c),subs);
            if (subs.Get_x() < min_subs.Get_x()) min_subs.Set_x(subs.Get_x());
            if (subs.Get_y() < min_subs.Get_y()) min_subs.Set_y(subs.Get_y());
        }
        CoreUtilities.logInfo(ref_subs.Get_x() + " / " + min_subs.Get_x());
        Kdu_coords expansion = new Kdu_coords();
        expansion.Set_x(ref_subs.Get_x()/min_subs.Get_x());
        expansion.Set_y(ref_subs.Get_y()/min_subs.Get_y());
        for (c=0; c < channels.Get_num_channels(); c++)
        {
            codestream.Get_subsampling(channels.Get_source_component(c),subs);
            // For example, reference 2,2 with a channel at 3,3 gives minimum 2,2 and expansion
            // 1,1; since 3*1 % 2 is 1, the fallback is taken.
            if (((subs.Get_x()*expansion.Get_x()) % ref_subs.Get_x() != 0) ||
                    ((subs.Get_y()*expansion.Get_y()) % ref_subs.Get_y() != 0))
            {
                Kdu_global.Kdu_print_error("The supplied JP2 file contains colour channels whose sub-sampling factors are not integer multiples of one another.");
                // Restricts the codestream and reconfigures the channels from it, so that the
                // expansion of 1,1 matches the reduced channel set.
                codestream.Apply_input_restrictions(0,1,0,0,null, accessMode);
                channels.Configure(codestream);
                expansion = new Kdu_coords(1,1);
            }
        }
        return expansion;
    }


}
