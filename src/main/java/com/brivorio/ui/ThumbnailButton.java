/*
 * Toggle button for one photo in the chooser grid, labelled with the name of the file to load.
 * Selecting it stores loadFile as the chooser's selected file and closes the dialog with the OK
 * option.
 */
package com.brivorio.ui;

import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

/**************************************************************************
** Button showing a thumbnail; selecting it chooses the file to load.
*/
class ThumbnailButton extends JToggleButton
{
	ThumbnailButton(final PhotoFileChooser chooser, File _thumbFile, File _loadFile)
	{
		this.chooser = chooser;
		thumbFile = _thumbFile;
		loadFile = _loadFile;

		setVerticalTextPosition(JToggleButton.BOTTOM);
		setHorizontalTextPosition(JToggleButton.CENTER);
		setLabel(loadFile.getName());

		// Only a name ending in "_TN.JPG", in any case, gets an icon. A plain JPEG with no
		// thumbnail is passed in as both files, so it shows text only.
		if (thumbFile.getName().toUpperCase().endsWith("_TN.JPG"))
			setIcon(new ImageIcon(Toolkit.getDefaultToolkit().createImage(thumbFile.getAbsolutePath())));

		addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					PhotoFileChooser.setSelectedFile(chooser, loadFile);
					// Close our dialog
					Dialogs.changeCurrentOption(JOptionPane.OK_OPTION);
				}
			}
		});
	}


	File thumbFile;
	File loadFile;

	private final PhotoFileChooser chooser;
}
