/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwActionSupport;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;

/**
 * A button with states out, over, pressed and disabled, shown by the views of those keys
 * (st.out, st.over, st.pressed, st.disabled) of its view manager. A press and release over it
 * performs its action.
 */
public class LwStButton extends LwPanel implements LwMouseListener
{
    static final int OUT = 0, OVER = 1, PRESSED = 2, DISABLED = 3;
    private static final String[] KEYS = { "st.out", "st.over", "st.pressed", "st.disabled" };

    private int state = OUT;
    private boolean down;
    private LwActionSupport actions = new LwActionSupport();

    public LwStButton()
    {
        setLwLayout(new LwFlowLayout());
    }

    public void addActionListener(LwActionListener l)
    {
        actions.addListener(l);
    }

    int getState()
    {
        return state;
    }

    private void setState(int s)
    {
        state = isEnabled() ? s : DISABLED;
        stateChanged();
    }

    void stateChanged()
    {
        LwViewMan vm = getViewMan(false);
        if (vm != null)
            vm.setView(KEYS[state]);
        repaint();
    }

    public void setViewMan(LwViewMan m)
    {
        super.setViewMan(m);
        stateChanged();
    }

    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        down = false;
        setState(OUT);
    }

    public void mousePressed(LwMouseEvent e)
    {
        if (LwToolkit.isActionMask(e.getMask())) {
            down = true;
            setState(PRESSED);
        }
    }

    public void mouseReleased(LwMouseEvent e)
    {
        boolean fire = down && state == PRESSED;
        down = false;
        setState(state == OUT ? OUT : OVER);
        if (fire)
            actions.perform(new LwActionEvent(this));
    }

    public void mouseEntered(LwMouseEvent e)
    {
        setState(down ? PRESSED : OVER);
    }

    public void mouseExited(LwMouseEvent e)
    {
        setState(OUT);
    }

    public void mouseClicked(LwMouseEvent e)
    {
    }
}
