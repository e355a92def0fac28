/*
 * Receives the page package of a book from JSON through Jackson. Keys not declared here are
 * skipped rather than rejected. It holds the package id, a page count and the pages in order.
 */
package com.selmevia.inscribe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/** The page package of a book that the book-package endpoint returns. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AiBookPackage {

    private String packageId;
    private int totalPages;
    /**
     * Null when the JSON has no pages key. totalPages is read separately and need not match this
     * list's size.
     */
    private List<AiBookPackagePage> pages;

    public String getPackageId() { return packageId; }
    public void setPackageId(String packageId) { this.packageId = packageId; }
    public int getTotalPages() { return totalPages; }
    public void setTotalPages(int totalPages) { this.totalPages = totalPages; }
    public List<AiBookPackagePage> getPages() { return pages; }
    public void setPages(List<AiBookPackagePage> pages) { this.pages = pages; }
}
