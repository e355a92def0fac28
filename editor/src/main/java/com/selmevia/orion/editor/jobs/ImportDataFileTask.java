package com.selmevia.orion.editor.jobs;

/**
 * Loads an uploaded data file (saved in the collection's files) into records of the collection;
 * the uploader's data upload fills it.
 */
public class ImportDataFileTask extends GenericTask {

    protected String fileName;

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    @Override
    public void execute(LogObject log) throws Exception {
        int count = inscribe.loadBatchDataFile(schema, type, entityName, fileName, user, log, -1, false);
        log.log("Processed records: " + count);
    }
}
