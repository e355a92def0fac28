package com.talrabex.insight.core.jpeg2000;

/**
 * Entry point of the JPEG 2000 decoding: hands out decoders and their default parameters.
 */
public final class JPEG2KCodec
{
	private JPEG2KCodec()
	{
	}

	/**
	 * Prepares the codec. The kdu_jni classes of this build are the pure-Java stand-in (see
	 * README), so there is no native library to load.
	 */
	public static void configure()
	{
	}

	public static IJPEG2KDecodeParam getDefaultJPEG2KDecodeParam()
	{
		return new JPEG2KDecodeParam();
	}

	public static IJPEG2KImageDecoder createJPEG2KDecoder(String sourceFile, IJPEG2KDecodeParam params)
	{
		return new JPEG2KImageDecoderKDU(sourceFile, params);
	}
}
