/*
 * Connects a master model's scene runtime to a named Meson Blackboard that draws the 3D view and
 * its editing UI. In one direction it writes model data, render settings, lights, hotspot markers,
 * selection highlights and sequence handles into blackboard globals. In the other, script calls to
 * the MasterEditor names registered in the constructor come back through builtIn, which sends them
 * to the listener lists and the 3D interactors. A typical order is construct, then setMasterModel,
 * then the setters; render settings are mirrored in fields so restoreInit can push them again
 * after a checkpoint restore. Each post-render tick moves the 3D hotspot marker with its object
 * and reprojects the 2D dummy hotspots.
 */
package com.brivorio.master.meson;

import com.brivorio.diag.Log;
import com.brivorio.master.MaterialPickListener;
import com.brivorio.master.ResetListener;
import com.brivorio.master.CaptureListener;
import com.brivorio.master.SequenceEditListener;
import com.brivorio.master.VcrCommandListener;
import com.brivorio.master.SequencePickListener;
import com.brivorio.master.SelectionPickListener;
import com.brivorio.master.VcrStateListener;
import com.brivorio.master.interact.Interactor;
import com.brivorio.master.model.AmbientLightModel;
import com.brivorio.master.model.DirectionalLightModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.ViewModel;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.master.runtime.CurrentStateChangeListener;
import com.brivorio.master.runtime.GeometryBuffer;
import com.brivorio.master.runtime.MatMath;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.PixelFilter;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.scene.MesonScene;
import com.brivorio.serialize.XMLSerializable;
import com.brivorio.ui.lightweight.ViewHandler;
import com.brivorio.ui.lightweight.LightingEditorListener;
import com.keypoint.PngEncoder;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Deflater;

/**
 * Registered as the function handler for every MasterEditor name in the constructor, so builtIn
 * gets each of those calls; as a PixelFilter it is the filter put on selected objects to tint
 * them.
 */
public class MesonAdapter implements ViewHandler, LightingEditorListener,
    Gluon, PixelFilter, VcrStateListener, CurrentStateChangeListener {

  /**
   * Views added through trackView; each one is refreshed from the current View.3d globals when the
   * script reports a view change.
   */
  private Vector viewModels = new Vector();
  private Blackboard blackboard;
  /**
   * Blackboard object name under which sceneRuntime is published as "<name>.javaObject"; it gets a
   * new time-based name each time the model is cleared.
   */
  private String runtimeName;
  /**
   * When set, queueMaterialData tries a .jpg, and an optional $mask.jpg, in place of each .png
   * texture.
   */
  private boolean substitutePng;
  private MasterModel masterModel;

  private SceneRuntime sceneRuntime;
  private MasterDataSource dataSource;
  /**
   * The model's object named __HOTSPOT_MARKER_OBJECT, or null when the model has none; every
   * hotspot marker method returns early without it.
   */
  private ObjectRuntime hotspotMarker;
  /**
   * Published as HotSpotRT.HSMarker.location; setMasterModel refills it with six entries: scene
   * runtime or "", object or "", x, y, z, radius.
   */
  private FastVector hotspotLocation = new FastVector(6, 0);

  private Vector tickListeners = new Vector(1);
  private Vector resetListeners = new Vector(1);
  private Vector hsHandleListeners = new Vector(1);
  private Vector unitsListeners = new Vector(1);
  private Vector captureListeners = new Vector(1);
  private Vector selectionListeners = new Vector(1);
  private Vector materialPickListeners = new Vector(1);
  private Vector sequencePickListeners = new Vector(1);
  private Vector sequenceEditListeners = new Vector(1);
  private Vector vcrListeners = new Vector(1);
  private Vector interactors3D = new Vector(1);
  /**
   * Interactor that accepted the last mouse press on an object; mouse drag and release events go
   * only to it.
   */
  private Interactor activeInteractor;

  /**
   * True when each pick replaces the selection; it also stops setSelectionShown from updating
   * highlight filters.
   */
  private boolean singleSelect;
  private boolean allowPrivateSelection;
  private boolean captureVisible;

  /**
   * Blackboard snapshot from checkpointInit; stays null until that is called, and restoreInit only
   * restores when it is set.
   */
  private Object checkpoint;

  /**
   * Selected object IDs as Strings; picks add or remove one ID at a time, and the selection
   * listeners get this live vector.
   */
  private Vector selectedObjects = new Vector(16);
  /**
   * Names of every SequenceHandle global shown so far, so layoutSequences can hide all earlier
   * handles before drawing new ones.
   */
  private Vector sequenceHandles = new Vector(16);
  private Vector sequences = new Vector(16);
  /**
   * Indexes into sequences, -1 meaning none; both are reset by layoutSequences.
   */
  private int pressedSequenceIndex = -1;
  private int hoveredSequenceIndex = -1;

  private static final Double zeroValue = new Double(0.0d);
  private static final Double oneValue = new Double(1.0d);
  private static final Double halfValue = new Double(0.5d);

  /**
   * Dummy hotspot count and flat x,y,z array from setDummyHSMarkers; they are reprojected on every
   * post-render tick.
   */
  private int hsCount = 0;
  private float[] hsXYZ;

  /**
   * Highest number of light-editor slots laid out so far, so updateLights can hide slots left over
   * from a larger earlier light set.
   */
  private int maxDirLights = 0;
  private int maxAmbLights = 0;
  /**
   * Bytes of notfound.gif, sent for any texture the data source cannot supply.
   */
  private byte[] fallbackImage;
  // Copy of certain state settings for reapplication during restoreInit
  private boolean openGL = false;
  private boolean antialias = false;
  private boolean shadow = false;
  private boolean showFps = false;
  private boolean wireFrame = false;
  private String wireFrameColor = "";
  /**
   * Caller's last preView choice, kept before the openGL override so restoreInit replays the
   * request rather than the result.
   */
  boolean backgroundShown;

  /**
   * Uses this class's own resources for ui.txt and notfound.gif.
   */
  public MesonAdapter(String instanceName) {
    this(instanceName, MesonAdapter.class);
  }

  /**
   * Adapters built with the same instance name share one blackboard; a null name means "Primary".
   */
  public MesonAdapter(String instanceName, Class resClass) {
    if (instanceName == null) instanceName = "Primary";
    blackboard = Blackboard.getInstance(instanceName);
    // The raster and scene gluons are installed and the MasterEditor names registered before
    // ui.txt loads, so the script can use both as soon as it runs.
    blackboard.invoke("Meson.gluon", "com.brivorio.meson.raster.RasterGluon");
    blackboard.invoke("Meson.gluon", "com.brivorio.meson.scene.SceneGluon");
    // builtIn compares the primitive name against these literals with ==, so each entry must match
    // its branch there exactly and the blackboard must pass the name back as the same interned
    // string.
    String[] builtins = new String[] {
        "MasterEditor.reset", "MasterEditor.preRenderTick", "MasterEditor.postRenderTick",
        "MasterEditor.viewChanged", "MasterEditor.unitsChanged",
        "MasterEditor.hsHandleDragged", "MasterEditor.setLightDir",
        "MasterEditor.setLightLevel", "MasterEditor.doCapture",
        "MasterEditor.doSelect", "MasterEditor.doMaterialPick", "MasterEditor.showSelected",
        "MasterEditor.showSequences", "MasterEditor.dragSequence",
        "MasterEditor.setCurrentSequence", "MasterEditor.sequencePickEvent",
        "MasterEditor.sequenceEditEvent", "MasterEditor.isAutoKey", "MasterEditor.isKeyModeActive",
        "MasterEditor.drawBackground",
        "MasterEditor.vcrCommand", "MasterEditor.shuttle", "MasterEditor.interactorKeyPressed",
        "MasterEditor.interactorMousePressed", "MasterEditor.interactorMouseReleased",
        "MasterEditor.interactorMouseDragged", "MasterEditor.runRunnable",
    };
    blackboard.registerFunctionHandlers(builtins, this);
    // An IOException from either load is printed and construction goes on; if it happens before
    // loadFallbackImage, fallbackImage stays null.
    try {
      blackboard.invoke("Meson.setCurrentDataSource", "class:" + resClass.getName());
      blackboard.load("Meson UI", resClass.getResourceAsStream("ui.txt"));
      loadFallbackImage(resClass.getResourceAsStream("notfound.gif"));
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Copies the whole stream into memory one byte at a time; the stream is closed even when a read
   * fails.
   */
  private void loadFallbackImage(InputStream gifIn) throws IOException {
    ByteArrayOutputStream gif = new ByteArrayOutputStream(1200);
    int b;
    try {
      while ((b = gifIn.read()) >= 0) {
        gif.write(b);
      }
    } finally {
      gifIn.close();
    }
    fallbackImage = gif.toByteArray();
  }

  /**
   * Only read by queueMaterialData, which runs from setMasterModel, so it must be set before the
   * model is applied to affect that model.
   */
  public void setSubstitutePNG(boolean subPNG) {
    substitutePng = subPNG;
  }
  
  public void setSelectMode(boolean allowMultiple, boolean allowPrivate) {
    singleSelect = !allowMultiple;
    allowPrivateSelection = allowPrivate;
  }

  /**
   * The snapshot covers blackboard state only; the adapter's own fields are restored by
   * reapplySettings instead.
   */
  public void checkpointInit() {
    checkpoint = blackboard.checkpoint();
  }

  /**
   * Sequence lists are emptied together with the restore, and reapplySettings runs even when no
   * checkpoint exists.
   */
  public void restoreInit() {
    if (checkpoint != null) {
      blackboard.restore(checkpoint);
      sequenceHandles.removeAllElements();
      sequences.removeAllElements();
    }
    reapplySettings();
  }

  /**
   * Parse or runtime errors are printed and swallowed, so a caller cannot tell whether the code
   * loaded.
   */
  public void load(String mesonCode) {
    try {
      blackboard.load("MesonAdapter.load", mesonCode);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null when evaluation throws a MesonException; a null, empty or unparseable expression
   * reaches evaluate as "".
   */
  public Object parseAndEvaluate(String expression, Class typeHint) {
    try {
      return blackboard.evaluate(parseAsExpr(expression), typeHint);
    } catch (MesonException me) {
      System.err.println("Error while parsing and evaluating meson expression: '" + expression + "'");
      me.printStackTrace();
      return null;
    }
  }

  /**
   * Wrapping the text in @{ } makes Meson parse it as an expression; any parse exception gives "",
   * the same as empty input.
   */
  public Object parseAsExpr(String expression) {
    if (expression == null || expression.length() == 0) return "";
    try {
      return blackboard.parse("@{"+ expression +"}");
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Return reference to Meson scene.
   */
  public MesonScene getMesonScene() {
    return (MesonScene) blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
  }

  /**
   * Updates the scene to track the given hotspots.
   * @param numHotspots The number of hotspots to track (0 = disable hotspot tracking).
   * @param hsLoc Array of floats, 3 floats per hotspot (x,y,z), of hotspot locations.
   */
  public void setDummyHSMarkers(int numHotspots, float[] hsLoc) {
    // Only stores the values, and the array is not copied; projection happens in
    // updateDummyHotspots on the next post-render tick.
    hsCount = numHotspots;
    hsXYZ = hsLoc;
  }

  /**
   * Clamps the count to whole triples in hsLoc, e.g. 4 requested with 9 floats gives 3. Each point
   * is transformed by cameraTransform and projected with perspective. With width 400, height 300
   * and transform entries 12, 13, 14 of 1, 0.5, 0.5, wh is 400, cx 200 and cy 150, and a
   * transformed point (1, 0.5, 4) lands at x 300, y 100.
   */
  private void updateDummyHotspots(int numHotspots, float[] hsLoc) {
    if (sceneRuntime == null || hotspotMarker == null) return;
    if (hsLoc == null) numHotspots = 0;
    else if (numHotspots * 3 > hsLoc.length)
      numHotspots = hsLoc.length / 3;
    MesonScene scene = (MesonScene)blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
    // Filled with x,y pairs, one per hotspot, and stored as Image.DummyHSHandle.offsets.
    FastVector loc = new FastVector(numHotspots, 0);
    if (numHotspots > 0) {
      float wh = scene.size.width * scene.cameraTransform[12];
      float cx = scene.size.width * scene.cameraTransform[13];
      float cy = scene.size.height * scene.cameraTransform[14];
      float[] xyz = new float[3];
      int li = 0;
      for (int i = 0; i < numHotspots; i++) {
        MatMath.matMul(hsLoc[li + 0], hsLoc[li + 1], hsLoc[li + 2], scene.cameraTransform, xyz, 0);
        float magnify = wh / xyz[2];
        float x = cx + (magnify * xyz[0]);
        // Screen y grows downward, so the projected y is subtracted from the centre.
        float y = cy - (magnify * xyz[1]);
        loc.add(new Double(x));
        loc.add(new Double(y));
        li += 3;
      }
    } else {
      // With no hotspots a "_N", 0 pair is written instead of coordinates.
      loc.add("_N");
      loc.add(new Double(0));
    }
    blackboard.setGlobal("Image.DummyHSHandle.offsets", loc);
  }

  /**
   * The background is refreshed because openGL forces the master colour in
   * updateBackgroundColorFromMaster.
   */
  public void setOpenGL(boolean enabled) {
    blackboard.setGlobal("Applet.Primary.accelerate", enabled ? "true" : "false");
    openGL = enabled;
    updateBackgroundColorFromMaster(backgroundShown);
  }
  
  /**
   * Antialiasing lowers the minimum frame rate from 30 to 3; marking the scene dirty asks for a
   * redraw with the new setting.
   */
  public void setAntialias(boolean enabled) {
    blackboard.setGlobal("Scene.3d.minFPS", new Double(enabled ? 3 : 30));
    blackboard.setGlobal("Scene.3d.antialias", enabled ? "true" : "false");
    blackboard.setGlobal("Scene.3d.dirty", "true");
    antialias = enabled;
  }

  /**
   * Shadow alpha is 0.75 when on and 0 when off.
   */
  public void setShadow(boolean enabled) {
    blackboard.setGlobal("Shadow.Shadow_3d.alpha", enabled ? "0.75" : "0");
    blackboard.setGlobal("Scene.3d.dirty", "true");
    shadow = enabled;
  }
  
  /**
   * Layer 100 shows the FPS image; -1 is the layer value this class uses to hide items.
   */
  public void setFPS(boolean enabled) {
    blackboard.setGlobal("Image.FPS.layer", enabled ? "100" : "-1");
    showFps = enabled;
  }

  /**
   * The fill colour is stored as given, with no check, and is reapplied on restoreInit.
   */
  public void setWireFrame(boolean enabled, String fillColor) {
    blackboard.setGlobal("Scene.3d.drawWireFrame", enabled ? "true" : "false");
    blackboard.setGlobal("Scene.3d.fillWireFrame", fillColor);
    blackboard.setGlobal("Scene.3d.dirty", "true");
    wireFrame = enabled;
    wireFrameColor = fillColor;
  }

  /**
   * value is scene units per millimetre: 254 gives inch 10 and cm 25.4. The GoCM or GoInch trigger
   * then switches the displayed units. These values are not mirrored, so restoreInit does not
   * reapply them.
   */
  public void setDimensions(float value, boolean isMillimeters) {
    blackboard.setGlobal("Scene.3d.inch", new Double(value / 25.4d));
    blackboard.setGlobal("Scene.3d.cm", new Double(value / 10d));
    if (isMillimeters) {
      blackboard.invoke("Trigger.GoCM.exec", "");
    } else {
      blackboard.invoke("Trigger.GoInch.exec", "");
    }
  }

  /**
   * Both lists null hides the lighting editor; otherwise the light slots are laid out before it is
   * shown.
   */
  public void showLightingEditor(Vector ambientLight, Vector directionalLight) {
    if (ambientLight == null && directionalLight == null) {
      blackboard.setGlobal("showLights", "false");
    } else {
      updateLights(ambientLight, directionalLight);
      blackboard.setGlobal("showLights", "true");
    }
  }

  /**
   * Updates the 3D background color in Meson from Master data.
   * The openGL flag is factored in automatically.
   * @param preView True to show the master's background color, otherwise a transparent background.
   */
  public void updateBackgroundColorFromMaster(boolean preView) {
    // openGL forces the model colour. A model with no colour name gives "fff"; with no model, or
    // preView off without openGL, the background becomes "0000".
    backgroundShown = preView;
    if (openGL) preView = true;
    if (preView && masterModel != null) {
      String bkgName = masterModel.getObjects().getBackgroundColor();
      if (bkgName == null || "".equals(bkgName))
        blackboard.setGlobal("backgroundColor", "fff");
      else
        blackboard.setGlobal("backgroundColor", bkgName);
    } else {
      blackboard.setGlobal("backgroundColor", "0000");
    }
  }

  /**
   * Layer 200 puts the camera image above the FPS layer of 100.
   */
  private void updateCaptureLayer() {
    blackboard.setGlobal("Image.Camera.layer", captureVisible ? "200" : "-1");
  }
  
  public void showCapture(boolean doIllustrationCapture) {
    captureVisible = doIllustrationCapture;
    updateCaptureLayer();
  }
  
  /**
   * Enabled only while there is a selection listener; the selection is always cleared, and
   * highlights are switched off when listeners exist.
   */
  private void updateSelectionUI() {
    blackboard.setGlobal("selectionUIEnabled", selectionListeners.size() > 0 ? "true" : "false");
    selectedObjects.removeAllElements();
    if (selectionListeners.size() > 0) {
      setSelectionShown(false);
    }
  }

  /**
   * Each setter writes its fields back with the same values, so calling this repeatedly is
   * harmless; colours from setBackgroundColor are replaced by the model colour here.
   */
  private void reapplySettings() {
    setOpenGL(openGL);
    setAntialias(antialias);
    setShadow(shadow);
    setFPS(showFps);
    setWireFrame(wireFrame, wireFrameColor);
    updateBackgroundColorFromMaster(backgroundShown);
    updateCaptureLayer();
    updateSelectionUI();
  }

  /**
   * Masking to an unsigned long keeps negative ints as eight hex digits, e.g. -1 becomes
   * "0xffffffff" rather than a sign-extended value.
   */
  public void setBackgroundColor(int rgba) {
    blackboard.setGlobal("backgroundColor", "0x"+ Long.toHexString(rgba & 0xffffffffL));
  }

  public void setScriptPreviewMode(boolean enabled) {
    blackboard.setGlobal("scriptPreviewMode", enabled ? "true" : "false");
  }

  public void renderPhoto(String url) {
    MesonScene scene = (MesonScene) blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
    scene.renderPhoto(url);
  }
    
  public void renderLine(String url, float offset, float angleImportance, int maskRgb, int fillARGB) {
    MesonScene scene = (MesonScene) blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
    scene.renderLine(url, offset, angleImportance, maskRgb, fillARGB);
  }
  
  /**
   * Sizes are stored as Doubles, the numeric type this class uses for every blackboard number.
   */
  public void setPreferredSize(int width, int height) {
    blackboard.setGlobals(new Object[]{ "preferredWidth", new Double(width), "preferredHeight", new Double(height) });
  }

  public void setGlobals(Object[] args) {
    blackboard.setGlobals(args);
  }

  /**
   * The script renders the thumbnail, which is then copied onto a fresh width by height image from
   * the blackboard.
   */
  public Image getThumbnail(int width, int height, int bkgndARGB) {
    // The result is drawn at the origin of a new width by height image, so a larger script image
    // is cropped at the right and bottom.
    blackboard.setGlobal("Image.Thumbnail.width", new Double(width));
    blackboard.setGlobal("Image.Thumbnail.height", new Double(height));
    blackboard.setGlobal("Image.Thumbnail.buffer",
        "0x" + Long.toHexString(bkgndARGB & 0xffffffffL));
    Image bigIcon = (Image)blackboard.invoke("getThumbnail", "");
    Image thumb = blackboard.createImage(width, height);
    Graphics g = thumb.getGraphics();
    g.drawImage(bigIcon, 0, 0, null);
    g.dispose();
    return thumb;
  }

  /**
   * Returns null when there is no raster. Otherwise it reads every pixel through getPixel,
   * converts it to premultiplied ARGB and encodes the result as PNG.
   */
  public byte[] getCapture() {
    MesonRaster raster = (MesonRaster)blackboard.getGlobal("Scene.3d.javaRaster", MesonRaster.class);
    if (raster == null) return null;
    Dimension size = new Dimension();
    raster.getSize(size);
    final int width = size.width;
    final int height = size.height;
    int[] image = new int[size.width * size.height];
    // The background is fixed at 0, so bga is 0, bgTransparency is 255 and bgr, bgg and bgb are 0;
    // every blend term below then reduces to the pixel's own values.
    int bg = 0;
    int bga = bg >>> 24;
    int bgTransparency = 255 - bga;
    int bgr = ((bg >> 16) & 0xff) * bga / 255;
    int bgg = ((bg >> 8) & 0xff) * bga / 255;
    int bgb = (bg & 0xff) * bga / 255;
    int ii = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++, ii++) {
        int pxargb = raster.getPixel(x, y);
        // Example: 0x80FF0000 gives pxTransparency 127 and pxa 32640 = 128 * 255. Red then comes
        // out as 128, so the output is 0x80800000.
        int pxTransparency = 255 - (pxargb >>> 24);
        int pxa = 65025 - pxTransparency * bgTransparency;
        int pxr = 255 * (0xff & (pxargb >> 16)) + pxTransparency * bgr;
        int pxg = 255 * (0xff & (pxargb >> 8)) + pxTransparency * bgg;
        int pxb = 255 * (0xff & pxargb) + pxTransparency * bgb;
        // pxa below 255 happens only for a source alpha of 0, which is written as fully
        // transparent black.
        if (pxa < 255) {
          image[ii] = 0x00000000;
        } else {
          // After this division pxa is the source alpha, and each channel becomes alpha * c / 255.
          pxa /= 255;
          image[ii] = (pxa << 24) | ((pxa * pxr / 65025) << 16) | ((pxa * pxg / 65025) << 8) |
              (pxa * pxb / 65025);
        }
      }
    }
    BufferedImage capture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    capture.setRGB(0, 0, width, height, image, 0, width);
    // bga is 0, so an alpha channel is always requested; filter 0 with the best Deflater level
    // trades speed for size.
    PngEncoder encoder = new PngEncoder(capture, bga != 255, 0, Deflater.BEST_COMPRESSION);
    return encoder.pngEncode();
  }
  
  /**
   * Buffers are never reused on this path, so the scene initialises them again.
   */
  public void setMasterModel(MasterModel newModel) {
    setMasterModel(newModel, false);
  }

  public void setMasterModel(MasterModel newModel, boolean reuseBuffers) {
    // The model switch runs inside the blackboard's monitor, so other code locking the same
    // blackboard never sees the fields and globals half updated.
    synchronized (blackboard) {
      sequences.removeAllElements();
      masterModel = newModel;
      if (masterModel != null) {
        sceneRuntime = masterModel.getSceneRuntime();
        dataSource = masterModel.getDataSource();
        hotspotMarker = masterModel.getObjects().getRuntime("__HOTSPOT_MARKER_OBJECT");
        if (hotspotMarker != null) { // Turn off writes to the alpha buffer of the hotspot handle
          // Stops the marker from writing into the alpha buffer, so the handle does not change the
          // scene's coverage.
          hotspotMarker.writeZAlpha = false;
        }
        // The same unit calculation as setDimensions, using the model's millimetre value.
        double mmUnits = masterModel.getObjects().getMillimeter();
        blackboard.setGlobal("Scene.3d.inch", new Double(mmUnits / 25.4d));
        blackboard.setGlobal("Scene.3d.cm", new Double(mmUnits / 10d));
        blackboard.setGlobal("Scene.3d.sphericalNormalEffect",
            new Double(masterModel.getObjects().getSphericalNormalEffect()));
        blackboard.setGlobal("Scene.3d.betaPassCount",
            new Double(masterModel.getObjects().getBetaPassCount()));
        // Material image changes then reach currentStateChanged, which queues their bytes.
        sceneRuntime.addCurrentStateChangeListener(this);
      } else {
        sceneRuntime = null;
        dataSource = null;
        hotspotMarker = null;
      }
      // "true" asks the scene to skip its next initialisation, keeping the old buffers.
      blackboard.setGlobal("Scene.3d.skipNextInit", reuseBuffers ? "true" : "false");
      // The marker location starts empty with zero coordinates until a hotspot is set.
      hotspotLocation.clear();
      hotspotLocation.add(sceneRuntime == null ? (Object) "" : sceneRuntime);
      hotspotLocation.add(""); hotspotLocation.add(new Double(0.0)); hotspotLocation.add(new Double(0.0));
      hotspotLocation.add(new Double(0.0)); hotspotLocation.add(new Double(0.0));
      applyMasterModel();
    }
  }

  /**
   * Blocks until all textures on current scene have been loaded.
   */
  public void waitForAllTextures() {
    // Polls every 100 ms; returns at once with no scene, or early if the thread is interrupted.
    MesonScene scene = (MesonScene)blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
    if (scene == null) return;
    while (! scene.checkTexturesLoaded()) {
      try { Thread.sleep(100); } catch (InterruptedException ie) { return; }
    }
  }

  public void hideHotspotMarker() {
    // Clearing the flag before the null check keeps post-render ticks from bringing a hidden
    // marker back.
    hotspotActive = false;
    if (hotspotMarker == null) return;
    hotspotMarker.setAlpha(0);
    hotspotLocation.add(1, "");
    blackboard.setGlobal("HotSpotRT.HSMarker.location", hotspotLocation);
    blackboard.setGlobal("HSHandle.3d_HSMarker.helpMode", "false");
    blackboard.setGlobal("HSHandle.3d_HSMarker.visible", "false");
    sceneRuntime.currentStateChanged(hotspotMarker);
  }

  public void setHotspotMarker2D(int x, int y) {
    // The 3D marker is hidden, and the handle is drawn in help mode at the screen point instead.
    hotspotActive = false;
    if (hotspotMarker == null) return;
    hotspotMarker.setAlpha(0);
    hotspotLocation.add(1, "");
    blackboard.setGlobal("HotSpotRT.HSMarker.location", hotspotLocation);
    blackboard.setGlobal("HSHandle.3d_HSMarker.helpMode", "true");
    blackboard.setGlobal("HSHandle.3d_HSMarker.x", new Double(x));
    blackboard.setGlobal("HSHandle.3d_HSMarker.y", new Double(y));
    blackboard.setGlobal("HSHandle.3d_HSMarker.visible", "true");
    sceneRuntime.currentStateChanged(hotspotMarker);
  }

  private ObjectRuntime hotspotObject;
  private float hotspotX;
  private float hotspotY;
  private float hotspotZ;
  private float hotspotRadius;
  private boolean hotspotActive = false; // Whether the 3D marker follows its object after each render.
  private float[] lastWorld4x3 = new float[12];
  private boolean selectionShown = false;

  /**
   * Stores the arguments first so firePostRenderTick can replay this call when the object moves.
   * It stays inactive with no marker or runtime, or when the object has no geometry slot (index
   * below 0). A null object means x, y, z are already world coordinates.
   */
  public void setHotspotMarker3D(ObjectRuntime object, float x, float y, float z, float radius) {
    hotspotObject = object;
    hotspotX = x;
    hotspotY = y;
    hotspotZ = z;
    hotspotRadius = radius;
    hotspotActive = false;
    if (hotspotMarker == null || sceneRuntime == null || (object != null && object.index < 0)) {
      return;
    }
    hotspotActive = true;
    MesonScene scene = (MesonScene) blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
    if (scene == null) return;
    // A local array, separate from the hsXYZ field used for dummy hotspots.
    float[] hsXYZ = new float[] { x, y, z };
    if (object != null) {
      // Object-local to world, using the object's matrix from the scene's geometry buffer.
      MatMath.matMul(x, y, z, scene.getGeometryBuffer().world4x3[object.index], hsXYZ, 0);
    }
    // Convert hsXYZ coordinate from world to scene local coordinate
    MatMath.matMulInverse(hsXYZ[0], hsXYZ[1], hsXYZ[2], sceneRuntime.getCurrent4x3(), hsXYZ, 0);
    hotspotMarker.setPosition(hsXYZ[0], hsXYZ[1], hsXYZ[2]);
    // A radius of 0 or less makes the marker invisible while still moving it.
    hotspotMarker.scale = radius;
    hotspotMarker.setAlpha(radius > 0 ? 1 : 0);
    hotspotLocation.add(1, object == null ? (Object) "" : object);
    hotspotLocation.add(2, new Double(x));
    hotspotLocation.add(3, new Double(y));
    hotspotLocation.add(4, new Double(z));
    // The published radius is at least 0.1, so 0.02 becomes 0.1; the marker scale keeps the exact
    // value.
    hotspotLocation.add(5, new Double(radius > 0.1f ? radius : 0.1f));
    blackboard.setGlobal("HotSpotRT.HSMarker.location", hotspotLocation);
    blackboard.setGlobal("HSHandle.3d_HSMarker.helpMode", "false");
    sceneRuntime.currentStateChanged(hotspotMarker);
  }

  /**
   * Returns the given properties with each key that has no dot prefixed by "prefix" (if non-null).
   */
  private Hashtable prefixProperties(String prefix, Hashtable props) {
    // Keys must be Strings. With prefix "HSPopupProperties", "color" becomes
    // "HSPopupProperties.color" while "Image.X.y" stays unchanged. A null prefix returns the
    // caller's table itself.
    if (prefix == null) return props;
    Hashtable result = new Hashtable();

    // Add properties as "prefix.propertyName"
    for (Enumeration e = props.keys(); e.hasMoreElements();) {
      String key = (String)e.nextElement();
      Object propValue = props.get(key);
      if (key.indexOf(".") < 0) key = prefix + "." + key;
      result.put(key, propValue);
    }
    return result;
  }
  
  /**
   * Sets the properties used by the hotspot popup, prefixed with "HSPopupProperties".
   */
  public Hashtable setHSPopupProperties(Hashtable propertyMap) {
    // Returns the prefixed copy that was queued.
    return setProperties("HSPopupProperties", propertyMap);
  }

  /**
   * Sets the properties used by the hotspot popup (see setProperties(prefix, properties) for details).
   * If rebuildNow is set, the popup text is also rebuilt.
   */
  public Hashtable setHSPopupProperties(Hashtable propertyMap, boolean rebuildNow) {
    // Writes into the caller's map; the rebuild key has a dot, so it is queued without the prefix.
    if (rebuildNow) propertyMap.put("Image.HSPopupText.rebuild", "true");
    return setProperties("HSPopupProperties", propertyMap);
  }

  /**
   * Sets properties from the given map. The "prefix" can be null, or can be
   * something like "HSPopupProperties".
   */
  public Hashtable setProperties(String prefix, Hashtable propertyMap) {
    Hashtable properties = prefixProperties(prefix, propertyMap);
    setProperties(properties);
    return properties;
  }

  /**
   * Sets all of the Meson properties from a property map.
   * The properties should include the fully qualified Meson
   * object names -- eg, "Image.HotSpotHandles.helpTextList"
   */
  public void setProperties(Hashtable propertyMap) {
    // Each entry becomes a key and value pair in one queued batch, so the array holds twice the
    // entry count.
    int size = propertyMap.size() * 2;
    Object[] assignments = new Object[size];
    int pairCount = 0;
    for (Enumeration e = propertyMap.keys(); e.hasMoreElements();) {
      String key = e.nextElement().toString();
      Object mesonValue = propertyMap.get(key);
      // Null becomes "". A string wrapped in braces is parsed as Meson code, other strings are
      // interned, and other types pass through unchanged.
      if (mesonValue == null) mesonValue = "";
      else if (mesonValue instanceof String) {
        String stringVal = (String)mesonValue;
        if (stringVal.startsWith("{") && stringVal.endsWith("}")) {
          try {
            // On a parse failure the raw brace string is queued as it was.
            mesonValue = blackboard.parse(stringVal);
          } catch (MesonException mex) {
            mex.printStackTrace();
          }
        } else
          mesonValue = stringVal.intern();
      }
      assignments[pairCount] = key;
      assignments[pairCount + 1] = mesonValue;
      pairCount += 2;
    }
    blackboard.queueAssignments(assignments);
  }

  public void setProperty(String fullPath, String mesonString) {
    // Null becomes ""; a brace-wrapped value is parsed, and the original string is kept if parsing
    // fails.
    if (mesonString == null) mesonString = "";
    else if (!mesonString.equals("") && mesonString.startsWith("{") && mesonString.endsWith("}")) {
        try {
          mesonString = (String)blackboard.parse(mesonString);
        } catch (MesonException mex) {
          mex.printStackTrace();
        }
    }
    Object[] assignments = new Object[] { fullPath, mesonString };
    blackboard.queueAssignments(assignments);
  }

  /**
   * Called with the monitor held by setMasterModel. The sequence list is cleared first because it
   * refers to the previous model.
   */
  private void applyMasterModel() {
    sequences.removeAllElements();
    // With no model, the scene unloads its runtimes, the old runtime name is unpublished, and a
    // new name is made for the next model. Passing null lights hides every light slot.
    if (sceneRuntime == null) {
      blackboard.setGlobal("Scene.3d.unloadRuntimes", "true");
      blackboard.setGlobal("Scene.3d.runtime", "");
      if (runtimeName != null) blackboard.setGlobal(runtimeName +".javaObject", "");
      runtimeName = "SRTStub"+ Long.toHexString(System.currentTimeMillis());
      updateLights((Vector)null, (Vector)null);
    } else {
      if (runtimeName == null) runtimeName = "SRTStub"+ Long.toHexString(System.currentTimeMillis());
      blackboard.setGlobal("Scene.3d.unloadRuntimes", "false");
      blackboard.setGlobal("Scene.3d.runtime", runtimeName);
      // For ZIP data, or when texture loads are not deferred, every material image is pushed as
      // bytes under Data.FromMaster; otherwise the scene loads textures from the base URL.
      if (dataSource.isFromZIP() || blackboard.getGlobal("deferTextureLoads", String.class) != "true") {
        blackboard.setGlobal("Scene.3d.dataSource", "Data.FromMaster");
        MaterialRuntime[] materials = sceneRuntime.getMaterials();
        for (int i = 0; i < materials.length; i++) queueMaterialData(materials[i]);
      } else {
        blackboard.setGlobal("Scene.3d.dataSource", dataSource.getBaseURL().toString());
      }
      blackboard.setGlobal(runtimeName +".javaObject", sceneRuntime);
      // Each newly applied model starts in inch units, whatever was shown before.
      blackboard.invoke("Trigger.GoInch.exec", "");
      updateLights(masterModel.getObjects().getAmbientLight(), masterModel.getObjects().getDirectionalLight());
      sceneRuntime.currentStateChanged(new ObjectRuntime[0]);
    }
  }
  
  /**
   * Slots are numbered from 0 in list order, e.g. AmbLt0, AmbLt1. Without a runtime both counts
   * stay 0, so every slot used before is hidden.
   */
  private void updateLights(Vector ambientLight, Vector directionalLight) {
    int alCnt=0, dlCnt=0;
    if (sceneRuntime != null) {
      blackboard.invoke("initLightLayout", "");
      if (ambientLight != null) {
        for (Enumeration i=ambientLight.elements(); i.hasMoreElements();) {
          AmbientLightModel am = (AmbientLightModel)i.nextElement();
          String name = "AmbLightEdit.AmbLt" + alCnt;
          blackboard.setGlobal(name +".id", am.getID().intern());
          blackboard.setGlobal(name +".level", new Double(am.getIntensity()));
          blackboard.invoke(name +".layout", "");
          alCnt++;
        }
      }
      if (directionalLight != null) {
        for (Enumeration i=directionalLight.elements(); i.hasMoreElements();) {
          DirectionalLightModel dm = (DirectionalLightModel)i.nextElement();
          String name = "DirLightEdit.DirLt" + dlCnt;
          blackboard.setGlobal(name +".id", dm.getID().intern());
          blackboard.setGlobal(name +".dx", new Double(dm.getX()));
          blackboard.setGlobal(name +".dy", new Double(dm.getY()));
          blackboard.setGlobal(name +".dz", new Double(dm.getZ()));
          blackboard.setGlobal(name +".level", new Double(dm.getIntensity()));
          blackboard.invoke(name +".layout", "");
          dlCnt++;
        }
      }
    }
    // If 3 directional slots were used before and 1 is used now, DirLt1 and DirLt2 get layer -1
    // and the maximum stays 3.
    for (int i=alCnt; i<maxAmbLights; i++) {
      blackboard.setGlobal("AmbLightEdit.AmbLt" +i+ ".layer", new Double(-1));
    }
    if (alCnt > maxAmbLights) {
      maxAmbLights = alCnt;
    }
    for (int i=dlCnt; i<maxDirLights; i++) {
      blackboard.setGlobal("DirLightEdit.DirLt" +i+ ".layer", new Double(-1));
    }
    if (dlCnt > maxDirLights) {
      maxDirLights = dlCnt;
    }
  }
  
  /**
   * Changes material.image when a substitute is found, then recurses into alternate materials, so
   * the whole tree is queued.
   */
  private void queueMaterialData(MaterialRuntime material) {

    if (material.image != null && material.image.length() > 0) {
      // For "wood.png" it looks for "wood.jpg"; if that exists the image becomes "wood.jpg", or
      // "wood.jpg@wood$mask.jpg" when the mask exists too. With no jpg the png is queued as usual.
      if (substitutePng && material.image.toUpperCase().endsWith(".PNG")) {
        String imageBaseName = material.image.substring(0, material.image.length() - 4);
        String jpg = imageBaseName + ".jpg";
        String jpgmask = imageBaseName + "$mask.jpg";
        byte[] picture = dataSource.getBytes(jpg);

        if (picture != null) {
          material.image = jpg;
          // Substitute images are set directly, while ordinary files go through the assignment
          // queue.
          blackboard.setGlobal("Data.FromMaster." + jpg, picture);
          picture = dataSource.getBytes(jpgmask);
          if (picture != null) {
            material.image = jpg + "@" + jpgmask;
            blackboard.setGlobal("Data.FromMaster." + jpgmask, picture);
          }
        } else {
          queueDataFile(material.image);
        }
      } else
        queueDataFile(material.image);
    }
    if (material.alternateMaterials == null) return;
    for (int i = 0; i < material.alternateMaterials.length; i++) {
      queueMaterialData(material.alternateMaterials[i]);
    }
  }

  private void queueDataFile(String imageFileName) {
    // Names containing '@' are jpg and mask pairs already stored by queueMaterialData.
    if (imageFileName.indexOf('@') != -1) return;
    byte[] materialBytes = dataSource.getBytes(imageFileName);
    // A missing file gets the notfound image, so the scene always receives some bytes for the
    // name.
    if (materialBytes == null) materialBytes = fallbackImage;
    blackboard.queueAssignment("Data.FromMaster." + imageFileName, materialBytes);
  }
  
  /**
   * Each tracked view takes the current View.3d values and is then made current.
   */
  private void notifyViewChanged() {
    for (Enumeration e=viewModels.elements(); e.hasMoreElements();) {
      ViewModel vm = (ViewModel)e.nextElement();
      applyCurrentToView(vm);
      vm.setCurrent();
    }
  }
  
  /**
   * out0 receives the world point and out1 the model point, in the order listeners expect; o is
   * null when nothing is under the point.
   */
  private void dragHotspotHandle(int x, int y) {
    MesonScene scene = (MesonScene) blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
    if (scene == null) return;
    float[] out0 = new float[] { 0, 0, 0 };
    float[] out1 = new float[] { 0, 0, 0 };
    ObjectRuntime o = scene.pickObject(x, y, out0, out1);
    for (Enumeration e=hsHandleListeners.elements(); e.hasMoreElements();) {
      ((HotspotHandleListener)e.nextElement()).hsHandleMoved(x, y, o, out0, out1);
    }
  }
  
  public void unitsChanged(String label, float multiplier) {
    for (Enumeration e=unitsListeners.elements(); e.hasMoreElements();) {
      ((UnitsChangeListener)e.nextElement()).unitsChanged(label, multiplier);
    }
  }

  private float getViewFloat(String varname) {
    // Assumes every View.3d value is a Double; a missing value throws.
    return ((Double)blackboard.getGlobal("View.3d."+varname, Double.class)).floatValue();
  }

  public ViewModel createView(XMLSerializable parent, boolean wantCurrent) {
    // Returns null when no model is set; otherwise the new view starts from the current camera.
    if (masterModel == null) return null;
    ViewModel vm = masterModel.getViews().createView(parent, wantCurrent);
    applyCurrentToView(vm);
    return vm;
  }
  
  public void applyCurrentToView(ViewModel vm) {
    // The fourteen View.3d values are read in the parameter order setParams takes.
    vm.setParams(getViewFloat("desiredTheta"), getViewFloat("desiredPhi"),
        getViewFloat("desiredCx"), getViewFloat("desiredCy"), getViewFloat("aspect"),
        getViewFloat("fov"), getViewFloat("dist"), getViewFloat("x"),
        getViewFloat("y"), getViewFloat("z"), getViewFloat("minPhi"),
        getViewFloat("maxPhi"), getViewFloat("minFOV"), getViewFloat("maxFOV"));
  }
  
  public void trackView(ViewModel vm, boolean track) {
    // Removing first keeps each view listed once; track false only removes it.
    viewModels.removeElement(vm);
    if (track)
      viewModels.addElement(vm);
  }
  
  private void setLightDirection(String ID, float x, float y, float z) {
    // Every light with a matching ID is updated and its runtime notified; a model must be set.
    for (Enumeration e=masterModel.getObjects().getDirectionalLight().elements(); e.hasMoreElements();) {
      DirectionalLightModel light = (DirectionalLightModel)e.nextElement();
      if (light.getID().equals(ID)) {
        light.setDirection(x, y, z);
        sceneRuntime.currentStateChanged(light.getRuntime());
      }
    }
  }
  
  private void setLightIntensity(String ID, float level) {
    // The same level callback serves both light kinds, so both lists are searched by ID.
    for (Enumeration e=masterModel.getObjects().getDirectionalLight().elements(); e.hasMoreElements();) {
      DirectionalLightModel light = (DirectionalLightModel)e.nextElement();
      if (light.getID().equals(ID)) {
        light.setIntensity(level);
        sceneRuntime.currentStateChanged(light.getRuntime());
      }
    }
    for (Enumeration e=masterModel.getObjects().getAmbientLight().elements(); e.hasMoreElements();) {
      AmbientLightModel light = (AmbientLightModel)e.nextElement();
      if (light.getID().equals(ID)) {
        light.setIntensity(level);
        sceneRuntime.currentStateChanged(light.getRuntime());
      }
    }
  }
  
  public void init(Blackboard blackboard) {
    // No-op
  }
  
  public void reinit(Blackboard blackboard) {
    // No-op
  }
  
  public void destroy(Blackboard blackboard) {
    // No-op
  }
  
  public void restoring(Blackboard blackboard) {
    // No-op
  }
  
  public Object builtIn(Blackboard blackboard, String primitive) throws MesonException {
    // Calls that return nothing give ""; query calls return the strings "true" or "false". Names
    // and flag values are compared by identity, so only interned strings match.
    Object result = "";
    if (primitive == "MasterEditor.reset") {
      fireReset();
    } else if (primitive == "MasterEditor.preRenderTick") {
      firePreRenderTick();
    } else if (primitive == "MasterEditor.postRenderTick") {
      firePostRenderTick();
    } else if (primitive == "MasterEditor.runRunnable") {
      // The Runnable queued by invokeLater comes back here as the local "arg".
      Runnable r = (Runnable) blackboard.getLocal("arg", null);
      r.run();
    } else if (primitive == "MasterEditor.viewChanged") {
      notifyViewChanged();
    } else if (primitive == "MasterEditor.hsHandleDragged") {
      dragHotspotHandle( ((Double)blackboard.getLocal("x",Double.class)).intValue(), ((Double)blackboard.getLocal("y", Double.class)).intValue() );
    } else if (primitive == "MasterEditor.unitsChanged") {
      unitsChanged((String)blackboard.getLocal("label", String.class), ((Double)blackboard.getLocal("mul", Double.class)).floatValue());
    } else if (primitive == "MasterEditor.setLightDir") {
      setLightDirection((String)blackboard.getLocal("id", String.class), ((Double)blackboard.getLocal("x", Double.class)).floatValue(), ((Double)blackboard.getLocal("y", Double.class)).floatValue(), ((Double)blackboard.getLocal("z", Double.class)).floatValue());
    } else if (primitive == "MasterEditor.setLightLevel") {
      setLightIntensity((String)blackboard.getLocal("id", String.class), ((Double)blackboard.getLocal("level", Double.class)).floatValue());
    } else if (primitive == "MasterEditor.doCapture") {
      fireCapture();
    } else if (primitive == "MasterEditor.doSelect") {
      selectObjectAt(((Double) blackboard.getLocal("x", Double.class)).intValue(), ((Double) blackboard.getLocal("y", Double.class)).intValue());
    } else if (primitive == "MasterEditor.doMaterialPick") {
      // Material picks are skipped entirely while nobody is listening.
      if (materialPickListeners.size() > 0)
        pickMaterialAt(((Double) blackboard.getLocal("x", Double.class)).intValue(), ((Double) blackboard.getLocal("y", Double.class)).intValue());
    } else if (primitive == "MasterEditor.showSelected") {
      setSelectionShown(blackboard.getLocal("arg", String.class) == "true");
    } else if (primitive == "MasterEditor.showSequences") {
      layoutSequences(((Double) blackboard.getLocal("x", Double.class)).intValue(), ((Double) blackboard.getLocal("y", Double.class)).intValue());
    } else if (primitive == "MasterEditor.dragSequence") {
      dragSequence(((Double) blackboard.getLocal("x", Double.class)).intValue(), ((Double) blackboard.getLocal("y", Double.class)).intValue(), blackboard.getLocal("press", String.class) == "true");
    } else if (primitive == "MasterEditor.setCurrentSequence") {
      setSequenceWaypoint((String) blackboard.getLocal("arg", String.class));
    } else if (primitive == "MasterEditor.sequencePickEvent") {
      String seqID = (String) blackboard.getLocal("arg", String.class);
      for (Enumeration e = sequencePickListeners.elements(); e.hasMoreElements();) 
        ((SequencePickListener) e.nextElement()).sequencePicked(seqID);
    } else if (primitive == "MasterEditor.sequenceEditEvent") {
      String seqID = (String) blackboard.getLocal("seq", String.class);
      boolean noAutoKey = blackboard.getLocal("noAutoKey", String.class) == "true";
      for (Enumeration e = sequenceEditListeners.elements(); e.hasMoreElements();) 
        ((SequenceEditListener) e.nextElement()).sequenceEdited(seqID, noAutoKey);
    } else if (primitive == "MasterEditor.isAutoKey") {
      // Stops at the first listener reporting true; with no listeners the answer is "false".
      boolean activeMode = false;
      for (Enumeration e = sequenceEditListeners.elements(); e.hasMoreElements() && !activeMode;) 
        activeMode = ((SequenceEditListener) e.nextElement()).isAutoKey();
      result = activeMode ? "true" : "false"; 
    } else if (primitive == "MasterEditor.isKeyModeActive") {
      boolean activeMode = false;
      for (Enumeration e = sequenceEditListeners.elements(); e.hasMoreElements() && !activeMode;) 
        activeMode = ((SequenceEditListener) e.nextElement()).isKeyModeActive();
      result = activeMode ? "true" : "false"; 
    } else if (primitive == "MasterEditor.drawBackground") {
      MesonRaster raster = (MesonRaster) blackboard.getLocal("raster", MesonRaster.class);
      boolean small = blackboard.getLocal("small", String.class) == "true";
      drawBackgroundChecker(raster, small);
    } else if (primitive == "MasterEditor.vcrCommand") {
      String cmd = (String)blackboard.getLocal("arg", String.class);
      // The "capture" command goes to the capture listeners instead of the VCR listeners.
      if (cmd == "capture") { 
        fireCapture();
      } else {
        for (Enumeration e = vcrListeners.elements(); e.hasMoreElements();)
          ((VcrCommandListener) e.nextElement()).vcrCommand(cmd);
      }
    } else if (primitive == "MasterEditor.shuttle") {
      Double dir = (Double) blackboard.getLocal("arg", Double.class);
      for (Enumeration e = vcrListeners.elements(); e.hasMoreElements();)
        ((VcrCommandListener) e.nextElement()).vcrShuttle(dir.floatValue());
    } else if (primitive == "MasterEditor.interactorKeyPressed") {
      // Returns "true" only when an interactor consumes the key. The scene's key names are turned
      // into AWT arrow key codes; other keys are logged and refused.
      result = "false";
      MesonScene scene = (MesonScene) blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
      if (interactors3D.size() == 0 || scene == null) return result;
      boolean ctrlDown = "true" == (String) blackboard.getLocal("ctrl", String.class);
      boolean metaDown = "true" == (String) blackboard.getLocal("meta", String.class);
      boolean shiftDown = "true" == (String) blackboard.getLocal("shift", String.class);
      String keyName = (String) blackboard.getLocal("key", String.class);
      int vkeyCode = 0;
      if ("_LEFT".equals(keyName)) vkeyCode = KeyEvent.VK_LEFT;
      else if ("_RIGHT".equals(keyName)) vkeyCode = KeyEvent.VK_RIGHT;
      else if ("_UP".equals(keyName)) vkeyCode = KeyEvent.VK_UP;
      else if ("_DOWN".equals(keyName)) vkeyCode = KeyEvent.VK_DOWN;
      else {
        System.err.println("Unrecognized keystroke: '"+ keyName +"'");
        return result;
      }
      // The modifier flags are rebuilt as an AWT modifier mask for the interactors.
      int modifiers = (metaDown ? InputEvent.META_MASK : 0)
        | (ctrlDown ? InputEvent.CTRL_MASK : 0)
        | (shiftDown ? InputEvent.SHIFT_MASK : 0);
      // Interactors are asked in the order they were added; an exception from one is printed and
      // the next is tried.
      for (Enumeration e = interactors3D.elements(); e.hasMoreElements();) {
        Interactor intr = (Interactor)e.nextElement();
        try {
          if (intr.keyPressed(vkeyCode, modifiers, scene.cameraTransform, scene.size.width, scene.size.height)) {
            result = "true";
            return result;
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } else if (primitive == "MasterEditor.interactorMousePressed") {
      result = "false";
      MesonScene scene = (MesonScene) blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
      if (interactors3D.size() == 0 || scene == null) return result;
      Double dx = (Double) blackboard.getLocal("x", Double.class);
      Double dy = (Double) blackboard.getLocal("y", Double.class);
      int x = dx.intValue();
      int y = dy.intValue();
      float[] worldXYZ = { 0, 0, 0 };
      float[] modelXYZ = { 0, 0, 0 };
      ObjectRuntime obj = scene.pickObject(x, y, worldXYZ, modelXYZ);
      // Presses that hit no object are never passed to interactors.
      if (obj == null) return result;
      for (Enumeration e = interactors3D.elements(); e.hasMoreElements();) {
        Interactor intr = (Interactor)e.nextElement();
        try {
          if (intr.mousePressed(obj.id, x, y, worldXYZ, modelXYZ,
              scene.cameraTransform, scene.size.width, scene.size.height)) {
            // The first interactor that accepts the press receives the later drag and release
            // events.
            activeInteractor = intr;
            result = "true";
            return result;
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } else if (primitive == "MasterEditor.interactorMouseReleased") {
      if (activeInteractor == null) return result;
      Double dx = (Double) blackboard.getLocal("x", Double.class);
      Double dy = (Double) blackboard.getLocal("y", Double.class);
      try {
        activeInteractor.mouseReleased(dx.intValue(), dy.intValue());
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else if (primitive == "MasterEditor.interactorMouseDragged") {
      if (activeInteractor == null) return result;
      // Drags read the locals dx and dy, while releases read x and y.
      Double dx = (Double) blackboard.getLocal("dx", Double.class);
      Double dy = (Double) blackboard.getLocal("dy", Double.class);
      try {
        activeInteractor.mouseDragged(dx.intValue(), dy.intValue());
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return result;
  }
  
  public void invokeLater(Runnable runnable) {
    // The runnable is sent with the name MasterEditor.runRunnable, whose branch in builtIn takes
    // it from "arg" and runs it at the next paint.
    blackboard.invoke("Display.Primary.invokeNextPaint", new Object[] { "  (".toCharArray(), "MasterEditor.runRunnable", runnable });
  }

  public void addInteractor3D(Interactor interactor) {
    if (interactor == null) return;
    // Removing before adding keeps the interactor listed once and moves it to the end of the
    // order.
    interactors3D.removeElement(interactor);
    interactors3D.addElement(interactor);
    if (interactors3D.size() > 0) {
      blackboard.setGlobal("Scene.3d.intEnabled", "true");
    }
  }

  public void removeInteractor3D(Interactor interactor) {
    if (interactor == null) return;
    interactors3D.removeElement(interactor);
    // Interaction is turned off in the scene only when the last interactor is removed.
    if (interactors3D.size() == 0) {
      blackboard.setGlobal("Scene.3d.intEnabled", "false");
    }
  }

  public void addTickListener(TickListener listener) {
    // Remove then add keeps each listener listed once and moves a re-added one to the end; the
    // other add methods follow the same pattern.
    tickListeners.removeElement(listener);
    tickListeners.addElement(listener);
  }
  
  public void addHSHandleListener(HotspotHandleListener listener) {
    hsHandleListeners.removeElement(listener);
    hsHandleListeners.addElement(listener);
  }
  
  public void addUnitsChangeListener(UnitsChangeListener listener) {
    unitsListeners.removeElement(listener);
    unitsListeners.addElement(listener);
    // The new listener gets the current units right away; unitsMul must already hold a Double.
    listener.unitsChanged(getUnitsLabel(), getUnitsMultiplier());
  }
  
  public void addResetListener(ResetListener listener) {
    resetListeners.removeElement(listener);
    resetListeners.addElement(listener);
  }

  public void addCaptureListener(CaptureListener listener) {
    captureListeners.removeElement(listener);
    captureListeners.addElement(listener);
  }   

  public void clearCaptureListeners() {
    // captureVisible is not changed, so the camera layer keeps its visibility.
    captureListeners.removeAllElements();
    updateCaptureLayer();
  }   

  public void addSelectionListener(SelectionPickListener listener) {
    selectionListeners.removeElement(listener);
    selectionListeners.addElement(listener);
    // Adding a selection listener turns on the selection UI and clears the current selection.
    updateSelectionUI();
  }   

  public void addMaterialPickListener(MaterialPickListener listener) {
    materialPickListeners.removeElement(listener);
    materialPickListeners.addElement(listener);
  }
  
  public void setSelectedObjects(Vector selectedIDs) {
    // Stores a copy of the caller's vector and refreshes the highlights; the elements must be ID
    // Strings.
    selectedObjects = (Vector) selectedIDs.clone();
    setSelectionShown(selectionShown);
  }

  public void addSequencePickListener(SequencePickListener listener) {
    sequencePickListeners.removeElement(listener);
    sequencePickListeners.addElement(listener);
  }   

  public void addSequenceEditListener(SequenceEditListener listener) {
    sequenceEditListeners.removeElement(listener);
    sequenceEditListeners.addElement(listener);
  }   

  public void addVCRCommandListener(VcrCommandListener listener) {
    vcrListeners.removeElement(listener);
    vcrListeners.addElement(listener);
  }   

  private void firePreRenderTick() {
    for (Enumeration e = tickListeners.elements(); e.hasMoreElements();) {
      ((TickListener) e.nextElement()).tick();  
    }
  }

  /**
   * The marker moves only when the object's world matrix differs from the copy kept from the last
   * tick. The first tick after activation compares against the stored copy, so a change is seen
   * then if the matrix differs. Dummy hotspots are reprojected on every tick.
   */
  private void firePostRenderTick() {
    if (hotspotActive) {
      boolean dirty = false;
      MesonScene scene = (MesonScene) blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
      if (scene != null && hotspotObject != null && hotspotObject.index >= 0) {
        float[] new4x3 = scene.getGeometryBuffer().world4x3[hotspotObject.index];
        for (int i = 0; i < 12; i++) {
          // The loop keeps copying after a difference is found, so lastWorld4x3 always holds all
          // 12 current values.
          dirty = dirty || lastWorld4x3[i] != new4x3[i];
          lastWorld4x3[i] = new4x3[i];
        }
      }
      if (dirty) {
        setHotspotMarker3D(hotspotObject, hotspotX, hotspotY, hotspotZ, hotspotRadius);
      }
    }
    updateDummyHotspots(hsCount, hsXYZ);
  }

  public GeometryBuffer getGeometryBuffer() {
    MesonScene scene = (MesonScene) blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
    // Null when no scene has been created yet.
    if (scene == null) return null;
    return scene.getGeometryBuffer();
  }

  private void fireReset() {
    for (Enumeration e = resetListeners.elements(); e.hasMoreElements();) {
      ((ResetListener) e.nextElement()).resetPressed();
    }
  }

  private void fireCapture() {
    for (Enumeration e = captureListeners.elements(); e.hasMoreElements();) {
      ((CaptureListener) e.nextElement()).doCapture();
    }
  } 
  
  /**
   * Tints a premultiplied ARGB pixel to highlight selected objects.
   */
  public int filter(int argb) {
    // For premultiplied input each channel lies between its value and alpha. Red keeps 80% of its
    // distance to alpha and green and blue keep 25%, so opaque black 0xFF000000 becomes
    // 0xFF33BFBF.
    float alp = argb >>> 24;
    float r = alp - ((alp - ((argb >> 16) & 0xff)) * 0.80f);
    float g = alp - ((alp - ((argb >> 8) & 0xff)) * 0.25f);
    float b = alp - ((alp - (argb & 0xff)) * 0.25f);
    return (argb & 0xff000000) | ((((int)(r + 0.5f)) << 16) & 0xff0000) |
      ((((int)(g + 0.5f)) << 8) & 0xff00) | (((int)(b + 0.5f)) & 0xff);
  }

  private boolean matchesSelection(ObjectRuntime obj) {
    // An object matches when it takes its alpha from any selected ID, so parts that share a
    // selected alpha object are highlighted together.
    for (Enumeration e = selectedObjects.elements(); e.hasMoreElements();) {
      String alphaID = (String) e.nextElement();
      if (obj.getsAlphaFrom(alphaID)) return true;
    }
    return false;
  }

  private void updateFilters(ObjectRuntime[] objects) {
    // Walks each object and its children. A filter is changed, and the runtime told, only when it
    // differs, which avoids needless state changes.
    if (objects == null) return;
    for (int i = 0; i < objects.length; i++) {
      ObjectRuntime o = objects[i];
      PixelFilter toSet = selectionShown && matchesSelection(o) ? (PixelFilter) this : null;
      if (toSet != o.filter) {
        o.filter = toSet;
        sceneRuntime.currentStateChanged(o);
      }
      updateFilters(o.children);
    }
  }
  
  /**
   * Shows or hides the selection highlight onscreen.
   */
  private void setSelectionShown(boolean shown) {
    selectionShown = shown;
    // In single-select mode the flag is stored but no filters change, so the highlight does not
    // appear.
    if (sceneRuntime != null && ! singleSelect) {
      updateFilters(sceneRuntime.getObjects());
    }
  }
  
  private void selectObjectAt(int x, int y) {
    MesonScene scene = (MesonScene) blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
    if (scene == null) return;
    float[] worldCoord = new float[] { 0, 0, 0 };
    float[] localCoord = new float[] { 0, 0, 0 };
    ObjectRuntime o = scene.pickObject(x, y, worldCoord, localCoord);
    // A pick on empty space clears a multiple selection too.
    if (singleSelect || o == null) {
      selectedObjects.removeAllElements();
    }
    if (o != null) {
      String obID = null;
      // Private selection records the exact object hit; otherwise the ID of the object it takes
      // alpha from is recorded.
      if (allowPrivateSelection) obID = o.id;
      else obID = o.getAlphaObject().id;
      // Picking an already selected ID removes it, so repeated clicks toggle.
      if (selectedObjects.contains(obID)) {
        selectedObjects.removeElement(obID);
      } else {
        selectedObjects.addElement(obID);
      }
      Log.whisper("Picked object ID "+ obID +" at local coordinate "+ localCoord[0] +","+ localCoord[1] +","+ localCoord[2]);
    }
    // Interactors receive the world point even when nothing was hit.
    if (interactors3D.size() > 0) {
      for (Enumeration e = interactors3D.elements(); e.hasMoreElements();) {
        Interactor intr = (Interactor)e.nextElement();
        intr.locationSelected(worldCoord);
      }
    }
    for (Enumeration e = selectionListeners.elements(); e.hasMoreElements();) {
      SelectionPickListener selListener = (SelectionPickListener) e.nextElement();
      selListener.selectionPickChanged(selectedObjects);
    }
    // Filters are refreshed last so the highlight matches the selection just sent to listeners.
    setSelectionShown(selectionShown);
  }
  
  private void pickMaterialAt(int x, int y) {
    MesonScene scene = (MesonScene) blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
    if (scene == null) return;
    MaterialRuntime mat = scene.pickMaterial(x, y);
    if (mat != null) {
      for (Enumeration e = materialPickListeners.elements(); e.hasMoreElements();) {
        MaterialPickListener matListener = (MaterialPickListener) e.nextElement();
        matListener.materialPicked(mat.id);
      }
    }
  }
  
  private double sequenceAngle(int index, int count) {
    // Handles are spread evenly, starting at -60 degrees; with count 3, indexes 0, 1, 2 give -60,
    // 60 and 180 degrees.
    return ((index * Math.PI * 2) / count) - (Math.PI / 3);
  }
  
  /**
   * sx, sy is the screen point used for picking. Every handle shown before is hidden first, then
   * handles are placed on a circle around the point by sequenceAngle.
   */
  private void layoutSequences(int sx, int sy) {
    MesonScene scene = (MesonScene) blackboard.getGlobal("Scene.3d.javaScene", MesonScene.class);
    if (scene == null) return;
    for (Enumeration e = sequenceHandles.elements(); e.hasMoreElements();) {
      String handle = (String) e.nextElement();
      blackboard.setGlobal(handle +".layer", new Double(-1) );
    }
    float[] out0 = new float[] { 0, 0, 0 };
    float[] out1 = new float[] { 0, 0, 0 };
    ObjectRuntime o = scene.pickObject(sx, sy, out0, out1);
    pressedSequenceIndex = hoveredSequenceIndex = -1;
    // A miss lists every continuous sequence that has a waypoint with alpha below one; a hit lists
    // the sequences relevant to the object, plus those for the material under the point.
    if (o == null) {
      sequences.removeAllElements();
      for (Enumeration e = masterModel.getSequences().getSequence().elements(); e.hasMoreElements();) {
        SequenceModel seq = (SequenceModel) e.nextElement();
        if (! seq.isDiscrete() && seq.hasAlphaWaypointLessThanOne()) {
          sequences.addElement(seq);
        }
      }
    } else {
      Vector relSeq = masterModel.getSequences().getRelevantSequences(o.id);
      // A copy is used so that adding the material sequences leaves the model's own vector
      // unchanged.
      sequences = (Vector) relSeq.clone();
      MaterialRuntime mat = scene.pickMaterial(sx, sy);
      if (mat != null) {
        relSeq = masterModel.getSequences().getRelevantMaterialSequences(mat.id);
        for (Enumeration e = relSeq.elements(); e.hasMoreElements();) {
          sequences.addElement(e.nextElement());
        }
      }
    }
    int nSeq = sequences.size();
    // With nothing to show, the script is told to hide the sequence UI and no handles are laid
    // out.
    if (nSeq == 0) {
      blackboard.setGlobal("hideSequenceArmed", "true");
      return;
    }
    for (int i = 0; i < nSeq; i++) {
      double ang = sequenceAngle(i, nSeq);
      SequenceModel seq = (SequenceModel) sequences.elementAt(i);
      String id = seq.getID();
      String handle = "SequenceHandle." + id;
      sequenceHandles.removeElement(handle);
      sequenceHandles.addElement(handle);
      blackboard.setGlobal(handle +".layer", new Double(1.0));
      blackboard.setGlobal(handle +".cos", new Double(Math.cos(ang)) );
      blackboard.setGlobal(handle +".sin", new Double(Math.sin(ang)) );
      // Continuous handles are bound to the state variable "<id>_p", the value dragSequence
      // changes.
      if (! seq.isDiscrete()) {
        blackboard.setGlobal(handle +".param", "SceneState.3d."+ id +"_p");
      }
      blackboard.setGlobal(handle +".desc", seq.getDesc());
      blackboard.setGlobal(handle +".mode", "_DEFAULT");
      // Discrete sequences get a menu with one item per waypoint, indexed in waypoint order.
      if (seq.isDiscrete()) {
        String menu = "SequenceMenu.m_"+ id;
        blackboard.setGlobal(menu +".handle", handle);
        blackboard.setGlobal(menu +".stateVar", "SceneState.3d."+ id);
        blackboard.setGlobal(menu +".sequence", id);
        int wi = 0;
        FastVector items = new FastVector(seq.getWaypoint().size(), 1);
        for (Enumeration w = seq.getWaypoint().elements(); w.hasMoreElements();) {
          WaypointModel wp = (WaypointModel) w.nextElement();
          String item = "SequenceMenuItem.mi_"+ id +"_"+ wp.getID();
          blackboard.setGlobal(item +".index", new Double(wi));
          blackboard.setGlobal(item +".parent", menu);
          blackboard.setGlobal(item +".id", wp.getID());
          blackboard.setGlobal(item +".stateVar", "SceneState.3d."+ id);
          blackboard.setGlobal(item +".desc", wp.getDesc());
          items.add(item);
          wi++;
        }
        blackboard.setGlobal(menu +".numItems", new Double(items.size()));
        blackboard.setGlobal(menu +".menuItems", items);
      }
    }
  }
  
  /**
   * sx, sy is treated as an offset from the handle centre. Until a press is locked in, the handle
   * nearest the pointer's angle is hovered; after a press, dragging sets the continuous sequence's
   * value.
   */
  private void dragSequence(int sx, int sy, boolean isPressed) {
    int len = sequences.size();
    if (len == 0) return;
    if (pressedSequenceIndex == -1) {
      int clIndex = -1;
      double clAng = 1000;
      double mAng = Math.atan2(sy, sx);
      double mDist = Math.sqrt(sx*sx + sy*sy);
      // Radius 15 maps to 0 and 55 to 1, e.g. 35 gives 0.5.
      double mP = Math.min(Math.max(0, (mDist - 15) / 40), 1);
      // Only the ring from 10 to 65 pixels counts as near a handle.
      if (mDist >= 10 && mDist <= 65) {
        for (int i = 0; i < len; i++) {
          double sAng = sequenceAngle(i, len);
          double diff = sAng - mAng;
          // Wrapping the difference into -pi..pi makes angles just across the +-180 degree line
          // count as close.
          if (diff > Math.PI) diff -= 2 * Math.PI;
          if (diff < -Math.PI) diff += 2 * Math.PI;
          diff = Math.abs(diff);
          // A handle must be within pi/8, 22.5 degrees, of the pointer.
          if (diff < (Math.PI / 8) && diff < clAng) {
            SequenceModel seq = (SequenceModel)sequences.elementAt(i);
            float seqP = seq.isDiscrete()?1:seq.getCurrentP();
            // The pointer radius must also be within 0.1 of the sequence's value, 1 for discrete
            // ones: at radius 35 a value of 0.55 matches and 0.7 does not.
            if (Math.abs(mP - seqP) > 0.1) continue; // Not close enough on radius.
            clAng = diff;
            clIndex = i;
          }
        }
      }
      // Modes change only when the hovered handle changes. A hovered discrete sequence opens its
      // menu. Other handles show _DEFAULT when nothing is hovered, _HIDE during a press, and
      // _NOTSELECTED otherwise.
      if (hoveredSequenceIndex != clIndex) {
        for (int i = 0; i < len; i++) {
          SequenceModel seq = (SequenceModel) sequences.elementAt(i);
          String mode = "SequenceHandle."+ seq.getID() +".mode";
          if (i == clIndex) {
            if (seq.isDiscrete())
              blackboard.invoke("showSequenceMenu", "SequenceMenu.m_" + seq.getID());
            else
              blackboard.setGlobal(mode, "_SELECTED");
          }
          else
            blackboard.setGlobal(mode, clIndex==-1?"_DEFAULT":(isPressed?"_HIDE":"_NOTSELECTED"));
        }
        hoveredSequenceIndex = clIndex;
      }
      // The press locks the choice until layoutSequences resets it.
      if (isPressed && clIndex != -1) {
        pressedSequenceIndex = clIndex;
        SequenceModel selSeq = (SequenceModel) sequences.elementAt(pressedSequenceIndex);
        blackboard.setGlobal("draggingSequence", selSeq.getID());
      }
    }
    if (pressedSequenceIndex != -1) {
      SequenceModel selSeq = (SequenceModel) sequences.elementAt(pressedSequenceIndex);
      // Discrete sequences are set from their menu, not by dragging.
      if (selSeq.isDiscrete()) return;
      double sAng = sequenceAngle(pressedSequenceIndex, len);
      // The pointer is projected onto the handle's direction: at angle 0, offset (55, 20) gives 55
      // and so a value of 1.
      double mDist = Math.cos(sAng) * sx + Math.sin(sAng) * sy;
      double mP = Math.min(Math.max(0, (mDist - 15) / 40), 1);
      selSeq.setCurrentP((float)mP);
    }
  }
  
  private void setSequenceWaypoint(String waypointID) {
    // Waypoints apply to the hovered sequence; calls are ignored when nothing is hovered.
    if (hoveredSequenceIndex < 0 || hoveredSequenceIndex >= sequences.size()) return;
    SequenceModel seq = (SequenceModel) sequences.elementAt(hoveredSequenceIndex);
    seq.setCurrentWaypoint(waypointID);
  }

  /**
   * Draws a checkerboard behind a non-opaque background.
   */
  private void drawBackgroundChecker(MesonRaster raster, boolean small) {
    // Assumes the pixel array is row-major with width times height entries, and overwrites all of
    // it.
    int[] pixels = raster.getPixels();
    if (pixels == null || pixels.length == 0) return;
    int px0Color = pixels[0];
    // The first pixel's alpha stands for the whole background.
    int alpha = px0Color >>> 24;
    if (alpha == 255) return; // Opaque background, nothing to draw...
    Dimension rastSize = new Dimension();
    raster.getSize(rastSize);
    int odd;
    int even;
    // A fully transparent background gets white and light grey squares.
    if (alpha == 0) {
      odd = 0xffffffff;
      even = 0xffcccccc;
    } else {
      // Grey backing is added to the premultiplied colour: full beta on odd squares and about 80%
      // on even ones. Example 0x80000000: beta 127 gives 0xff7f7f7f, then 127 * 204 >> 8 = 101
      // gives 0xff656565.
      int beta = 255 - alpha;
      odd = px0Color + ((beta << 16) | (beta << 8) | beta) | 0xff000000;
      beta = beta * 204 >> 8;
      even = px0Color + ((beta << 16) | (beta << 8) | beta) | 0xff000000;
    }

    int pout = 0;
    // The shift sets the square size: 8 pixels when small, 16 otherwise.
    int colWidth = small ? 3 : 4;
    for (int y = 0; y < rastSize.height; y++) {
      int oddy = (y >> colWidth) & 1;
      for (int x = 0; x < rastSize.width; x++, pout++) {
        int oddx = (x >> colWidth) & 1;
        pixels[pout] = oddx == oddy ? odd : even;
      }
    }
    // Every pixel is now opaque, so the raster's alpha flag is cleared.
    raster.clearPixelAlphaFlag();
  }

  public void vcrStateChange(float duration, float time, float rate) {
    // All three values go in one queued batch, so scripts see them change together.
    blackboard.queueAssignments(new Object[] {
      "vcrDuration", new Double(duration),
      "vcrTime", new Double(time),
      "vcrRate", new Double(rate)
    });
  }

  public void currentStateChanged(Object object) {
    // A material change queues its image bytes, except for '@' pair names. An object array
    // re-queues the model's normal effect and pass count, so a model must be set.
    if (object instanceof MaterialRuntime) {
      MaterialRuntime mat = (MaterialRuntime)object;
      if (mat.image != null) queueDataFile(mat.image);
    } else if (object instanceof ObjectRuntime[]) {
      blackboard.queueAssignment("Scene.3d.sphericalNormalEffect",
          new Double(masterModel.getObjects().getSphericalNormalEffect()));
      blackboard.queueAssignment("Scene.3d.betaPassCount",
          new Double(masterModel.getObjects().getBetaPassCount()));
    }
  }

  // ---------------- Public ----------------

  /**
   * The SceneRuntime of the current master model.
   */
  public SceneRuntime getScene() {
    // Null when no master model is set.
    return sceneRuntime;
  }

  public String getUnitsLabel() {
    return (String) blackboard.getGlobal("unitsLabel", String.class);
  }

  public float getUnitsMultiplier() {
    // Throws when unitsMul does not hold a Double.
    return ((Double)blackboard.getGlobal("unitsMul", Double.class)).floatValue();
  }

}
