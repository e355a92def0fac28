package com.talrabex.insight.core.jpeg2000;

/**
 * What part of a JPEG 2000 image to decode: the number of resolution levels to drop, a region
 * "{top,left},{height,width}" in pixels (or, by float, in fractions of the image), and an optional
 * result dimension "{height,width}".
 */
public interface IJPEG2KDecodeParam
{
	int getLevelReductionFactor();

	void setLevelReductionFactor(int levelReductionFactor);

	String getRegion();

	void setRegion(String region);

	String getRegionbyFloat();

	String getResultDimension();

	void setResultDimension(String resultDimension);
}
