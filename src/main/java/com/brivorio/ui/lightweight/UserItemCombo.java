package com.brivorio.ui.lightweight;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import org.zaval.lw.LwCombo;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwList;
import org.zaval.lw.event.LwSelectionEvent;
import org.zaval.lw.event.LwSelectionListener;

/**
 *  User item combo box.
 */
public class
UserItemCombo
extends    
    LwCombo
{
    public static Color         BG_COLOR = new Color( 0xFCFCF9 );

    /**
     * Created on first add. Listeners are notified in the order they were added.
     */
    private Vector  selectionListeners = null;
    private Object  userData;
    private Vector  userItems = new Vector( 4 );

    public
    UserItemCombo( )
    {
        this(null);
    }

    public
    UserItemCombo( Object userData )
    {
        this.userData = userData;
        setBackground( BG_COLOR );
        getList().setBackground( BG_COLOR );
    }

    public void
    setEnabled( boolean e )
    {
        super.setEnabled( e );
        getList().setEnabled( e );
    }

    public void
    add( String listItem, Object userItem )
    {
        getList().add( listItem );
        userItems.addElement( userItem );
        invalidate();           // hmm... force a re-layout
    }

    public void
    add( LwComponent listItem, Object userItem )
    {
        getList().add( listItem );
        userItems.addElement( userItem );
        invalidate();           // hmm... force a re-layout
    }

    /**
     * Position and selection are reset before the items go, so no selection is left pointing at a
     * removed row.
     */
    public void
    clear()
    {
        // ditch all selection context and reset positioned
        // to top of list
        getList().getPosController().clearPos();
        getList().select(-1);

        userItems.removeAllElements();
        getList().removeAll();
    }

    public Object
    getUserData()
    {
        return userData;
    }

    public Object
    getUserItem( int index )
    {
        // Any index outside the list, including -1 for no selection, yields null.
        if ( index >= 0  &&  index < userItems.size() )
            return userItems.elementAt( index );
        return null;
    }

    public int
    getSelectedIndex()
    {
        return getList().getSelectedIndex();
    }
 
    public Object
    getSelectedUserItem()
    {
        return getUserItem( getList().getSelectedIndex() );
    }

    /**
     * Picks the first item equal to userItem, by identity or by equals(). A null userItem matches
     * only a null entry. With no match the combo is deselected and false is returned.
     */
    public boolean
    selectByUserItem( Object    userItem )
    {
        int index = -1;

        for( int i = 0; i < userItems.size(); i++ )
        {
            if ( userItem == userItems.elementAt( i ) ||
                 (userItem != null && userItem.equals( userItems.elementAt( i ) )) )
            {
                index = i;
                break;
            }
        }

        return select( index );
    }

    public boolean
    select( int index )
    {
        // An index past the end is turned into a deselect.
        if ( index >= getList().count() )
            index = -1;     // deselect instead

        if ( index < 0 )
            getList().getPosController().clearPos();
        else
            getList().getPosController().setOffset( index );

        getList().select( index );

        return index >= 0;
    }

    /**
     * Re-sends the list's event with this combo as the source. The event is built only when
     * listeners exist.
     */
    public void
    selected( LwSelectionEvent  e )
    {
        super.selected( e );

        if ( selectionListeners == null )
            return;

        // create new event which references us, not LwList...

        LwSelectionEvent    ne =
            new LwSelectionEvent( this, e.getID(), e.getIndex(), e.getCount() );

        java.util.Enumeration   i = selectionListeners.elements();
        while( i.hasMoreElements() )
            ((LwSelectionListener)i.nextElement()).selected( ne );
    }

    public void
    deselected( LwSelectionEvent    e )
    {
        super.deselected( e );

        if ( selectionListeners == null )
            return;

        // create new event which references us, not LwList...

        LwSelectionEvent    ne =
            new LwSelectionEvent( this, e.getID(), e.getIndex(), e.getCount() );

        java.util.Enumeration   i = selectionListeners.elements();
        while( i.hasMoreElements() )
            ((LwSelectionListener)i.nextElement()).deselected( ne );
    }

    /**
     * Add a selection listener.
     */
    public void
    addLwSelectionListener( LwSelectionListener  l )
    {
        if ( l == null )
            return;

        if ( selectionListeners == null )
            selectionListeners = new Vector( 1 );

        // only one instance of this object can be added to the list

        selectionListeners.removeElement( l );
        // Remove-then-add keeps one entry per listener and moves a re-added listener to the end.
        selectionListeners.addElement( l );
    }

    /**
     * Remove a selection listener.
     */
    public void
    removeLwSelectionListener( LwSelectionListener  l )
    {
        if ( l == null  ||  selectionListeners == null )
            return;

        selectionListeners.removeElement( l );
    }

    /**
     * Select an item in an LwList according to a predicate on
     * elements in a Vector
     *
     * @param   lwList          list of listItems For actual selection
     * @param   list            list of userItems
     * @param   element         element to select, undefined form
     *                          <code>default</code>, if not present
     * @param   equality        true, if equality must be checked instead
     *                          of identity
     * @param   defaultIndex    index to be selected if
     *                          <code>element</code> can't be found, -1 denotes
     *                          no selection
     *
     * @return  the index which was selected
     */
    public static int
    select(
        LwList  lwList,
        Vector  list,
        Object  element,
        boolean equality,
        int     defaultIndex )
    {
        // Only the first min(lwSize, size) entries are searched. Identity is always checked;
        // equals() only when equality is true. If there is no match, defaultIndex is used, and an
        // out-of-range value becomes -1. Example: 3 rows, no match, defaultIndex 5: nothing is
        // selected and -1 is returned.
        int lwSize = lwList.count();
        int size = list.size();
        // look for the element in the list
        for( int i = 0; i < lwSize && i < size; i++ )
        {
            Object  listElement = list.elementAt( i );
            if ( listElement == element ||
                 equality && listElement != null && listElement.equals( element ) )
            {
                defaultIndex = i;
                break;
            }
        }
        
        if ( defaultIndex < 0 || defaultIndex >= lwSize )
            defaultIndex = -1;

        lwList.select(defaultIndex);
        return defaultIndex;
    } 

    /**
     * Select an item in an LwList according to a predicate on
     * elements in a Vector
     *
     * @param   lwList          list of listItems For actual selection
     * @param   list            list of userItems
     * @param   element         element to select, if not present -1 is
     *                          returned and no element is selected
     *
     * @return  the index which was selected
     *
     * @see #select(LwList,Vector,Object,boolean,int)
     */
    public static int
    select(
        LwList  lwList,
        Vector  list,
        Object  element )
    {
        return select( lwList, list, element, true, -1 );
    } 

    /**
     * Select an item in an LwList according to a predicate on
     * elements in a Vector
     *
     * @param   lwList          list of listItems For actual selection
     * @param   list            list of userItems
     * @param   element         element to select, if not present element
     *                          0 is selected and returned
     *
     * @return  the index which was selected
     *
     * @see #select(LwList,Vector,Object,boolean,int)
     */
    public static int
    select0(
        LwList  lwList,
        Vector  list,
        Object  element )
    {
        // On an empty list the fallback 0 is out of range, so -1 is returned.
        return select( lwList, list, element, true, 0 );
    } 

    public Enumeration
    getUserItems()
    {
        return userItems.elements();
    }
}
