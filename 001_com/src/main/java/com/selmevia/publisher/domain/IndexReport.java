/*
 * Accumulates the results of indexing one collection: success counters, plus failed resource names
 * and their error messages held as two parallel lists. Failures arrive one pair at a time or are
 * merged in from another Report. report() then renders everything as a text block.
 */
package com.selmevia.publisher.domain;

import java.util.ArrayList;
import java.util.List;

public class IndexReport implements Report {

    protected String collectionName = null;

    protected long totalNumberOfSuccess = 0;

    protected long numberOfSuccess;

    /**
     * Kept index-aligned with errorMessages: entry i in each list describes the same failure, and
     * report() depends on that pairing.
     */
    protected List<String> errorResourceNames = null;

    protected List<String> errorMessages = null;

    public IndexReport() {
        errorResourceNames = new ArrayList<String>();
        errorMessages = new ArrayList<String>();
    }

    @Override
    public long getTotalNumberOfSuccess() {
        return this.totalNumberOfSuccess;
    }

    @Override
    public void setTotalNumberOfSuccess(long total) {
        this.totalNumberOfSuccess = total;
    }

    @Override
    public String getCollectionName() {
        return this.collectionName;
    }

    @Override
    public void setCollectionName(String s) {
        this.collectionName = s;
    }

    @Override
    public void addErrorRecordInfo(String resourceName, String errorMessage) {
        errorResourceNames.add(resourceName);
        errorMessages.add(errorMessage);
    }

    @Override
    public List<String> getErrorResourceNames() {
        return this.errorResourceNames;
    }

    @Override
    public List<String> getErrorMessages() {
        return this.errorMessages;
    }

    @Override
    public void addErrorRecordInfo(Report other) {
        if (other.getErrorResourceNames().size() > 0) {
            errorResourceNames.addAll(other.getErrorResourceNames());
            errorMessages.addAll(other.getErrorMessages());
        }
    }

    @Override
    public String report() {
        StringBuilder sb = new StringBuilder("\n\n------- Index Report -------\n\n");

        StringBuilder errorSb = new StringBuilder();

        // Counter that reads errorMessages in step with the resource-name loop.
        int index = 0;
        for (String resource : errorResourceNames) {
            errorSb.append("resource name: " + resource + "\n");
            errorSb.append("message: " + errorMessages.get(index) + "\n\n");
            index++;
        }

        // Plain string concatenation, so a collection name that was never set prints as "null".
        sb.append(collectionName + "\n\n");

        int numErrors = this.errorResourceNames.size();
        // The count is prepended after the loop, and only counts above one are pluralised, so 3
        // gives "3 errors", 1 gives "1 error" and 0 gives "0 error".
        errorSb.insert(0, (numErrors > 1 ? numErrors + " errors \n\n" : numErrors + " error \n\n"));

        sb.append(errorSb);

        // Only totalNumberOfSuccess appears in the output; numberOfSuccess is not rendered.
        sb.append("total number of indexes " + this.totalNumberOfSuccess + "\n\n");

        sb.append("\n\n------- End of Index Report -------\n\n");

        return sb.toString();
    }

    @Override
    public long getNumberOfSuccess() {
        return this.numberOfSuccess;
    }

    @Override
    public void setNumberOfSuccess(long n) {
        this.numberOfSuccess = n;
    }

}
