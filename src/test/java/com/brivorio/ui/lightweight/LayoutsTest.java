package com.brivorio.ui.lightweight;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.junit.Test;
import org.zaval.lw.LwCanvas;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwPanel;

/**
 * The project's layouts placing components in a panel.
 */
public class LayoutsTest
{
    private static LwCanvas box(int w, int h)
    {
        LwCanvas c = new LwCanvas();
        c.setPSSize(w, h);
        return c;
    }

    private static void assertBounds(int x, int y, int w, int h, LwComponent c)
    {
        assertEquals(new Rectangle(x, y, w, h), c.getBounds());
    }

    @Test
    public void gridLayout2SizesRowsAndColumnsAndFillsTheFillColumn()
    {
        LwPanel p = new LwPanel();
        p.setLwLayout(new GridLayout2(2, 1).setGaps(4, 2));
        p.setInsets(1, 3, 1, 3);
        LwCanvas a = box(30, 10), b = box(50, 20), c = box(40, 12), d = box(20, 5);
        p.add(ConstraintPresets.TL, a);
        p.add(ConstraintPresets.F, b);
        p.add(ConstraintPresets.C, c);
        p.add(ConstraintPresets.BR, d);
        // columns 40 and 50 wide, rows 20 and 12 high, gaps 4 and 2, insets 3 and 1
        assertEquals(new Dimension(100, 36), p.getPreferredSize());

        p.setSize(200, 100);
        p.validate();
        // the fill column takes the 100 pixels to spare: 200 - 6 - (40 + 4 + 50)
        assertBounds(3, 1, 30, 10, a);
        assertBounds(47, 1, 150, 20, b);
        assertBounds(3, 23, 40, 12, c);
        assertBounds(177, 30, 20, 5, d);
    }

    @Test
    public void alignmentLayoutAlignsAndFillsInsideTheInsets()
    {
        LwPanel p = new LwPanel();
        p.setLwLayout(new AlignmentLayout(2, 8, 0));
        p.setInsets(2, 4, 2, 4);
        LwCanvas a = box(20, 10);
        p.add(a);
        p.setSize(100, 80);
        p.validate();
        assertBounds(76, 68, 20, 10, a);

        p.setLwLayout(new AlignmentLayout(1, 4, 1));
        p.validate();
        assertBounds(4, 2, 92, 10, a);
    }

    @Test
    public void boxLayoutSharesTheRoomLeftByWeight()
    {
        LwPanel p = new LwPanel();
        p.setLwLayout(new LwBoxLayout(1, 5));
        LwCanvas a = box(40, 10), b = box(60, 20), c = box(25, 8), d = box(10, 10);
        p.add(a);
        p.add(new Float(1), b);
        p.add(LwBoxLayout.constrainFixed(30), c);
        p.add(new Float(2), d);
        // a's width, b's width (weighted), c's fixed 30, d's width, three gaps
        assertEquals(new Dimension(155, 20), p.getPreferredSize());

        p.setSize(300, 50);
        p.validate();
        // 300 - 3 gaps - 40 - 30 leaves 215 for weights 1 and 2: 72, and the rest 143 to the last
        assertBounds(0, 0, 40, 50, a);
        assertBounds(45, 0, 72, 50, b);
        assertBounds(122, 0, 30, 50, c);
        assertBounds(157, 0, 143, 50, d);
    }
}
