/*
 * Holds one page of a book package as read from JSON by Jackson. Unknown keys are ignored, and a
 * missing number reads as 0.
 */
package com.selmevia.inscribe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One page of a book package. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AiBookPackagePage {

    /**
     * Plain int, so a missing index, width or height becomes 0 rather than null and cannot be told
     * apart from a real 0.
     */
    private int pageIndex;
    private String label;
    private int width;
    private int height;
    private String imageUrl;

    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
}
