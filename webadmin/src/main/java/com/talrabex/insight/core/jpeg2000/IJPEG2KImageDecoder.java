package com.talrabex.insight.core.jpeg2000;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Decodes a JPEG 2000 file as its decode parameters say.
 */
public interface IJPEG2KImageDecoder
{
	BufferedImage decodeAsBufferedImage() throws IOException, JPEG2KException;
}
