/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;

import org.zaval.data.TextModel;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwActionSupport;
import org.zaval.lw.event.LwFocusEvent;
import org.zaval.lw.event.LwFocusListener;
import org.zaval.lw.event.LwKeyEvent;
import org.zaval.lw.event.LwKeyListener;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;

/**
 * An integer value between bounds, shown in a text field with up and down buttons. The buttons
 * and the up and down keys step it (past a bound it loops round, if looping is on); text typed in
 * the field is taken on Enter or when the field loses the focus. Each change calls valueChanged,
 * which shows the value and performs the action.
 */
public class LwSpin extends LwPanel
{
    private int value, min = Integer.MIN_VALUE, max = Integer.MAX_VALUE, step = 1;
    private boolean loop = true;
    private LwDSpinValidator validator;
    private LwTextField editor;
    private LwActionSupport actions = new LwActionSupport();

    public LwSpin()
    {
        editor = new LwTextField("0", 0) {
            protected Dimension calcPreferredSize()
            {
                Dimension d = super.calcPreferredSize();
                FontMetrics fm = getTextRender().getFontMetrics();
                d.width = Math.max(fm.stringWidth(format(min)), fm.stringWidth(format(max))) + 4;
                return d;
            }
        };
        editor.addKeyListener(new LwKeyListener() {
            public void keyPressed(LwKeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    commit();
                else if (e.getKeyCode() == KeyEvent.VK_UP)
                    step(1);
                else if (e.getKeyCode() == KeyEvent.VK_DOWN)
                    step(-1);
            }

            public void keyReleased(LwKeyEvent e)
            {
            }

            public void keyTyped(LwKeyEvent e)
            {
            }
        });
        editor.addFocusListener(new LwFocusListener() {
            public void focusGained(LwFocusEvent e)
            {
            }

            public void focusLost(LwFocusEvent e)
            {
                commit();
            }
        });
        setLwLayout(new LwBorderLayout());
        add(LwBorderLayout.CENTER, editor);
        add(LwBorderLayout.EAST, new Buttons());
    }

    private String format(int v)
    {
        return validator != null ? validator.format(v) : Integer.toString(v);
    }

    public LwTextField getEditor()
    {
        return editor;
    }

    public TextModel getTextModel()
    {
        return editor.getTextModel();
    }

    public int getValue()
    {
        return value;
    }

    public int getMinValue()
    {
        return min;
    }

    public int getMaxValue()
    {
        return max;
    }

    public void setValue(int v)
    {
        v = Math.max(min, Math.min(max, v));
        if (v == value) {
            editor.setText(format(value));
            return;
        }
        value = v;
        valueChanged();
    }

    /**
     * Shows the new value and performs the action.
     */
    protected void valueChanged()
    {
        editor.setText(format(value));
        actions.perform(new LwActionEvent(this));
    }

    public void setBound(int lo, int hi)
    {
        min = lo;
        max = Math.max(lo, hi);
        editor.invalidate();
        setValue(value);
    }

    public void setStep(int s)
    {
        step = s;
    }

    public void enableLoop(boolean b)
    {
        loop = b;
    }

    public void setSpinValidator(LwDSpinValidator v)
    {
        validator = v;
        editor.setText(format(value));
        editor.invalidate();
    }

    public void addActionListener(LwActionListener l)
    {
        actions.addListener(l);
    }

    public void requestFocus()
    {
        editor.requestFocus();
    }

    private void step(int dir)
    {
        long v = (long)value + (long)dir * step;
        if (v > max)
            v = loop ? min : max;
        else if (v < min)
            v = loop ? max : min;
        setValue((int)v);
    }

    private void commit()
    {
        int v;
        try {
            v = validator != null ? validator.parse(editor.getText()) : Integer.parseInt(editor.getText().trim());
        }
        catch (RuntimeException e) {
            v = value;
        }
        setValue(v);
    }

    private class Buttons extends LwCanvas implements LwMouseListener
    {
        protected Dimension calcPreferredSize()
        {
            return new Dimension(13, 16);
        }

        public void paint(Graphics g)
        {
            int w = getWidth(), h = getHeight(), half = h / 2;
            g.setColor(LwToolkit.BACK_COLOR);
            g.fillRect(0, 0, w, h);
            new LwBorder(LwBorder.RAISED).paint(g, 0, 0, w, half, this);
            new LwBorder(LwBorder.RAISED).paint(g, 0, half, w, h - half, this);
            g.setColor(LwToolkit.isEnabled(this) ? Color.black : Color.gray);
            int cx = w / 2;
            for (int i = 0; i < 3; i++) {
                g.drawLine(cx - i, half / 2 - 1 + i, cx + i, half / 2 - 1 + i);
                g.drawLine(cx - i, half + (h - half) / 2 + 1 - i, cx + i, half + (h - half) / 2 + 1 - i);
            }
        }

        public void mousePressed(LwMouseEvent e)
        {
            commit();
            step(e.getY() < getHeight() / 2 ? 1 : -1);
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
    }
}
