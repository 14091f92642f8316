/*
 * Shows a document's RDF metadata as an editable tree grid with three columns: element name,
 * namespace label and character data. Users can insert, insert as child and delete elements.
 * populateTree rebuilds the grid from the MasterModel's metadata description and fills elementList
 * in the same depth-first order as the grid rows, so a model row index maps straight back to its
 * RDFElement. Each edit goes through stateSaver's saveState/commitChange when a saver is present,
 * then rebuilds the whole grid with populateTree.
 */
package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;
import com.brivorio.master.CompletionListener;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MetadataModel;
import com.brivorio.serialize.RDFElement;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.zaval.data.Item;
import org.zaval.data.MatrixModel;
import org.zaval.data.Tree;
import org.zaval.data.event.MatrixEvent;
import org.zaval.data.event.MatrixListener;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwButton;
import org.zaval.lw.LwCombo;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwFlowLayout;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwScrollPan;
import org.zaval.lw.LwTextField;
import org.zaval.lw.event.LwAWTEvent;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwKeyEvent;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.grid.LwEditorProvider;
import org.zaval.lw.grid.LwGrid;
import org.zaval.lw.grid.LwGridCaption;
import org.zaval.lw.grid.LwTreeGrid;
import org.zaval.misc.event.PosEvent;
import org.zaval.misc.event.PosListener;

/**
 * A view of a document's metadata.
 */
public class KLwMetadataView extends LwPanel
{
	/**
	 * Maps namespace URLs to their short prefixes.
	 */
	private Hashtable namespaceToPrefix=new Hashtable();

	/**
	 * Maps prefixes to namespace URLs.
	 */
	private Hashtable prefixToNamespace=new Hashtable();

	/**
	 * Grid for display the document's metadata.
	 */
	private LwTreeGrid treeGrid;

	/**
	 * RDFElement objects for each row in treeGrid.  The size and order
	 * of elementList is always equal to the size and order of treeGrid's
	 * tree model.
	 */
	private Vector elementList=new Vector();

	/**
	 * Flag indicating whether the tree is currently being
	 * populated.
	 */
	private boolean populating;

	/**
	 * Document being managed by this view.
	 */
	private MasterModel master;

	/**
	 * Undo/redo manager.
	 */
	private Undoable stateSaver;

	private LwButton insertButton;
	private LwButton insertSubButton;
	private LwButton deleteButton;

	public KLwMetadataView()
	{
		this(null);
	}

	/**
	 * stateSaver may be null, as the no-argument constructor passes; edits are then applied
	 * without being recorded for undo.
	 */
	public KLwMetadataView(Undoable stateSaver)
	{
		this.stateSaver=stateSaver;

        // These labels are what the Namespace column and its combo editor show; openAddDialog
        // later looks up the "-" and "Dublin Core" labels, so both must stay registered.
        registerNamespace("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "W3C RDF");
        registerNamespace("http://purl.org/dc/elements/1.1/", "Dublin Core");
        registerNamespace("http://brivorio.com/master/1.0/", "-");

        setLwLayout(new LwBorderLayout());

        final LwTreeGrid tg=new LwTreeGrid();
        tg.setInsets(3, 3, 3, 3);
        tg.setEditorProvider(new LwEditorProvider() 
        {
        	// Row 0 is the synthetic root, whose elementList slot is null, so letting it be edited
        	// would make updateRow dereference null.
        	public boolean shouldStartEdit(int row, int col, LwAWTEvent e)
        	{    		
        		// edit on double click, but never the root row
        		if (e.getID()==LwMouseEvent.MOUSE_CLICKED && 
        		((LwMouseEvent) e).getClickCount()==2) 
        		{
            		if (row==0) return false;
        			return true;        			
        		}
        		return false;
        	}    	

        	// Column 1 gets a combo of every registered label, including raw URLs that prefixFor
        	// has added, and preselects the current value; index counts enumerated entries so it
        	// matches the list position. Other columns get a text field seeded with the cell text.
        	public LwComponent getEditor(int row, int col, Object value)
        	{
        		if (col==1) {
        			LwCombo box=new UserItemCombo();
        			
        			int index=0, setIndex=-1;
        	        for (Enumeration names=namespaceToPrefix.elements(); names.hasMoreElements(); 
        	        	index++) 
        	        {
        	            String v=names.nextElement().toString();
        	            box.getList().add(v);
        	            if (value!=null && v.equals(value.toString())) { 
        	            	setIndex=index;
        	            }
        	        }
        	        
        	        if (setIndex>=0) {
        	        	box.getList().select(setIndex);
        	        }
        			return box;        			
        		}

        		return new LwTextField(value==null ? "" : value.toString(), 150) {
        			// Enter without Ctrl commits the edit and Escape cancels it; the key is then
        			// passed on to the field either way.
        			public void keyTyped(LwKeyEvent e)
        			{
        				try {        					
        					if ((e.getMask()&KeyEvent.CTRL_MASK)==0) {
        						if (e.getKeyCode()==KeyEvent.VK_ENTER) {
        							treeGrid.stopEditing(true);
        						}
        						else if (e.getKeyCode()==KeyEvent.VK_ESCAPE) {
        							treeGrid.stopEditing(false);
        						}
        					}        					
        				}
        				catch (Exception ex) {
        				}
        				super.keyTyped(e);
        			}
        		};
        	}

        	public Object fetchEditedValue(int row, int col, LwComponent editor)
        	{ 
        		// The combo yields a label, not a URL; updateRow maps it back through
        		// prefixToNamespace.
        		if (col==1) {
        			LwCombo box=(LwCombo) editor;
        			LwLabel lbl=(LwLabel) box.getList().getSelected(); 
        			if (lbl!=null) return lbl.getText(); 
        			return null; 
        		}
        		
        		return ((LwTextField) editor).getTextModel().getText();
        	}
        });

        final LwGridCaption cap=new LwGridCaption(tg);
        cap.putTitle(0, "Element");
        cap.putTitle(1, "Namespace");
        cap.putTitle(2, "Value");        
        tg.add(LwGrid.TOP_CAPTION_EL, cap);

        LwScrollPan sp=new LwScrollPan(tg);

        LwPanel buttonPanel=new LwPanel();
        buttonPanel.setLwLayout(new LwFlowLayout(FlowLayout.LEFT, 0));        
        buttonPanel.add(insertButton=new KLwButton(Translator.get(getClass(), "insert")));
        buttonPanel.add(insertSubButton=new KLwButton(Translator.get(getClass(), "insertSub")));
        buttonPanel.add(deleteButton=new KLwButton(Translator.get(getClass(), "delete")));

        add(LwBorderLayout.CENTER, sp);
        add(LwBorderLayout.SOUTH, buttonPanel);

        treeGrid=tg;

        insertButton.addActionListener(new LwActionListener() {        	
			public void actionPerformed(LwActionEvent e) {
        		openAddDialog(false);
			}        	
        });        
        insertSubButton.addActionListener(new LwActionListener() {        	
			public void actionPerformed(LwActionEvent e) {
        		openAddDialog(true);
			}        	
        });        
        deleteButton.addActionListener(new LwActionListener() {        	
			public void actionPerformed(LwActionEvent e) {
        		deleteSelected();
			}        	
        });

		// Committing a cell edit fires cellModified, and p.x is taken as the edited row; the
		// populating guard stops the matrix.put calls inside populateTree from re-entering
		// updateRow.
		treeGrid.addMatrixListener(new MatrixListener() {
			public void cellModified(MatrixEvent ev)
			{
				if (populating) return;
				
	    		Point p=ev.getModifiedCell();
	    		updateRow(p.x);
			}

			public void matrixResized(MatrixEvent ev)
			{
			}        	
        });

		// Starts disabled because nothing is selected yet; after that, every selection change
		// recomputes it in updateButtons.
		insertSubButton.setEnabled(false);
		treeGrid.getPosController().addPosListener(new PosListener() {
			public void posChanged(PosEvent e)
			{
				updateButtons();
			}        	
        });        
	}

	private void updateButtons()
	{
		// Needs a real element row (not none, not the root) that is not the only Dublin Core
		// title, so the last title can never be deleted or given children.
		boolean enable=(getSelectedElement()!=null && !isOnlyTitleSelected());
		insertSubButton.setEnabled(enable);
		deleteButton.setEnabled(enable);
	}

	/**
	 * Any open editor is cancelled, the tree is replaced by a fresh root, and elementList is reset
	 * with a null placeholder at index 0 for that root row.
	 */
	public void populateTree(MasterModel master)
	{
		this.master=master;
		try {
			populating=true;
			treeGrid.stopEditing(false);
			
			MetadataModel meta=master.getMetadata();
			
			LwTreeGrid tg=treeGrid;
			Item root=new Item("RDF Description");
			Tree data=new Tree(root);
			elementList.removeAllElements();
			elementList.addElement(null);
			tg.setTreeModel(data);
			MatrixModel matrix=tg.getModel();
		
			RDFElement desc=meta.getDescription();
			if (desc!=null) {
				// Rows start at 1 below the root; the returned count is the first unused row, so
				// count>1 means at least one element row was added.
				int count=addRows(root, data, matrix, desc.elements(), 1);            
				if (count>1) {
					tg.setColWidth(0, 200);
					tg.setColWidth(1, 96);
					tg.setColWidth(2, 200);
				}
				else {
					tg.setColWidth(0, 200);
				}           	
			}
			
			Dimension ps=tg.getPreferredSize();
			ps.setSize(ps.width, ps.height);    	
			updateButtons();
				
			tg.invalidate();
			repaint();
		}
		finally {
			// The flag is cleared in finally so that a failure while reading the metadata cannot
			// leave cell edits permanently ignored.
			populating=false;
		}    	
	}
	
	/**
	 * Pre-order walk: each element takes the current row and its children follow before its next
	 * sibling. For example, starting at row 1 with A (child A1) and B gives A=1, A1=2, B=3 and
	 * returns 4. Column 0 comes from the tree item; columns 1 and 2 are written into the matrix.
	 */
	private int addRows(Item root, Tree data, MatrixModel matrix, Enumeration elements, int row)
	{
		while (elements.hasMoreElements()) {
			RDFElement element=(RDFElement) elements.nextElement();
			Item item=new Item(element.getElement());
			data.add(root, item);
			matrix.put(row, 1, prefixFor(element.getNamespace()));
			matrix.put(row, 2, element.getCData());
			elementList.addElement(element);
			row++;
			
			row=addRows(item, data, matrix, element.elements(), row);
		}
		
		return row;
	}
		   	
    /**
     * Both maps are updated together so that label and namespace round-trip; registering an
     * existing label again overwrites its reverse entry.
     */
    private void registerNamespace(String namespace, String shorthand)
    {
    	namespaceToPrefix.put(namespace, shorthand);
    	prefixToNamespace.put(shorthand, namespace);
    }
    
	/**
	 * An unknown namespace is registered with its own URL as the label, so it shows as the full
	 * URL and appears in later combo lists.
	 */
	private String prefixFor(String namespace)
	{
		Object shorthand=namespaceToPrefix.get(namespace);
		if (shorthand!=null) return shorthand.toString();
		registerNamespace(namespace, namespace);
		return namespace;
	}  

    /**
     * Offered as choices when adding a top-level element; the chosen or typed term becomes the
     * element name under the Dublin Core namespace.
     */
    private Object[] dublinCoreTerms={
    		"title", "creator", "subject", "description", "publisher",
            "contributor", "date", "type", "format", "identifier", "source",
            "language", "relation", "coverage", "rights", "audience", "alternative",
            "abstract", "created", "valid", "available", "issued", "modified", "extent", 
            "isVersionOf", "hasVersion", "isReplacedBy", "replaces", "isRequiredBy", 
            "requires", "isPartOf", "hasPart", "isReferencedBy", "references", 
            "isFormatOf", "hasFormat", "conformsTo", "spatial", "temporal", 
            "mediator", "dateAccepted", "dateCopyrighted", "dateSubmitted", "accessRights", 
            "bibliographicCitation"
    };

    /**
     * Each character that is not a letter or digit becomes '_', and '_' is prepended when the
     * first character is not a letter; "2nd term" becomes "_2nd_term". Input must be non-empty,
     * which the completion listener checks before calling.
     */
    private String toXmlName(String s)
    {
    	int sl=s.length();
    	StringBuffer result=new StringBuffer(sl);
    	if (!Character.isLetter(s.charAt(0))) result.append('_');
    	for (int i=0; i<sl; i++) {
    		char ch=s.charAt(i);
    		if (Character.isLetterOrDigit(ch)) result.append(ch);
    		else result.append('_');
    	}
    	return result.toString();
    }
    
    private void openAddDialog(boolean isSub)
    {   
    	// Commits any open cell edit first, so it is saved before the grid is rebuilt.
    	treeGrid.stopEditing(true);

        RDFElement dom=getSelectedElement();
    	if (master==null) return;
    	
    	CompletionListener completion=new CompletionListener() {
			public void complete(Object context, Object option, Object value)
			{
				RDFElement dom=(RDFElement) context;
				// Cancel, null or empty input returns before the model or the undo state is
				// touched.
				if (option!=KLwOptionPane.OK_OPTION || value==null || value.equals("")) 
				{
					return;
				}
					
				MetadataModel meta=master.getMetadata();
				if (stateSaver!=null) stateSaver.saveState("editMetadata");
				// A child of a selected element goes into the namespace registered as "-"; a
				// top-level element goes into Dublin Core.
				RDFElement child=new RDFElement(
					toXmlName(value.toString()), 
					prefixToNamespace.get(dom!=null ? "-" : "Dublin Core").toString()); 			
			    if (dom!=null) {
			    	dom.addChild(child);
			    }
			    else {
			    	meta.addChild(child);
			    }
				if (stateSaver!=null) stateSaver.commitChange();
								
				// After the rebuild elementList holds the new child, so editValue can open its
				// Value cell straight away.
				populateTree(master);	    
				editValue(child);	        
			}    		
		};
		
		// The other branch passes null as context, so Insert always adds at top level even when a
		// row is selected.
		if (isSub && dom!=null) {
			KLwOptionPane.showOptionDialog(
				this, 
				Translator.get(getClass(), "addMetadataTitle"), 
				Translator.get(getClass(), "addMetadataMsg"), 
				KLwOptionPane.QUESTION_MESSAGE, 
				null, KLwOptionPane.OK_CANCEL_OPTIONS, 
				KLwOptionPane.TEXT_INPUT, "", completion, dom);
		}
		else {
			KLwOptionPane.showOptionDialog(
				this, 
				Translator.get(getClass(), "addMetadataTitle"), 
				Translator.get(getClass(), "addMetadataMsg"), 
				KLwOptionPane.QUESTION_MESSAGE, 
				null, KLwOptionPane.OK_CANCEL_OPTIONS, 
				dublinCoreTerms, "", completion, null);
		}
	}  

	/**
	 * The parent is either the MetadataModel, for a top-level element, or another RDFElement; with
	 * no element selected nothing happens.
	 */
	private void deleteSelected()
	{
		treeGrid.stopEditing(true);
		
		RDFElement dom=getSelectedElement();  			
    	if (dom!=null) {
    		if (stateSaver!=null) stateSaver.saveState("deleteMetadata");
	    	Object parent=dom.getParent();
	      	
	    	if (parent instanceof MetadataModel) {
				((MetadataModel) parent).deleteChild(dom);            	
	    	}
	    	else if (parent instanceof RDFElement) {
	    		((RDFElement) parent).deleteChild(dom);
	    	}
    		if (stateSaver!=null) stateSaver.commitChange();

	    	populateTree(master);          	
		}
	}

    /**
     * The Namespace cell holds a label; a label with no registered namespace leaves the element's
     * namespace unchanged, while the Value cell is always written back as text.
     */
    private void updateRow(int row)
    {
   		RDFElement dom=(RDFElement) elementList.elementAt(row);
   		if (stateSaver!=null) stateSaver.saveState("editMetadata");
   		Object ns=prefixToNamespace.get(treeGrid.get(row, 1));
   		if (ns!=null) dom.setNamespace(ns.toString());
   		dom.setCData(treeGrid.get(row, 2).toString());
		if (stateSaver!=null) stateSaver.commitChange();
		    		
		populateTree(master);
    }

    private RDFElement getSelectedElement()
    {
		// The current line is a view position; getModelRow converts it to the model row that
		// indexes elementList, and row 0 yields the root's null.
		int row=treeGrid.getPosController().getCurrentLine();    			    			
		if (row<0) return null;    			    			
		return (RDFElement) elementList.elementAt(treeGrid.getModelRow(row));
	}
    
    /**
     * True only when the selection is a Dublin Core title and no other element in elementList is
     * one; null slots, like the root's, are skipped.
     */
    private boolean isOnlyTitleSelected()
    {
    	RDFElement selected=getSelectedElement();
    	if (selected==null) return false;
    	if (!isTitle(selected)) return false;

    	for (Enumeration items=elementList.elements(); items.hasMoreElements(); ) {
    		RDFElement element=(RDFElement) items.nextElement();
    		if (element==selected) continue;
    		if (element==null) continue;
    		if (isTitle(element)) return false;    				
    	}
    	
    	return true;
    }
    
	private boolean isTitle(RDFElement dom)
	{
		return "http://purl.org/dc/elements/1.1/".equals(dom.getNamespace()) && 
			"title".equals(dom.getElement());    			
	}

	private void editValue(RDFElement dom)
    {
    	// If the element cannot be found the method returns quietly without starting an edit.
    	int r=elementList.indexOf(dom);
    	if (r<0) return;
    	
    	treeGrid.startEditing(r, 2);
    }
}
