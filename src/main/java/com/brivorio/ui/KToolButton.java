/*
 * Builds buttons with no border and no focus ring, using icon resources looked up relative to this
 * class, with an optional Windows-only image variant.
 */
package com.brivorio.ui;

import com.brivorio.diag.Log;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public class KToolButton extends JButton {
	static EmptyBorder emptyBorder = new EmptyBorder(0, 0, 0, 0);
	static boolean onWindows = System.getProperty("os.name").startsWith("Win");
	
	public KToolButton(String iconFile) {
		this(iconFile, false);
	}
	public KToolButton(String iconFile, boolean pcVariant) {
		super(getIcon(iconFile, pcVariant));
		setBorder(emptyBorder);
		setFocusPainted(false);
	}

	public static Icon getIcon(String file) {
		return getIcon(file, false);
	}

	/**
	 * The PC variant inserts "PC" before the last dot, so save.gif becomes savePC.gif; the name
	 * must contain a dot. A missing resource is logged and yields an empty ImageIcon, never null.
	 */
	public static Icon getIcon(String file, boolean pcVariant) {
		if(pcVariant && onWindows) {
			int dot = file.lastIndexOf('.');
			file = file.substring(0,dot) + "PC" + file.substring(dot);
		}
		URL url = KToolButton.class.getResource(file);
		if (url == null) {
			Log.whisper("Unable to find image for file " + file);
			return new ImageIcon();
		} else {
			return new ImageIcon(url);
		}
	}

}
