/*
 * Swing panel that embeds a lightweight desktop hosting the project's object tree, and the target
 * of that tree's editing callbacks. It supplies undo hooks, LOD generation, VRML export,
 * smoothing-group calculation and dimension changes, each passed on to the project controller, the
 * renderer view or a helper class. Edits follow a fixed order: save an undo snapshot, change the
 * model, fire a project-change event, then repopulate or refresh the tree. Project-change events
 * keep the tree in step with replaced or edited projects.
 */
package com.brivorio.master;

import com.brivorio.diag.Log;
import com.brivorio.formats.vrml97.SmoothingGroupCalculator;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.SmoothingGroupGenerator;
import com.brivorio.master.polyreduce.MasterPolyReducer;
import com.brivorio.ui.PropertyStore;
import com.brivorio.ui.ExtensionFileFilter;
import com.brivorio.ui.FileSaveHelper;
import com.brivorio.ui.lightweight.KLwFrame;
import com.brivorio.ui.lightweight.KLwObjectsView;
import com.brivorio.ui.lightweight.Undoable;
import com.brivorio.ui.lightweight.LodGenerator;
import com.brivorio.ui.lightweight.VrmlExporter;
import com.brivorio.ui.progress.ProgressMeter;
import com.brivorio.ui.progress.ProgressTask;
import com.brivorio.ui.progress.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.zaval.lw.LwBorder;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwDesktop;
import org.zaval.lw.LwToolkit;
import org.zaval.lw.LwViewMan;

/**
 *		Portion of the main frame hosting the objects tree view.
 */

 class ProjectView
extends JPanel
implements
	ProjectListener,
	Undoable,
	FocusListener,
	LodGenerator,
    DimensionListener,
    VrmlExporter,
    SmoothingGroupGenerator
{
	private KLwObjectsView			objectsView = new KLwObjectsView(this, SequencesView.getInstance(), this);
	private LwDesktop				desktop;

	ProjectView() {
		JPanel					a = this;
		LwViewMan				vm;

		a.setLayout(new BorderLayout());
		desktop = LwToolkit.createDesktop();
		a.add("Center", (Component) desktop);
		// Keyboard focus given to the Swing panel is passed on to the lightweight desktop in
		// focusGained.
		a.addFocusListener(this);

		desktop.setLwLayout(new LwBorderLayout());
		desktop.add(LwBorderLayout.CENTER, objectsView);
		vm = desktop.getViewMan(true);
		vm.setBg(KLwFrame.getBg());
		vm.setBorder(new LwBorder(1));

	// The tree gets a LOD generator only in enterprise mode; the VRML exporter is always wired in.
	if (MasterEditor.isEnterprise) {
		objectsView.setLODGenerator(this);
	}
		objectsView.setVRMLExporter(this);

		// Mesh smoothing groups are computed through this view, by way of getSmoothingGroups.
		MeshModel.setSmoothingGroupGenerator(this);

		ProjectController.getInstance().addProjectListener(this);
	}

	public void select(String objectID) {
		objectsView.select(objectID);
	}

	public void setViewTriangleCounts(boolean b) {
		objectsView.setViewTriangleCounts(b);
	}

	public void checkTransparencyOverrides() {
		objectsView.checkTransparencyOverrides();
	}

	public void editDimensions() {
		objectsView.editDimensions();
	}

	public void editCompressionDefaults() {
		objectsView.editCompressionDefaults();
	}

	public void editBackgroundColor() {
		MasterModel				master = ProjectController.getInstance()
											.getProject();
		int						i;
		String					curColor, hex;
		Color					color = Color.white;

		// The color is stored as a hex string; a missing or unparsable value leaves white as the
		// dialog's starting color.
		curColor = master.getObjects().getBackgroundColor();

		if (curColor != null) {
			try {
				color = new Color(Integer.parseInt(curColor, 16));
			}
			catch (Exception e) {
			}
		}
		color = JColorChooser.showDialog(
			this,
			Translator.get(getClass(), "backgroundColor"),
			color
		);
		// Null means the dialog was cancelled. getRGB includes the alpha byte, so the zero-padded
		// hex is cut to its last six digits: opaque red 0xFFFF0000 gives ffff0000, padded to
		// 000000ffff0000, and stored as ff0000.
		if (color != null) {
			hex = "000000" + Integer.toHexString(color.getRGB());
			i = hex.length();
			master.getObjects().setBackgroundColor(
				hex.substring(i - 6)
			);
			// The renderer is told directly, since no project-change event is fired here.
			RendererView.getInstance().updateBackgroundColor();
		}
	}

	public int[] getSmoothingGroups(int stride, int[] faceTable, float[] verts, float creaseAngle) {
		// A new calculator is built for each call; stride, face table, vertices and crease angle
		// pass straight through.
		return (new SmoothingGroupCalculator(stride, faceTable, verts, creaseAngle)).getSmoothingGroups();
	}

	public void generateLOD(float _factor, boolean _cylinders, float _crease, final String _objectID, final boolean _children) {
		MainFrame.getInstance().prepareForLodGeneration();
		// A zero factor removes the automatic LODs through removeAutoLOD and reports completion at
		// once, with no progress dialog and no change event.
		if (_factor == 0) {
			ProjectController.getInstance().getProject().getObjects().removeAutoLOD(_objectID, _children);
			objectsView.LODGenerationDone();
			return;
		}

		final MasterModel master = ProjectController.getInstance().getProject();
		final MasterPolyReducer mpr = new MasterPolyReducer(master, master.getDataSource(), _cylinders);
		final float factor = _factor;
		final String objectID = _objectID;
		final boolean children = _children;
		// A negative crease angle leaves the reducer's own threshold in place.
		if (_crease >= 0) {
			mpr.setCreaseAngleThreshold(_crease);
		}
		ProgressDialog.newModelessInterruptableRun(new ProgressTask() {
			public void run(ProgressMeter progressMeter, Object[] args) {
				// The reduction and the LOD strategy switch run while holding the scene runtime's
				// monitor, so they exclude other code that synchronizes on that object.
				synchronized (master.getSceneRuntimeUnupdated()) {
					// A null objectID reduces the whole project; otherwise only that object is
					// reduced, with the children flag passed through.
					if (objectID == null) {
						mpr.reduce(factor, progressMeter);
					}
					else {
						mpr.reduce(master.getObjects().getObject(objectID), children, factor, progressMeter);
					}
					master.getObjects().setCurrentLODStrategy(2, true);
				}
				// Completion and OBJECTS_CHANGED are signalled after the lock is released.
				objectsView.LODGenerationDone();
				ProjectController.getInstance().fireProjectChanged(ProjectChangeEvent.OBJECTS_CHANGED);
			}
		}, null);
	}

	public void exportVRML(ObjectModel obj) {
		MasterModel master = ProjectController.getInstance().getProject();
		JFileChooser fileChooser;
		try {
			// Opens in the last export directory; if reading that property fails, the chooser
			// opens in its default directory.
			fileChooser = new JFileChooser(PropertyStore.getProperty("VRMLExportDir", ""));
		}
		catch (Exception e) {
			fileChooser = new JFileChooser();
		}
		fileChooser.setFileFilter(new ExtensionFileFilter(".wrl", "VRML Files (*.wrl)"));
		String filename;
		// The proposed name is the project's base name for a whole-scene export, or the object's
		// ID, followed by .wrl.
		if (obj == null) {
			filename = master.getFileBaseName();
		}
		else {
			filename = obj.getID();
		}
		filename += ".wrl";
		fileChooser.setSelectedFile(new File(filename));
		// A null result ends the export with nothing written.
		filename = FileSaveHelper.doSave(fileChooser, "VRMLExportDir", ".wrl", false);
		if (filename == null) {
			return;
		}
		if (filename.endsWith("~")) {
			filename = filename.substring(0, filename.length() - 1);
		}
		FileSaveHelper.backupIfNeeded(filename);
		// Drops the last four characters, so scene.wrl puts its images in scene_wrl_images.
		String imageDir = filename.substring(0, filename.length() - 4) + "_wrl_images";
		PrintWriter out = null;
		try {
			// Written as UTF-8 through a buffered writer; any failure is logged, and the finally
			// block still closes the file.
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF8")));
			master.writeVRML(out, obj, imageDir);
			out.close();
			Log.whisper("Exported " + filename);
		}
		catch (Exception e) {
			Log.shout(getClass(), "saveError", e);
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
	}

//--------------------------------------------------------------------------

	public void insertEHL() {
		// The snapshot is taken before any change, so undo restores the project without the new
		// loft.
		saveState("insertEHL");
		MasterModel master = ProjectController.getInstance().getProject();
		Vector objects = master.getObjects().collectObjects(null, true);
		int descSuffix = 1;
		// Finds the lowest n such that no object has the description Loft n or the ID loft_n. A
		// clash bumps n and rescans from the start, so with loft_1 and Loft 2 present, n becomes
		// 3.
		l1: while (true) {
			String desc = "Loft " + descSuffix;
			String id = "loft_" + descSuffix;
			Enumeration ennum = objects.elements();
			while (ennum.hasMoreElements()) {
				ObjectModel obj = (ObjectModel) ennum.nextElement();
				if (obj.getDesc().equals(desc) || obj.getID().equals(id)) {
					descSuffix++;
					continue l1;
				}
			}
			String ehlMat = null;
			// The material comes from the first existing loft mesh, else the project's first
			// material, else a newly added one.
			for (Enumeration ehlEnum = objects.elements(); ehlEnum.hasMoreElements();) {
				ObjectModel obj = (ObjectModel) ehlEnum.nextElement();
				if (obj.getMesh() != null && obj.getMesh() instanceof EllipticalHermiteLoftModel) {
					ehlMat = ((EllipticalHermiteLoftModel) obj.getMesh()).getMaterial();
					break;
				}
			}
			if (ehlMat == null && master.getMaterials().getMaterial().size() > 0) {
				ehlMat = ((MaterialModel) master.getMaterials().getMaterial().firstElement()).getID();
			}
			if (ehlMat == null) {
				ehlMat = master.getMaterials().addMaterial(null, null, "000000").getID();
			}
			ObjectModel newEHL = new ObjectModel(master.getObjects(), false);
			newEHL.setPrivate(false);
			newEHL.setID(id);
			newEHL.setDesc(desc);
			newEHL.setMesh(new EllipticalHermiteLoftModel(newEHL, null, ehlMat));
			master.getObjects().addObject(newEHL);
			// Unlike a null, a loft is public and gets a fade sequence.
			master.getSequences().createFade(newEHL);
			commitChange();
			// The tree is repopulated from the project before the new object is selected by its
			// ID.
			objectsView.populate(ProjectController.getInstance().getProject());
			select(id);
			break;
		}
	}

	public void insertNull() {
		saveState("insertNull");
		MasterModel master = ProjectController.getInstance().getProject();
		Vector objects = master.getObjects().collectObjects(null, true);
		int descSuffix = 1;
		// Uses the same naming search as insertEHL, with Null n and null_n; the new object has no
		// mesh and is private.
		l1: while (true) {
			String desc = "Null " + descSuffix;
			String id = "null_" + descSuffix;
			Enumeration ennum = objects.elements();
			while (ennum.hasMoreElements()) {
				ObjectModel obj = (ObjectModel) ennum.nextElement();
				if (obj.getDesc().equals(desc) || obj.getID().equals(id)) {
					descSuffix++;
					continue l1;
				}
			}
			ObjectModel newNull = new ObjectModel(master.getObjects(), false);
			newNull.setID(id);
			newNull.setDesc(desc);
			newNull.setPrivate(true);
			master.getObjects().addObject(newNull);
			commitChange();
			objectsView.populate(ProjectController.getInstance().getProject());
			select(id);
			break;
		}
	}

	public void focusGained(FocusEvent e) {
		((Component) desktop).requestFocus();
	}

	public void focusLost(FocusEvent e) {
	}

    /**
     * Forwards the new diagonal and unit flag to the renderer.
     */
    public void dimensionsChanged(float millimeter, boolean isMetric) {
        RendererView.getInstance().setDimensions(millimeter, isMetric);
    }

	public void saveState(String desc) {
		ProjectController.getInstance().saveForUndo(desc);
	}

	public void commitChange() {
		// Fires OBJECTS_CHANGED, which also comes back to this view through projectChanged and
		// refreshes the tree.
		ProjectController.getInstance().fireProjectChanged(ProjectChangeEvent.OBJECTS_CHANGED);
	}

	public void undo() {
		ProjectController.getInstance().undo();
	}

//--------------------------------------------------------------------------
// project interface

	public void projectChanged(ProjectChangeEvent event) {
		// On replacement, the view factory is set before populate and the meson adapter after it.
		// Unlike the other views, this one handles events even while hidden.
		if (event.getID() == ProjectChangeEvent.PROJECT_REPLACED) {
			objectsView.setViewFactory(RendererView.getInstance().getViewFactory());
			objectsView.populate(ProjectController.getInstance().getProject());
			objectsView.setMesonAdapter(RendererView.getInstance().getMesonAdapter());
		}
		else if (event.getID() == ProjectChangeEvent.METADATA_CHANGED || event.getID() == ProjectChangeEvent.VIEW_CHANGED || event.getID() == ProjectChangeEvent.OBJECTS_CHANGED) {
			objectsView.refreshTree();
		}
	}
}
