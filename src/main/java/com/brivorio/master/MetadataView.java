/*
 * Single, lazily created frame that shows the current project's metadata as a tree. Construction
 * builds the frame, registers for project events and fills the tree. makeVisible fills it again on
 * each opening, because change events are ignored while the frame is hidden. The tree view calls
 * back through the undo methods, which pass snapshots, change notices and undo requests to the
 * project controller.
 */
package com.brivorio.master;

import com.brivorio.master.model.MasterModel;
import com.brivorio.ui.lightweight.KLwFrame;
import com.brivorio.ui.lightweight.KLwMetadataView;
import com.brivorio.ui.lightweight.Undoable;

import java.awt.Rectangle;

import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwContainer;

/**
 *		All meta data associated with the project.
 */

 class MetadataView
implements
	ProjectListener,
	Undoable
{

	private KLwFrame				frame = new KLwFrame(
		getClass(),
		new Rectangle(225, 125, 525, 200)
	);
	private KLwMetadataView			metadataView;

	private static MetadataView		instance;

	private MetadataView() {
		LwContainer				r = frame.getRoot();

		MainFrame.getInstance().makeChildDialogish(frame);
		metadataView = new KLwMetadataView(this);
		r.setLwLayout(new LwBorderLayout());
		r.add(LwBorderLayout.CENTER, metadataView);
		frame.validate();
		frame.addKeyListener(
			ProjectController.getInstance().makeKeyListener()
		);
		ProjectController.getInstance().addProjectListener(this);
		refresh();
	}


	public static synchronized MetadataView getInstance() {
		if (instance == null) {
			instance = new MetadataView();
		}
		return instance;
	}

	public void makeVisible() {
		frame.makeVisible();
		refresh();
	}

	private void refresh() {
		MasterModel			master = ProjectController.getInstance()
											.getProject();

		// With no project loaded, the frame is hidden instead of filled.
		if (master == null) {
			frame.setVisible(false);
			return;
		}

		metadataView.populateTree(master);
		frame.validate();
	}

//--------------------------------------------------------------------------
// undo interface

	public void saveState(String desc) {
		ProjectController.getInstance().saveForUndo(desc);
	}
	/**
	 * Broadcasts METADATA_CHANGED to every project listener after an edit; this view ignores that
	 * ID itself.
	 */
	public void commitChange() {
		ProjectController.getInstance().fireProjectChanged(
			ProjectChangeEvent.METADATA_CHANGED
		);
	}
	public void undo() {
		ProjectController.getInstance().undo();
	}

//--------------------------------------------------------------------------
// project interface

	public void projectChanged(ProjectChangeEvent event) {
		if (!frame.isShowing()) {
			return;
		}
		int			id = event.getID();

		if (id == ProjectChangeEvent.PROJECT_REPLACED) {
			refresh();
		}
	}
}
