package com.brivorio.ui.lightweight;

import org.zaval.lw.LwConstraints;

/**
 * Shared constraints for the lightweight layouts.
 */
public class LayoutConstraints
{
    /**
     * Centred in its cell and filling it both ways. Shared, so never change its fields in place.
     */
    public static final LwConstraints DEFAULT = new LwConstraints();
}
