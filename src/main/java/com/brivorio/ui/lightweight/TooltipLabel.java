/*
 * A label with a tooltip background, plain border and small font that acts as its own tooltip
 * component.
 */
package com.brivorio.ui.lightweight;

import java.awt.Color;
import java.awt.Font;

import org.zaval.lw.LwComponent;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwViewMan;
import org.zaval.lw.TooltipInfo;

public class 
TooltipLabel
extends
    LwLabel
implements
    TooltipInfo
{
    /**
     * Public and mutable; the constructor reads them once, so changes reach only labels built
     * afterwards.
     */
    public static Color TIP_BACKGROUND  = new Color( 0xFFFFE1 );
    public static Font  TIP_FONT        = new Font( "SansSerif", Font.PLAIN, 10 );

    public
    TooltipLabel()
    {
        this( "" );
    }

    public
    TooltipLabel( String tip )
    {
        super( tip );
        setBackground( TIP_BACKGROUND );

        LwViewMan vm = getViewMan( true );
        vm.setBorder( "br.plain" );
        getTextRender().setFont( TIP_FONT );
        setOpaque( true );
    }


    public LwComponent
    getTooltip( int x, int y )
    {
        // The same label is returned for every x and y.
        return  this;
    }

}
