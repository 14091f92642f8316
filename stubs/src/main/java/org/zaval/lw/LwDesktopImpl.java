/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.zaval.lw.event.LwKeyEvent;
import org.zaval.lw.event.LwKeyListener;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;
import org.zaval.lw.event.LwMouseMotionEvent;
import org.zaval.lw.event.LwMouseMotionListener;
import org.zaval.lw.event.LwWinEvent;

/**
 * The desktop: one Swing component that lays out and paints a tree of lightweight components
 * (its content, then the open windows, then popups and the tooltip) and hands the AWT mouse and
 * key events on to them. A mouse event goes to the nearest component under the pointer that
 * listens for it, in its own coordinates; a key event goes to the focus owner's key listeners
 * (one may veto it by throwing) and then to the owner itself.
 */
class LwDesktopImpl extends JComponent
    implements LwDesktop, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener
{
    private LwPanel root = new LwPanel();
    private Vector windows = new Vector(), popups = new Vector();
    private Hashtable owners = new Hashtable();
    private LwComponent tip, pressed, clicked, motion, over;
    private boolean dragging;
    private int lastKey;

    LwDesktopImpl()
    {
        root.setLwParent(this);
        setOpaque(true);
        setFocusable(true);
        setFocusTraversalKeysEnabled(false);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        addKeyListener(this);
        LwToolkit.current = this;
    }

    public void add(LwComponent c)
    {
        root.add(c);
    }

    public void add(Object constr, LwComponent c)
    {
        root.add(constr, c);
    }

    public void removeAll()
    {
        root.removeAll();
    }

    public void setLwLayout(LwLayout l)
    {
        root.setLwLayout(l);
    }

    public int count()
    {
        return root.count();
    }

    public Layoutable get(int i)
    {
        return root.get(i);
    }

    public Point getLayoutOffset()
    {
        return new Point();
    }

    public LwViewMan getViewMan(boolean create)
    {
        return root.getViewMan(create);
    }

    public LwComponent getLwParent()
    {
        return null;
    }

    public void setLwParent(LwContainer p)
    {
    }

    public boolean canHaveFocus()
    {
        return false;
    }

    public Dimension getPreferredSize()
    {
        return isPreferredSizeSet() ? super.getPreferredSize() : root.getPreferredSize();
    }

    public boolean isDoubleBuffered()
    {
        return !(LwPaintManager.manager instanceof LwPaintManImpl)
            || ((LwPaintManImpl)LwPaintManager.manager).doubleBuffer;
    }

    public void validate()
    {
        super.validate();
        layoutTree();
        repaint();
    }

    // windows and popups

    public void openWin(LwWindow w, Object constr, int mode)
    {
        if (windows.contains(w))
            return;
        w.setLwParent(this);
        Dimension s = w.getSize();
        if (s.width == 0 || s.height == 0) {
            s = w.getPreferredSize();
            w.setSize(s.width, s.height);
        }
        windows.addElement(w);
        w.invalidate();
        layoutTree();
        LwComponent f = firstFocusable(w);
        if (f != null)
            LwFocusManager.manager.requestFocus(f);
        repaint();
    }

    public void closeWin(LwWindow w)
    {
        if (!windows.removeElement(w))
            return;
        LwComponent f = LwFocusManager.manager.getFocusOwner();
        if (f != null && isInside(f, w))
            LwFocusManager.manager.requestFocus(null);
        closePopups(null);
        w.setLwParent(null);
        repaint();
        w.winClosed(new LwWinEvent(w, LwWinEvent.WIN_CLOSED));
    }

    boolean isActive(LwWindow w)
    {
        return windows.size() > 0 && windows.lastElement() == w;
    }

    void showPopup(LwComponent p, LwComponent owner)
    {
        p.setLwParent(this);
        popups.addElement(p);
        owners.put(p, owner);
        p.invalidate();
        repaint();
    }

    void hidePopup(LwComponent p)
    {
        if (popups.removeElement(p)) {
            owners.remove(p);
            p.setLwParent(null);
            repaint();
        }
    }

    boolean isShowing(LwComponent p)
    {
        return popups.contains(p);
    }

    /** Closes the popups that neither hold nor belong to the target. */
    private void closePopups(LwComponent target)
    {
        Object[] ps = popups.toArray();
        for (int i = 0; i < ps.length; i++) {
            LwComponent p = (LwComponent)ps[i];
            if (target == null || !(isInside(target, p) || isInside(target, (LwComponent)owners.get(p))))
                hidePopup(p);
        }
    }

    void setTooltip(LwComponent t, int x, int y)
    {
        if (tip != null)
            tip.setLwParent(null);
        tip = null;
        if (t != null && t.getLwParent() == null) {
            tip = t;
            t.setLwParent(this);
            Dimension ps = t.getPreferredSize();
            int tx = Math.max(0, Math.min(x + 8, getWidth() - ps.width));
            int ty = y + 18 + ps.height > getHeight() ? y - ps.height - 4 : y + 18;
            t.setLocation(tx, Math.max(0, ty));
            t.setSize(ps.width, ps.height);
        }
        repaint();
    }

    // layout and painting

    private void layoutTree()
    {
        root.setLocation(0, 0);
        root.setSize(getWidth(), getHeight());
        Vector tops = new Vector();
        tops.addElement(root);
        tops.addAll(windows);
        tops.addAll(popups);
        if (tip != null)
            tops.addElement(tip);
        for (int n = 0; n < 4; n++) {
            boolean valid = true;
            for (int i = 0; i < tops.size(); i++) {
                LwComponent c = (LwComponent)tops.elementAt(i);
                valid &= c.isValid();
                c.validate();
            }
            if (valid)
                break;
        }
    }

    protected void paintComponent(Graphics g)
    {
        layoutTree();
        g.setColor(LwToolkit.BACK_COLOR);
        g.fillRect(0, 0, getWidth(), getHeight());
        paintTree(root, g);
        for (int i = 0; i < windows.size(); i++)
            paintTree((LwComponent)windows.elementAt(i), g);
        for (int i = 0; i < popups.size(); i++)
            paintTree((LwComponent)popups.elementAt(i), g);
        if (tip != null)
            paintTree(tip, g);
    }

    /**
     * Paints a component at its place in g: background colour and view, content, children, border.
     */
    static void paintTree(LwComponent c, Graphics g)
    {
        Rectangle b = c.getBounds();
        if (!c.isVisible() || b.width <= 0 || b.height <= 0)
            return;
        Rectangle clip = g.getClipBounds();
        if (clip != null && !clip.intersects(b))
            return;
        Graphics cg = g.create(b.x, b.y, b.width, b.height);
        try {
            cg.setFont(LwTextRender.FONT);
            if (c.isOpaque() && c.getBackground() != null) {
                cg.setColor(c.getBackground());
                cg.fillRect(0, 0, b.width, b.height);
            }
            LwViewMan vm = c.getViewMan(false);
            if (vm != null && vm.getBg() != null)
                vm.getBg().paint(cg, 0, 0, b.width, b.height, c);
            cg.setColor(Color.black);
            c.paint(cg);
            if (c instanceof LwContainer) {
                LwContainer p = (LwContainer)c;
                for (int i = 0; i < p.count(); i++)
                    paintTree((LwComponent)p.get(i), cg);
            }
            if (vm != null && vm.getBorder() != null)
                vm.getBorder().paint(cg, 0, 0, b.width, b.height, c);
        }
        finally {
            cg.dispose();
        }
    }

    // hit testing

    LwComponent componentAt(int x, int y)
    {
        layoutTree();
        for (int i = popups.size() - 1; i >= 0; i--) {
            LwComponent c = find((LwComponent)popups.elementAt(i), x, y);
            if (c != null)
                return c;
        }
        for (int i = windows.size() - 1; i >= 0; i--) {
            LwComponent c = find((LwComponent)windows.elementAt(i), x, y);
            if (c != null)
                return c;
        }
        return find(root, x, y);
    }

    private static LwComponent find(LwComponent c, int x, int y)
    {
        Rectangle b = c.getBounds();
        if (!c.isVisible() || !b.contains(x, y))
            return null;
        if (c instanceof LwContainer) {
            LwContainer p = (LwContainer)c;
            for (int i = p.count() - 1; i >= 0; i--) {
                LwComponent r = find((LwComponent)p.get(i), x - b.x, y - b.y);
                if (r != null)
                    return r;
            }
        }
        return c;
    }

    static boolean isInside(LwComponent c, LwComponent p)
    {
        for (; c != null; c = c.getLwParent())
            if (c == p)
                return true;
        return false;
    }

    private static LwComponent firstFocusable(LwComponent c)
    {
        if (!c.isVisible() || !c.isEnabled())
            return null;
        if (c.canHaveFocus())
            return c;
        if (c instanceof LwContainer) {
            LwContainer p = (LwContainer)c;
            for (int i = 0; i < p.count(); i++) {
                LwComponent f = firstFocusable((LwComponent)p.get(i));
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /** The nearest enabled component from c up that is of the given listener type. */
    private static LwComponent listener(LwComponent c, Class type)
    {
        for (; c != null && !(c instanceof LwDesktop); c = c.getLwParent())
            if (type.isInstance(c))
                return LwToolkit.isEnabled(c) ? c : null;
        return null;
    }

    // mouse

    private LwMouseEvent event(LwComponent c, int id, MouseEvent e)
    {
        Point p = LwToolkit.absLocation(c);
        return new LwMouseEvent(c, id, e.getX() - p.x, e.getY() - p.y, e.getModifiers(), e.getClickCount());
    }

    private LwMouseMotionEvent motionEvent(LwComponent c, int id, MouseEvent e)
    {
        Point p = LwToolkit.absLocation(c);
        return new LwMouseMotionEvent(c, id, e.getX() - p.x, e.getY() - p.y, e.getModifiers());
    }

    public void mousePressed(MouseEvent e)
    {
        LwToolkit.current = this;
        requestFocusInWindow();
        LwTooltipMan.manager.hide();
        LwComponent t = componentAt(e.getX(), e.getY());
        closePopups(t);
        LwComponent win = null;
        for (LwComponent w = t; w != null; w = w.getLwParent())
            if (windows.removeElement(w)) {
                windows.addElement(w);
                win = w;
                repaint();
            }
        LwComponent f = t;
        while (f != null && f != this && !(f.canHaveFocus() && LwToolkit.isEnabled(f)))
            f = f.getLwParent();
        LwComponent owner = LwFocusManager.manager.getFocusOwner();
        if (f != null && f != this)
            LwFocusManager.manager.requestFocus(f);
        else if (win != null && (owner == null || !isInside(owner, win)))
            LwFocusManager.manager.requestFocus(firstFocusable(win));
        pressed = listener(t, LwMouseListener.class);
        motion = listener(t, LwMouseMotionListener.class);
        dragging = false;
        if (pressed != null)
            ((LwMouseListener)pressed).mousePressed(event(pressed, LwMouseEvent.MOUSE_PRESSED, e));
        if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
            LwPopupManager.manager.show(t, this, e.getX(), e.getY());
    }

    public void mouseReleased(MouseEvent e)
    {
        if (dragging && motion != null)
            ((LwMouseMotionListener)motion).endDragged(motionEvent(motion, LwMouseMotionEvent.END_DRAGGED, e));
        dragging = false;
        motion = null;
        clicked = pressed;
        pressed = null;
        if (clicked != null)
            ((LwMouseListener)clicked).mouseReleased(event(clicked, LwMouseEvent.MOUSE_RELEASED, e));
        track(e);
    }

    public void mouseClicked(MouseEvent e)
    {
        if (clicked != null)
            ((LwMouseListener)clicked).mouseClicked(event(clicked, LwMouseEvent.MOUSE_CLICKED, e));
    }

    public void mouseDragged(MouseEvent e)
    {
        track(e);
        if (motion == null)
            return;
        if (!dragging) {
            dragging = true;
            ((LwMouseMotionListener)motion).startDragged(motionEvent(motion, LwMouseMotionEvent.START_DRAGGED, e));
        }
        ((LwMouseMotionListener)motion).mouseDragged(motionEvent(motion, LwMouseMotionEvent.MOUSE_DRAGGED, e));
    }

    public void mouseMoved(MouseEvent e)
    {
        track(e);
        LwComponent m = listener(componentAt(e.getX(), e.getY()), LwMouseMotionListener.class);
        if (m != null)
            ((LwMouseMotionListener)m).mouseMoved(motionEvent(m, LwMouseMotionEvent.MOUSE_MOVED, e));
        LwTooltipMan.manager.mouseMoved(this, e.getX(), e.getY());
    }

    public void mouseEntered(MouseEvent e)
    {
        track(e);
    }

    public void mouseExited(MouseEvent e)
    {
        setOver(null, e);
        LwTooltipMan.manager.hide();
    }

    public void mouseWheelMoved(MouseWheelEvent e)
    {
        for (LwComponent c = componentAt(e.getX(), e.getY()); c != null; c = c.getLwParent())
            if (c instanceof LwScrollPan) {
                ((LwScrollPan)c).scrollBy(e.getWheelRotation() * 24);
                return;
            }
    }

    private void track(MouseEvent e)
    {
        setOver(listener(componentAt(e.getX(), e.getY()), LwMouseListener.class), e);
    }

    private void setOver(LwComponent c, MouseEvent e)
    {
        if (c == over)
            return;
        LwComponent old = over;
        over = c;
        if (old != null)
            ((LwMouseListener)old).mouseExited(event(old, LwMouseEvent.MOUSE_EXITED, e));
        if (c != null)
            ((LwMouseListener)c).mouseEntered(event(c, LwMouseEvent.MOUSE_ENTERED, e));
    }

    // keys

    public void keyPressed(KeyEvent e)
    {
        lastKey = e.getKeyCode();
        key(LwKeyEvent.KEY_PRESSED, lastKey, e);
    }

    public void keyTyped(KeyEvent e)
    {
        key(LwKeyEvent.KEY_TYPED, lastKey, e);
    }

    public void keyReleased(KeyEvent e)
    {
        key(LwKeyEvent.KEY_RELEASED, e.getKeyCode(), e);
    }

    private void key(int id, int code, KeyEvent e)
    {
        LwComponent c = LwFocusManager.manager.getFocusOwner();
        if (c == null || !isInside(c, this) || !LwToolkit.isEnabled(c))
            return;
        LwKeyEvent ke = new LwKeyEvent(c, id, code, e.getKeyChar(), e.getModifiers());
        Object[] ls = c instanceof LwTextField ? ((LwTextField)c).keyListeners.toArray() : new Object[0];
        for (int i = 0; i <= ls.length; i++) {
            Object l = i < ls.length ? ls[i] : c;
            if (!(l instanceof LwKeyListener))
                continue;
            if (l == c)
                fire((LwKeyListener)l, ke);
            else
                try {
                    fire((LwKeyListener)l, ke);
                }
                catch (RuntimeException veto) {
                    return;
                }
        }
    }

    private static void fire(LwKeyListener l, LwKeyEvent e)
    {
        if (e.getID() == LwKeyEvent.KEY_PRESSED)
            l.keyPressed(e);
        else if (e.getID() == LwKeyEvent.KEY_TYPED)
            l.keyTyped(e);
        else
            l.keyReleased(e);
    }
}
