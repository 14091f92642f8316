package com.brivorio.master;

import com.brivorio.compress.MasterModelCompressorU3D;
import com.brivorio.diag.InputStreamGobbler;
import com.brivorio.diag.Log;
import com.brivorio.formats.vrml97.VrmlScene;
import com.brivorio.i18n.Translator;
import com.brivorio.master.formats.ImageFormatsConverter;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.ui.AppEventHandler;
import com.brivorio.ui.Dialogs;
import com.brivorio.ui.ExistingFileChooser;
import com.brivorio.ui.ExtensionFileFilter;
import com.brivorio.ui.FileSaveHelper;
import com.brivorio.ui.KFrame;
import com.brivorio.ui.KToolButton;
import com.brivorio.ui.LogViewer;
import com.brivorio.ui.MesonSplash;
import com.brivorio.ui.OpenDocumentHandler;
import com.brivorio.ui.PropertyStore;
import com.brivorio.ui.QuitHandler;
import com.brivorio.ui.DebouncedCheckBoxMenuItem;
import com.brivorio.ui.progress.AbstractProgressMeter;
import com.brivorio.ui.progress.ProgressBroadcaster;
import com.brivorio.ui.progress.ProgressDialog;
import com.brivorio.ui.progress.ProgressInputStream;
import com.brivorio.ui.progress.ProgressMeter;
import com.brivorio.ui.progress.ProgressTask;
import com.brivorio.ui.progress.SubProgressMonitor;
import com.brivorio.ui.wizard.WizardPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The editor's main window: the objects tree (ProjectView) under a menu bar and a tool bar. Each
 * menu item's action command is its translation key, and actionPerformed carries it out. The other
 * windows are singletons of their own, tied to this one through makeChildDialogish.
 */
public class MainFrame extends KFrame implements ActionListener, ProjectListener, QuitHandler, OpenDocumentHandler {
	/**
	 * RendererView clears this when the OpenGL applet cannot start; the OpenGL item follows it.
	 */
	public static boolean hasOpenGL = true;

	/** Parent of the editor's file choosers */
	static Component dialogOwner;

	private static MainFrame instance;

	ProjectView objectsView;

	/** Set for a project converted from DWF, whose units are unknown: it is scaled once merged. */
	private boolean autoScalePending;
	/** A project converted from DWF is saved under a new name, not over the converter's output. */
	private boolean convertedFromDwf;
	/** The file given on the command line or dropped, opened once the window has shown. */
	private String droppedFile;
	/** The project closed for a file to be opened: it stays open when that file can't be opened. */
	private MasterModel closedProject;

	/** Items that need an open project; the others work without one. */
	private Vector projectItems = new Vector();
	private JMenuItem openGLItem;
	private JCheckBoxMenuItem compressionPreviewItem;
	private JRadioButtonMenuItem lodOriginalItem, lodAutoItem;
	private LogViewer logViewer;

	/**
	 * The instance is set before ProjectView is built, because the views it creates
	 * (SequencesView, RendererView) tie their windows to this one.
	 */
	public MainFrame() {
		super(MainFrame.class, new Rectangle(0, 0, 350, 375));
		instance = this;
		dialogOwner = this;
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		objectsView = new ProjectView();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(makeToolBar(), BorderLayout.NORTH);
		getContentPane().add(objectsView, BorderLayout.CENTER);
		setJMenuBar(makeMenuBar());
		validate();

		ProjectController.getInstance().addProjectListener(this);
		if (System.getProperty("os.name").startsWith("Mac")) {
			AppEventHandler.registerHandlers(this, this);
		}
		processDeferredUpdate(null);
	}

	public static MainFrame getInstance() {
		return instance;
	}

	private JMenuBar makeMenuBar() {
		JMenuBar bar = new JMenuBar();

		JMenu menu = menu(bar, "file");
		item(menu, "open", KeyEvent.VK_O, false);
		item(menu, "mergeProject", 0, true);
		item(menu, "importDWF", 0, false);
		item(menu, "importVRML", 0, false);
		item(menu, "tourWizard", 0, false);
		menu.addSeparator();
		item(menu, "save", KeyEvent.VK_S, true);
		item(menu, "saveAs", 0, true);
		item(menu, "exportVRML", 0, true);
		item(menu, "exportU3D", 0, true);
		item(menu, "publish", 0, true);
		item(menu, "saveCapture", 0, true);
		menu.addSeparator();
		item(menu, "quit", KeyEvent.VK_Q, false);

		menu = menu(bar, "edit");
		item(menu, "undo", KeyEvent.VK_Z, true);
		item(menu, "redo", KeyEvent.VK_Y, true);
		item(menu, "deleteSequence", 0, true);
		item(menu, "deleteScript", 0, true);
		menu.addSeparator();
		item(menu, "backgroundColor", 0, true);
		item(menu, "dimensions", 0, true);
		item(menu, "compressionDefaults", 0, true);
		menu.addSeparator();
		item(menu, "checkTransparency", 0, true);
		item(menu, "fixBackface", 0, true);
		item(menu, "alphaReport", 0, true);

		menu = menu(bar, "insert");
		item(menu, "insertNull", 0, true);
		item(menu, "insertLoft", 0, true);
		item(menu, "insertMaterial", 0, true);
		item(menu, "insertLight", 0, true);
		item(menu, "insertSequence", 0, true);
		item(menu, "insertScript", 0, true);
		item(menu, "insertBookmark", 0, true);

		menu = menu(bar, "view");
		openGLItem = toggle(menu, "openGL");
		toggle(menu, "antialias");
		toggle(menu, "fps");
		toggle(menu, "shadow");
		toggle(menu, "wireFrame");
		toggle(menu, "deferTexture");
		toggle(menu, "solidBackground");
		toggle(menu, "triangleCounts");
		toggle(menu, "printView");
		menu.addSeparator();
		// The LOD strategy the objects are shown with: 0 the original meshes, 2 the reduced ones.
		ButtonGroup group = new ButtonGroup();
		lodOriginalItem = new JRadioButtonMenuItem(Translator.get(MainFrame.class, "lodOriginal"));
		lodAutoItem = new JRadioButtonMenuItem(Translator.get(MainFrame.class, "lodAuto"), true);
		JRadioButtonMenuItem[] lods = { lodOriginalItem, lodAutoItem };
		for (int i = 0; i < lods.length; i++) {
			lods[i].setActionCommand(i == 0 ? "lodOriginal" : "lodAuto");
			lods[i].addActionListener(this);
			group.add(lods[i]);
			menu.add(lods[i]);
			projectItems.addElement(lods[i]);
		}

		menu = menu(bar, "window");
		item(menu, "renderer", 0, false);
		item(menu, "materials", 0, true);
		item(menu, "sequences", 0, true);
		item(menu, "scripts", 0, true);
		item(menu, "metadata", 0, true);
		item(menu, "preview", 0, true);
		// Not debounced: closeCompressionPreview unticks it whenever the preview closes.
		compressionPreviewItem = new JCheckBoxMenuItem(Translator.get(MainFrame.class, "compressionPreview"));
		command(menu.add(compressionPreviewItem), "compressionPreview", true);
		item(menu, "log", 0, false);

		menu = menu(bar, "help");
		item(menu, "about", 0, false);
		return bar;
	}

	private JMenu menu(JMenuBar bar, String key) {
		JMenu menu = new JMenu(Translator.get(MainFrame.class, key));
		bar.add(menu);
		return menu;
	}

	/**
	 * An item whose action command is its key, with Ctrl (Cmd on the Mac) and the key code as
	 * its shortcut unless the code is 0.
	 */
	private JMenuItem item(JMenu menu, String key, int keyCode, boolean needsProject) {
		JMenuItem item = new JMenuItem(Translator.get(MainFrame.class, key));
		if (keyCode != 0) {
			item.setAccelerator(KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		return (JMenuItem) command(menu.add(item), key, needsProject);
	}

	private JCheckBoxMenuItem toggle(JMenu menu, String key) {
		JCheckBoxMenuItem item = new DebouncedCheckBoxMenuItem(Translator.get(MainFrame.class, key), false);
		menu.add(item);
		return (JCheckBoxMenuItem) command(item, key, true);
	}

	private AbstractButton command(AbstractButton button, String key, boolean needsProject) {
		button.setActionCommand(key);
		button.addActionListener(this);
		if (needsProject) {
			projectItems.addElement(button);
		}
		return button;
	}

	private JToolBar makeToolBar() {
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		String[] keys = { "open", "save", "undo", null, "renderer", "materials", "sequences", "scripts", "preview" };
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == null) {
				bar.addSeparator();
				continue;
			}
			KToolButton button = new KToolButton(keys[i] + ".gif");
			button.setToolTipText(Translator.get(MainFrame.class, keys[i]));
			command(button, keys[i], i != 0 && !keys[i].equals("renderer"));
			bar.add(button);
		}
		return bar;
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		ProjectController pc = ProjectController.getInstance();
		boolean on = e.getSource() instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem) e.getSource()).isSelected();
		if (cmd.equals("open")) {
			String file = chooseFile(new ExtensionFileFilter(".xmm", ".xml", Translator.get(MainFrame.class, "projectFiles")));
			if (file != null && closeProject()) {
				convertedFromDwf = false;
				openMasterFile(file);
			}
		} else if (cmd.equals("mergeProject")) {
			String file = chooseFile(new ExtensionFileFilter(".xmm", ".xml", Translator.get(MainFrame.class, "projectFiles")));
			if (file != null) {
				closedProject = null;
				openMasterFile(file);
			}
		} else if (cmd.equals("importDWF")) {
			String file = chooseFile(new ExtensionFileFilter(".dwf", Translator.get(MainFrame.class, "dwfFiles")));
			if (file != null && closeProject()) {
				importDwf(file);
			}
		} else if (cmd.equals("importVRML")) {
			String file = chooseFile(new ExtensionFileFilter(".wrl", Translator.get(MainFrame.class, "vrmlFiles")));
			// The open project is closed only once the file is read.
			if (file != null && saveChanges()) {
				try {
					MasterModel imported = VrmlScene.importVRML(file, new MasterDataSource());
					pc.closeProject();
					pc.mergeProject(imported);
					pc.getProject().getScripts().setCurrentToInit();
				} catch (IOException ex) {
					Log.shout(MainFrame.class, "vrmlError", ex);
				}
			}
		} else if (cmd.equals("tourWizard")) {
			// The tour is built into the open project, or into a new one.
			if (pc.getProject() == null) {
				pc.mergeProject(new MasterModel(pc.getDataSource()));
			}
			WizardPanel.showWizardDialog(this, Translator.get(MainFrame.class, "tourWizard"),
				new TourWizard(pc.getProject()), false);
		} else if (cmd.equals("save")) {
			save();
		} else if (cmd.equals("saveAs")) {
			saveAs();
		} else if (cmd.equals("exportVRML")) {
			objectsView.exportVRML(null);
		} else if (cmd.equals("exportU3D")) {
			exportU3D(pc.getProject());
		} else if (cmd.equals("publish")) {
			pc.export(true, true, -1, "rochester", false, false);
		} else if (cmd.equals("saveCapture")) {
			saveCapture();
		} else if (cmd.equals("quit")) {
			handleQuit();
		} else if (cmd.equals("undo")) {
			pc.undo();
		} else if (cmd.equals("redo")) {
			pc.redo();
		} else if (cmd.equals("deleteSequence")) {
			SequencesView.getInstance().deleteSequence();
		} else if (cmd.equals("deleteScript")) {
			ScriptsView.getInstance().deleteScript();
		} else if (cmd.equals("insertNull")) {
			objectsView.insertNull();
		} else if (cmd.equals("insertLoft")) {
			objectsView.insertEHL();
		} else if (cmd.equals("insertMaterial")) {
			MaterialsView.getInstance().insertMaterial();
		} else if (cmd.equals("insertLight")) {
			SequencesView.getInstance().insertLight();
		} else if (cmd.equals("insertSequence")) {
			SequencesView.getInstance().insertSequence();
		} else if (cmd.equals("insertScript")) {
			ScriptsView.getInstance().insertNew();
		} else if (cmd.equals("insertBookmark")) {
			ScriptsView.getInstance().insertBookmark();
		} else if (cmd.equals("backgroundColor")) {
			objectsView.editBackgroundColor();
		} else if (cmd.equals("dimensions")) {
			objectsView.editDimensions();
		} else if (cmd.equals("compressionDefaults")) {
			objectsView.editCompressionDefaults();
		} else if (cmd.equals("checkTransparency")) {
			objectsView.checkTransparencyOverrides();
		} else if (cmd.equals("fixBackface")) {
			RendererView.getInstance().fixBackface();
		} else if (cmd.equals("alphaReport")) {
			RendererView.getInstance().alphaReport();
		} else if (cmd.equals("openGL")) {
			RendererView.getInstance().setOpenGL(on);
		} else if (cmd.equals("antialias")) {
			RendererView.getInstance().setAntialias(on);
		} else if (cmd.equals("fps")) {
			RendererView.getInstance().setFPS(on);
		} else if (cmd.equals("shadow")) {
			RendererView.getInstance().setShadow(on);
		} else if (cmd.equals("wireFrame")) {
			RendererView.getInstance().setWireFrame(on, "");
		} else if (cmd.equals("deferTexture")) {
			RendererView.getInstance().setDeferTexture(on);
		} else if (cmd.equals("solidBackground")) {
			RendererView.getInstance().setSolidBackground(on);
		} else if (cmd.equals("triangleCounts")) {
			objectsView.setViewTriangleCounts(on);
		} else if (cmd.equals("printView")) {
			// Print view oversamples the scene twice; -1 keeps the view's own resolution.
			RendererView.getInstance().viewQA(on, on ? 2 : -1);
		} else if (cmd.equals("lodOriginal") || cmd.equals("lodAuto")) {
			pc.getProject().getObjects().setCurrentLODStrategy(cmd.equals("lodOriginal") ? 0 : 2, true);
			pc.fireProjectChanged(ProjectChangeEvent.OBJECTS_CHANGED);
		} else if (cmd.equals("renderer")) {
			RendererView.getInstance().makeVisible();
		} else if (cmd.equals("materials")) {
			MaterialsView.getInstance().makeVisible();
		} else if (cmd.equals("sequences")) {
			SequencesView.getInstance().makeVisible();
		} else if (cmd.equals("scripts")) {
			ScriptsView.getInstance().showAll();
		} else if (cmd.equals("metadata")) {
			MetadataView.getInstance().makeVisible();
		} else if (cmd.equals("preview")) {
			PreviewView.getInstance().makeVisible();
		} else if (cmd.equals("compressionPreview")) {
			if (on) {
				CompressionPreviewView.getInstance().makeVisible();
			} else {
				closeCompressionPreview();
			}
		} else if (cmd.equals("log")) {
			if (logViewer == null) {
				logViewer = new LogViewer();
			}
			logViewer.makeVisible();
		} else if (cmd.equals("about")) {
			// The licence prompt may wait on a splash script, so it runs off the event thread.
			new Thread(new AboutSplashRunner(this)).start();
		}
	}

	/**
	 * Returns the chosen existing file, or null if the chooser was cancelled.
	 */
	private String chooseFile(ExtensionFileFilter filter) {
		ExistingFileChooser chooser = new ExistingFileChooser(PropertyStore.getProperty("MasterOpenDir", ""));
		chooser.setFileFilter(filter);
		if (JFileChooser.APPROVE_OPTION != chooser.showExistingOpenDialog(dialogOwner)) {
			return null;
		}
		String file = chooser.getSelectedFile().getAbsolutePath();
		PropertyStore.setPath("MasterOpenDir", file);
		return file;
	}

	/**
	 * Opens a .xmm archive or a master.xml: OpenMasterFileTask reads it under a modal progress dialog and merges
	 * it into the project on the event thread (the project itself when none is open).
	 */
	void openMasterFile(String filename) {
		autoScalePending = convertedFromDwf;
		ProgressDialog.newSimpleRun(new OpenMasterFileTask(this), new Object[] { filename });
		// Queued after the merge of a project that was read.
		final MasterModel closed = closedProject;
		closedProject = null;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (closed != null && ProjectController.getInstance().getProject() == null) {
					ProjectController.getInstance().mergeProject(closed);
				}
			}
		});
	}

	private void importDwf(String filename) {
		ProgressDialog.newSimpleRun(new ImportDwfTask(this), new Object[] { filename });
	}

	/**
	 * Opens a file given on the command line or dropped on the editor, once the window shows.
	 */
	public void fileDropped(String path) {
		droppedFile = path;
		SwingUtilities.invokeLater(new DeferredCommandRunner(this));
	}

	public void handleOpenDocument(File file) {
		fileDropped(file.getAbsolutePath());
	}

	/**
	 * Opens filename, or when it is null the file last dropped: a DWF drawing is converted first.
	 */
	void processDeferredCommand(String filename) {
		if (filename == null) {
			filename = droppedFile;
			droppedFile = null;
		}
		if (filename == null || !closeProject()) {
			return;
		}
		convertedFromDwf = false;
		if (filename.toUpperCase().endsWith(".DWF")) {
			importDwf(filename);
		} else {
			openMasterFile(filename);
		}
	}

	/**
	 * Writes the project as <project>.u3d and <project>.pdf beside it (beside its folder for a
	 * master.xml), made by MasterModelCompressorU3D from a copy read back from its XML.
	 */
	private void exportU3D(MasterModel project) {
		try {
			MasterModel copy = ProjectController.exportCopy(project);
			MasterModelCompressorU3D u3d = new MasterModelCompressorU3D(copy, project.getDataSource());
			u3d.setCustomScripts(copy.getSceneRuntime().getInitScript(), copy.getSceneRuntime().getScripts());
			// The project's background colour, white when it has none, as the publish shows it.
			String background = copy.getObjects().getBackgroundColor();
			int rgb = background == null || background.length() == 0 ? 0xffffff : Integer.parseInt(background, 16);
			u3d.setBackgroundColorRGB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255);
			byte[] data = u3d.compress();
			if (data == null) {
				return;
			}
			File dir = ProjectController.exportFolder(project);
			FileOutputStream out = new FileOutputStream(new File(dir, project.getFileBaseName() + ".u3d"));
			try {
				out.write(data);
			} finally {
				out.close();
			}
			out = new FileOutputStream(new File(dir, project.getFileBaseName() + ".pdf"));
			try {
				out.write(u3d.getPDF(null));
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			Log.shout(MainFrame.class, "u3dError", ex);
		}
	}

	/**
	 * Enables the items that need a project, the OpenGL item as far as OpenGL runs, and shows the
	 * project's LOD strategy. The event is the change that led here; null stands for any.
	 */
	void processDeferredUpdate(ProjectChangeEvent event) {
		MasterModel project = ProjectController.getInstance().getProject();
		for (Enumeration e = projectItems.elements(); e.hasMoreElements();) {
			AbstractButton b = (AbstractButton) e.nextElement();
			String cmd = b.getActionCommand();
			// Without a licence nothing is written out.
			boolean writes = cmd.equals("save") || cmd.equals("saveAs") || cmd.equals("exportVRML") || cmd.equals("exportU3D") || cmd.equals("publish") || cmd.equals("saveCapture");
			b.setEnabled(project != null && (MasterEditor.isLicensed || !writes));
		}
		openGLItem.setEnabled(hasOpenGL && project != null);
		if (project != null) {
			(project.getObjects().getCurrentLODStrategy() == 0 ? lodOriginalItem : lodAutoItem).setSelected(true);
		}
	}

	/**
	 * Shows the project's name in the title, marked with * while it has unsaved changes. A title
	 * given here is shown instead.
	 */
	void processDeferredRefresh(String title) {
		MasterModel project = ProjectController.getInstance().getProject();
		if (title == null) {
			title = project == null ? "" : project.getName() + (project.isDirty() ? " *" : "");
		}
		setTitle(title);
	}

	/**
	 * Menus and title follow the project; a change may come from a worker thread, so they are
	 * updated on the event thread.
	 */
	public void projectChanged(ProjectChangeEvent event) {
		if (event.getID() == ProjectChangeEvent.PROJECT_REPLACED) {
			SwingUtilities.invokeLater(new DeferredUpdateRunner(this));
		}
		SwingUtilities.invokeLater(new DeferredRefreshRunner(this));
	}

	/**
	 * Saves over the project's file, or asks for a name when it has none or was converted from
	 * DWF.
	 */
	private void save() {
		MasterModel project = ProjectController.getInstance().getProject();
		if (project.getFileName() == null || convertedFromDwf) {
			saveAs();
		} else {
			saveProject(project.getFileName());
		}
	}

	private void saveAs() {
		MasterModel project = ProjectController.getInstance().getProject();
		JFileChooser chooser = new JFileChooser(PropertyStore.getProperty("MasterSaveDir", ""));
		chooser.setFileFilter(new ExtensionFileFilter(".xmm", Translator.get(MainFrame.class, "projectFiles")));
		chooser.setSelectedFile(new File(project.getFileBaseName() + ".xmm"));
		// A name ending in .xml saves the project as a folder holding master.xml.
		String filename = FileSaveHelper.doSave(chooser, "MasterSaveDir", ".xmm", ".xml", true);
		if (filename != null && saveProject(filename)) {
			convertedFromDwf = false;
		}
	}

	/**
	 * Writes the 3D view as it shows now to a PNG file the user names.
	 */
	private void saveCapture() {
		JFileChooser chooser = new JFileChooser(PropertyStore.getProperty("CaptureDir", ""));
		chooser.setFileFilter(new ExtensionFileFilter(".png", Translator.get(MainFrame.class, "pngFiles")));
		String filename = FileSaveHelper.doSave(chooser, "CaptureDir", ".png", true);
		byte[] png = RendererView.getInstance().getCapture();
		if (filename == null || png == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(filename);
			try {
				out.write(png);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.shout(MainFrame.class, "saveError", e);
		}
	}

	/**
	 * Returns true if the project was written to filename; a failure is shouted.
	 */
	boolean saveProject(String filename) {
		try {
			ProjectController.getInstance().saveProject(filename);
			Log.whisper("Saved " + filename);
			return true;
		} catch (IOException e) {
			Log.shout(MainFrame.class, "saveError", e);
			return false;
		} finally {
			processDeferredRefresh(null);
		}
	}

	/**
	 * Offers to save unsaved changes, then closes the project. Returns false if the user cancelled.
	 */
	private boolean closeProject() {
		if (!saveChanges()) {
			return false;
		}
		closedProject = ProjectController.getInstance().getProject();
		if (closedProject != null) {
			ProjectController.getInstance().closeProject();
		}
		return true;
	}

	/**
	 * Returns false if the user cancelled, or if saving the changes failed.
	 */
	private boolean saveChanges() {
		MasterModel project = ProjectController.getInstance().getProject();
		if (project == null || !project.isDirty() || !MasterEditor.isLicensed) {
			return true;
		}
		int opt = Dialogs.showConfirmDialog(Translator.get(MainFrame.class, "saveChanges", project.getName()),
			Translator.get(MainFrame.class, "saveChangesTitle"), JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE);
		if (opt == JOptionPane.YES_OPTION) {
			save();
			return !project.isDirty();
		}
		return opt == JOptionPane.NO_OPTION;
	}

	public void handleQuit() {
		if (saveChanges()) {
			System.exit(0);
		}
	}

	public void windowClosing(WindowEvent e) {
		handleQuit();
	}

	/**
	 * Polygon reduction is about to change the objects: it can be undone, the preview stops, and
	 * the reduced LODs are shown afterwards.
	 */
	public void prepareForLodGeneration() {
		ProjectController.getInstance().saveForUndo("generateLOD", false);
		PreviewView.stopRunning();
		lodAutoItem.setSelected(true);
	}

	/**
	 * Hides the compression preview and unticks its item.
	 */
	public void closeCompressionPreview() {
		compressionPreviewItem.setSelected(false);
		CompressionPreviewView.getInstance().forceClose();
	}

	static boolean isAutoScalePending(MainFrame frame) {
		return frame.autoScalePending;
	}

	static void setAutoScalePending(MainFrame frame, boolean pending) {
		frame.autoScalePending = pending;
	}

	static void setConvertedFromDwf(MainFrame frame, boolean converted) {
		frame.convertedFromDwf = converted;
	}

	static class OpenMasterFileTask implements ProgressTask {

    private final MainFrame frame;
  OpenMasterFileTask(MainFrame frame) {
    this.frame = frame;
  }
/**
 * args[0] is the path to a .xmm archive or a master.xml file. The extension check ignores case.
 */
public void run(ProgressMeter meter, Object[] args) {
    	String filename = (String)args[0];
			File masterFile = new File(filename);
    	ProjectController pc = ProjectController.getInstance();
    	MasterDataSource dataSource = pc.getDataSource();
	
	
	    meter.start(Translator.get(MainFrame.class, "prgOpeningMasterModel"), 0, 100);
    	InputStream stream = null;
        try {
            // For .xmm, 0–25 unpacks the archive and 25–50 parses master.xml from memory. For
            // plain XML, reading takes 0–50. Model building always takes 50–100.
            if (filename.toUpperCase().endsWith(".XMM")) {
							//Extract master.xml and decode from byte array
							AbstractProgressMeter xmmMeter = new ProgressBroadcaster(
								new SubProgressMonitor(meter, 0, 25)
							);
							xmmMeter.start(
								Translator.get(MainFrame.class, "prgLoadingMasterXMM"),
								0, masterFile.length()
							);
			    		// putZIP must run before getBytes, because master.xml is read back out of
			    		// the data source filled here.
			    		dataSource.putZIP(new ProgressInputStream(new BufferedInputStream(new FileInputStream(filename), 1024*1024), xmmMeter));
			    		byte [] bytes = dataSource.getBytes("master.xml");
			    		// Without master.xml the stream stays null, and openFromStream tells why.
			    		if (bytes != null) {
					
							AbstractProgressMeter parseMeter = new ProgressBroadcaster(
								new SubProgressMonitor(meter, 25, 50)
							);
							parseMeter.start(
								Translator.get(MainFrame.class, "prgParsingMasterXML"),
								0, bytes.length
							);
							stream = new ProgressInputStream(new ByteArrayInputStream(bytes), parseMeter);
			    		}
			    	}	
			    	else {
			    		//Stream input directly from master.xml
							AbstractProgressMeter xmlMeter = new ProgressBroadcaster(
								new SubProgressMonitor(meter, 0, 50)
							);
							xmlMeter.start(
								Translator.get(MainFrame.class, "prgParsingMasterXML"),
								0, masterFile.length()
							);
							stream = new BufferedInputStream(new ProgressInputStream(new FileInputStream(masterFile), xmlMeter), 65536);
			    	}	
      }
      catch (IOException ex) {
         	// If the file can't be read, cached bytes are dropped so nothing partial is kept, and
         	// no model is opened; those of a project it was to be merged into stay.
         	if (pc.getProject() == null) dataSource.dropAllBytes();
         	Log.shout(MainFrame.class, "openError", ex);
         	return;
      }
    		
    	MasterModel project = MasterModel.openFromStream(dataSource, stream, filename, 
				new ProgressBroadcaster(
					new SubProgressMonitor(meter, 50, 100)
				),
				ProjectController.getInstance().getLODStrategy());
				
				try {
					// Conversion failure is only logged. The opened model is still merged.
					boolean changed = project != null && new ImageFormatsConverter(project, dataSource, meter).convert();
					if(changed) {
						project.fireCurrentStateChanged(this);
					}
				}
				catch(IOException ex) {
		        Log.whisper(ex);
				}
				
    		if(filename.toUpperCase().endsWith("MASTER.XML")) {
    			// "MASTER.XML" is 10 characters, so "C:/p/MASTER.XML" gives "C:/p/COMPOSER.XML".
    			// The prefix keeps its original case.
    			String composerName = filename.substring(0, filename.length()-10) + "COMPOSER.XML";
    			File composerFile = new File(composerName);
    			if(composerFile.exists()) {
    				//A composer.xml sits beside this master.xml; fetch it from the data source
    				dataSource.getBytes("composer.xml");
    			}
    		}
    		
    		// Opening a master file: it is loaded into the data source, parsed into a model, image
    		// formats are converted, and the model is merged on the Swing thread. The meter runs
    		// 0–100, and the sub-monitors below split it into phases.
    		if(project != null) {
            // The merge is queued on the event thread because this task runs under a progress
            // meter.
            SwingUtilities.invokeLater(new MergeProjectTask(this, null, new Object[]{project}));
            
    		}
    		else {
        	// When no model came back, cached bytes are released (not those of a project it was
        	// to be merged into) and the user is told why.
        	if (pc.getProject() == null) dataSource.dropAllBytes();
        	Log.shout(MainFrame.class, "openError", MasterModel.getLastError());
    		}
    }

  static MainFrame getFrame(OpenMasterFileTask task) {
    return task.frame;
  }
 
	}

	/**
	 * Runs the DWF converter on args[0], then opens the master.xml it produced.
	 */
	static class ImportDwfTask implements ProgressTask {

    private final MainFrame frame;

  ImportDwfTask(MainFrame frame) {
    this.frame = frame;
  }
public void run(ProgressMeter meter, Object[] args) {
    try {
      String filename = (String) args[0];

      String[] cmd = new String[2];
      cmd[0] = "DWFtoXMM.exe";
      cmd[1] = filename;
      
      Process p = Runtime.getRuntime().exec(cmd);
  
      String title = filename;
      // Long paths are shortened to 28 characters: the first 5, "...", and the last 20.
      if (title.length() > 28)
        title = title.substring(0, 5) + "..." + title.substring(title.length() - 20);

      meter.start("Converting " + title, 0, 100);

      // The converter's stderr is drained into the log while waiting for it to exit.
      InputStreamGobbler gobbler = new InputStreamGobbler(p.getErrorStream(), null);
      gobbler.logAsMessages();
      gobbler.startGobbling();

      int result = p.waitFor();

      gobbler.waitFor(1000);

      // Any nonzero exit code is reported through dwfError, and nothing is opened.
      if (result != 0)
        throw new Exception("Error: DWFtoXMM.exe exited with error code " + result);

      MainFrame.setConvertedFromDwf(frame, true);
      
      // the converter writes its result beside the source as <name>-MASTER.XML
      String newfilename = filename.substring(0, filename.length() - 4) + "-MASTER.XML";
      frame.openMasterFile(newfilename);
    } catch (Exception e) {
      Log.shout(MainFrame.class, "dwfError", e);
    }
  }


 
	}

	/**
	 * Deferred task that processes a queued command on the frame.
	 */
	static class DeferredCommandRunner implements Runnable {

    private final MainFrame frame;

  DeferredCommandRunner(MainFrame frame) {
    this.frame = frame;
  }
public void run() {
  frame.processDeferredCommand(null);
}
 
	}

	/**
	 * Deferred task that processes a queued update on the frame.
	 */
	static class DeferredUpdateRunner implements Runnable {

    private final MainFrame frame;

  DeferredUpdateRunner(MainFrame frame) {
    this.frame = frame;
  }
public void run() {
  frame.processDeferredUpdate(null);
}
 
	}

	/**
	 * Deferred task that processes a queued refresh on the frame.
	 */
	static class DeferredRefreshRunner implements Runnable {

    private final MainFrame frame;

  DeferredRefreshRunner(MainFrame frame) {
    this.frame = frame;
  }
public void run() {
  frame.processDeferredRefresh(null);
}
 
	}

	/**
	 * Shows the splash with the F_STRATA3D flavor, the same value main passes.
	 */
	static class AboutSplashRunner implements Runnable {

    private final MainFrame frame;

  AboutSplashRunner(MainFrame frame) {
    this.frame = frame;
  }
public void run() {
    final int F_STRATA3D = 3;
    int flavor = 0;
    if ("strata".equals("strata")) {
      flavor = F_STRATA3D;
    }
    MesonSplash.show("splash.txt", flavor);
  }
 
	}
}
