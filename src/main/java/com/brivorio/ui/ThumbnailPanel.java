package com.brivorio.ui;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**************************************************************************
** Grid of photo buttons for the chooser's current directory.
*/
class ThumbnailPanel extends JPanel
{
	ThumbnailPanel(PhotoFileChooser chooser)
	{
		super(new GridLayout(0, 5));
		this.chooser = chooser;
		setDirectory();
	}


	/***********************************************************************
	** Rebuild the buttons from the chooser's current directory.
	*/
	public void setDirectory()
	{
		removeAll();

		File[] files = PhotoFileChooser.getDirectory(chooser).listFiles();
		if (files == null) files = new File[0];
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++)
			paths[i] = files[i].getAbsolutePath().toUpperCase();

		ButtonGroup bg = new ButtonGroup();
		for (int i = 0; i < files.length; i++)
		{
			int loadIndex = findPairedIndex(i, paths);
			if (loadIndex != -1)
			{
				ThumbnailButton b = new ThumbnailButton(chooser, files[i], files[loadIndex]);
				add(b);
				bg.add(b);
			}
		}
	}

	/**************************************************************************
	** Return the index of the file to load for this entry, or -1 if the
	** entry is not displayed.
	*/
	private int findPairedIndex(int test, String[] allPaths)
	{
		String testPath = allPaths[test];

		// A "thumb_TN.jpg" file is displayed only if "thumb.jpg" exists,
		// which is then the file to load.
		if (testPath.endsWith("_TN.JPG"))
		{
			// check for full here
			String search = testPath.substring(0, testPath.length() - 7) + ".JPG";
			for (int j = 0; j < allPaths.length; ++j)
			{
				if (allPaths[j].equals(search)) return j;
			}
			return -1;
		}

		// If we are displaying a "thumb.jpg" file, then we do not display a file
		// called "full.jpg"
		if (testPath.endsWith(".JPG"))
		{
			// check for thumb here
			String search = testPath.substring(0, testPath.length() - 4) + "_TN.JPG";
			for (int j = 0; j < allPaths.length; ++j)
			{
				if (allPaths[j].equals(search)) return -1;
			}
			return test;
		}

		return -1;
	}

	private final PhotoFileChooser chooser;
}
