/*
 * A spin control that keeps a fixed-point number as a scaled integer. With n decimal places, the
 * stored value is the shown value times 10^n. It passes its editor's focus events on to its own
 * listeners, with itself as the source. On the editor, Ctrl-C, Ctrl-X and Ctrl-V move the unscaled
 * value through the shared clipboard manager; adding Shift also opens the applet's clipboard
 * exchange window.
 */
package com.brivorio.ui.lightweight;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

import org.zaval.lw.LwClipboardMan;
import org.zaval.lw.LwDSpinValidator;
import org.zaval.lw.LwSpin;
import org.zaval.lw.event.LwFocusEvent;
import org.zaval.lw.event.LwFocusListener;
import org.zaval.lw.event.LwKeyEvent;
import org.zaval.lw.event.LwKeyListener;

/**
 *  Decimal spin control. No row overflow
 */
public class
DecimalSpin
extends    
    LwSpin
implements
    LwFocusListener,
    LwKeyListener
{
    private Vector      focusListeners = null;
    /**
     * Zero for an integer spin; otherwise decimalPoints plus one, which is subtracted from the
     * text length to give the editor's stop position.
     */
    private int         decimalDigits  = 0;
    /**
     * Factor between the stored integer and the shown value: 2 decimal points give 100, so a
     * stored 124 reads as 1.24, and 0 decimal points give 1.
     */
    private float       scale          = 1.0f;

    public
    DecimalSpin( int   decimalPoints )
    {
        
        getEditor().getTextRender().setFont( new Font( "Monospaced", Font.PLAIN, 12 ) );
        getEditor().setBackground( new Color( 0xFCFCF9 ) );
        enableLoop( false );

        scale = (float)Math.pow( 10, decimalPoints );
        if ( decimalPoints > 0 )
        {
            // Only a positive count installs the decimal validator; otherwise the default
            // validator stays and decimalDigits stays 0.
            setSpinValidator( new LwDSpinValidator( decimalPoints ) );
            decimalDigits = decimalPoints + 1;
        }

        // These register the spin on the editor itself, so the editor's events reach focusGained,
        // focusLost and keyTyped below; this class's own addFocusListener is not involved.
        getEditor().addFocusListener( this );
        getEditor().addKeyListener( this );
    }

    public void
    setBound( int lo, int hi )
    {
        super.setBound( lo, hi );
        // Uses the text as it stands after super.setBound; with no decimals the stop position is
        // the whole text length.
        getEditor().setStopPos( getTextModel().getText().length() - decimalDigits );
    }

    public void
    addFocusListener( LwFocusListener   l )
    {
        if ( l == null )
            return;

        if ( focusListeners == null )
            focusListeners = new Vector( 1 );

        // only one instance of this object can be added to the list

        focusListeners.removeElement( l );
        // Removing first means that re-adding a listener moves it to the end instead of adding it
        // twice.
        focusListeners.addElement( l );
    }

    public void
    removeFocusListener( LwFocusListener    l )
    {
        if ( l == null  ||  focusListeners == null )
            return;

        focusListeners.removeElement( l );
    }

//--LwFocusListener---------------------------------------------------------

    public void
    focusGained( LwFocusEvent       e )
    {
        // Only the editor's focus events are relayed, and only once a listener exists; each
        // listener gets one new event whose source is this spin.
        if ( (e.getSource() == getEditor())  &&
                (focusListeners != null)  &&
                (focusListeners.size() > 0) )
        {
            LwFocusEvent    fe = new LwFocusEvent( this, LwFocusEvent.FOCUS_GAINED );
            Enumeration     i = focusListeners.elements();
            while( i.hasMoreElements() )
                ((LwFocusListener)i.nextElement()).focusGained( fe );
        }
    }

    public void
    focusLost( LwFocusEvent e )
    {
        if ( (e.getSource() == getEditor())  &&
                (focusListeners != null)  &&
                (focusListeners.size() > 0) )
        {
            LwFocusEvent    fe = new LwFocusEvent( this, LwFocusEvent.FOCUS_LOST );
            Enumeration     i = focusListeners.elements();
            while( i.hasMoreElements() )
                ((LwFocusListener)i.nextElement()).focusLost( fe );
        }
    }

//--LwKeyListener-----------------------------------------------------------

    public void    keyPressed( LwKeyEvent e ) { }
    public void    keyReleased( LwKeyEvent e ) { }
    public void
    keyTyped( LwKeyEvent    e )
    {
        // check for Cut or Paste
        int mask = e.getMask();
        boolean isControlDown = (mask & KeyEvent.CTRL_MASK) > 0 ;
        boolean isShiftDown = (mask & KeyEvent.SHIFT_MASK) > 0 ;
        boolean isCut = false;

        // Without Ctrl the key is ignored here.
        if ( !isControlDown )
            return;

        String s = null;
        // ctrl-X / ctrl-C / ctrl-V
        switch ( e.getKeyCode() )
        {
            case KeyEvent.VK_X:
                // Cut sets the flag and falls into the copy case, so it copies first and then sets
                // the value to 0.
                isCut = true;

            case KeyEvent.VK_C:
                // Copies the unscaled value as text: a stored 124 with scale 100 becomes "1.24".
                LwClipboardMan.manager.put( Double.toString(getValue()/(double)scale) );
                if ( isCut )
                {
                    // If zeroing fails, the error is printed and the veto below is still thrown.
                    try
                    { setValue( 0 ); }
                    catch( Exception ex )
                    { ex.printStackTrace(); }
                }

                if ( isShiftDown )
                {
                    // With Shift, the enclosing applet's exchange window opens, if there is an
                    // applet, and focus returns to this spin.
                    KLwApplet applet = KLwApplet.getLwAppletParent( this );

                    if ( applet != null )
                    {
                        applet.openClipboardExchangeWindow();
                        requestFocus();
                    }
                }

                // Copy and cut always end by throwing an exception with this message, the same one
                // the paste branch uses.
                throw new RuntimeException( "veto C&P" );

            case KeyEvent.VK_V:
                if ( isShiftDown )
                {
                    KLwApplet applet = KLwApplet.getLwAppletParent( this );

                    if ( applet != null )
                    {
                        applet.openClipboardExchangeWindow();
                        requestFocus();
                    }
                }

                s = (String) LwClipboardMan.manager.get();

                try
                {
                    if ( s != null )
                    {
                        // Rounds to the nearest step: "1.236" at scale 100 stores 124 and
                        // "-1.236" stores -124. Unparsable text throws NumberFormatException,
                        // which is printed and swallowed below.
                        setValue( (int) Math.round( Double.valueOf( s ).doubleValue() * scale ) );
                        throw new RuntimeException( "veto C&P" );
                    }
                }
                catch ( RuntimeException ex )
                {
                    // The veto from a successful paste is thrown again; any other runtime failure,
                    // such as unparsable text, is printed and the handler ends normally.
                    if ( "veto C&P".equals( ex.getMessage() ) )
                        throw ex;
                    else
                        ex.printStackTrace();
                }
                // Reached when the clipboard holds null or the paste failed.
                break;
        }
    } // keyTyped()
}
