/*
 * Routes the lightweight toolkit's clipboard through the system clipboard as plain text. install
 * registers the single shared instance, get reads text, put writes the object's toString output,
 * and clear writes an empty string.
 */
package com.brivorio.ui.lightweight;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import org.zaval.lw.LwClipboardMan;

/**
 * Clipboard management functions
 */

public class ClipboardManager extends LwClipboardMan
{
    static ClipboardManager instance;

    static {
        instance = new ClipboardManager();
    }

    public static void install()
    {
        // After this, every clipboard call made through LwClipboardMan goes to this instance.
        LwClipboardMan.manager = instance;
    }


    public synchronized Object get()
    {
        try {
            Transferable clip = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
            return (String)clip.getTransferData(DataFlavor.stringFlavor);
        }
        catch(Exception ex) {
            // Any failure, including clipboard contents that are not text, reads as an empty
            // string.
            return "";
        }
    }


    public synchronized void put(Object o)
    {
        // convert string to clipboard data & put in PC clipboard
        try {
            StringSelection ss = new StringSelection(o.toString());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss,ss);
        }
        catch(Exception ex) {
        }
    }


    public synchronized void clear()
    {
        put("");
    }
}
