/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.math.BigDecimal;

/**
 * Shows a spin's integer value with a number of decimals (1234 with 2 decimals is 12.34) and
 * reads it back.
 */
public class LwDSpinValidator
{
    private int decimals;

    public LwDSpinValidator(int decimals)
    {
        this.decimals = decimals;
    }

    public String format(int v)
    {
        return BigDecimal.valueOf(v, decimals).toPlainString();
    }

    public int parse(String s)
    {
        return new BigDecimal(s.trim()).movePointRight(decimals).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }
}
