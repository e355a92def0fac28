package com.talrabex.insight.core.jpeg2000;

/**
 * Failure to decode a JPEG 2000 image.
 */
public class JPEG2KException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JPEG2KException(String message)
	{
		super(message);
	}

	public JPEG2KException(Throwable cause)
	{
		super(cause);
	}
}
