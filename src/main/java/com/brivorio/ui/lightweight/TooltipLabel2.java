/*
 * A label carrying an optional tooltip component; when that component itself implements
 * TooltipInfo, the lookup is passed on to it with the pointer position.
 */
package com.brivorio.ui.lightweight;

import org.zaval.lw.LwComponent;
import org.zaval.lw.LwLabel;
import org.zaval.lw.TooltipInfo;

public class TooltipLabel2 extends LwLabel implements TooltipInfo {
	private LwComponent tooltip;

	public TooltipLabel2(String label){
		super(label);
	}

	public void setTooltip(LwComponent t){
		tooltip = t;
	}

	public LwComponent getTooltip(int x, int y){
		if(tooltip != null && tooltip instanceof TooltipInfo)
			return ((TooltipInfo)tooltip).getTooltip(x, y);
		return tooltip;
	}
}
