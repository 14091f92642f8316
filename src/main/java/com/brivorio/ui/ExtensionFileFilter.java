/*
 * File chooser filter that shows directories and any file whose name ends with one of the given
 * suffixes, matched case-insensitively by upper-casing both sides.
 */
package com.brivorio.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter
{
	private String[] extensions;
	private String description;

	public ExtensionFileFilter(String ext1, String description)
	{
		extensions = new String[] {ext1.toUpperCase()};
		this.description = description;
	}

	public ExtensionFileFilter(String ext1, String ext2, String description)
	{
		extensions = new String[] {ext1.toUpperCase(), ext2.toUpperCase()};
		this.description = description;
	}

	public ExtensionFileFilter(String[] exts, String description)
	{
		// The caller's array is kept and upper-cased in place, so its contents change once this
		// constructor runs.
		extensions = exts;
		this.description = description;
		for (int i = 0; i < extensions.length; i++)
			extensions[i] = extensions[i].toUpperCase();
	}

	public String getDescription()
	{
		return description;
	}

	public boolean accept(File file)
	{
		// Directories always pass so the user can still navigate into them.
		if (file.isDirectory()) return true;
		String name = file.getName().toUpperCase();
		// This is a plain suffix match with no dot added, so a filter for "htm" accepts both
		// "notes.HTM" and "xhtm".
		for (int i = 0; i < extensions.length; i++)
			if (name.endsWith(extensions[i]))
				return true;
		return false;
	}
}
