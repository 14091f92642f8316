/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Vector;

import org.zaval.data.TextModel;
import org.zaval.data.event.TextEvent;
import org.zaval.lw.event.LwFocusListener;
import org.zaval.lw.event.LwKeyEvent;
import org.zaval.lw.event.LwKeyListener;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;
import org.zaval.lw.event.LwMouseMotionEvent;
import org.zaval.lw.event.LwMouseMotionListener;
import org.zaval.misc.PosController;
import org.zaval.misc.PosInfo;

/**
 * A one-line text editor: typed characters go in at the caret, the arrow, Home, End, Backspace
 * and Delete keys move and delete (with Shift they select), Ctrl+A/C/X/V select all, copy, cut
 * and paste through LwClipboardMan. The mouse sets the caret and drags a selection. Key and focus
 * listeners hear the field's events before the field itself.
 */
public class LwTextField extends LwLabel
    implements LwKeyListener, LwMouseListener, LwMouseMotionListener
{
    private static final Color SELECTION = new Color(0xB8CCE8);

    Vector keyListeners = new Vector(1), focusListeners = new Vector(1);
    private int maxLength, anchor = -1, stopFromEnd = -1, shift;
    private PosController pos;

    public LwTextField()
    {
        this("", 0);
    }

    /**
     * A field holding at most maxLength characters (0: any number).
     */
    public LwTextField(String s, int maxLength)
    {
        super(s);
        this.maxLength = maxLength <= 0 ? Integer.MAX_VALUE : maxLength;
        pos = new PosController(new PosInfo() {
            public int getLines()
            {
                return 1;
            }

            public int getLineSize(int line)
            {
                return getText().length() + 1;
            }

            public int getMaxOffset()
            {
                return getText().length();
            }
        });
        pos.setOffset(getText().length());
        setBackground(Color.white);
        getViewMan(true).setBorder("br.sunken");
        setInsets(1, 3, 1, 3);
    }

    public boolean canHaveFocus()
    {
        return true;
    }

    public TextModel getTextModel()
    {
        return getTextRender().getTextModel();
    }

    public PosController getPosController()
    {
        return pos;
    }

    public void addKeyListener(LwKeyListener l)
    {
        if (!keyListeners.contains(l))
            keyListeners.addElement(l);
    }

    public void removeKeyListener(LwKeyListener l)
    {
        keyListeners.removeElement(l);
    }

    public void addFocusListener(LwFocusListener l)
    {
        if (!focusListeners.contains(l))
            focusListeners.addElement(l);
    }

    public void removeFocusListener(LwFocusListener l)
    {
        focusListeners.removeElement(l);
    }

    /**
     * Where the caret stops when the whole text is set: at p in the present text, and as far from
     * the end in a later one (ahead of a fraction, say); -1 is the end.
     */
    public void setStopPos(int p)
    {
        stopFromEnd = p < 0 ? -1 : Math.max(0, getText().length() - p);
    }

    private int caret()
    {
        return Math.max(0, Math.min(pos.getOffset(), getText().length()));
    }

    /**
     * The start (x) and end (y) of the selection, or null without one.
     */
    public Point getSelectionOffsets()
    {
        int c = caret();
        if (anchor < 0 || anchor == c || anchor > getText().length())
            return null;
        return new Point(Math.min(anchor, c), Math.max(anchor, c));
    }

    public String getSelectedText()
    {
        Point p = getSelectionOffsets();
        return p == null ? null : getText().substring(p.x, p.y);
    }

    public void remove(int p, int len)
    {
        getTextModel().remove(p, len);
        anchor = -1;
        pos.setOffset(Math.max(0, p));
        repaint();
    }

    public void write(int p, String s)
    {
        getTextModel().write(p, s);
        anchor = -1;
        pos.setOffset(p + s.length());
        repaint();
    }

    void textChanged(TextEvent e)
    {
        super.textChanged(e);
        if (e.getID() == TextEvent.UPDATED) {
            anchor = -1;
            int len = getText().length();
            pos.setOffset(stopFromEnd < 0 ? len : Math.max(0, len - stopFromEnd));
        }
    }

    private void insert(String s)
    {
        Point sel = getSelectionOffsets();
        if (sel != null)
            remove(sel.x, sel.y - sel.x);
        int room = maxLength - getText().length();
        if (room <= 0)
            return;
        write(caret(), s.length() > room ? s.substring(0, room) : s);
    }

    private void moveTo(int to, boolean select)
    {
        if (!select)
            anchor = -1;
        else if (anchor < 0)
            anchor = caret();
        pos.setOffset(Math.max(0, Math.min(to, getText().length())));
        repaint();
    }

    /**
     * Handles a pressed key; true if it was one of the field's keys.
     */
    protected boolean handleKey(LwKeyEvent e)
    {
        boolean shiftDown = (e.getMask() & 1) != 0, ctrlDown = (e.getMask() & 2) != 0;
        int c = caret(), len = getText().length();
        Point sel = getSelectionOffsets();
        if (ctrlDown) {
            switch (e.getKeyCode()) {
            case KeyEvent.VK_A:
                anchor = 0;
                moveTo(len, true);
                return true;
            case KeyEvent.VK_C:
            case KeyEvent.VK_X:
                if (sel != null) {
                    LwClipboardMan.manager.put(getSelectedText());
                    if (e.getKeyCode() == KeyEvent.VK_X)
                        remove(sel.x, sel.y - sel.x);
                }
                return true;
            case KeyEvent.VK_V:
                Object o = LwClipboardMan.manager.get();
                if (o != null)
                    insert(o.toString());
                return true;
            }
        }
        switch (e.getKeyCode()) {
        case KeyEvent.VK_LEFT:
            moveTo(c - 1, shiftDown);
            return true;
        case KeyEvent.VK_RIGHT:
            moveTo(c + 1, shiftDown);
            return true;
        case KeyEvent.VK_HOME:
            moveTo(0, shiftDown);
            return true;
        case KeyEvent.VK_END:
            moveTo(len, shiftDown);
            return true;
        case KeyEvent.VK_BACK_SPACE:
            if (sel != null)
                remove(sel.x, sel.y - sel.x);
            else if (c > 0)
                remove(c - 1, 1);
            return true;
        case KeyEvent.VK_DELETE:
            if (sel != null)
                remove(sel.x, sel.y - sel.x);
            else if (c < len)
                remove(c, 1);
            return true;
        }
        return false;
    }

    public void keyPressed(LwKeyEvent e)
    {
        handleKey(e);
    }

    public void keyReleased(LwKeyEvent e)
    {
    }

    /**
     * Puts a typed character in at the caret, in place of the selection.
     */
    public void keyTyped(LwKeyEvent e)
    {
        char ch = e.getKeyChar();
        if ((e.getMask() & 10) != 0 || ch < 32 || ch == 127 || ch == KeyEvent.CHAR_UNDEFINED)
            return;
        insert(String.valueOf(ch));
    }

    private int offsetAt(int x)
    {
        FontMetrics fm = getTextRender().getFontMetrics();
        String t = getText();
        int tx = x - getInsets().left + shift;
        for (int i = 1; i <= t.length(); i++)
            if (tx < (fm.stringWidth(t.substring(0, i - 1)) + fm.stringWidth(t.substring(0, i))) / 2)
                return i - 1;
        return t.length();
    }

    public void mousePressed(LwMouseEvent e)
    {
        if ((e.getMask() & 1) == 0)
            anchor = -1;
        moveTo(offsetAt(e.getX()), true);
    }

    public void mouseDragged(LwMouseMotionEvent e)
    {
        moveTo(offsetAt(e.getX()), true);
    }

    public void mouseReleased(LwMouseEvent e)
    {
    }

    public void mouseClicked(LwMouseEvent e)
    {
    }

    public void mouseEntered(LwMouseEvent e)
    {
    }

    public void mouseExited(LwMouseEvent e)
    {
    }

    public void startDragged(LwMouseMotionEvent e)
    {
    }

    public void endDragged(LwMouseMotionEvent e)
    {
    }

    public void mouseMoved(LwMouseMotionEvent e)
    {
    }

    protected Dimension calcPreferredSize()
    {
        Dimension d = super.calcPreferredSize();
        d.width = Math.max(d.width + 2, 40);
        return d;
    }

    /**
     * Paints the selection, the text (shifted to keep the caret in view) and, with the focus, the
     * caret.
     */
    public void paint(Graphics g)
    {
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
        FontMetrics fm = getTextRender().getFontMetrics();
        String t = getText();
        int cx = fm.stringWidth(t.substring(0, caret()));
        if (cx - shift > w - 2)
            shift = cx - w + 2;
        if (cx < shift)
            shift = cx;
        Graphics cg = g.create(in.left, in.top, w, h);
        Point sel = getSelectionOffsets();
        if (sel != null) {
            int x1 = fm.stringWidth(t.substring(0, sel.x)) - shift;
            cg.setColor(SELECTION);
            cg.fillRect(x1, 0, fm.stringWidth(t.substring(0, sel.y)) - shift - x1, h);
        }
        getTextRender().paint(cg, -shift, 0, w + shift, h, this);
        if (hasFocus()) {
            cg.setColor(Color.black);
            cg.drawLine(cx - shift, 2, cx - shift, h - 3);
        }
        cg.dispose();
    }
}
