/*
 * A notebook that wraps each page in a border-layout panel and gives every panel the largest
 * preferred size among the pages, so all pages report the same preferred size.
 */
package com.brivorio.ui.lightweight;

import java.awt.Dimension;

import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwNotebook;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwView;

public class UniformNotebook extends LwNotebook {
	public UniformNotebook() {
		this(8);
	}

	public UniformNotebook(int orient) {
		super(orient);
	}

	// Wraps each page in a panel and gives all pages the largest preferred size.
	public void addPage(LwView v, LwComponent c) {
		LwPanel p = new LwPanel();
		p.setLwLayout(new LwBorderLayout(0, 0));
		p.add(LwBorderLayout.CENTER, c);
		p.setInsets(0, 0, 0, 0);
		c = p;
		super.addPage(v, c);
		Dimension d = new Dimension(0,0);
		// The maximum includes earlier pages, whose sizes were fixed by previous calls, so page
		// sizes only grow as pages are added.
		for(int i = 0, n = count(); i < n; ++i)
			maxSize(d, get(i).getPreferredSize());
			for(int i = 0, n = count(); i < n; ++i)
				((LwPanel)get(i)).setPSSize(d.width, d.height);
		recalc();
	}
	
	private final static Dimension maxSize(Dimension dst, Dimension cmp){
		dst.width = Math.max(dst.width, cmp.width);
		dst.height = Math.max(dst.height, cmp.height);
		return dst;
	}
}
