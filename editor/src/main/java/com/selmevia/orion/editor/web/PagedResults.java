/*
 * Computes the paging figures from a total and an offset and keeps them for a view to read. The
 * constructor fixes the page size and window width, both at least 1. initialize must run before
 * any getter, since until then the numbers are zero and baseUrl is null. Unless an offset is
 * given, it reads the offset through ParameterManager, and it rebuilds the page address without
 * the offset parameter.
 */
package com.selmevia.orion.editor.web;

import javax.servlet.http.HttpServletRequest;

/**
 * The paging of a result list for the views: the current offset and page, the page count and the
 * window of at most maxPages page links around the current one.
 */
public class PagedResults {

    public static final String PARAMETER_OFFSET = "offset";

    private final int maxPages;
    private final int pageSize;
    private int total;
    private int offset;
    private int currentPage;
    private int pageCount;
    private int firstPage;
    private int lastPage;
    private String baseUrl;

    public PagedResults(int maxPages, int pageSize) {
        this.maxPages = Math.max(1, maxPages);
        this.pageSize = Math.max(1, pageSize);
    }

    public void initialize(HttpServletRequest request, int total) {
        initialize(request, total, ParameterManager.getPageOffset(request, 0));
    }

    public void initialize(HttpServletRequest request, int total, int offset) {
        this.total = Math.max(0, total);
        this.offset = Math.max(0, offset);
        // Ceiling division: total 51 with page size 25 gives (51 + 24) / 25 = 3 pages, and total 0
        // gives 0 pages.
        this.pageCount = (this.total + pageSize - 1) / pageSize;
        this.currentPage = this.offset / pageSize;
        // The window centres on the current page: maxPages 5 and current page 7 give firstPage 5
        // and lastPage 9 when there are at least 10 pages. It is not shifted back near the end, so
        // page 9 of 10 shows pages 7 to 9 only. With no pages, lastPage is -1.
        this.firstPage = Math.max(0, currentPage - maxPages / 2);
        this.lastPage = Math.min(pageCount, firstPage + maxPages) - 1;
        // Removes each offset=value pair. The regex anchors on the start or an ampersand, so a
        // parameter like pageoffset is kept. For example, "a=1&offset=50&b=2" becomes "a=1&b=2",
        // and "offset=50&b=2" becomes "&b=2".
        String qs = request.getQueryString() == null ? "" : request.getQueryString().replaceAll("(^|&)" + PARAMETER_OFFSET + "=[^&]*", "");
        // Strips the leading ampersand left when offset came first; an empty query gives "uri?",
        // ready for "&offset=" to be appended.
        this.baseUrl = request.getRequestURI() + "?" + (qs.startsWith("&") ? qs.substring(1) : qs);
    }

    public int getTotal() { return total; }
    public int getOffset() { return offset; }
    public int getPageSize() { return pageSize; }
    public int getCurrentPage() { return currentPage; }
    public int getPageCount() { return pageCount; }
    public int getFirstPage() { return firstPage; }
    public int getLastPage() { return lastPage; }
    public boolean isHasPrevious() { return currentPage > 0; }
    public boolean isHasNext() { return currentPage + 1 < pageCount; }
    public int getPreviousOffset() { return Math.max(0, offset - pageSize); }
    /**
     * Not capped at the total, so views should check isHasNext before linking to it.
     */
    public int getNextOffset() { return offset + pageSize; }
    /** The page's address without an offset; the views append "&offset=<n>". */
    public String getBaseUrl() { return baseUrl; }
}
