/*
 * Shows how the current project looks after compression, inside its own frame, by hosting a
 * MesonApplet for which the view acts as both applet stub and applet context. refreshPreview
 * rebuilds the preview under a progress dialog when needed. generatePreview serializes the
 * project, reopens it, compresses it and feeds the bytes to the shared blackboard as a data
 * stream, then loads a scene that renders the result inside a letterbox image. tick then copies
 * sequence positions and object alpha from the live project runtime onto the preview runtime.
 * Project changes discard the preview through unloadPreview, and a non-null compressor marks a
 * loaded preview.
 */
package com.brivorio.master;

import com.brivorio.compress.MasterModelCompressor;
import com.brivorio.i18n.Translator;
import com.brivorio.master.meson.TickListener;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.master.runtime.SequenceRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.raster.MesonInputStream;
import com.brivorio.ui.Dialogs;
import com.brivorio.ui.lightweight.KLwFrame;
import com.brivorio.ui.progress.ProgressMeter;
import com.brivorio.ui.progress.ProgressTask;
import com.brivorio.ui.progress.ProgressDialog;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.zaval.lw.LwPanel;

/**
 * displays a preview of compression results.
 **/

class CompressionPreviewView extends JPanel implements ProjectListener, AppletContext, AppletStub, TickListener {
	
	// ------------------------------------------
	// variables
	// ------------------------------------------
	
	private KLwFrame frame;
	private LwPanel panel = new LwPanel();
	/**
	 * Created once in initPreview, with this view as its stub, and never replaced.
	 */
	private MesonApplet applet;
	/**
	 * The shared "Primary" blackboard; every image, scene, trigger and data entry of the preview
	 * is read and written through it.
	 */
	private Blackboard blackboard;
	
	private String label;
	
	/**
	 * Blackboard name of the preview scene: "P3d" once generatePreview has reached the scene
	 * setup, null otherwise; unloadPreview uses it to reset the scene's entries.
	 */
	private String sceneId;
	/**
	 * Set only inside generatePreview and cleared by unloadPreview; refreshPreview and
	 * unloadPreview treat it as the sign that a preview exists.
	 */
	private MasterModelCompressor compressor;
	
	/**
	 * Project the preview was built from, compared by identity with the current project to decide
	 * whether a rebuild is due.
	 */
	private MasterModel sourceModel;
	/**
	 * Model reopened from the serialized project data and handed to the compressor.
	 */
	private MasterModel compressedModel;
	/**
	 * Looked up again on every tick from the scene's runtime name.
	 */
	private SceneRuntime sceneRuntime;
	
	// ----------------------------------------
	// constructors
	// ----------------------------------------
	
	private CompressionPreviewView() {
		// The anonymous subclass sends the frame's close gesture to this view's windowClosing.
		frame = new KLwFrame(getClass(), null, new Rectangle (200, 175, 400, 425), false) {
			public void windowClosing(WindowEvent ev) {
				CompressionPreviewView.this.windowClosing();
			}
		};
		frame.getContentPane().add(this);
		frame.validate();
		frame.addKeyListener (ProjectController.getInstance().makeKeyListener());
		// The frame starts hidden; makeVisible shows it and triggers the first build.
		frame.setVisible(false);
		MainFrame.getInstance().makeChildDialogish(frame);
		
		// Registered so that project edits unload the preview through projectChanged.
		ProjectController.getInstance().addProjectListener(this);
		// Same name the applet receives as its "blackboard" parameter in getParameter, so the
		// applet and this view share one blackboard.
		blackboard = Blackboard.getInstance("Primary");
	}
	
	
	// creates and starts the embedded applet
	private void initPreview() {
		setLayout(new BorderLayout());
		/* remember the current data source and restore it after
		   the applet has been started. */
		Object lastDS = blackboard.getGlobal("Meson.currentDataSource",null);
		applet = new MesonApplet();
		// The stub must be in place before init, because the applet reads its parameters through
		// it.
		applet.setStub(this);
		applet.init();
		add("Center",applet);
		applet.start();
		blackboard.invoke("Meson.setCurrentDataSource",lastDS);
		frame.validate();
	}
	
	// ----------------------------------------
	// instance accessor
	// ----------------------------------------
	
	private static CompressionPreviewView instance;
	
	public static CompressionPreviewView getInstance() {
		return getInstance(true);
	}
	
	/**
	 * Creates the view lazily; passing false lets callers get an existing instance without
	 * building the frame and applet.
	 */
	public static CompressionPreviewView getInstance(boolean create) {
		if (instance == null && create) {
			instance = new CompressionPreviewView();
			instance.initPreview();
		}
		return instance;
	}
	
	/**
	 * Does nothing when no view exists, so ticking never creates one.
	 */
	public static void tickInstance() {
		if (instance == null) return;
		instance.tick();
	}
	
	
	// ----------------------------------------
	// public
	// ----------------------------------------
	
	
	// handle the 'close'-gesture of the frame
	public void windowClosing() {
		MainFrame.getInstance().closeCompressionPreview();
	}
	
	
	// make the frame visible
	public void makeVisible() {
		RendererView.getInstance().makeVisible();
		frame.makeVisible();
		// Called after showing, so a preview discarded while hidden is rebuilt now.
		refreshPreview();
	}
	
	// forces the frame to close
	public void forceClose() {
		if (frame.isVisible()) {
			frame.setVisible(false);
		}
	}
	
	
	
	/**
	 * With no open project it closes and clears everything; otherwise it rebuilds only when there
	 * is no compressor or the project object differs from sourceModel, and just revalidates
	 * otherwise.
	 */
	private void refreshPreview() {
		MasterModel master = ProjectController.getInstance().getProject();
		if (master == null) {
			forceClose();
			MainFrame.getInstance().closeCompressionPreview();
			unloadPreview();
			return;
		}
		
		if (compressor == null || sourceModel != master) {
			unloadPreview();
			// Must be set before the task runs, since generatePreview reads sourceModel.
			sourceModel = master;
			// Dialogs raised during the run are parented to the preview frame; the finally block
			// restores the old root frame even when the run throws.
			Frame oldFrame = JOptionPane.getRootFrame();
			JOptionPane.setRootFrame(frame);
			try {
				Enumeration errors = ProgressDialog.newInterruptableRun(
				new ProgressTask() {
					public void run(ProgressMeter meter, Object[] args) {
						CompressionPreviewView that = (CompressionPreviewView)args[0];
						that.generatePreview(meter);
					}
				},
				new Object[]{ this });
				// Any reported error hides and unloads the preview first, then shows all messages
				// joined with " \n" in one dialog.
				if (errors != null && errors.hasMoreElements()) {
					forceClose();
					MainFrame.getInstance().closeCompressionPreview();
					unloadPreview();
					
					String errMsg = errors.nextElement().toString();
					while (errors.hasMoreElements()) {
						errMsg += " \n";
						errMsg += errors.nextElement();
					}
					// Restored before the dialog, because the preview frame has just been hidden.
					JOptionPane.setRootFrame(oldFrame);
					Dialogs.showMessageDialog(errMsg,
					"Error", 
					JOptionPane.ERROR_MESSAGE);
				}
			} finally {
				JOptionPane.setRootFrame(oldFrame);
			}
		} 
		
		frame.validate();
	}
	
	
	
	
	/**
	 * Clears the preview state and detaches the scene: runtimes are unloaded, the layer is set to
	 * -1 and parent, runtime and data source are emptied.
	 */
	private void unloadPreview() {
		if (compressor == null) return;
		
		compressor = null;
		sceneRuntime = null;
		compressedModel = null;
		sourceModel = null;
		
		// sceneId is still null when generation failed before the scene setup, and then no scene
		// entries are touched.
		if (sceneId != null) blackboard.load("CompressionPreviewView:unload",
			"Scene." + sceneId + ".unloadRuntimes=true\n" +
			"Scene." + sceneId + ".layer=-1\n" +
			"Scene." + sceneId + ".parent=\"\"\n" +
			"Scene." + sceneId + ".runtime=\"\"\n" +
			"Scene." + sceneId + ".dataSource=\"\"\n"
		);
		sceneId = null;
	}
	
	
	
	private void generatePreview(ProgressMeter meter) {
		try {
			// Defines a letterbox image centred in the preview display with the size of
			// Image.Letterbox, and a trigger that maps the mouse onto the primary display by
			// adding the letterbox offset: a point (10, 20) with absX 100 and absY 50 becomes
			// (110, 70).
			blackboard.load("CompressionPreviewView:init",
				"Display.Preview.buffer=\"ddd\"\n" +
				"Image.PLetterbox<<\n" +
				"  .parent=\"Display.Preview\"\n" +
				"  .anchor=_C\n" +
				"  .x={Display.Preview.width/2}\n" +
				"  .y={Display.Preview.height/2}\n" +
				"  .width={Image.Letterbox.width}\n" +
				"  .height={Image.Letterbox.height}\n" +
				"  .buffer=\"fff\"\n" +
				">>\n" +
				"Area.PreviewArea.image=\"Image.PLetterbox\"\n" +
				"Area.PreviewArea.boxPick=true\n" +
				"HairTrigger.PreviewMouse.test={Display.Preview.mouseX;Display.Preview.mouseY;Display.Preview.press}\n" +
				"HairTrigger.PreviewMouse.exec={Area.PreviewArea.hover?(\n" + 
				"    Display.Primary.mouseX=Image.PLetterbox.mouseX+Image.Letterbox.absX;\n" + 
				"    Display.Primary.mouseY=Image.PLetterbox.mouseY+Image.Letterbox.absY;\n" + 
				"    Display.Primary.press=Area.PreviewArea.press)\n" +
				"};\n"
			);
			meter.start("Generating preview...", 0.0, 1.0);

			MasterDataSource data = sourceModel.getDataSource();
			// Binary saving is switched off for this serialization and restored in the finally
			// block, even when serialize throws.
			boolean saveBin = data.isSaveBin();
			try {
				data.setSaveBin(false);
				sourceModel.serialize(data);
			} finally {
				data.setSaveBin(saveBin);
			}
			compressedModel = MasterModel.openFromStream(
				data, data.getStream("master.xml"), "");
			compressedModel.getObjects().setCurrentLODStrategy(1);
			compressor = new MasterModelCompressor(compressedModel, data);
			byte[] compressedData = compressor.compress(meter, meter, meter, meter, true);
			// Stops without building a scene; the outer finally reports the interruption.
			if (meter.isInterrupted()) return;
			
			// The size in the title uses integer division, so 5000 bytes shows as 4.
			frame.setTitle(Translator.get(getClass(), "titleSize", 
					Integer.toString(compressedData.length / 1024)));
			ByteArrayInputStream bistr = new ByteArrayInputStream(compressedData);
			
			sceneId = "P3d";
			String contentKey = "Data.CompressedPreview";
			String sceneName = compressor.getSceneQName();
	
			blackboard.load("CompressionPreviewView:generate",
				"Scene." + sceneId + ".unloadRuntimes=false\n" +
				"Scene." + sceneId + ".dataSource=\"" + contentKey + "\"\n" +
				contentKey + ".reset=false\n" +
				compressor.getSceneQName() + ".javaClass\n");
			// The length, the stream wrapping the compressed bytes and the "_OPEN" state make the
			// bytes available as the scene's data source.
			blackboard.setGlobal(
				contentKey + ".contentLength",
				new Double(compressedData.length) );				
			blackboard.setGlobal(
				contentKey + ".stream",
				new MesonInputStream(blackboard, contentKey, bistr, "bytes", true, null, null) );
			blackboard.setGlobal(contentKey + ".state", "_OPEN" );
			// Polls every 200 ms until something else changes the state away from "_OPEN"; an
			// interrupt ends the wait early.
			while ("_OPEN".equals(blackboard.getGlobal(
			contentKey + ".state", String.class))) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) { break; }
			}
			// Only after the data is loaded is the scene attached to the letterbox at layer 1,
			// with its runtime set last.
			blackboard.load("CompressionPreviewView:generate",
				"Scene." + sceneId + "<<\n" +
				".parent=\"Image.PLetterbox\"\n" +
				".view=\"View.3d\"\n" +
				".width={Image.PLetterbox.width}\n" +
				".height={Image.PLetterbox.height}\n" +
				".mipmap=true\n" +
				".antialias={Scene.3d.antialias}\n" +
				".minFPS={Scene.3d.minFPS}\n" +
				".layer=1\n" +
				">>\n" +
				"View." + sceneId + ".smooth=0.0\n" +
				"Shadow.Shadow_" + sceneId + ".alpha=0\n" +
				"Shadow.Shadow_" + sceneId + ".fixed=false\n" +
			"Scene." + sceneId + ".runtime=\"" + sceneName + "\"\n");			
		} catch (Exception e) {
			// Unless the run was interrupted, the error text is passed to the meter, so nothing is
			// rethrown to the caller.
			e.printStackTrace();
			if (!meter.isInterrupted()) {
				meter.message(Translator.get(CompressionPreviewView.class, "msgError", e.toString()), 2);
			}
		} finally {
			if (meter.isInterrupted()) {
				meter.message(Translator.get(CompressionPreviewView.class, "msgInterrupted"), 2);
			}
		}	
	}
	
	
	
	// ----------------------------------------
	// appletContext & appletStub
	// ----------------------------------------
	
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
	
	/**
	 * Neither form opens anything; the request is only printed.
	 */
	public void showDocument(URL url) {
		showDocument(url, "_self");
	}
	
	public void showDocument(URL url, String target) {
		System.out.println("Show Document \"" + url + "\" in window \"" + target + "\"");
	}
	
	public void showStatus(String status) {
		System.out.println(status);
	}
	
	public InputStream getStream(String key) {
		return null;
	}	
	
	public Iterator getStreamKeys() {
		return null;
	}
	
	public void setStream(String key, InputStream stream) {
	}
	
	
	public boolean isActive() {
		return true;
	}
	
	public URL getDocumentBase() {
		try {
			return new URL("file://");
		} catch (MalformedURLException ex) {
			return null;
		}
	}
	
	public URL getCodeBase() {
		return getDocumentBase();
	}
	
	/**
	 * Answers "Preview" for name and mesonName and "Primary" for blackboard; any other parameter
	 * gets null.
	 */
	public String getParameter(String p) {
		     if (p=="name")               return "Preview";
		else if (p=="mesonName")          return "Preview";
		else if (p=="blackboard")         return "Primary";
		else                              return null;
	}
	
	public AppletContext getAppletContext() {
		return this;
	}
	
	public void appletResize(int w, int h) {
	}
	
	
	// ----------------------------------------
	// project callback
	// ----------------------------------------
	
	public void projectChanged(ProjectChangeEvent ev) {
		// A replaced project or changed objects discard the preview, which is rebuilt now only if
		// the frame is showing and otherwise on the next makeVisible.
		int id = ev.getID();
		if (id==ProjectChangeEvent.PROJECT_REPLACED || id==ProjectChangeEvent.OBJECTS_CHANGED) {
			unloadPreview();
			if (frame.isShowing()) refreshPreview();
		} else
		if (id==ProjectChangeEvent.CURRENT_STATE_CHANGED) {
			
		}
	}
	
	
	
	// -------------------------------------------------------------
	// tick(): synchronize sequences and object alpha with the preview
	// -------------------------------------------------------------
	
	private float getFloatGlobal(String obj, String attr) {
		return 
			((Double) blackboard.getGlobal(obj+"."+attr,Double.class)).
				floatValue();
	}
	
	
	
	public void tick() {
		try {
			// Nothing happens until a preview is fully generated.
			if (sourceModel == null || compressedModel == null || sceneId == null) {
				return;
			}
			
			// ignore disabled
			blackboard.setGlobal(
				"Image.PLetterbox.layer",
				isShowing() ? new Double(1) : new Double(-1) );
			
			// The layer is updated first, so a hidden view still moves its letterbox to layer -1.
			if (!isVisible()) return;
			
			String sceneRuntimeName = (String) blackboard.getGlobal(
				"Scene."+sceneId+".runtime",String.class);
			
			// Resolved afresh each tick through the runtime name's javaObject entry; a missing
			// runtime skips the sync.
			sceneRuntime = null;
			if (sceneRuntimeName != null && sceneRuntimeName.length() > 0) {
				sceneRuntime = (SceneRuntime) blackboard.
				getGlobal(sceneRuntimeName+".javaObject",SceneRuntime.class);
			}
			if (sceneRuntime == null) {
				return;
			}
			
			// The source project's runtime is the master and the preview's runtime follows it.
			syncScripts(sourceModel.getSceneRuntime(),sceneRuntime);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Walks both arrays in parallel by index and stops at the first id mismatch: with master [a,
	 * b, c] and slave [a, x], a and its children are synced and the walk then ends. Only alpha is
	 * copied, and the scene is notified only when it changed.
	 */
	private void syncObjects(
		ObjectRuntime[] master,
		ObjectRuntime[] slave,
		SceneRuntime slaveScene
	) {
		if (master==null || slave==null) return;
		
		for(int i=0;i<master.length && i<slave.length;i++) {
			ObjectRuntime mobj = master[i];
			ObjectRuntime sobj = slave[i];
			if (!mobj.id.equals(sobj.id)) return;
			
			if (sobj.alpha != mobj.alpha) {
				sobj.alpha = mobj.alpha;
				slaveScene.currentStateChanged(sobj);
			}
			
			syncObjects(mobj.children,sobj.children,slaveScene);
		}
	}
	
	
	/**
	 * Matches each preview init-script sequence to the first master sequence with the same id and
	 * copies its state, then syncs objects.
	 */
	private void syncScripts(SceneRuntime master, SceneRuntime slave) {
		ScriptRuntime masterInit=master.getInitScript();
		ScriptRuntime slaveInit=slave.getInitScript();
		
		if (masterInit==null || slaveInit==null) return;
		
		if (slaveInit.atSequence!=null) {
			for(int i=0;i<slaveInit.atSequence.length;i++) {
				SequenceRuntime slaveSeq=slaveInit.atSequence[i];
				if (slaveSeq==null) continue;
				
				for(int j=0;j<masterInit.atSequence.length;j++) {
					SequenceRuntime masterSeq=masterInit.atSequence[j];
					if (masterSeq==null) continue;
					
					if (!masterSeq.id.equals(slaveSeq.id)) continue;
					
					float currentP=masterSeq.currentP;
					String currentID=masterSeq.currentID;
					// A new current ID takes precedence over the position; the position is copied
					// on the next tick, once the IDs match.
					if (currentID!=null && !currentID.equals(slaveSeq.currentID)) {
						slaveSeq.setCurrentID(currentID);
					} else 
					if (currentP!=slaveSeq.currentP) {
						slaveSeq.setCurrentP(currentP);
					}
					
					break;
				}
			}
		}
		
		
		syncObjects(master.getObjects(),slave.getObjects(),slave);
	}
}
