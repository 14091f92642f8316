/*
 * Checks GridLayout2, AlignmentLayout and LwBoxLayout by laying out LwCanvas boxes of fixed
 * preferred size in panels of a set size and comparing the bounds each child gets. Each expected
 * number follows from the box sizes, gaps and insets given in the test. The curve editor test
 * instead drags with the mouse through an LwDriver and reads the points back from the filter's red
 * curve channel.
 */
package com.brivorio.ui.lightweight;

import static org.junit.Assert.assertEquals;

import com.brivorio.master.model.CurveSmoothModel;
import com.brivorio.master.model.FilterMaterialModel;
import com.brivorio.master.model.PointModel;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.Test;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwCanvas;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwToolkit;

/**
 * The project's layouts placing components in a panel.
 */
public class LayoutsTest
{
    /**
     * A canvas whose preferred size is set outright, so the layouts size it from w and h alone.
     */
    private static LwCanvas box(int w, int h)
    {
        LwCanvas c = new LwCanvas();
        c.setPSSize(w, h);
        return c;
    }

    /**
     * Rectangle equality compares x, y, width and height together.
     */
    private static void assertBounds(int x, int y, int w, int h, LwComponent c)
    {
        assertEquals(new Rectangle(x, y, w, h), c.getBounds());
    }

    @Test
    public void gridLayout2SizesRowsAndColumnsAndFillsTheFillColumn()
    {
        LwPanel p = new LwPanel();
        // With four children this gives two columns and two rows: a and b on the first row, c and
        // d on the second.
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
        // b starts at 47 = 3 + 40 + 4 and is 50 + 100 = 150 wide.
        assertBounds(47, 1, 150, 20, b);
        assertBounds(3, 23, 40, 12, c);
        // d, placed bottom right, ends at its cell's corner: x 177 = 47 + 150 - 20, y 30 = 23 + 12
        // - 5, row 2 starting at 23 = 1 + 20 + 2.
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
        // Bottom right inside the insets: x 76 = 100 - 4 - 20, y 68 = 80 - 2 - 10.
        assertBounds(76, 68, 20, 10, a);

        p.setLwLayout(new AlignmentLayout(1, 4, 1));
        p.validate();
        // Now top left and stretched across: width 92 = 100 - 4 - 4.
        assertBounds(4, 2, 92, 10, a);
    }

    @Test
    public void boxLayoutSharesTheRoomLeftByWeight()
    {
        LwPanel p = new LwPanel();
        // The 5 is the gap between children, as the widths below show.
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
        // 215 / 3 is about 71.7, so weight 1 gets 72 and weight 2 the remaining 143; x 45 = 40 +
        // 5, 122 = 45 + 72 + 5, 157 = 122 + 30 + 5.
        assertBounds(45, 0, 72, 50, b);
        assertBounds(122, 0, 30, 50, c);
        assertBounds(157, 0, 143, 50, d);
    }

    /** Presses at (x, y) of c, drags to (toX, toY) and releases there. */
    private static void drag(LwDriver d, LwComponent c, int x, int y, int toX, int toY)
    {
        // Validated first so c has bounds and the points convert correctly.
        d.host.validate();
        Point p = LwToolkit.getRelLocation(x, y, c, d.desktop);
        Point q = LwToolkit.getRelLocation(toX, toY, c, d.desktop);
        int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED };
        for (int i = 0; i < ids.length; i++) {
            // The press goes to the start point; the drag and the release both go to the end
            // point.
            Point at = i == 0 ? p : q;
            d.host.dispatchEvent(new MouseEvent(d.host, ids[i], 0, InputEvent.BUTTON1_DOWN_MASK, at.x, at.y, 1, false,
                                                MouseEvent.BUTTON1));
        }
    }

    @Test
    public void curveEditorPutsPointsUnderTheCursorInsideItsBorderAndKeepsThemInOrder()
    {
        FilterMaterialModel filter = new FilterMaterialModel(null, new Vector(), null);
        KLwCurveEditor e = new KLwCurveEditor();
        LwDriver d = new LwDriver(300, 320);
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.CENTER, e);
        e.populate(filter, null);
        // The curve is drawn on child 1, and its insets give the border that point coordinates
        // start inside.
        LwComponent canvas = (LwComponent)e.get(1);
        Insets in = canvas.getInsets();

        // the end point taken from (255, 255) to (100, 200), then the start point from (0, 0)
        // dragged right past it: it stops one level short of its neighbour
        drag(d, canvas, in.left + 255, in.top, in.left + 100, in.top + 55);
        // in.top + 255 is level 0; dragging to x 150 passes the other point at 100, so the point
        // stops at 99.
        drag(d, canvas, in.left, in.top + 255, in.left + 150, in.top + 255);
        Vector points = ((CurveSmoothModel)filter.getCurve()).getRedCurveChannel().getPoint();
        assertEquals(2, points.size());
        PointModel a = (PointModel)points.elementAt(0), b = (PointModel)points.elementAt(1);
        assertEquals(new Point(99, 0), new Point(a.getX(), a.getY()));
        assertEquals(new Point(100, 200), new Point(b.getX(), b.getY()));
    }

    @Test
    public void boxLayoutLeavesHiddenChildrenOutAndNeverSizesBelowZero()
    {
        LwPanel p = new LwPanel();
        p.setLwLayout(new LwBoxLayout(1, 5));
        LwCanvas a = box(40, 10), b = box(60, 20), c = box(25, 8);
        p.add(a);
        p.add(new Float(1), b);
        p.add(c);
        a.setVisible(false);
        // b's width, c's width and the one gap between them
        assertEquals(new Dimension(90, 20), p.getPreferredSize());

        p.setSize(200, 50);
        p.validate();
        // b takes 200 - 25 - 5 = 170, the room c and the gap leave.
        assertBounds(0, 0, 170, 50, b);
        assertBounds(175, 0, 25, 50, c);

        // too narrow for a, c and two gaps: the weighted child gets nothing
        a.setVisible(true);
        p.setSize(60, 50);
        p.validate();
        // 60 - 40 - 25 - 2 × 5 = -15, so b is held at width 0; it starts at 45 = 40 + 5.
        assertBounds(45, 0, 0, 50, b);
    }
}
