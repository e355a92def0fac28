/*
 * Mutable holder of decode settings. It starts at level reduction 0 with no region and no result
 * dimension, which the interface describes as the whole image at full resolution. The setters
 * overwrite values without checking the strings' format.
 */
package com.talrabex.insight.core.jpeg2000;

/**
 * The decode parameters JPEG2KCodec hands out: full resolution, whole image, no result dimension.
 */
class JPEG2KDecodeParam implements IJPEG2KDecodeParam
{
	/**
	 * 0 discards no resolution levels.
	 */
	private int levelReductionFactor = 0;
	private String region = null;
	/**
	 * No setter assigns this field.
	 */
	private String regionByFloat = null;
	private String resultDimension = null;

	public int getLevelReductionFactor()
	{
		return levelReductionFactor;
	}

	public void setLevelReductionFactor(int levelReductionFactor)
	{
		this.levelReductionFactor = levelReductionFactor;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getRegionbyFloat()
	{
		return regionByFloat;
	}

	public String getResultDimension()
	{
		return resultDimension;
	}

	public void setResultDimension(String resultDimension)
	{
		this.resultDimension = resultDimension;
	}
}
