package com.brivorio.ui;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**************************************************************************
** Shows one image, scaled to fit the panel and centred, keeping its shape.
*/
public class ImagePanel extends JPanel
{
	private Image image;

	/** Sets the image to show; null clears the panel. */
	public void setImage(Image image)
	{
		this.image = image;
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (image == null) return;
		// Until the size has arrived, the panel repaints through imageUpdate.
		int w = image.getWidth(this);
		int h = image.getHeight(this);
		if (w <= 0 || h <= 0) return;
		double scale = Math.min((double)getWidth() / w, (double)getHeight() / h);
		int sw = (int)(w * scale);
		int sh = (int)(h * scale);
		g.drawImage(image, (getWidth() - sw) / 2, (getHeight() - sh) / 2, sw, sh, this);
	}
}
