/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.data;

import java.util.Vector;

import org.zaval.data.event.TextEvent;
import org.zaval.data.event.TextListener;

/**
 * The text model of labels and fields: one string.
 */
public class Text implements TextModel
{
    private StringBuffer buf = new StringBuffer();
    private Vector listeners = new Vector(1);

    public Text(String s)
    {
        if (s != null)
            buf.append(s);
    }

    public String getText()
    {
        return buf.toString();
    }

    public void setText(String s)
    {
        if (s == null)
            s = "";
        if (s.equals(buf.toString()))
            return;
        buf.setLength(0);
        buf.append(s);
        fire(TextEvent.UPDATED);
    }

    public void write(int pos, String s)
    {
        pos = Math.max(0, Math.min(pos, buf.length()));
        buf.insert(pos, s);
        fire(TextEvent.INSERTED);
    }

    public void remove(int pos, int len)
    {
        pos = Math.max(0, Math.min(pos, buf.length()));
        len = Math.min(len, buf.length() - pos);
        if (len <= 0)
            return;
        buf.delete(pos, pos + len);
        fire(TextEvent.REMOVED);
    }

    public void addTextListener(TextListener l)
    {
        if (!listeners.contains(l))
            listeners.addElement(l);
    }

    private void fire(int id)
    {
        TextEvent e = new TextEvent(this, id);
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) {
            TextListener l = (TextListener)ls[i];
            if (id == TextEvent.INSERTED)
                l.textInserted(e);
            else if (id == TextEvent.REMOVED)
                l.textRemoved(e);
            else
                l.textUpdated(e);
        }
    }
}
