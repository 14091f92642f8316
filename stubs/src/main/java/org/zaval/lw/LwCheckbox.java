/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;

/**
 * A check box (type 2) or radio box (type 1) with a label. A click switches it through its
 * switch manager; in a group it is turned on.
 */
public class LwCheckbox extends LwPanel implements Switchable, LwMouseListener
{
    private int type;
    private boolean state;
    private LwSwitchManager manager = new LwSwitchManager();

    public LwCheckbox(String s)
    {
        this(s, 2);
    }

    public LwCheckbox(String s, int type)
    {
        this(new LwLabel(s), type);
    }

    public LwCheckbox(LwComponent label, int type)
    {
        this.type = type;
        setLwLayout(new LwFlowLayout(1, 0));
        add(new Box());
        add(label);
    }

    public boolean getState()
    {
        return state;
    }

    public void setState(boolean b)
    {
        manager.setState(this, b);
    }

    public void switched(boolean on)
    {
        state = on;
        repaint();
    }

    public LwSwitchManager getSwitchManager()
    {
        return manager;
    }

    public void setSwitchManager(LwSwitchManager m)
    {
        manager = m;
    }

    public void mouseReleased(LwMouseEvent e)
    {
        if (e.getX() < 0 || e.getY() < 0 || e.getX() >= getWidth() || e.getY() >= getHeight())
            return;
        if (manager instanceof LwGroup)
            manager.setState(this, true);
        else
            manager.setState(this, !state);
    }

    public void mousePressed(LwMouseEvent e)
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

    private class Box extends LwCanvas
    {
        protected Dimension calcPreferredSize()
        {
            return new Dimension(13, 13);
        }

        public void paint(Graphics g)
        {
            int s = Math.min(getWidth(), getHeight()) - 1;
            Color fg = LwToolkit.isEnabled(this) ? Color.black : Color.gray;
            g.setColor(Color.white);
            if (type == 1) {
                g.fillOval(0, 0, s, s);
                g.setColor(fg);
                g.drawOval(0, 0, s, s);
                if (state)
                    g.fillOval(3, 3, s - 5, s - 5);
            }
            else {
                g.fillRect(0, 0, s, s);
                g.setColor(fg);
                g.drawRect(0, 0, s, s);
                if (state) {
                    g.drawLine(3, s / 2, s / 2 - 1, s - 3);
                    g.drawLine(3, s / 2 + 1, s / 2 - 1, s - 2);
                    g.drawLine(s / 2 - 1, s - 3, s - 3, 3);
                    g.drawLine(s / 2 - 1, s - 2, s - 3, 4);
                }
            }
        }
    }
}
