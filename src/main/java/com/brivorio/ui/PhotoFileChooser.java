package com.brivorio.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/******************************************************************************
** Choose a photo from a directory of JPEG files, showing thumbnails
** where they are available.
*/
public class PhotoFileChooser
{
	/********************************************************************
	** Return a single instance of a PhotoFileChooser, updating its
	** default directory on later calls.
	*/
	public static PhotoFileChooser getInstance(String defaultDir)
	{
		if (instance == null)
			instance = new PhotoFileChooser(defaultDir);
		else
			instance.setDefaultDir(defaultDir);
		return instance;
	}


	/********************************************************************
	** Create a chooser starting in the given default directory.
	*/
	public PhotoFileChooser(String defaultDir)
	{
		setDefaultDir(defaultDir);
	}


	/********************************************************************
	** Do the full default directory setup.
	*/
	public void setDefaultDir(String defaultDir)
	{
		if (defaultDir == null || defaultDir.equals(""))
			defaultDir = ".";

		// is this a real directory?
		File dir = new File(defaultDir);
		if (!dir.exists())
		{
			// default to the current working directory
			dir = new File(System.getProperty("user.dir"));
			if (!dir.exists())
			{
				// default to the user home directory
				dir = new File(System.getProperty("user.home"));
				if (!dir.exists())
				{
					// just get the first root directory
					File[] roots = File.listRoots();
					dir = roots[0];
				}
			}
		}
		setDirectory(dir);
	}

	/********************************************************************
	** Normal set.
	*/
	public void setDirectory(File dir)
	{
		if (dir.equals(directory)) return;
		directory = dir;

		// If we have already opened the dialog in another directory,
		// we need to reset ourselves...
		if (panel != null)
		{
			thumbnailPanel.setDirectory();
			refreshButton.refresh();
		}
	}

	/********************************************************************
	** Show the dialog; return true if a file was selected and opened.
	*/
	public boolean show()
	{
		if (panel == null)
		{
			panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(refreshButton = new RefreshButton(this), BorderLayout.NORTH);
			JScrollPane sp = new JScrollPane(thumbnailPanel = new ThumbnailPanel(this));
			sp.setPreferredSize(new Dimension(500, 450));
			panel.add(sp, BorderLayout.CENTER);
		}

		Object[] options = new Object[] {
			com.brivorio.i18n.Translator.get(null, "open"),
			com.brivorio.i18n.Translator.get(null, "cancel") };
		return (0 == Dialogs.showOptionDialog(panel,
			com.brivorio.i18n.Translator.get(getClass(), "title"),
			JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
			null, options, options[1])
			&& selectedFile != null);
	}

	/********************************************************************
	** Return the selected file.
	*/
	public File getSelectedFile()
	{ return selectedFile; }


	/********************************************************************
	** Pick a new directory.
	*/
	private void showDirectoryDialog()
	{
		JFileChooser chooser = new JFileChooser(directory);
		chooser.setDialogTitle(com.brivorio.i18n.Translator.get(getClass(), "directoryTitle"));
		chooser.setAcceptAllFileFilterUsed(true);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (0 == chooser.showOpenDialog(panel))
			setDirectory(chooser.getSelectedFile());
	}

	/********************************************************************
	** Package access for the thumbnail panel and its buttons.
	*/
	static void showDirectoryDialogOf(PhotoFileChooser chooser)
	{ chooser.showDirectoryDialog(); }

	static File getDirectory(PhotoFileChooser chooser)
	{ return chooser.directory; }

	static File setSelectedFile(PhotoFileChooser chooser, File file)
	{
		chooser.selectedFile = file;
		return file;
	}


	private File	directory;
	private File	selectedFile;

	JPanel			panel;
	ThumbnailPanel		thumbnailPanel;
	RefreshButton	refreshButton;

	private static PhotoFileChooser instance;
}
