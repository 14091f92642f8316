/*
 * Runs a save dialog until the user produces an acceptable file name or gives up, returning the
 * absolute path to write, or null. Names with spaces can be rejected, the expected extension is
 * appended when missing, and an existing file prompts for overwrite, where No reopens the dialog.
 * backupIfNeeded moves an existing file aside before it is rewritten.
 */
package com.brivorio.ui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

// A helper class for save dialogs
public class FileSaveHelper
{
        /**
         * Same as the five-argument form, with one extension serving as both the appended and the
         * accepted suffix.
         */
        static public String doSave(JFileChooser chooser, String property, String typedExtension, boolean allowSpaces)
        {
                return doSave(chooser, property, typedExtension, typedExtension, allowSpaces);
        }

	static public String doSave(JFileChooser chooser, String property, String actualExtension, String extensionToType, boolean allowSpaces)
	{
		while (JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(JOptionPane.getRootFrame()))
		{
			String filename = chooser.getSelectedFile().getAbsolutePath();
			// The path is stored under the property before any check, so a name rejected below is
			// still remembered.
			if (property != null) PropertyStore.setPath(property, filename);

			if (!allowSpaces && -1 != chooser.getSelectedFile().getName().indexOf(' '))
			{
				Dialogs.showMessageDialog("File names with spaces generally will not work on the web.\nPlease choose a different name", "Spaces Detected in File Name", JOptionPane.ERROR_MESSAGE);
				continue;
			}

			// The extension is appended when the name ends with neither form. For ".html", a name
			// ending ".htm" in any case is also accepted, so "page.htm" stays as is while "page"
			// becomes "page.html".
			if (!filename.toUpperCase().endsWith(actualExtension.toUpperCase()) &&
                            !filename.toUpperCase().endsWith(extensionToType.toUpperCase()) &&
                            !(actualExtension.equals(".html") && filename.toUpperCase().endsWith(".HTM"))) filename += actualExtension;
			boolean doWrite = true;
			if (new File(filename).exists())
			{
				// Yes returns this path and Cancel abandons the save with null. No, or closing the
				// prompt, loops back to the chooser.
				int opt = Dialogs.showConfirmDialog("File Exists.  Overwrite?", "File Exists", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if (opt == JOptionPane.YES_OPTION) doWrite = true;
				else if (opt == JOptionPane.CANCEL_OPTION) return null;
				else doWrite = false;
			}
			if (doWrite) return filename;
		}
		return null;
	}
    static public void backupIfNeeded(String filename)
        {
            File f = new File(filename);
            // Any earlier backup with the trailing tilde is deleted first so the rename can take
            // its name. The results of both calls are ignored, so a missing original just leaves
            // no backup.
            File bf = new File(filename+"~");
            bf.delete();
            f.renameTo(bf);
        }
}
