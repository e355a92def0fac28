/*
 * Decodes a JPEG 2000 file with a decoder built from IJPEG2KDecodeParam, and can resize the result
 * to a requested dimension and show it in a window. It then writes the image as a quality 1.0 JPEG
 * through ImageScaling.writeJpeg. extractImage runs the sequence: create the decoder, log the
 * parameters, decode, prepareImageForOutput, display, write, then flush the buffers in a finally
 * block. showHelp and the display window's close handler both end the JVM with System.exit.
 */
package com.talrabex.insight.core.jpeg2000;

import com.talrabex.insight.core.image.ImageScaling;
import com.talrabex.insight.core.util.CoreUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;

public class JPEG2KExtract {
	
	/**
	 * Calls toString on params, so params must not be null.
	 */
	public static void debugOut(IJPEG2KDecodeParam params) {
		CoreUtilities.logInfo("----------------------------------------");
		CoreUtilities.logInfo("Debug - params Object: " + params.toString());
		CoreUtilities.logInfo("Debug - Level Reduction Factor: " + params.getLevelReductionFactor());
		CoreUtilities.logInfo("Debug - Region: " + params.getRegion());
		CoreUtilities.logInfo("Debug - Region (float): " + params.getRegionbyFloat());
		CoreUtilities.logInfo("----------------------------------------");
	}
	
	/**
     * Method to spit out proper usage information and then exit.
     *
     */
    public static void showHelp()
    {

	// Every message goes through logAlways. The method then exits the JVM with status 0, so it
	// never returns to its caller.
	CoreUtilities.logAlways(
		"\nLuna Jpeg 2000 extractor\n");
	CoreUtilities.logAlways(
		"The Jpeg2000 extractor normally reads its configuration\n"
		+ "information from a file named InsightJPEG2Compression.dat.\n"
		+ "However, you may override the options specified in that file by\n"
		+ "using the following command line options.");
	CoreUtilities.logAlways("\nUsage:\n"
		+ "   java com.talrabex.insight.core.jpeg2000.JPEG2KExtract\n"
		+ "   -i <input>  -o <output>\n"
		+ "   [-reduce <reduce>]\n"
		+ "   [-int_region <int_region> | -region <region>]");
	
	CoreUtilities.logAlways("\nOptions:"
		+ "Usage options to come...");

	// normal exit
	System.exit(0);
    }
	
    /**
     * Decodes the JPEG 2000 input and writes it as a JPEG file.
     * If displayImage is false, the image will NOT be displayed.
     *
     * @param input
     * @param output
     * @param params
     * @param displayImage
     * 
	 * @throws IOException 
	 * @throws JPEG2KException 
     */
    public static void extractImage(String input, String output, IJPEG2KDecodeParam params, 
    		boolean displayImage) throws IOException, JPEG2KException {

    	long startTime = System.currentTimeMillis();
    	// The decoder is created before anything is logged, so a creation failure throws first.
    	IJPEG2KImageDecoder decoder = JPEG2KCodec.createJPEG2KDecoder(input, params);

		CoreUtilities.logInfo("Debug - Image source: " + input);
		debugOut(params);
		
		BufferedImage decodedImage = null;
		BufferedImage outputImage = null;
		try {
			decodedImage = decoder.decodeAsBufferedImage();
			outputImage = prepareImageForOutput(decodedImage, params);
			// A new resized image means the decoded buffer is flushed at once, before display and
			// encoding. The same instance means decodedImage is nulled so the finally block does
			// not flush it a second time.
			if(outputImage != decodedImage) {
				BufferedImage preparedSource = decodedImage;
				decodedImage = null;
				if(preparedSource != null) {
					preparedSource.flush();
				}
			}
			else {
				decodedImage = null;
			}

			long decodedTime = System.currentTimeMillis();
			// Dividing milliseconds by the double 1000. reports seconds with a fractional part.
			CoreUtilities.logInfo("Time to decode and generate BufferedImage: " + (decodedTime - startTime) / 1000.);
			if (displayImage) {
				displayImage(outputImage);
			}
			long displayTime = System.currentTimeMillis();
			CoreUtilities.logInfo("Time to display BufferedImage: " + (displayTime - decodedTime) / 1000.);
			
			if (outputImage != null) {
				// Quality 1.0f is the highest quality writeJpeg accepts.
				ImageScaling.writeJpeg(outputImage, new File(output), 1.0f);
				long writeTime = System.currentTimeMillis();
				CoreUtilities.logInfo("Time to encode and write image: " + (writeTime - displayTime) / 1000.);
			}
		}
		finally {
			// Runs on both success and failure, flushing whichever buffers are still referenced.
			if(outputImage != null) {
				outputImage.flush();
			}
			if(decodedImage != null) {
				decodedImage.flush();
			}
		}
    }
    
    /**
     * Convenience overload that never opens a window.
     */
    public static void extractImage(String input, String output, IJPEG2KDecodeParam params) throws IOException, JPEG2KException {
    	extractImage(input, output, params, false);
    }

    static BufferedImage prepareImageForOutput(BufferedImage image, IJPEG2KDecodeParam params)
    	throws JPEG2KException
    {
    	// Without a requested result dimension the decoded image is returned unchanged.
    	if(image == null || params == null || params.getResultDimension() == null) {
    		return image;
    	}

    	// The requested dimension is resolved against the decoded width and height before
    	// resizing.
    	JPEG2KScaling.Dimensions dimensions =
    		JPEG2KScaling.parseAndResolve(params.getResultDimension(), image.getWidth(), image.getHeight());
    	return JPEG2KScaling.resize(image, dimensions);
    }
    
	/**
	 * The frame is sized to the image plus 15 pixels of height. Closing it ends the whole JVM.
	 */
	private static void displayImage(BufferedImage img) {
    	ImagePanel3 panel = new ImagePanel3(img);
		JFrame frame = new JFrame("ImageDisplayer");
	
		frame.addWindowListener(new WindowAdapter() {
		    @Override
		    public void windowClosing(WindowEvent e) { System.exit(0); }
		});
	
		frame.getContentPane().add(panel, BorderLayout.CENTER);
		frame.setSize(new Dimension(img.getWidth(), (img.getHeight() + 15)));
		frame.setVisible(true);
	}

}
