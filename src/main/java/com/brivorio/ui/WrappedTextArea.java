/*
 * Read-only text area styled like a label, using the look and feel's label font and colors and
 * wrapping at word boundaries, for showing multi-line text.
 */
package com.brivorio.ui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class WrappedTextArea extends JTextArea
{
	public WrappedTextArea(String s)
        {
			super(s);
			applyLabelStyle();
        }
    public WrappedTextArea(String text, int rows, int columns)
        {
			super(text, rows, columns);
			applyLabelStyle();
        }

	private void applyLabelStyle(){
			super.setFont(UIManager.getFont("Label.font"));
       		super.setBackground(UIManager.getColor("Label.background"));
       		super.setForeground(UIManager.getColor("Label.foreground"));
       		super.setLineWrap(true);
       		super.setEditable(false);
       		super.setWrapStyleWord(true);
       		// Done last so the size reflects the font set above along with the area's row and
       		// column counts.
       		super.setSize(super.getPreferredScrollableViewportSize());
        }
}
