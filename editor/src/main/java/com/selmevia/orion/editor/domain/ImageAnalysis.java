/*
 * Holds one image analysis as a transcript, label and landmark lists, and a list of AnnotationObj,
 * and converts it to and from an imageAnalysis element. Annotations are addressed by their string
 * tempId: addAnnotation assigns the next free number, and lookup, update and delete match on it.
 * fromElement reads back what toElement writes, with the exceptions noted below. The getters
 * return the live lists, so changes a caller makes to them change the analysis.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.AnnotationObj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * What the image analysis found in a media image: its text (transcript), labels, landmarks and the
 * annotated regions. Kept in the media XML as the element {@code imageAnalysis}.
 */
public class ImageAnalysis implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * toElement writes this name, and callers look the element up by it.
     */
    public static final String ELEMENT = "imageAnalysis";

    private String transcript;
    private List<String> labels = new ArrayList<String>();
    private List<String> landmarks = new ArrayList<String>();
    /**
     * The list order is kept, and it becomes the order of the annotation elements.
     */
    private List<AnnotationObj> annotations = new ArrayList<AnnotationObj>();

    public String getTranscript() { return transcript; }
    public void setTranscript(String transcript) { this.transcript = transcript; }
    public List<String> getLabels() { return labels; }
    public List<String> getLandmarks() { return landmarks; }
    public List<AnnotationObj> getAnnotations() { return annotations; }

    /** Adds an annotation; it gets the next temporary id when it has none. */
    public void addAnnotation(AnnotationObj annotation) {
        // An annotation that already has a tempId keeps it, even when another annotation uses the
        // same id.
        if (annotation.getTempId() == null) {
            int next = 1;
            for (AnnotationObj a : annotations) {
                try {
                    // next ends as one more than the largest numeric tempId, and at least 1. With
                    // ids "1", "4" and "x" it is 5, and with none it is 1. A null id throws
                    // NumberFormatException in parseInt and is skipped.
                    next = Math.max(next, Integer.parseInt(a.getTempId()) + 1);
                } catch (NumberFormatException e) {
                    // ids that are not numbers do not count
                }
            }
            annotation.setTempId(String.valueOf(next));
        }
        annotations.add(annotation);
    }

    public AnnotationObj getAnnotationById(String tempId) {
        for (AnnotationObj a : annotations) {
            // The first match wins, and a null tempId matches nothing.
            if (a.getTempId() != null && a.getTempId().equals(tempId)) {
                return a;
            }
        }
        return null;
    }

    /** Puts annotation in the place of the one with tempId. */
    public void updateAnnotation(String tempId, AnnotationObj annotation) {
        for (int i = 0; i < annotations.size(); i++) {
            // The loop does not stop, so every annotation with that id is replaced. A null tempId
            // changes nothing.
            if (tempId != null && tempId.equals(annotations.get(i).getTempId())) {
                annotations.set(i, annotation);
            }
        }
    }

    public boolean deleteAnnotationById(String tempId) {
        for (Iterator<AnnotationObj> it = annotations.iterator(); it.hasNext(); ) {
            // Only the first annotation with that id is removed, even when the id is shared.
            if (tempId != null && tempId.equals(it.next().getTempId())) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** This analysis as the media XML's element. */
    public Element toElement() {
        Element root = DocumentHelper.createElement(ELEMENT);
        // With no transcript element, fromElement reads the transcript back as null.
        if (transcript != null) {
            root.addElement("transcript").setText(transcript);
        }
        for (String label : labels) {
            root.addElement("label").setText(label);
        }
        for (String landmark : landmarks) {
            root.addElement("landmark").setText(landmark);
        }
        for (AnnotationObj a : annotations) {
            Element e = root.addElement("annotation");
            // dom4j removes an attribute whose value is null, so a null tempId, type or source is
            // left out and read back as null.
            e.addAttribute("tempId", a.getTempId());
            e.addAttribute("type", a.getType());
            e.addAttribute("source", a.getSource());
            e.addAttribute("x", String.valueOf(a.getxPos()));
            e.addAttribute("y", String.valueOf(a.getyPos()));
            e.addAttribute("width", String.valueOf(a.getfWidth()));
            e.addAttribute("height", String.valueOf(a.getfHeight()));
            e.addAttribute("imgWidth", String.valueOf(a.getImgWidth()));
            e.addAttribute("imgHeight", String.valueOf(a.getImgHeight()));
            // A null annotation text is written as empty, so it comes back as "" rather than null.
            e.setText(a.getAnnotation() == null ? "" : a.getAnnotation());
        }
        return root;
    }

    /** The analysis kept in an element made by toElement. */
    public static ImageAnalysis fromElement(Element root) {
        ImageAnalysis ia = new ImageAnalysis();
        ia.transcript = root.elementText("transcript");
        for (Element e : root.elements("label")) {
            ia.labels.add(e.getText());
        }
        for (Element e : root.elements("landmark")) {
            ia.landmarks.add(e.getText());
        }
        for (Element e : root.elements("annotation")) {
            AnnotationObj a = new AnnotationObj();
            a.setTempId(e.attributeValue("tempId"));
            a.setType(e.attributeValue("type"));
            a.setSource(e.attributeValue("source"));
            // number() turns each missing coordinate or size into 0.
            a.setxPos(number(e, "x"));
            a.setyPos(number(e, "y"));
            a.setfWidth(number(e, "width"));
            a.setfHeight(number(e, "height"));
            a.setImgWidth(number(e, "imgWidth"));
            a.setImgHeight(number(e, "imgHeight"));
            a.setAnnotation(e.getText());
            ia.annotations.add(a);
        }
        return ia;
    }

    private static int number(Element e, String name) {
        String v = e.attributeValue(name);
        // A missing or empty attribute gives 0, and "12" gives 12. Text that is not an integer
        // throws NumberFormatException out of fromElement.
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }
}
