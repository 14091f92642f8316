/*
 * Button with a settable tooltip component: if that component implements TooltipInfo, the lookup
 * is passed on to it with the pointer position; otherwise the component, possibly null, is
 * returned.
 */
package com.brivorio.ui.lightweight;

import org.zaval.lw.LwComponent;
import org.zaval.lw.LwStButton;
import org.zaval.lw.TooltipInfo;

public class KLwStButton extends LwStButton implements TooltipInfo {

	private LwComponent tooltip;

	public KLwStButton() {
		super();
	}

	public void setTooltip(LwComponent t) {
		tooltip = t;
	}

	public LwComponent getTooltip(int x, int y) {
		if (tooltip != null && tooltip instanceof TooltipInfo) {
			return ((TooltipInfo)tooltip).getTooltip(x, y);
		}
		return tooltip;
	}

}
