package com.brivorio.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**************************************************************************
** Button showing the current directory; pressing it picks a new one.
*/
class RefreshButton extends JButton
{
	RefreshButton(final PhotoFileChooser chooser)
	{
		super();
		this.chooser = chooser;
		refresh();
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				PhotoFileChooser.showDirectoryDialogOf(chooser);
			}
		});
	}

	/***********************************************************************
	** Show the chooser's current directory.
	*/
	public void refresh()
	{
		setText(PhotoFileChooser.getDirectory(chooser).getAbsolutePath());
	}

	private final PhotoFileChooser chooser;
}
