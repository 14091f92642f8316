/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;

import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;
import org.zaval.lw.event.LwMouseMotionEvent;
import org.zaval.lw.event.LwMouseMotionListener;
import org.zaval.lw.event.LwWinEvent;

/**
 * A window over the desktop's content: a caption with the title and a close box, which drags
 * the window, over its root panel. The caption has one colour while the window is the active
 * (topmost) one and another while it is not.
 */
public class LwWindow extends LwPanel
{
    private String title;
    private Color[] colors = { LwToolkit.darkBlue, Color.gray };
    private LwPanel root = new LwPanel();

    public LwWindow(String title)
    {
        this.title = title;
        setLwLayout(new LwBorderLayout());
        add(LwBorderLayout.NORTH, new Caption());
        add(LwBorderLayout.CENTER, root);
        setBackground(LwToolkit.BACK_COLOR);
        getViewMan(true).setBorder("br.raised");
    }

    public LwContainer getRoot()
    {
        return root;
    }

    public void setTitle(String t)
    {
        title = t;
        repaint();
    }

    public void setCaptionColor(boolean active, Color c)
    {
        colors[active ? 0 : 1] = c;
        repaint();
    }

    /**
     * Called once the desktop has closed the window.
     */
    public void winClosed(LwWinEvent e)
    {
    }

    private class Caption extends LwCanvas implements LwMouseListener, LwMouseMotionListener
    {
        private int dx, dy;

        protected Dimension calcPreferredSize()
        {
            FontMetrics fm = LwTextRender.metrics(LwTextRender.FONT);
            return new Dimension(fm.stringWidth(title == null ? "" : title) + 30, fm.getHeight() + 6);
        }

        private boolean active()
        {
            return getLwParent() != null && LwWindow.this.getLwParent() instanceof LwDesktopImpl
                && ((LwDesktopImpl)LwWindow.this.getLwParent()).isActive(LwWindow.this);
        }

        private boolean onClose(int x, int y)
        {
            return x >= getWidth() - 17 && x < getWidth() - 3 && y >= 2 && y < getHeight() - 2;
        }

        public void paint(Graphics g)
        {
            int w = getWidth(), h = getHeight();
            boolean a = active();
            g.setColor(colors[a ? 0 : 1]);
            g.fillRect(0, 0, w, h);
            FontMetrics fm = LwTextRender.metrics(LwTextRender.FONT);
            g.setColor(a ? Color.white : Color.black);
            g.drawString(title == null ? "" : title, 5, (h - fm.getHeight()) / 2 + fm.getAscent());
            int bx = w - 16, by = (h - 12) / 2;
            g.setColor(LwToolkit.BACK_COLOR);
            g.fillRect(bx, by, 12, 12);
            new LwBorder(LwBorder.RAISED).paint(g, bx, by, 12, 12, this);
            g.setColor(Color.black);
            g.drawLine(bx + 3, by + 3, bx + 8, by + 8);
            g.drawLine(bx + 8, by + 3, bx + 3, by + 8);
        }

        public void mousePressed(LwMouseEvent e)
        {
            if (onClose(e.getX(), e.getY())) {
                LwDesktop d = LwToolkit.getDesktop(LwWindow.this);
                if (d != null)
                    d.closeWin(LwWindow.this);
            }
            dx = e.getX();
            dy = e.getY();
        }

        public void mouseDragged(LwMouseMotionEvent e)
        {
            Point l = LwWindow.this.getLocation();
            LwWindow.this.setLocation(l.x + e.getX() - dx, l.y + e.getY() - dy);
            LwWindow.this.repaint();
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
