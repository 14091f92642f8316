/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Shows the tooltip of a TooltipInfo component when the mouse rests over it.
 */
public class LwTooltipMan extends LwManager implements ActionListener
{
    public static LwTooltipMan manager = new LwTooltipMan();

    private Timer timer;
    private LwDesktopImpl desktop;
    private int x, y;
    private LwComponent source;

    void mouseMoved(LwDesktopImpl d, int x, int y)
    {
        hide();
        desktop = d;
        this.x = x;
        this.y = y;
        if (timer == null) {
            timer = new Timer(700, this);
            timer.setRepeats(false);
        }
        timer.restart();
    }

    void hide()
    {
        if (timer != null)
            timer.stop();
        if (source != null && desktop != null)
            desktop.setTooltip(null, 0, 0);
        source = null;
    }

    public void removeTooltipInfo(LwComponent c)
    {
        if (c == source)
            hide();
    }

    public void actionPerformed(ActionEvent e)
    {
        LwComponent c = desktop.componentAt(x, y);
        while (c != null && !(c instanceof TooltipInfo))
            c = c.getLwParent();
        if (c == null)
            return;
        Point p = LwToolkit.absLocation(c);
        LwComponent tip = ((TooltipInfo)c).getTooltip(x - p.x, y - p.y);
        if (tip != null) {
            source = c;
            desktop.setTooltip(tip, x, y);
        }
    }
}
