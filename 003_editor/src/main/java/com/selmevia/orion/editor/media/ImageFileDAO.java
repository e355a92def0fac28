/*
 * Declares an empty public class with no fields or methods.
 */
package com.selmevia.orion.editor.media;

public class ImageFileDAO {
}
