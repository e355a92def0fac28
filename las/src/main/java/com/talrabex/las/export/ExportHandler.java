package com.talrabex.las.export;

/**
 * A parser that hands what it reads to an Exporter.
 */
public interface ExportHandler {
	public void setExporter(Exporter exporter);
	public Exporter getExporter();
}
