/*
 * Hosts the Meson renderer applet inside a singleton Swing panel in its own frame, and links that
 * renderer to the editor's other views. getInstance builds the frame first and then calls
 * initApplet, which creates the applet, a MesonAdapter, and this object's listener registrations.
 * The panel also acts as the applet's stub and context, so the applet runs embedded without a
 * browser. Most public setters forward straight to the adapter. Picks, resets and ticks from the
 * renderer are routed back to the objects, materials and scripts views. Project changes reload the
 * model into the adapter unless the event cannot affect scene content.
 */
package com.brivorio.master;

import com.brivorio.diag.Log;
import com.brivorio.master.meson.MesonAdapter;
import com.brivorio.master.meson.TickListener;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.runtime.GeometryBuffer;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.scene.MesonScene;
import com.brivorio.ui.KFrame;
import com.brivorio.ui.lightweight.ViewHandler;
import com.brivorio.ui.lightweight.LightingEditorListener;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;

public class RendererView extends JPanel implements ProjectListener,AppletContext,AppletStub,TickListener,SelectionPickListener,MaterialPickListener,ResetListener {
	private KFrame frame;
	private java.util.Vector items = new java.util.Vector();

	private MesonApplet applet;
	private Blackboard blackboard;
	private String mesonName;

	private MesonAdapter mesonAdapter;
	/**
	 * Last value given to setSolidBackground; updateBackgroundColor applies it again.
	 */
	private boolean solidBackground;

	/**
	 * Built lazily by getInstance.
	 */
	private static RendererView instance;
	
	/**
	 * Registers as a project listener before initApplet has created mesonAdapter, so
	 * projectChanged can run while the adapter is still null.
	 */
	public RendererView() {
		this.frame = new KFrame(getClass(), new Rectangle(600,0,420,375));
		frame.getContentPane().add(this);
		frame.validate();
		
		// track keystrokes
		frame.addKeyListener(ProjectController.getInstance().makeKeyListener());
		MainFrame.getInstance().makeChildDialogish(frame);

		ProjectController.getInstance().addProjectListener(this);
	}
	
	private void initApplet() {
		setLayout(new java.awt.BorderLayout());
		// Any exception while setting up the GL applet makes this fall back to a plain
		// MesonApplet, and MainFrame.hasOpenGL records that OpenGL is unavailable.
		try {
			MesonGLApplet.USE_SECONDARY_MONITOR=false;
			MesonGLApplet.PRESENTATION_TOOLBAR_ENABLED=false;
			MesonGLApplet glapp = new MesonGLApplet();
			glapp.setLimitTextureSize(256);
			glapp.setInitiallyUnaccelerated();
			glapp.setEnableShader(true);
			applet=glapp;
		}catch(Exception ex) {
			System.err.println("Unable to initialize OpenGL:");
			ex.printStackTrace();
			applet = new MesonApplet();
			MainFrame.hasOpenGL=false;
		}

		// The stub is set before init so that the applet's parameter and context lookups reach
		// this object during initialisation.
		applet.setStub(this);
		applet.init();
		add("Center",applet);
		applet.start();
		// The adapter name matches the "Primary" that getParameter returns for name, mesonName and
		// blackboard.
		mesonAdapter = new MesonAdapter("Primary");
		mesonAdapter.addTickListener(this);
		mesonAdapter.addSelectionListener(this);
		mesonAdapter.addMaterialPickListener(this);
		mesonAdapter.addResetListener(this);
		// Loads the default editor setup, with printing off and resolution -1; viewQA reloads the
		// same command with other values.
		mesonAdapter.load("masterEditorSetup(^print=false;^resolution=-1)");
		mesonAdapter.setSelectMode(false, true);
		// The checkpoint is taken after the setup load; makeVisible and projectChanged call
		// restoreInit when no project is open.
		mesonAdapter.checkpointInit();

		frame.validate();
		makeVisible();
	}

	/**
	 * instance is assigned before initApplet runs, so code reached during initApplet that calls
	 * getInstance sees an object whose adapter is still null.
	 */
	public static RendererView getInstance() {
		if(instance == null) {
			instance = new RendererView();
			instance.initApplet();
		}
		return instance;
	}

	public MesonAdapter getMesonAdapter() {
		return mesonAdapter;
	}
	
	/**
	 * The same adapter object is returned under several interfaces.
	 */
	public ViewHandler getViewFactory() {
		return mesonAdapter;
	}
	
	public LightingEditorListener getLightingEditor() {
		return mesonAdapter; // dual purpose
	}
	
	public VcrStateListener getVCRStateListener() {
		return mesonAdapter;  // dual purpose
	}
	
	public void addVCRCommandListener(VcrCommandListener o) {
		mesonAdapter.addVCRCommandListener(o);
	}
	
	public void addCaptureListener(CaptureListener o) {
		mesonAdapter.addCaptureListener(o);
	}
	
	public void addSequenceEditListener(SequenceEditListener o) {
		mesonAdapter.addSequenceEditListener(o);
	}
	
	/**
	 * The current project is handed over even when it is null; in that case restoreInit also runs.
	 */
	public void makeVisible() {
		frame.makeVisible();
		mesonAdapter.setMasterModel(ProjectController.getInstance().getProject());
		if(ProjectController.getInstance().getProject()==null)
			mesonAdapter.restoreInit();
	}

	public void setOpenGL(boolean b) {
		mesonAdapter.setOpenGL(b);
	}

	public void setAntialias(boolean b) {
		mesonAdapter.setAntialias(b);
	}

	public void setFPS(boolean b) {
		mesonAdapter.setFPS(b);
	}
	
	public void setShadow(boolean b) {
		mesonAdapter.setShadow(b);
		// Needs an open project, because getProject() is dereferenced without a null check.
		ProjectController.getInstance().getProject().fireCurrentStateChanged(new ObjectRuntime[0]);
	}

	public void setScriptPreviewMode(boolean b) {
		mesonAdapter.setScriptPreviewMode(b);
	}
	
	public void setDeferTexture(boolean b) {
		// For example, true sends "deferTextureLoads=true".
		mesonAdapter.load("deferTextureLoads="+(b ? "true" : "false"));
	}

	public void addSequencePickListener(SequencePickListener o) {
		mesonAdapter.addSequencePickListener(o);
	}
	
	public void setWireFrame(boolean b,String mode) {
		mesonAdapter.setWireFrame(b,mode);
	}
	
	public void setDimensions(float millimeter,boolean isMetric) {
		mesonAdapter.setDimensions(millimeter,isMetric);
	}
	
	public void updateBackgroundColor() {
		mesonAdapter.updateBackgroundColorFromMaster(solidBackground);
	}
	
	public void setSolidBackground(boolean b) {
		solidBackground=b;
		mesonAdapter.updateBackgroundColorFromMaster(b);
	}
	
	public boolean isShowingSolidBackground() {
		return solidBackground;
	}

	/**
	 * For example, viewQA(true, 300) loads "masterEditorSetup(^print=true,^resolution=300)". If a
	 * project is open, its scripts are then set back to the init script.
	 */
	public void viewQA(boolean print,int resolution) {
		mesonAdapter.load("masterEditorSetup(^print="+print+",^resolution="+resolution+")");
		MasterModel mm = ProjectController.getInstance().getProject();
		if(mm!=null) mm.getScripts().setCurrentToInit();
	}
	
	/**
	 * Traverse objects, set reverse face flag for all those which are drawing backfacing.
	 */
	public void fixBackface() {
		// One undo snapshot is taken before the loop changes any object.
		ProjectController.getInstance().saveForUndo("reverseBackface");
		MasterModel master = ProjectController.getInstance().getProject();
		Hashtable h = mesonAdapter.getMesonScene().getBackfacingObjects();
		Enumeration i=h.keys();
		while(i.hasMoreElements()) {
			String id = (String)i.nextElement();
			// Each key is an object ID reported by the scene, and it must exist in the open
			// project, because obj is used without a null check.
			ObjectModel obj = master.getObjects().getObject(id);
			Log.whisper("Reversing object "+obj.getDesc());
			obj.reverseFaces();               
		}
		// After all the reversals, one current-state event and one OBJECTS_CHANGED event are
		// fired.
		master.fireCurrentStateChanged(new ObjectRuntime[0]);
		ProjectController.getInstance().fireProjectChanged(ProjectChangeEvent.OBJECTS_CHANGED);
	}
	
	/**
	 * Materials with no userData are skipped. Otherwise userData is cast to MesonRaster, and its
	 * file is logged when it has per-pixel alpha.
	 */
	private void reportAlphaMaterial(MaterialRuntime m) {
		if(m.userData == null)
			return;

		// Surprising: it's a MesonRaster!
		MesonRaster mt = (MesonRaster)m.userData;
		if(mt.hasPixelAlpha())
			Log.whisper(mt.getFile());
	}
	
	public void alphaReport() {
		Log.whisper("The following textures use per-pixel Alpha:");
		MesonScene s = mesonAdapter.getMesonScene();
		GeometryBuffer g = s.getGeometryBuffer();
		// Checks every material in the scene's geometry buffer, together with any alternate
		// materials it has.
		for(int i=0; i<g.mat.length; i++) {
			reportAlphaMaterial(g.mat[i]);
			if(g.mat[i].alternateMaterials != null)
				for(int j=0; j<g.mat[i].alternateMaterials.length; j++)
					reportAlphaMaterial(g.mat[i].alternateMaterials[j]);
		}
		Log.whisper("---");
	}

	public byte[] getCapture() {
		return mesonAdapter.getCapture();
	}
	
	/**
	 * Minimal AppletContext: audio clips and applet lookups return null, and images are loaded
	 * through the default Toolkit.
	 */
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration getApplets() {
		return null;
	}

	public void showDocument(URL url) {
		showDocument(url,"_self");
	}

	/**
	 * Nothing is opened; the request is only printed to standard output.
	 */
	public void showDocument(URL url,String target) {
		System.out.println("Show Document \""+url+"\" in window \""+target+"\"");
	}

	public void showStatus(String status) {
		System.out.println(status);
	}

	/**
	 * Stream storage keeps nothing, so getStream and getStreamKeys return null.
	 */
	public void setStream(String key,InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator getStreamKeys() {
		return null;
	}

	public boolean isActive() {
		return true;
	}

	/**
	 * Both the document base and the code base are a bare file URL; if that URL cannot be built,
	 * null is returned.
	 */
	public URL getDocumentBase() {
		try {
			return new URL("file://");
		}catch(java.net.MalformedURLException ex) {
			return null;
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String p) {
		if("name".equals(p)) return "Primary";
		if("mesonName".equals(p)) return "Primary";
		if("blackboard".equals(p)) return "Primary";
		return null;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int w,int h) {
	}
	
	/**
	 * Only the first selected ID is passed to the objects view; an empty selection clears it with
	 * null.
	 */
	public void selectionPickChanged(Vector currentlySelected) {
		if(currentlySelected.size() > 0) {
			MainFrame.getInstance().objectsView.select((String)currentlySelected.firstElement());
		}else {
			MainFrame.getInstance().objectsView.select(null);
		}
	}

	public void materialPicked(String matID) {
		MaterialsView.select(matID);
	}
	
	/**
	 * While the scripts window is showing, it refreshes its own view. Otherwise the preview is
	 * stopped and the project's init script runs.
	 */
	public void resetPressed() {
		if(ScriptsView.isActive())
			ScriptsView.getInstance().handleReset();
		else {
			PreviewView.stopRunning();
			ProjectController.getInstance().runInit();
		}
	}
	
	public void projectChanged(ProjectChangeEvent d) {
		// Skipped while the frame is hidden, or before initApplet has created the adapter.
		if(!frame.isShowing() || mesonAdapter==null)
			return;
		
		int id = d.getFullID();
		// These don't cause changes to objects, models, textures, etc
		if(id==ProjectChangeEvent.ACTIVE_CHANGED ||
			id==ProjectChangeEvent.METADATA_CHANGED ||
			id==ProjectChangeEvent.SCRIPT_CHANGED ||
			id==ProjectChangeEvent.VIEW_CHANGED ||
			id==ProjectChangeEvent.CURRENT_STATE_CHANGED)
			return;
			
		// The second argument tells the adapter whether the project was replaced by an undo.
		mesonAdapter.setMasterModel(ProjectController.getInstance().getProject(),id==ProjectChangeEvent.PROJECT_REPLACED_BY_UNDO);
		if(ProjectController.getInstance().getProject()==null)
			mesonAdapter.restoreInit();

	}
	
	/**
	 * Each renderer tick is passed on to four views' static tick methods. ScriptsView.tickInstance
	 * does nothing until its view exists.
	 */
	public void tick() {
		ScriptsView.tickInstance();
		SequencesView.tickInstance();
		PreviewView.tickInstance();
		CompressionPreviewView.tickInstance();
	}
}
