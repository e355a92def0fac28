package com.talrabex.las.util.io;

import com.talrabex.las.LASException;

/**
 * Interface that defines the methods for writing data to a resource: setResource, then init,
 * then write and flush, then close.
 */
public interface InsightWriter {
	public void setResource(Object resource);
	public Object getResource();
	public void init() throws LASException;
	public void write(Object... objects) throws LASException;
	public void flush() throws LASException;
	public void close() throws LASException;
	public boolean isLastRenameSuccessful();
	public void setLastRenameSuccessful(boolean lastRenameSuccessful);

	/** A writer that reads back nothing keeps no reader. */
	public default void setInsightReader(InsightReader insightReader) {
	}

	public default InsightWriter getInsightReader() {
		return null;
	}
}
