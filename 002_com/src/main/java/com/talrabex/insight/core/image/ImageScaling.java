/*
 * Resizes BufferedImages either with Graphics2D bicubic drawing or with a separable Lanczos-3
 * filter, and writes images as JPEG files. The Lanczos path first builds a contributor table for
 * each axis in createContributors, holding clamped source indices and normalized weights. It then
 * filters every source row horizontally through sample into an int buffer that keeps the source
 * height, and filters that buffer vertically. Both passes accumulate alpha-premultiplied channels,
 * which packColor divides back out. writeJpeg passes the image through toJpegImage before handing
 * it to the first JPEG writer ImageIO offers. All methods are static and share no mutable state.
 */
package com.talrabex.insight.core.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

/**
 * Shared image resize and JPEG writing helpers.
 */
public final class ImageScaling
{
	/**
	 * Kernel radius in source pixels at scale 1. lanczos returns zero at or beyond it, and
	 * createContributors divides it by the filter scale when downscaling.
	 */
	private static final int LANCZOS_RADIUS = 3;
	/**
	 * Caps the horizontal-pass buffer, whose size is target width times source height, at
	 * 16,777,216 ints.
	 */
	private static final long MAX_INTERMEDIATE_PIXELS = 4096L * 4096L;
	/**
	 * Caps the total number of taps in one axis's contributor table.
	 */
	private static final long MAX_CONTRIBUTOR_ENTRIES = 4_194_304L;

	private ImageScaling()
	{
	}

	/**
	 * Resizes the image using bicubic Graphics2D interpolation.
	 */
	public static BufferedImage resize(BufferedImage srcImg, int reductionWidth, int reductionHeight)
	{
		if(srcImg == null)
		{
			return null;
		}

		if(reductionWidth <= 0 || reductionHeight <= 0)
		{
			throw new IllegalArgumentException("Target dimensions must be positive");
		}

		// Returns the caller's own instance rather than a copy, so a caller that flushes the
		// result is flushing its input.
		if(srcImg.getWidth() == reductionWidth && srcImg.getHeight() == reductionHeight)
		{
			return srcImg;
		}

		int targetType = srcImg.getType();

		// The BufferedImage constructor does not accept TYPE_CUSTOM, so an int ARGB or RGB type is
		// chosen according to whether the source has alpha.
		if(targetType == BufferedImage.TYPE_CUSTOM)
		{
			targetType = srcImg.getColorModel().hasAlpha()
				? BufferedImage.TYPE_INT_ARGB
				: BufferedImage.TYPE_INT_RGB;
		}

		long targetPixels = (long)reductionWidth * reductionHeight;

		// Example: 50000 x 50000 is 2.5e9 pixels, which exceeds Integer.MAX_VALUE and is rejected
		// before any allocation.
		if(targetPixels > Integer.MAX_VALUE)
		{
			throw new IllegalArgumentException("Target image is too large");
		}

		BufferedImage dstImg =
			new BufferedImage(reductionWidth, reductionHeight, targetType);
		Graphics2D g2d = dstImg.createGraphics();
		try
		{
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2d.drawImage(srcImg, 0, 0, reductionWidth, reductionHeight, null);
		}
		finally
		{
			g2d.dispose();
		}

		return dstImg;
	}

	/**
	 * Resizes the image with a separable Lanczos-3 filter.
	 *
	 * <p>Rows are filtered horizontally into an intermediate buffer, which is
	 * then filtered vertically using precomputed contributors. Downscaling
	 * widens the kernel according to the reduction ratio, while upscaling keeps
	 * the normal three-pixel radius.</p>
	 */
	public static BufferedImage resizeLanczos(BufferedImage srcImg, int reductionWidth, int reductionHeight)
	{
		if(srcImg == null)
		{
			return null;
		}

		if(reductionWidth <= 0 || reductionHeight <= 0)
		{
			throw new IllegalArgumentException("Target dimensions must be positive");
		}

		// The same size returns the source instance itself, as resize does.
		if(srcImg.getWidth() == reductionWidth && srcImg.getHeight() == reductionHeight)
		{
			return srcImg;
		}

		long targetPixels = (long)reductionWidth * reductionHeight;
		if(targetPixels > Integer.MAX_VALUE)
		{
			throw new IllegalArgumentException("Target image is too large");
		}

		// The horizontal pass keeps the source height. Reducing 8000x6000 to 800x600 needs 800 *
		// 6000 = 4.8M ints, which is under the cap.
		long intermediatePixels = (long)reductionWidth * srcImg.getHeight();

		if(intermediatePixels > MAX_INTERMEDIATE_PIXELS)
		{
			throw new IllegalArgumentException("Intermediate image exceeds the Lanczos memory limit");
		}

		// Both tables are built before the buffers are allocated, so an oversized table throws
		// without allocating them.
		Contributors xContributors = createContributors(srcImg.getWidth(), reductionWidth);
		Contributors yContributors = createContributors(srcImg.getHeight(), reductionHeight);
		boolean hasAlpha = srcImg.getColorModel().hasAlpha();
		// The output is always int ARGB or RGB, whatever the source type.
		int targetType = hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage dstImg = new BufferedImage(reductionWidth, reductionHeight, targetType);

		int[] intermediate = new int[(int)intermediatePixels];
		int[] sourceRow = new int[srcImg.getWidth()];
		int[] targetRow = new int[reductionWidth];

		for(int y = 0; y < srcImg.getHeight(); y++)
		{
			// getRGB converts each row to default ARGB ints, so sample sees one layout for every
			// source type.
			srcImg.getRGB(0, y, srcImg.getWidth(), 1, sourceRow, 0, srcImg.getWidth());

			for(int x = 0; x < reductionWidth; x++)
			{
				targetRow[x] = sample(sourceRow, xContributors.indices[x], xContributors.weights[x], hasAlpha);
			}

			// Row y of the buffer starts at y * reductionWidth.
			System.arraycopy(targetRow, 0, intermediate, y * reductionWidth, reductionWidth);
		}

		int[] outputRow = new int[reductionWidth];

		for(int y = 0; y < reductionHeight; y++)
		{
			int[] sourceIndexes = yContributors.indices[y];
			float[] weights = yContributors.weights[y];

			for(int x = 0; x < reductionWidth; x++)
			{
				double alpha = 0.0;
				double red = 0.0;
				double green = 0.0;
				double blue = 0.0;

				for(int i = 0; i < sourceIndexes.length; i++)
				{
					// The vertical indices are source rows that createContributors has already
					// clamped, so they address valid rows of the intermediate buffer.
					int argb = intermediate[sourceIndexes[i] * reductionWidth + x];
					double weight = weights[i];
					int a = (argb >>> 24) & 0xFF;
					alpha += a * weight;

					// This repeats the premultiplication in sample, but reads down a column of the
					// flat buffer instead of along a row array.
					if(hasAlpha)
					{
						double alphaScale = a / 255.0;
						red += ((argb >>> 16) & 0xFF) * alphaScale * weight;
						green += ((argb >>> 8) & 0xFF) * alphaScale * weight;
						blue += (argb & 0xFF) * alphaScale * weight;
					}
					else
					{
						red += ((argb >>> 16) & 0xFF) * weight;
						green += ((argb >>> 8) & 0xFF) * weight;
						blue += (argb & 0xFF) * weight;
					}
				}

				outputRow[x] = packColor(alpha, red, green, blue, hasAlpha);
			}

			dstImg.setRGB(0, y, reductionWidth, 1, outputRow, 0, reductionWidth);
		}

		return dstImg;
	}

	private static Contributors createContributors(int srcSize, int dstSize)
	{
		// Example: for 1000 to 250, scale is 0.25, filterScale is 0.25 and support is 12. For 250
		// to 1000, filterScale is 1 and support stays 3.
		double scale = dstSize / (double)srcSize;
		double filterScale = Math.min(1.0, scale);
		double support = LANCZOS_RADIUS / filterScale;
		long contributorCount = 0;

		// The first pass only counts taps, in long, so the limits are checked before any table
		// memory is allocated.
		for(int dst = 0; dst < dstSize; dst++)
		{
			// Maps the destination pixel centre into source coordinates. With scale 0.25, dst 0
			// gives center 1.5, first = ceil(-10.5) = -10, last = floor(13.5) = 13, so there are
			// 24 taps.
			double center = (dst + 0.5) / scale - 0.5;
			int first = (int)Math.ceil(center - support);
			int last = (int)Math.floor(center + support);
			long tapCount = (long)last - first + 1;

			if(tapCount <= 0 || tapCount > MAX_CONTRIBUTOR_ENTRIES ||
				contributorCount > MAX_CONTRIBUTOR_ENTRIES - tapCount)
			{
				throw new IllegalArgumentException("Lanczos contributor table exceeds the memory limit");
			}

			contributorCount += tapCount;
		}

		int[][] indexes = new int[dstSize][];
		float[][] weights = new float[dstSize][];

		for(int dst = 0; dst < dstSize; dst++)
		{
			double center = (dst + 0.5) / scale - 0.5;
			int first = (int)Math.ceil(center - support);
			int last = (int)Math.floor(center + support);
			int taps = last - first + 1;
			int[] pixelIndexes = new int[taps];
			double[] rawWeights = new double[taps];
			double sum = 0.0;

			for(int i = 0; i < taps; i++)
			{
				int sourcePixel = first + i;
				// Taps past an edge clamp to the border pixel, so that pixel appears several times
				// and its weights add up.
				pixelIndexes[i] = Math.max(0, Math.min(srcSize - 1, sourcePixel));
				// Multiplying by filterScale stretches the kernel by 1/filterScale when
				// downscaling.
				double distance = (center - sourcePixel) * filterScale;
				double weight = lanczos(distance) * filterScale;
				rawWeights[i] = weight;
				sum += weight;
			}

			// A near-zero sum would make the normalization below divide by almost nothing.
			if(Math.abs(sum) < 1.0E-12)
			{
				throw new IllegalStateException("Lanczos contributor weights are invalid");
			}

			float[] normalizedWeights = new float[taps];
			for(int i = 0; i < taps; i++)
			{
				// After normalization the weights sum to 1, so flat areas keep their value. The
				// negative lobes remain, and their overshoot is clamped later in packColor.
				normalizedWeights[i] = (float)(rawWeights[i] / sum);
			}

			indexes[dst] = pixelIndexes;
			weights[dst] = normalizedWeights;
		}

		return new Contributors(indexes, weights);
	}

	/**
	 * Computes sinc(x) * sinc(x / 3) for |x| < 3. Near zero it returns the limit 1, which avoids
	 * 0/0.
	 */
	private static double lanczos(double x)
	{
		double distance = Math.abs(x);

		if(distance >= LANCZOS_RADIUS)
		{
			return 0.0;
		}

		if(distance < 1.0E-12)
		{
			return 1.0;
		}

		double pi = Math.PI * distance;
		return (Math.sin(pi) / pi) * (Math.sin(pi / LANCZOS_RADIUS) / (pi / LANCZOS_RADIUS));
	}

	/**
	 * Applies one contributor entry to a row of ARGB pixels and packs the weighted sum.
	 */
	private static int sample(int[] pixels, int[] indexes, float[] weights, boolean hasAlpha)
	{
		double alpha = 0.0;
		double red = 0.0;
		double green = 0.0;
		double blue = 0.0;

		for(int i = 0; i < indexes.length; i++)
		{
			int argb = pixels[indexes[i]];
			double weight = weights[i];
			// Alpha is accumulated even without alpha, but packColor then ignores it and writes
			// 255.
			int a = (argb >>> 24) & 0xFF;
			alpha += a * weight;

			if(hasAlpha)
			{
				// Premultiplying keeps the colour of transparent pixels from bleeding into their
				// neighbours.
				double alphaScale = a / 255.0;
				red += ((argb >>> 16) & 0xFF) * alphaScale * weight;
				green += ((argb >>> 8) & 0xFF) * alphaScale * weight;
				blue += (argb & 0xFF) * alphaScale * weight;
			}
			else
			{
				red += ((argb >>> 16) & 0xFF) * weight;
				green += ((argb >>> 8) & 0xFF) * weight;
				blue += (argb & 0xFF) * weight;
			}
		}

		return packColor(alpha, red, green, blue, hasAlpha);
	}

	/**
	 * When hasAlpha is set, the premultiplied sums are divided by a / 255. Example: two taps of
	 * weight 0.5, one opaque red and one fully transparent, give alpha 127.5 and red 127.5. The
	 * scale 2 restores red to 255, and alpha rounds to 128.
	 */
	private static int packColor(double alpha, double red, double green, double blue, boolean hasAlpha)
	{
		double a = Math.max(0.0, Math.min(255.0, alpha));
		int outAlpha = hasAlpha ? (int)Math.round(a) : 255;

		// When a is 0 the sums stay as they are, which avoids dividing by zero.
		if(hasAlpha && a > 0.0)
		{
			double normalizeScale = 255.0 / a;
			red *= normalizeScale;
			green *= normalizeScale;
			blue *= normalizeScale;
		}

		return (outAlpha << 24)
			| (clampChannel(red) << 16)
			| (clampChannel(green) << 8)
			| clampChannel(blue);
	}

	/**
	 * Rounds and then clamps to 0..255, absorbing Lanczos overshoot and undershoot.
	 */
	private static int clampChannel(double value)
	{
		return (int)Math.max(0.0, Math.min(255.0, Math.round(value)));
	}

	/**
	 * For each destination pixel d, indices[d] and weights[d] have the same length.
	 */
	private static final class Contributors
	{
		private final int[][] indices;
		private final float[][] weights;

		private Contributors(int[][] indices, float[][] weights)
		{
			this.indices = indices;
			this.weights = weights;
		}
	}

	/**
	 * Writes an image to a JPEG file at the requested quality.
	 *
	 * <p>Images that are not RGB, BGR or grayscale are first flattened onto a
	 * white RGB background.</p>
	 *
	 * @param image image to encode
	 * @param outputFile output JPEG file
	 * @param quality encoder quality in the inclusive range [0, 1]
	 * @throws IOException if image writing or file output fails
	 */
	public static void writeJpeg(BufferedImage image, File outputFile, float quality) throws IOException
	{
		if(image == null)
		{
			throw new IllegalArgumentException("Image cannot be null");
		}

		if(outputFile == null)
		{
			throw new IllegalArgumentException("Output file cannot be null");
		}

		// NaN needs its own check because every comparison with NaN is false.
		if(Float.isNaN(quality) || quality < 0.0f || quality > 1.0f)
		{
			throw new IllegalArgumentException("JPEG quality must be between 0 and 1");
		}

		Iterator<ImageWriter> jpegWriters = ImageIO.getImageWritersByFormatName("jpg");

		if(!jpegWriters.hasNext())
		{
			throw new IOException("No JPEG image writer is available");
		}

		ImageWriter writer = jpegWriters.next();
		// Conversion happens before the output stream is opened, so a conversion failure leaves
		// the file untouched.
		BufferedImage jpegImage = toJpegImage(image);

		try(FileOutputStream outputStream = new FileOutputStream(outputFile);
			ImageOutputStream imageOutput = ImageIO.createImageOutputStream(outputStream))
		{
			// ImageIO.createImageOutputStream returns null when no suitable stream provider
			// exists.
			if(imageOutput == null)
			{
				throw new IOException("Unable to create JPEG output stream");
			}

			writer.setOutput(imageOutput);
			JPEGImageWriteParam writeParams = new JPEGImageWriteParam(Locale.ROOT);
			// setCompressionQuality throws unless the mode is MODE_EXPLICIT, so this call must
			// come first.
			writeParams.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
			writeParams.setCompressionQuality(quality);
			writer.write(null, new IIOImage(jpegImage, null, null), writeParams);
			imageOutput.flush();
		}
		finally
		{
			writer.dispose();

			// Only a converted copy is flushed; the caller's image is left alone.
			if(jpegImage != image)
			{
				jpegImage.flush();
			}
		}
	}

	/**
	 * The three listed types pass through unchanged. Other types, including those with alpha, are
	 * drawn over white, so transparent areas come out white and alpha is dropped.
	 */
	private static BufferedImage toJpegImage(BufferedImage image)
	{
		if(image.getType() == BufferedImage.TYPE_INT_RGB ||
			image.getType() == BufferedImage.TYPE_3BYTE_BGR ||
			image.getType() == BufferedImage.TYPE_BYTE_GRAY)
		{
			return image;
		}

		BufferedImage flattenedImage =
			new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = flattenedImage.createGraphics();
		try
		{
			g2d.setColor(Color.WHITE);
			g2d.fillRect(0, 0, flattenedImage.getWidth(), flattenedImage.getHeight());
			g2d.drawImage(image, 0, 0, null);
		}
		finally
		{
			g2d.dispose();
		}

		return flattenedImage;
	}
}
