package com.brivorio.master;

import com.brivorio.compress.MasterModelCompressor;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.serialize.SXMLOutputStream;
import com.brivorio.serialize.UndoController;
import com.brivorio.serialize.UndoableProjectController;
import com.brivorio.ui.progress.ProgressDialog;
import com.brivorio.ui.progress.ProgressMeter;
import com.brivorio.ui.progress.ProgressTask;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 *		The editor's current project and the data source its files are read
 *		into.  The views listen for ProjectChangeEvents; changes are made
 *		undoable by saving snapshots of the project (SXML) before them.
 *
 *		@see ProjectListener
 */
public class ProjectController implements UndoableProjectController {
	private static ProjectController instance;

	private MasterModel project;
	private MasterDataSource dataSource = new MasterDataSource();
	private Vector listeners = new Vector();
	private UndoController undoController = new UndoController(this);

	/** The LOD strategy the editor shows objects with: the auto-reduced LODs. */
	private int lodStrategy = 2;

	public static synchronized ProjectController getInstance() {
		if (instance == null) {
			instance = new ProjectController();
		}
		return instance;
	}

	/** The current project, or null if none is open. */
	public MasterModel getProject() {
		return project;
	}

	/** The data source projects are opened into. */
	public MasterDataSource getDataSource() {
		return dataSource;
	}

	public int getLODStrategy() {
		return lodStrategy;
	}

	/**
	 *  With no project open, the project becomes the current one;
	 *  otherwise it is merged into the current one, as an undoable change.
	 */
	public void mergeProject(MasterModel merged) {
		if (merged == null) {
			return;
		}
		if (project == null) {
			project = merged;
			dataSource = merged.getDataSource();
			undoController.flush();
		}
		else {
			saveForUndo("mergeProject", false);
			project.merge(merged);
		}
		fireProjectChanged(ProjectChangeEvent.PROJECT_REPLACED);
	}

	/** Closes the project; the next one is opened into a new data source. */
	public void closeProject() {
		project = null;
		dataSource = new MasterDataSource();
		undoController.flush();
		fireProjectChanged(ProjectChangeEvent.PROJECT_REPLACED);
	}

	/**
	 *  Saves the project as a .xmm archive, or else as a folder: the folder of
	 *  the named master.xml, the folder named by another .xml without its
	 *  extension (holding master.xml), or the named folder.  The project's
	 *  name follows the file.
	 */
	public void saveProject(String filename) throws IOException {
		MasterDataSource ds = project.getDataSource();
		project.serialize(ds);
		readImages(ds, project.getMaterials().getMaterial());
		File file = new File(filename);
		if (filename.toUpperCase().endsWith(".XMM")) {
			ds.serialize(new FileOutputStream(file));
		}
		else {
			if (file.getName().equalsIgnoreCase(MasterModel.MASTER_XML)) {
				file = file.getAbsoluteFile().getParentFile();
			}
			else if (filename.toUpperCase().endsWith(".XML")) {
				file = new File(filename.substring(0, filename.length() - 4));
				filename = new File(file, MasterModel.MASTER_XML).getPath();
			}
			file.mkdirs();
			ds.serialize(file);
		}
		project.setFileName(filename);
		project.clearDirty();
		fireProjectChanged(ProjectChangeEvent.METADATA_CHANGED);
	}

	/**
	 *  Reads the images of the materials and their alternates into the data
	 *  source, which holds a folder's files once they are read.
	 */
	private static void readImages(MasterDataSource ds, Vector materials) {
		for (int i = 0; materials != null && i < materials.size(); i++) {
			MaterialModel m = (MaterialModel)materials.elementAt(i);
			if (m.getImage() != null) {
				ds.getBytes(m.getImage());
			}
			readImages(ds, m.getAlternateMaterials());
		}
	}

	public void addProjectListener(ProjectListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	/**
	 *  Tells the listeners that the project changed.  A change that impacts
	 *  undo is committed: the next saveForUndo starts a new undo step.
	 */
	public void fireProjectChanged(int id) {
		ProjectChangeEvent event = new ProjectChangeEvent(this, id);
		if (event.impactsUndo()) {
			undoController.endSeries();
		}
		Vector v = (Vector)listeners.clone();
		for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
			((ProjectListener)e.nextElement()).projectChanged(event);
		}
	}

	/**
	 *  Saves the project for undo before a change; the key is translated for
	 *  the description.  Saves with the same key within two seconds make one
	 *  step.
	 */
	public void saveForUndo(String key) {
		saveForUndo(key, true);
	}

	public void saveForUndo(String key, boolean treatAsSeries) {
		saveForUndoTranslated(Translator.get(ProjectController.class, key), treatAsSeries);
	}

	public void saveForUndoTranslated(String desc, boolean treatAsSeries) {
		if (project != null) {
			undoController.saveState(desc, treatAsSeries);
		}
	}

	public void undo() {
		undoController.undo();
	}

	public void redo() {
		undoController.redo();
	}

	/** Writes the project as SXML, the snapshot form of undo. */
	public void serialize(OutputStream s) throws IOException {
		SXMLOutputStream x = new SXMLOutputStream(s);
		project.serialize(x);
		x.close();
	}

	/**
	 *  Replaces the project with the snapshot, read into the same data
	 *  source, and tells the listeners PROJECT_REPLACED_BY_UNDO.
	 */
	public void deserialize(InputStream s) throws IOException {
		MasterModel restored = MasterModel.openFromStream(dataSource, s, null);
		if (restored == null) {
			throw new IOException(MasterModel.getLastError());
		}
		restored.setFileName(project.getFileName());
		restored.setDirty();
		project = restored;
		fireProjectChanged(ProjectChangeEvent.PROJECT_REPLACED_BY_UNDO);
	}

	/** Ctrl+Z undoes; Ctrl+Y or Ctrl+Shift+Z redoes (Cmd on the Mac). */
	public KeyListener makeKeyListener() {
		return new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!e.isControlDown() && !e.isMetaDown()) {
					return;
				}
				if (e.getKeyCode() == KeyEvent.VK_Z && !e.isShiftDown()) {
					undo();
					e.consume();
				}
				else if (e.getKeyCode() == KeyEvent.VK_Y || e.getKeyCode() == KeyEvent.VK_Z) {
					redo();
					e.consume();
				}
			}
		};
	}

	/** The folder beside the project (beside its folder for a master.xml), else the working folder. */
	static File exportFolder(MasterModel project) {
		File dir = new File(".");
		if (project.getFileName() != null) {
			File f = new File(project.getFileName()).getAbsoluteFile();
			dir = f.getParentFile();
			if (f.getName().equalsIgnoreCase(MasterModel.MASTER_XML) && dir.getParentFile() != null) {
				dir = dir.getParentFile();
			}
		}
		return dir;
	}

	/** A copy of the project read back from its XML, which the exports work on. */
	static MasterModel exportCopy(MasterModel project) throws IOException {
		MasterDataSource ds = project.getDataSource();
		project.serialize(ds);
		MasterModel copy = MasterModel.openFromStream(ds, ds.getStream(MasterModel.MASTER_XML), "");
		if (copy == null) {
			throw new IOException(MasterModel.getLastError());
		}
		return copy;
	}

	/**
	 *  Publishes the project for the player: a .mesonjar holding the player
	 *  program of the template, templates/&lt;template&gt;.meson with the name of
	 *  the scene runtime for $SCENE$ and the project's background colour (as
	 *  the editor's view shows it) for $BACKGROUND$, and model.jar, the project as
	 *  MasterModelCompressor compresses it.  The jar goes beside the project
	 *  (beside its folder for a master.xml); with ask, where a file chooser
	 *  says, and a progress dialog shows the run.  The compressor works on a
	 *  copy read back from the project's XML; what it chooses for textures of
	 *  undefined compression is kept in the project.  waveletBandLimit &gt; 0
	 *  keeps that many wavelet blocks of a texture beyond the first.
	 */
	public void export(boolean ask, final boolean autoRescale, int waveletBandLimit, String template,
			boolean highDefinition, final boolean previewMode) {
		if (project == null) {
			return;
		}
		try {
			InputStream in = ProjectController.class.getResourceAsStream("templates/" + template + ".meson");
			if (in == null) {
				throw new IOException("No player template " + template);
			}
			ByteArrayOutputStream program = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1; ) {
				program.write(b);
			}
			in.close();

			File file = new File(exportFolder(project), project.getFileBaseName() + ".mesonjar");
			if (ask) {
				JFileChooser chooser = new JFileChooser(file.getParentFile());
				chooser.setSelectedFile(file);
				if (chooser.showSaveDialog(JOptionPane.getRootFrame()) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				file = chooser.getSelectedFile();
			}

			MasterDataSource ds = project.getDataSource();
			MasterModel copy = exportCopy(project);
			final MasterModelCompressor compressor = new MasterModelCompressor(copy, ds, project, highDefinition);
			compressor.setWaveletBandLimit(waveletBandLimit);
			final byte[][] jar = new byte[1][];
			if (ask) {
				Enumeration errors = ProgressDialog.newInterruptableRun(new ProgressTask() {
					public void run(ProgressMeter meter, Object[] args) {
						try {
							jar[0] = compressor.compress(meter, meter, meter, meter, autoRescale, previewMode);
						}
						catch (Exception ex) {
							meter.message(ex.toString(), 2);
						}
					}
				}, null);
				if (errors != null) {
					throw new IOException(errors.nextElement().toString());
				}
			}
			else {
				jar[0] = compressor.compress(null, null, null, null, autoRescale, previewMode);
			}
			// interrupted
			if (jar[0] == null) {
				return;
			}

			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
			try {
				zip.putNextEntry(new ZipEntry(template + ".meson"));
				String background = project.getObjects().getBackgroundColor();
				zip.write(program.toString("UTF8").replace("$SCENE$", compressor.getSceneQName())
					.replace("$BACKGROUND$", background == null || background.length() == 0 ? "fff" : background).getBytes("UTF8"));
				zip.putNextEntry(new ZipEntry("model.jar"));
				zip.write(jar[0]);
			}
			finally {
				zip.close();
			}
		}
		catch (Exception ex) {
			if (ask) {
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), ex.getMessage(), "Publish", JOptionPane.ERROR_MESSAGE);
			}
			else {
				ex.printStackTrace();
			}
		}
	}

	/** Puts the scene into the state at the end of the init script. */
	public void runInit() {
		if (project != null) {
			project.getScripts().setCurrentToInit();
		}
	}
}
