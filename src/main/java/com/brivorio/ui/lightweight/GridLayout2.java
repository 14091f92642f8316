/*
 * Lays out a container's children in a grid with a fixed number of columns, filled row by row.
 * Each column is as wide as its widest visible child and each row as tall as its tallest,
 * including each child's constraint insets. Both calcPreferredSize and layout recompute the sizes
 * from scratch. layout can then let one fill column absorb the leftover width, and it places each
 * child in its cell using the constraint's fill and alignment plus the gaps. The id given when a
 * child is added is stored as that child's constraints and dropped when the child is removed.
 */
package com.brivorio.ui.lightweight;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.util.Hashtable;

import org.zaval.lw.LayoutContainer;
import org.zaval.lw.Layoutable;
import org.zaval.lw.LwConstraints;
import org.zaval.lw.LwLayout;
import org.zaval.misc.Alignment;
import org.zaval.misc.PosInfo;
import org.zaval.util.MathBox;

public class GridLayout2 implements LwLayout, PosInfo {
	public GridLayout2(int numCols) {
		// Passing -1 means no fill column, because layout only adjusts an index from 0 to columns
		// - 1.
		this(numCols, -1);
	}
	
	public GridLayout2(int numCols, int fillCol) {
		columns = numCols;
		fillColumn = fillCol;
	}

	public GridLayout2(int numCols, int fillCol, boolean debug) {
		this(numCols, fillCol);
		this.debug = debug;
	}

	public GridLayout2 setGaps(int horizontal, int vertical) {
		hGap = horizontal;
		vGap = vertical;
		return this;
	}

	// Each point holds a row's height in x and its starting offset in y.
	protected Point[] computeRowSizes(LayoutContainer container) {
		// Ceiling division: 7 children in 3 columns give 3 rows; zero columns would divide by
		// zero.
		rowCount = (container.count() + columns - 1) / columns;
		Point[] res = new Point[rowCount];
		for(int i = 0; i < rowCount; i++){
			res[i] = new Point();
			res[i].x = rowHeight(i, container, constraints, columns);
			if(i > 0)
				res[i].y += res[i - 1].y + res[i - 1].x;
		}
		return res;
	}

	// Each point holds a column's width in x and its starting offset in y.
	protected Point[] computeColumnSizes(LayoutContainer container) {
		Point[] res = new Point[columns];
		for(int i = 0; i < columns; i++){
			res[i] = new Point();
			res[i].x = columnWidth(i, container, constraints, columns);
			if(i > 0)
				res[i].y += res[i - 1].y + res[i - 1].x;
		}
		return res;
	}

	public Dimension calcPreferredSize(LayoutContainer container) {
		Point[] colSizes = computeColumnSizes(container);
		Point[] rowSizes = computeRowSizes(container);
		Dimension max = new Dimension();
		for(int i = 0;i < rowSizes.length; i++)
			max.height += rowSizes[i].x + (i > 0 ? vGap : 0);
		for(int i = 0;i < colSizes.length; i++)
			max.width += colSizes[i].x + (i > 0 ? hGap : 0);
		return max;
	}

	public void layout(LayoutContainer container) {
		Point[] colSizes = computeColumnSizes(container);
		Point[] rowSizes = computeRowSizes(container);
		Dimension size = container.getSize();
		Insets insets = container.getInsets();
		Point offset = container.getLayoutOffset();
		// The width left for the columns inside the insets and past the layout offset.
		int xDim = size.width - insets.left - insets.right - offset.x;
		if(debug)
			System.err.println("numCols = " + colSizes.length + ", fillCol = " + fillColumn);
		if(0 <= fillColumn && fillColumn < colSizes.length){
			int sum = (colSizes.length - 1) * hGap;
			for(int i = 0; i < colSizes.length; i++)
				sum += colSizes[i].x;
			if(debug)
				System.err.println("xdim = " +  xDim + ", sum = " + sum);
			if(debug)
				System.err.println("colSizes[" + fillColumn +"].x = " + colSizes[fillColumn].x +
						" -> " + (colSizes[fillColumn].x + xDim -  sum));
			// The fill column takes up the difference. With xDim 300 and columns of 100 and 80
			// with hGap 10, sum is 190 and the fill column gains 110. When the content is wider
			// than xDim the column shrinks instead.
			colSizes[fillColumn].x += xDim - sum;
		}
		for(int i = 0; i < container.count(); i++){
			Layoutable l = container.get(i);
			// Hidden children are skipped but keep their index, so they leave an empty cell rather
			// than shifting later children.
			if(!l.isVisible())
				continue;
			// Here rc.x is used as the row and rc.y as the column.
			Point rc = MathBox.index2point(i, columns);
			if(debug)
				System.err.println("layoutable " + i +
						" @ [" + rc.y + ", " + rc.x + "]");
			LwConstraints arg = constraintsOf(l, constraints);
			Insets in = arg.insets == null ? new Insets(0, 0, 0, 0) : arg.insets;
			Dimension prefSize = l.getPreferredSize();
			Point p = new Point(in.left + insets.left + colSizes[rc.y].y,
					in.top + insets.top + rowSizes[rc.x].y);
			p.x += rc.y * hGap;
			p.y += rc.x * vGap;
			if(debug)
				System.err.println("  p = [" + p.x + ", " + p.y + "]");
			Dimension cellSize = new Dimension(colSizes[rc.y].x - in.left - in.right,
					rowSizes[rc.x].x - in.top - in.bottom);
			// Bit 1 of fill stretches the child to the cell width and bit 2 to the cell height;
			// otherwise the child keeps its preferred size and Alignment places it within the
			// cell.
			if((1 & arg.fill) > 0)
				prefSize.width = cellSize.width;
			if((2 & arg.fill) > 0)
				prefSize.height = cellSize.height;
			Point p2 = Alignment.getLocation(prefSize, arg.ax, arg.ay, cellSize);
			p.y += p2.y;
			p.x += p2.x;
			l.setSize(prefSize.width, prefSize.height);
			// The layout offset is applied last, after the position inside the cell is known.
			l.setLocation(p.x + offset.x, p.y + offset.y);
		}
	}

	public void componentAdded(Object id, Layoutable component, int index) {
		if(id != null){
			if(constraints == null)
				constraints = new Hashtable<>();
			constraints.put(component, id);
		}
	}

	public void componentRemoved(Layoutable lw, int index) {
		if(constraints != null){
			constraints.remove(lw);
			// The table is dropped once empty, so constraintsOf returns the defaults without a
			// lookup.
			if(constraints.size() == 0)
				constraints = null;
		}
	}

	@Override
	public int getLines() {
		// Set only by computeRowSizes, so this is 0 until a size or layout pass has run.
		return rowCount;
	}

	@Override
	public int getLineSize(int line) {
		return columns;
	}

	@Override
	public int getMaxOffset() {
		// Counts a full last row: 3 rows of 3 columns give 8, even when the last row is only
		// partly filled.
		return rowCount * columns - 1;
	}

	private static int rowHeight(int row, LayoutContainer container,
		Hashtable args, int cols)
	{
		int max = 0;
		for(int i = 0; i < container.count(); i++){
			Layoutable layoutable = container.get(i);
			Point p = MathBox.index2point(i, cols);
			// A row that holds only hidden children gets height 0.
			if(!layoutable.isVisible() || p.x != row)
				continue;
			LwConstraints arg = constraintsOf(layoutable, args);
			Dimension d = layoutable.getPreferredSize();
			if(arg.insets != null)
				d.height += arg.insets.top + arg.insets.bottom;
			max = Math.max(d.height, max);
		}
		return max;
	}

	private static int columnWidth(int col, LayoutContainer container,
		Hashtable args, int cols)
	{
		int max = 0;
		for(int i = 0; i < container.count(); i++){
			Layoutable layoutable = container.get(i);
			Point p = MathBox.index2point(i, cols);
			if(!layoutable.isVisible() || p.y != col)
				continue;
			LwConstraints arg = constraintsOf(layoutable, args);
			Dimension d = layoutable.getPreferredSize();
			if(arg.insets != null)
				d.width += arg.insets.left + arg.insets.right;
			max = Math.max(d.width, max);
		}
		return max;
	}

	private static LwConstraints constraintsOf(Layoutable l, Hashtable args){
		if(args == null)
			return defaultConstraints;
		LwConstraints arg = (LwConstraints)args.get(l);
		return arg != null ? arg : defaultConstraints;
	}

	/**
	 * Shared by all instances for children without constraints; the code here only reads it.
	 */
	private static final LwConstraints defaultConstraints = new LwConstraints();

	private int columns;
	private Hashtable constraints;
	private int rowCount = 0;
	private int vGap = 0, hGap = 0;
	private int fillColumn;
	private boolean debug;
}
