package com.selmevia.inscribe.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import com.selmevia.insight.core.domain.Annotation;

/**
 * An annotation of a region of an image, as image analysis finds it: the region (x, y, width,
 * height) in pixels of the image size it was found on (imgWidth, imgHeight), and a temporary id
 * by which the media editor addresses it before it is published.
 */
@XmlRootElement(name = "annotationObj")
@XmlAccessorType(XmlAccessType.FIELD)
public class AnnotationObj extends Annotation {

    private static final long serialVersionUID = 1L;

    private String tempId;
    private int imgHeight;
    private int imgWidth;
    private int fHeight;
    private int fWidth;
    private int xPos;
    private int yPos;

    public AnnotationObj() {
    }

    public String getTempId() { return tempId; }
    public void setTempId(String tempId) { this.tempId = tempId; }
    public int getImgHeight() { return imgHeight; }
    public void setImgHeight(int imgHeight) { this.imgHeight = imgHeight; }
    public int getImgWidth() { return imgWidth; }
    public void setImgWidth(int imgWidth) { this.imgWidth = imgWidth; }
    public int getfHeight() { return fHeight; }
    public void setfHeight(int fHeight) { this.fHeight = fHeight; }
    public int getfWidth() { return fWidth; }
    public void setfWidth(int fWidth) { this.fWidth = fWidth; }
    public int getxPos() { return xPos; }
    public void setxPos(int xPos) { this.xPos = xPos; }
    public int getyPos() { return yPos; }
    public void setyPos(int yPos) { this.yPos = yPos; }
}
