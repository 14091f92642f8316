/*
 * A toolbar panel for choosing, editing and adding views of a master model. populate fills a combo
 * with the named views, and picking an entry makes that view current. Edit and Add open an option
 * dialog that holds a description field and a view editor. The dialog completes asynchronously in
 * complete(), which commits the history state saved before editing on OK and undoes it otherwise.
 */
package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;
import com.brivorio.master.CompletionListener;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ViewModel;
import com.brivorio.master.model.ViewsModel;
import com.brivorio.master.runtime.CurrentStateChangeListener;
import com.brivorio.master.runtime.ViewRuntime;

import java.util.Enumeration;

import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwFlowLayout;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwTextField;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwSelectionEvent;
import org.zaval.lw.event.LwSelectionListener;

public class 
KLwViewsView
extends
    LwPanel
implements
    CurrentStateChangeListener,
    LwSelectionListener,
    CompletionListener
{
    /**
     * May be null; every use checks for this, and then editing runs with no save, commit or undo.
     */
    private Undoable                history;
    private LwPanel                 editorPanel;
    private KLwViewEditor           viewEditor;
    private LwTextField             descField;
    private UserItemCombo           viewList;
    /**
     * Set while this code changes the combo selection itself, so selected() and reselected() skip
     * making a view current.
     */
    private boolean                 suppressEvents = false;
    /**
     * Model from the latest populate call; it is null until then, yet doEdit passes it to the view
     * editor.
     */
    private MasterModel             master;
    private KLwButton               editButton;
    private KLwButton               addButton;
    private KLwButton               defaultsButton;

    public
    KLwViewsView( Undoable      history,
                  ViewHandler   viewHandler )
    {
        this.history = history;
        viewEditor = new KLwViewEditor( viewHandler );

        setLwLayout( new LwFlowLayout() );

        LwLabel lbl = new LwLabel( Translator.get( getClass(), "jump" ) );
        add( lbl );

        viewList = new UserItemCombo();
        viewList.addLwSelectionListener( this );
        viewList.setPSSize( 100, -1 );
        add( viewList );
        editButton = new KLwButton( Translator.get( getClass(), "edit" ) );
        editButton.addActionListener( new LwActionListener() {
            public void actionPerformed( LwActionEvent e )
            {
                // Edits the view selected in the combo, which is null when nothing is selected.
                doEdit( getSelectedViewOf( KLwViewsView.this ) );
            }
        } );
        add( editButton );
        defaultsButton = new KLwButton( Translator.get( getClass(), "defaults" ) ); 
        defaultsButton.addActionListener( new LwActionListener() {
            public void actionPerformed( LwActionEvent e )
            {
                doDefaults();
            }
        } );
        add( defaultsButton );
        addButton = new KLwButton( Translator.get( getClass(), "add" ) );
        addButton.addActionListener( new LwActionListener() {
            public void actionPerformed( LwActionEvent e )
            {
                // Passes null instead of the selection; doEdit then works on whatever model the
                // view editor returns.
                doEdit( null );
            }
        } );
        add( addButton );

        // edit view panel 
        //
        editorPanel = new LwPanel();
        editorPanel.setLwLayout( new LwBorderLayout() );
        editorPanel.add(
            LwBorderLayout.NORTH,
            descField = new LwTextField( "", 100 )
        );
        descField.setPSSize( 200, -1 );
        editorPanel.add( LwBorderLayout.CENTER, viewEditor );
    }
    
    public void
    doEdit( ViewModel vm )
    {
        // The state is saved before editing starts so that complete() can commit or undo the whole
        // edit.
        if ( history != null )
            history.saveState( "editView" );

        vm = viewEditor.edit( vm, master );

        String desc = vm.getDesc();
        // A view with no description shows "Unnamed"; complete() writes back whatever the field
        // holds.
        descField.setText( (desc == null) ? "Unnamed" : desc );

        // Returns before the user answers; this panel is the completion listener, and vm comes
        // back as the context of complete().
        KLwOptionPane.showOptionDialog (
            this,
            Translator.get( getClass(), "editViewTitle" ),
            editorPanel,
            KLwOptionPane.PLAIN_MESSAGE,
            null,   // no message to display
            KLwOptionPane.OK_CANCEL_OPTIONS,
            null, null,
            this, vm        // async completion
        );
    }

    public void
    doDefaults()
    {
        if ( history != null )
            history.saveState( "changeViewDefaults" );

        ViewModel   vm  = getSelectedView();
        if ( vm != null )
            vm.setAsDefault();
    }

    public void
    complete(   Object  context,
                Object  option,
                Object  value )
    {
        // Stopping the editor and storing the description happen for OK and Cancel alike; only the
        // history call differs.
        viewEditor.stopEdit();
        ((ViewModel)context).setDesc( descField.getText() );

        if ( history != null )
        {
            if ( option == KLwOptionPane.OK_OPTION )
                history.commitChange();
            else
                history.undo();
        }
    }

    public void
    populate( MasterModel   master )
    {
        // Read first, because clearing the combo below drops the selection.
        ViewModel   vm      = getSelectedView();    // capture current view

        this.master = master;

        ViewsModel  views   = master.getViews();

        viewList.clear();
        // Width 100 holds only while no view has a description; the first item added resets both
        // sizes to -1.
        viewList.setPSSize( 100, -1 );  // reset size so it will be recalced later
        ViewModel   sel = null;
        for( Enumeration elements = views.getView().elements();
             elements.hasMoreElements(); )
        {
            ViewModel   v = (ViewModel)elements.nextElement();

            // Matched by ID rather than identity, so the selection is found again among the new
            // master's ViewModel objects.
            if ( vm != null  &&  v.getID().equals( vm.getID() ) )
                sel = v;

            String  desc = v.getDesc();
            // Views without a description are left out; if the old selection is one of them, sel
            // matches no entry and the combo ends up deselected.
            if ( desc != null )
            {
                viewList.add( desc, v );
                viewList.setPSSize( -1, -1 );
            }
        }

        // update list sizes
        viewList.invalidate();
        viewList.getList().invalidate();

        // restore the previous selection without making it current again
        try
        {
            // Restoring the selection must not call setCurrent, so events are suppressed; finally
            // clears the flag even if selecting throws.
            suppressEvents = true;
            viewList.selectByUserItem( sel );
        }
        finally
        {
            suppressEvents = false;
        }

        // ensure correct button enablement
        boolean isNamed = (getSelectedView() != null);
        // Edit and Defaults need a selected view; Add is never disabled here.
        editButton.setEnabled( isNamed );
        defaultsButton.setEnabled( isNamed );

        // listen to master to update selection if view changes
        master.addCurrentStateChangeListener( this );
    }

    private ViewModel
    getSelectedView()
    {
        return (ViewModel) viewList.getSelectedUserItem();
    }

    public void
    currentStateChanged( Object source )
    {
        if ( ! (source instanceof ViewRuntime) )
            return;

        try
        {
            suppressEvents = true;

            // The combo holds the views, the source is the runtime of one of them.
            ViewModel   sel = null;
            // Scans all views for the one whose runtime is the source; the last match wins, and no
            // match leaves sel null, which deselects the combo and disables Edit and Defaults.
            for( Enumeration elements = master.getViews().getView().elements();
                 elements.hasMoreElements(); )
            {
                ViewModel   v = (ViewModel)elements.nextElement();
                if ( v.getRuntime() == source )
                    sel = v;
            }
            viewList.selectByUserItem( sel );
            boolean isNamed = (getSelectedView() != null);
            editButton.setEnabled( isNamed );
            defaultsButton.setEnabled( isNamed );
        }
        finally
        {
            suppressEvents = false;
        }
    }

    // LwSelectionListener implementation

    public void
    deselected( LwSelectionEvent    ev )
    {
    }

    /**
     * Choosing the entry that is already selected applies it as current again, as selected() does.
     */
    public void
    reselected( LwSelectionEvent    ev )
    {
        if ( suppressEvents )
            return;

        ViewModel   v = getSelectedView();
        if ( v != null )
        {
            v.setCurrent();
            editButton.setEnabled( true );
            defaultsButton.setEnabled( true );
        }
    }

    // user selected another view on the panel's combo box

    public void
    selected( LwSelectionEvent      ev )
    {
        if ( suppressEvents )
            return;

        ViewModel   v = getSelectedView();

        if ( v != null )
        {
            v.setCurrent();
            editButton.setEnabled( true );
            defaultsButton.setEnabled( true );
        }
    }

    //  hack so that anonymous classes can access it
    
    static ViewModel
    getSelectedViewOf( KLwViewsView kLwViewsView )
    {
        // Used by the Edit button's anonymous listener to read the outer panel's selection.
        return kLwViewsView.getSelectedView();
    }
}
