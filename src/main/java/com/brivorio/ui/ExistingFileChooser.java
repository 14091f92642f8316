/*
 * File chooser whose open dialog keeps reappearing until the user cancels or picks a file that
 * exists on disk.
 */
package com.brivorio.ui;

import java.awt.Component;

import javax.swing.JFileChooser;

public class ExistingFileChooser
    extends JFileChooser
{
    public ExistingFileChooser(String directory)
    {
        super(directory);
    }
    public ExistingFileChooser()
    {
    }
    public int showExistingOpenDialog(Component parent)
    {
        int result;
        // The loop has no limit: an approved but nonexistent file just shows the dialog again.
        while (true)
            {
                result = super.showOpenDialog(parent);
                if (result != JFileChooser.APPROVE_OPTION) return result;
                if (getSelectedFile().exists()) return result;
            }
    }
};
