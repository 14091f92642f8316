package com.brivorio.ui.lightweight;

/**
 * Stacks the children one above the other, each as tall as it likes and as wide as the container,
 * with the given gap between them.
 */
public class StackLayout extends LwBoxLayout
{
    /** @param gap     size (in pixels) of gap between adjacent components */
    public StackLayout( int gap )
    {
        super( 2, gap );
    }
}
