package com.brivorio.ui.lightweight;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.util.Hashtable;

import org.zaval.lw.LayoutContainer;
import org.zaval.lw.Layoutable;
import org.zaval.lw.LwCanvas;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwLayout;
import org.zaval.lw.LwPanel;

/**
 * Lw Container Layout Manager class, which packs as many components
 * as possible either vertically or horizontally with support
 * for missing or unlimited sizes.
 */
public class
LwBoxLayout
implements
    LwLayout
{
    private int         direction;
    private int         gap;
    private Hashtable   constraints;
    /**
     * When false, invisible children take no space and are not moved or resized.
     */
    private boolean placeholdersVisible  = false;

    private boolean debug = false;

    public
    LwBoxLayout()
    {
        this(1);
    }
    
    /** @param dbg     use System.err for output */
    public
    LwBoxLayout( boolean dbg )
    {
        this();
        debug = dbg;
    }
    
    /** @param dir     direction (1 horizontal, 2 vertical) */
    /** @param dbg     use System.err for output */
    public
    LwBoxLayout( int dir, boolean dbg )
    {
        this( dir );
        debug = dbg;
    }
    
    /** @param dir     direction (1 horizontal, 2 vertical) */
    /** @param gap     size (in pixels) of gap between adjacent components */
    /** @param dbg     use System.err for output */
    public
    LwBoxLayout( int dir, int gap, boolean dbg )
    {
        this( dir, gap );
        debug = dbg;
    }
    
    /** @param dir     direction (1 horizontal, 2 vertical) */
    public
    LwBoxLayout( int dir )
    {
        this( dir, 5 );
    }
    
    /** @param dir     direction (1 horizontal, 2 vertical) */
    /** @param gap     size (in pixels) of gap between adjacent components */
    public
    LwBoxLayout( int dir, int gap )
    {
        // Any direction other than 1 or 2 is rejected.
        if ( (dir != 1) && (dir != 2) )
            throw new IllegalArgumentException();

        direction = dir;
        this.gap = gap;
    }

    /**
     * If true, all child components, even those whose isVisible()
     * method returns false are consulted for size, and will be
     * re-positioned/re-sized.  Normally, they would be ignored.
     */
    public LwBoxLayout
    setInvisiblePlaceholders( boolean   value )
    {
        placeholdersVisible = value;
        return this;
    }

    /** @return   preferred size of target container */
    
    public Dimension
    calcPreferredSize( LayoutContainer target )
    {
        // A weighted child counts its preferred size plus pad; a zero-weight child counts only its
        // pad. Example, horizontal with gap 5: an unconstrained 40-wide child, then a 60-wide
        // child with weight 1 and pad 4, gives 40 + 64 + 5 = 109. Children with a null preferred
        // size add nothing, not even a gap.
        Dimension   result  = new Dimension( 0, 0 );
        int         numChildren    = target.count();
        int         first   = -1;

        for( int i = 0; i < numChildren; i++ )
        {
            Layoutable  child   = target.get( i );

            if ( ! (placeholdersVisible || child.isVisible()) )
                continue;
            if ( first < 0 )
                first = i;

            Dimension   ps  = child.getPreferredSize();
            BoxConstraints o   = getConstraints( child, constraints );

            if ( ps != null )
            {
                if ( debug )
                    System.err.println( "child[" + i + "]: " + child + ", getPreferredSize()=" + ps );
                if ( direction == 1 )
                {
                    if ( result.height < ps.height )
                        result.height = ps.height;
                    result.width +=
                        (o==null)   ? ps.width :
                                (BoxConstraints.getWeight(o)>0.0f ? ps.width : 0) +
                                    BoxConstraints.getPad(o);
                    if ( i > first )
                        result.width += gap;
                }
                else
                {
                    if ( result.width < ps.width )
                        result.width = ps.width;
                    result.height +=
                        (o==null)   ? ps.height:
                                (BoxConstraints.getWeight(o)>0.0f ? ps.height : 0) +
                                    BoxConstraints.getPad(o);
                    if ( i > first )
                        result.height += gap;
                }
            }
        }
        if ( debug )
            System.err.println( "calcPreferredSize() returns " + result );

        return result;
    }

    /** Do the layout */
    
    public void layout( LayoutContainer target )
    {
        Dimension   targetSize      = target.getSize();
        Insets      targetInsets    = target.getInsets();
        Point       offs            = target.getLayoutOffset();
        if ( debug )
            System.err.println( "targetInsets = " + targetInsets );
        if ( debug )
            System.err.println( "targetSize = " + targetSize );

        // 0/1 selectors that map x/y onto the major/minor axes. In horizontal mode major is x and
        // minor is y; vertical swaps them.
        int     xToMajor  = (direction == 1) ? 1 : 0;
        int     xToMinor  = 1 - xToMajor;
        int     yToMajor  = xToMinor;
        int     yToMinor  = xToMajor;

        // Usable area inside the insets, less the layout offset.
        int     xDim            = targetSize.width - targetInsets.left - targetInsets.right - offs.x;
        int     yDim            = targetSize.height - targetInsets.top - targetInsets.bottom - offs.y;
        int     majorDim        = xDim * xToMajor + yDim * yToMajor;
        int     minorDim        = xDim * xToMinor + yDim * yToMinor;
        if ( debug )
            System.err.println( "majorDim = " + majorDim + ", minorDim = " + minorDim );

        int         numChildren    = target.count();
        int         i;

        // Space between visible children is reserved in the first pass. Example: 200 px and 3
        // children with gap 5 leave 190.
        majorDim += gap;
            
        // Find total fixed size of major-axis elements
        
        int     fixedMajor  = 0;
        float   totalWeight = 0.0f;
        int     lastProportionalIdx = -1;
        // First pass. fixedMajor sums the preferred sizes of unconstrained children and the pads
        // of constrained ones. totalWeight sums only positive weights, and lastProportionalIdx
        // marks the last weighted child.
        for( i = 0; i < numChildren; i++ )
        {
            Layoutable  child   = target.get( i );

            if ( ! (placeholdersVisible || child.isVisible()) )
                continue;
            majorDim -= gap;

            BoxConstraints o   = getConstraints( child, constraints );
            if ( o == null )
            {
                Dimension   ps = child.getPreferredSize();
                if ( ps != null )
                {
                    int s = ps.width * xToMajor + ps.height * yToMajor;
                    fixedMajor += s;
                }
            }
            else
            {
                if ( BoxConstraints.getWeight(o) > 0.0f )
                {
                    totalWeight += BoxConstraints.getWeight(o);
                    lastProportionalIdx = i;
                }
                fixedMajor += BoxConstraints.getPad(o);
            }
        }
        
        // Clamped so that overfull content gives weighted children zero size instead of negative
        // sizes.
        float   proportionalMajor = majorDim - fixedMajor;
        if ( proportionalMajor < 0.0f )
            proportionalMajor = 0.0f;

        int proportionalSoFar = 0;
        int curMajorLoc = (targetInsets.left+offs.x)*xToMajor + (targetInsets.top+offs.y)*yToMajor;
        int curMinorLoc = (targetInsets.left+offs.x)*xToMinor + (targetInsets.top+offs.y)*yToMinor;

        if ( debug )
            System.err.println( "majorDim=" + majorDim +
                ", fixedMajor=" + fixedMajor +
                ", lastProportionalIdx=" + lastProportionalIdx );

        for( i = 0; i < numChildren; i++ )
        {
            Layoutable  child   = target.get( i );

            if ( ! (placeholdersVisible || child.isVisible()) )
                continue;

            BoxConstraints o       = getConstraints( child, constraints );
            int       majorSize = 0;

            if ( o == null )
            {
                Dimension   ps = child.getPreferredSize();
                majorSize = (ps != null) ? ps.width * xToMajor + ps.height * yToMajor : 0;
            }
            else
            {
                // Shares are rounded, and the last weighted child takes the remainder so the
                // shares add up exactly. Example: 100 px over three weight-1 children gives 33,
                // 33, 34. With a zero weight the share is 0, and if totalWeight is 0 the NaN
                // result casts to 0.
                if ( lastProportionalIdx != i )
                    majorSize =
                        (int)(proportionalMajor * BoxConstraints.getWeight(o) / totalWeight + 0.5f);
                else
                    majorSize = (int) proportionalMajor - proportionalSoFar;
                proportionalSoFar += majorSize;
                majorSize += BoxConstraints.getPad(o);
            }
            
            if ( debug )
                System.err.println( "child[" + i + "] = " + child +
                                        ": cns=" + o +
                                        ", majorLoc=" + curMajorLoc +
                                        ", majorSize=" + majorSize );

            child.setLocation(
                curMajorLoc * xToMajor + curMinorLoc * xToMinor,
                curMajorLoc * yToMajor + curMinorLoc * yToMinor );
            child.setSize(
                minorDim * xToMinor + majorSize * xToMajor,
                minorDim * yToMinor + majorSize * yToMajor );

            // Advance past this child and one gap.
            curMajorLoc += gap;
            curMajorLoc += majorSize;
        }
    }
    
    /**
     * Returns the gap between components.
     * @return the gap between components
     */
    public int
    getGap()
    {
        return gap;
    }

    public void
    setGaps( int gap )
    {
        this.gap = gap;
    }

    /**
     * Notification from container when a component is added.
     */
    public void
    componentAdded( Object id, Layoutable lw, int index )
    {
        // Only non-null constraint objects are stored, keyed by the component.
        if ( id == null )
            return;
        if ( constraints == null )
            constraints = new Hashtable();
        constraints.put( lw, id );
    }

    /**
     * Notification from container when a component is removed.
     */
    public void
    componentRemoved( Layoutable l, int index )
    {
        if ( constraints == null )
            return;
        constraints.remove( l );
    }

    /**
     * Check for BoxConstraints and convert if neccessary
     */
    private static BoxConstraints
    getConstraints( Layoutable l, Hashtable args )
    {
        // A Float becomes a weight and any other Number becomes a pad. The converted object
        // replaces the raw value in the table, so it is converted only once. Any other type means
        // unconstrained.
        if ( args == null )
            return null;
        Object obj = args.get( l );
        if ( obj == null )
            return null;
        if ( obj instanceof BoxConstraints )
            return  (BoxConstraints) obj;
        if ( obj instanceof Number )
        {
            BoxConstraints  o = new BoxConstraints( (Number) obj );
            args.put( l, o );
            return  o;
        }
        return null;
    }

    /**
     * Create a constraint with fixed size
     * @param fixed The size of the corresponding component.
     */
    public static Object
    constrainFixed( int fixed )
    {
        // Weight 0, so the component gets exactly `fixed` pixels on the major axis and its
        // preferred size is ignored.
        return  new BoxConstraints( 0.0f, fixed );
    }

    /**
     * Create a constraint with dynamic size and some additional padding.
     * @param weight Thre weight of the component.
     * @param pad Additional padding.
     */
    public static Object
    constrainWeighted( float weight, int pad )
    {
        return  new BoxConstraints( weight, pad );
    }

    /**
     * Create a constraint with dynamic size.
     * @param weight Thre weight of the component.
     */
    public static Object
    constrainWeighted( float weight )
    {
        return  new BoxConstraints( weight, 0 );
    }

    /**
     * Puts the given component into the center of vertical horz.box, with a default
     * size 0. Can be used for alignment.
     * @param c A component to be aligned.
     * @return A panel with the component aligned inside.
     */
    public static LwPanel
    center( LwComponent c )
    {
        // Centres vertically first, then wraps that panel to centre it horizontally.
        return  centerH( centerV( c ) );
    }

    /**
     * Puts the given component into the center of horizontal box, with a default
     * size 0. Can be used for alignment.
     * @param c A component to be aligned.
     * @return A panel with the component aligned inside.
     */
    public static final LwPanel
    centerH( Object c )
    {
        return  align( 1, 0.5f, c, 0.5f );
    }

    /**
     * Puts the given component into the center of vertical box, with a default
     * size 0. Can be used for alignment.
     * @param c A component to be aligned.
     * @return A panel with the component aligned inside.
     */
    public static final LwPanel
    centerV( Object c )
    {
        return  align( 2, 0.5f, c, 0.5f );
    }

    /**
     * Puts the given component into the defined location of defined box, with a default
     * size 0. Can be used for alignment.
     * @param c A component to be aligned.
     * @param dir Box direction.
     * @param weightA Size before.
     * @param weightB Size after.
     * @return A panel with the component aligned inside.
     */
    public static LwPanel
    align( int dir, float weightA, Object c, float weightB )
    {
        // weightA and weightB go to empty spacer canvases that split the leftover space; 0.5/0.5
        // centres the content. The content itself is unconstrained and keeps its preferred major
        // size. Objects that are neither LwComponent nor LwComponent[] are not added.
        LwPanel p = new LwPanel();
        
        p.setLwLayout(  new LwBoxLayout( dir, 0 ) );
        if ( weightA > 0.0f )
        {
            LwCanvas    cv  = new LwCanvas();
            cv.setInsets( 0, 0, 0, 0);
            p.add( new Float(weightA), cv );
        }
        if ( c instanceof LwComponent )
            p.add( (LwComponent)c );
        else if ( c instanceof LwComponent[] )
        {
            LwComponent[] cc = (LwComponent[]) c;
            for( int i = 0; i < cc.length; i++ )
                p.add( cc[ i ] );
        }
        if ( weightB > 0.0f )
        {
            LwCanvas    cv  = new LwCanvas();
            cv.setInsets( 0, 0, 0, 0);
            p.add( new Float(weightB), cv );
        }
        return  p;
    }
}
