/*
 * Swing panel that paints one image at its top-left corner and asks layout managers for exactly
 * the image's pixel size.
 */
package com.talrabex.insight.core.jpeg2000;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows one image.
 */
public class ImagePanel3 extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final BufferedImage image;

	public ImagePanel3(BufferedImage image)
	{
		this.image = image;
		// Fixed at construction, because the image field never changes.
		setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		g.drawImage(image, 0, 0, this);
	}
}
