package com.brivorio.ui.lightweight;

/**
 * Layout constraints for LwBoxLayout.
 */
class
BoxConstraints
{
    private int     pad;        /* Padding */
    private float   weight;     /* Weight */

    /**
     * Creates constraints with the given pad and weight values.
     */
    public
    BoxConstraints( float weight, int pad )
    {
        this.weight = weight;
        this.pad    = pad;
    }

    /**
     * Creates constraints with pad or weight value. If the given num is
     * a Float instance, weight will be filled with its value. Otherwise, pad
     * is initialized.
     * @param num A number ot Integer or Float type.
     */
    public
    BoxConstraints( Number  num )
    {
        // Only Float sets a weight. Every other Number becomes a truncated pad: Integer 4 gives
        // pad 4, Double 0.5 gives pad 0.
        if ( num instanceof Float )
            weight = num.floatValue();
        else
            pad = num.intValue();
    }

    /**
     * Returns constraints formatted as string containing weiht and pad values.
     * Non-zero values will only be provided.
     * @return A string description of these constraints.
     */
    public String
    toString()
    {
        return  "[" +
                ((weight != 0.0f) ? "weight:"+weight+" " : "") +
                ((pad != 0) ? "pad:"+pad+" " : "") +
                "]";
    }
                
    /**
     * Constraints weight.
     */
    static float
    getWeight( BoxConstraints o )
    {
        return  o.weight;
    }

    /**
     * Constraints pad.
     */
    static int
    getPad( BoxConstraints o )
    {
        return  o.pad;
    }

}
