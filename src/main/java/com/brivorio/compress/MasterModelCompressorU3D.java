/*
 * Converts a master model into a U3D stream plus companion JavaScript, and can wrap both into a
 * PDF from a template. Callers configure an instance through setters, call compress, and only then
 * read results through getU3D, getJavaScript, getPDF, the size getters and the menu getters.
 * compress runs preprocessing passes on the model, round-trips it through a serialized MASTER.XML,
 * builds the exporter, and then re-encodes each texture as JPEG or PNG into that exporter, logging
 * every decision as JavaScript comments. Several setters write static fields of exporter-side
 * classes, so those settings apply to every instance in the JVM. Per-image working state lives in
 * fields shared by compress, jpegCompression, qualityDrivenJPEGCompression and measureQuality.
 */
package com.brivorio.compress;

import com.brivorio.compress.image.CompositeImageCompressor;
import com.brivorio.compress.image.ImageRescaler;
import com.brivorio.compress.image.QualityMeter;
import com.brivorio.compress.image.ImageNoiseReducer;
import com.brivorio.formats.RightHandTransformer;
import com.brivorio.formats.u3d.exporterlite.U3DExporterLite;
import com.brivorio.formats.u3d.exporterlite.MaterialFilter;
import com.brivorio.formats.u3d.exporterlite.StaticEhlProcessor;
import com.brivorio.formats.u3d.exporterlite.EhlProcessor;
import com.brivorio.formats.u3d.exporterlite.AnnotationScriptWriter;
import com.brivorio.formats.u3d.exporterlite.MeshExportOptions;
import com.brivorio.formats.u3d.exporterlite.SmoothFadingDuplicator;
import com.brivorio.formats.u3d.exporterlite.VertexPrecisionReducer;
import com.brivorio.formats.u3d.exporterlite.U3DOutputBuffer;
import com.brivorio.formats.u3d.exporterlite.PdfExporter;
import com.brivorio.formats.u3d.exporterlite.ExporterInfo;
import com.brivorio.i18n.Translator;
import com.brivorio.image.ImageEncoder;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.SwapMaterialModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.ui.ImageLoadObserver;
import com.brivorio.ui.progress.ProgressMeter;
import com.keypoint.PngEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class MasterModelCompressorU3D {

  /**
   * Read only by qualityDrivenJPEGCompression: when false, an image with any pixel whose alpha is
   * below 255 is encoded as PNG; when true, it becomes a JPEG plus a separate grayscale alpha
   * JPEG.
   */
  public boolean SPLIT_ALPHA_IMAGE = false;

  private MasterModel model;
  private MasterDataSource dataSource;
  /**
   * Working state for the texture currently in the compress loop; the JPEG helpers read image,
   * width, height, scaledPixels, webModel and imageBytes from here rather than taking them as
   * parameters.
   */
  private WebModel webModel;
  private ImagesModel imagesModel;
  private ImageModel imageModel;
  private java.awt.Image image;
  private int[] pixels;
  private int[] scaledPixels;
  private int width;
  private int height;
  private byte[] imageBytes;

  /**
   * Sticky cancellation flag: it is only ever set to true, by cancel or by checkCancelled seeing
   * an interrupted meter, and nothing resets it.
   */
  private boolean cancelled = false;

  /**
   * Stays -1 until compress has counted the textures, then becomes the image count plus one for
   * the final export step; currentStep advances through completeStep and once more after the loop.
   */
  private int stepCount = -1;
  private int currentStep;

  private U3DExporterLite exporter;
  private U3DOutputBuffer outputBuffer;
  /**
   * jsBuffer collects annotation JavaScript and the compression log comments; logBuffer receives
   * the exporter's log stream and is later copied into documentLevelJavaScript and pdfScript.
   */
  private ByteArrayOutputStream jsBuffer = new ByteArrayOutputStream();
  private ByteArrayOutputStream logBuffer = new ByteArrayOutputStream();
  private PrintStream logStream = new PrintStream(logBuffer);

  /**
   * quality is the wavelet or lossless target for the current image. jpegSize is the byte length
   * of the last encoded JPEG, or -1 when the quality-driven result was not smaller than the
   * source. lastJpegQuality is the rounded JPEG quality that was used.
   */
  private float quality;
  private int jpegSize;
  private int lastJpegQuality;

  private ScriptRuntime initScript = null;
  private ScriptRuntime[] scripts = null;

  /**
   * Parallel lists: index i in both describes the same 2D object, and add and remove keep them in
   * step.
   */
  private Vector objectNames = new Vector();
  private Vector objectImages = new Vector();

  private int pixelCount = 0;

  /**
   * Parallel lists created together on the first setMenuItem; while they are null, the menu
   * getters delegate to the exporter.
   */
  private Vector menuItems = null;
  private Vector menuScripts = null;
  private Vector menuTooltips = null;

  private boolean enabled = true;

  private Properties properties = null;

  private InputStream runtimeJavaScript = null;
  private InputStream uiJavaScript = null;

  private java.lang.String branding = null;

  private byte[] documentLevelJavaScript;
  private byte[] pdfScript;

  private Vector hotspots;
  private Vector controls;

  private byte[] hotspotTexture = null;

  /**
   * Defaults that setProperties may override; textureSizeLimit is parsed from
   * textureSizeLimitMpels, and autoScale is taken from the model at the start of compress.
   */
  private String subsamplingPreset = "411";
  private String usePresetScale = "true";
  private String textureSizeLimitMpels = "6";
  private float textureSizeLimit = 6;
  private float autoScale = 1.0f;

  public MasterModelCompressorU3D(MasterModel masterModel, MasterDataSource mds) {
    model = masterModel;
    dataSource = mds;
  }

  public void setBranding(java.lang.String branding) {
    this.branding = branding;
  }

  public void setRuntimeJavaScript(java.io.InputStream runtimeJS) {
    this.runtimeJavaScript = runtimeJS;
  }

  public void setUIJavaScript(java.io.InputStream uiJS) {
    this.uiJavaScript = uiJS;
  }

  /**
   * Writes a static exporter flag, so it affects every exporter in the JVM, not only this
   * instance.
   */
  public void setCompression(boolean compress) {
    U3DExporterLite.USE_PROGRESSIVE = compress;
  }

  /**
   * Keeps a reference to the given object, which is later passed to the exporter and also written
   * by setBackgroundColorRGB; call this first, because it replaces any object that
   * setBackgroundColorRGB created. A missing key leaves the current value in place.
   */
  public void setProperties(Properties properties) {
    this.properties = properties;
    String value;
    value = properties.getProperty("COMPRESSION_JPEG_SUBSAMPLING");
    if (value != null) subsamplingPreset = value;
    value = properties.getProperty("COMPRESSION_USE_PRESET_SCALE");
    if (value != null) usePresetScale = value;
    value = properties.getProperty("COMPRESSION_TEXTURE_SIZE_LIMIT_MPELS");
    if (value != null) textureSizeLimitMpels = value;
    // If the text is not a number, textureSizeLimit keeps its previous value.
    try {textureSizeLimit = Float.parseFloat(textureSizeLimitMpels);} catch(Exception e) {}
    value = properties.getProperty("EHL_SEGMENTS_RATIO");
    // A missing key makes Float.parseFloat(null) throw, and the catch then leaves the static ratio
    // unchanged.
    try {EhlProcessor.SEGMENTS_COUNT_RATIO = Float.parseFloat(value);} catch(Exception e) {}
    value = properties.getProperty("EHL_IGNORE_FLATTEN");
    if (value != null) EhlProcessor.EHL_IGNORE_FLATTEN = value.equalsIgnoreCase("true") ? true : false;
  }

  public void setHotspots(Vector hotspots) {
    this.hotspots = hotspots;
  }

  public void setControls(Vector controls) {
    this.controls = controls;
  }

  public void setHotspotTexture(byte[] imageData) {
    hotspotTexture = imageData;
  }

  /**
   * outputBuffer only exists after compress has reached exporter creation, so calling this earlier
   * throws NullPointerException.
   */
  public byte[] getU3D() {
    return outputBuffer.getData();
  }

  public byte[] getJavaScript() {
    return jsBuffer.toByteArray();
  }

  public byte[] getDocumentLevelJavaScript() {
    return documentLevelJavaScript;
  }

  /**
   * Combines the template with the U3D bytes, the annotation JavaScript and pdfScript, so it needs
   * a completed compress.
   */
  public byte[] getPDF(byte[] templatePDF) {
    return new PdfExporter(templatePDF, getU3D(), getJavaScript(), pdfScript).export();
  }

  public void setExportNormals(boolean export) {
    MeshExportOptions.EXPORT_NORMALS = export;
  }

  public boolean getExportNormals() {
    return MeshExportOptions.EXPORT_NORMALS;
  }

  /**
   * Each channel is clamped to 0..255 and divided by 255; for example r=300, g=128, b=-5 becomes
   * 1.0, 0.5019608, 0.0, and BGCOLOR_3D is stored as ["RGB",1.0, 0.5019608, 0.0].
   */
  public void setBackgroundColorRGB(int r, int g, int b) {
    if (r < 0) r = 0;
    if (r > 255) r = 255;
    if (g < 0) g = 0;
    if (g > 255) g = 255;
    if (b < 0) b = 0;
    if (b > 255) b = 255;
    U3DExporterLite.BACKGROUND_COLOR_R = (r/255.0f);
    U3DExporterLite.BACKGROUND_COLOR_G = (g/255.0f);
    U3DExporterLite.BACKGROUND_COLOR_B = (b/255.0f);
    String color = "[\"RGB\","+
      U3DExporterLite.BACKGROUND_COLOR_R + ", " +
      U3DExporterLite.BACKGROUND_COLOR_G + ", " +
      U3DExporterLite.BACKGROUND_COLOR_B + "]";
    if (properties == null) properties = new Properties();
    properties.setProperty("BGCOLOR_3D", color);
  }

  public void setCustomScripts(ScriptRuntime init, ScriptRuntime[] scr) {
    this.initScript = init;
    this.scripts = scr;
  }

  /**
   * Convenience form: wraps the single script in a one-element list and passes null for tooltips.
   */
  public void setMenuItem(String menuItemText, String script) {
    Vector scripts = new Vector();
    scripts.add(script);
    setMenuItem(menuItemText, scripts, null);
  }

  /**
   * Each call appends one entry to all three lists; the same text added twice yields two menu
   * entries.
   */
  public void setMenuItem(String menuItemText, Vector scripts, Vector tooltips) {
    if (menuItems == null) {
      menuItems = new Vector();
      menuScripts = new Vector();
      menuTooltips = new Vector();
    }
    menuItems.add(menuItemText);
    menuScripts.add(scripts);
    menuTooltips.add(tooltips);
  }

  /**
   * Once any local item exists, including those that compress derives from controls, the local
   * list wins; otherwise the exporter is asked, which needs a prior compress.
   */
  public Vector getMenuItems() {
    if (menuItems != null) return menuItems;
    return exporter.getMenuItems();
  }
  public Vector getMenuScripts() {
    if (menuScripts != null) return menuScripts;
    return exporter.getMenuScripts();
  }
  public Vector getMenuTooltips() {
    if (menuTooltips != null) return menuTooltips;
    return exporter.getMenuTooltips();
  }

  /**
   * Copies the AWT image into an ARGB BufferedImage through PixelGrabber. It returns without
   * adding anything when the size is not known yet (-1) or the grab is interrupted.
   */
  public void addObject2D(String name, java.awt.Image image) {
    if (image == null) return;
    int imageWidth = image.getWidth(null);
    int imageHeight = image.getHeight(null);
    if (imageWidth == -1 || imageHeight == -1) return;
    int[] pix = new int[imageWidth * imageHeight];
    PixelGrabber pg = new PixelGrabber(image, 0, 0, imageWidth, imageHeight,
                                       pix, 0, imageWidth);
    try {
      pg.grabPixels();
    } catch (InterruptedException ie) {
      return;
    }
    BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight,
        BufferedImage.TYPE_INT_ARGB);
    bufferedImage.setRGB(0, 0, imageWidth, imageHeight, pix, 0, imageWidth);
    addObject2D(name, bufferedImage);
  }

  /**
   * Null images are ignored; names are not checked for duplicates, and removeObject2D drops only
   * the first match returned by indexOf.
   */
  public void addObject2D(String name, BufferedImage image) {
    if (image == null) return;
    objectNames.add(name);
    objectImages.add(image);
  }

  public void removeObject2D(String name) {
    int index = objectNames.indexOf(name);
    if (index != -1) {
      objectNames.remove(index);
      objectImages.remove(index);
    }
  }

  public void removeAllObject2D() {
    objectNames.removeAllElements();
    objectImages.removeAllElements();
  }

  public int getNumberOfSteps() {
    return stepCount;
  }

  public int getCurrentStep() {
    return currentStep;
  }

  public int getPixelCount() {
    return pixelCount;
  }

  public int getTotalSize() {
    return exporter.getTotalSize();
  }

  public int getTextureSize() {
    return exporter.getTextureSize();
  }

  public int getGeometrySize() {
    return exporter.getGeometrySize();
  }

  public void cancel() {
    cancelled = true;
  }

  /**
   * Folds the meter's interruption into the sticky flag, so later checks made without a meter
   * still report cancellation.
   */
  private final boolean checkCancelled(ProgressMeter meter) {
    return cancelled = cancelled || (meter != null && meter.isInterrupted());
  }

  public byte[] compress() throws Exception {
    return compress(null);
  }

  public byte[] compress(ProgressMeter progress) throws Exception {
    return compress(progress, progress, progress, progress);
  }

/**
 * Runs the whole pipeline in order: hotspot scaling, material filter and swaps, EHL passes,
 * right-hand transform, annotation script, smooth fading, composite textures, vertex precision,
 * model round-trip, exporter setup, the per-texture loop, then writeBlock. progress drives the
 * composite pass, textureProgress the texture loop, and exportProgress is handed to the exporter.
 * It returns null when there is no model or the run was interrupted.
 */
public byte[] compress(ProgressMeter progress, ProgressMeter progress1, ProgressMeter textureProgress, ProgressMeter exportProgress) throws Exception {
    System.currentTimeMillis();
    if (model == null) return null;
    Vector tempImages = new Vector();
    byte[] oldMaster = null;
    try {
      autoScale = model.autoScaleForU3D();
      // Hotspot coordinates are scaled by the same factor as the model; for example autoScale 0.5
      // halves x, y, z and radius.
      if (autoScale != 1) scaleHotspots(autoScale);
      if (U3DExporterLite.FILTER_MATERIAL) {
        MaterialFilter materialFilter = new MaterialFilter(model);
        materialFilter.perform();
      }

      // Swaps are applied before EHL and the transforms, so those passes see the swapped material
      // attributes.
      Vector sceneMaterials = model.getMaterials().getMaterial();
      applySwapMaterials(sceneMaterials);

      // Preprocess model with static EHL (if enabled).
      if (U3DExporterLite.EHL_STATIC) {
          StaticEhlProcessor sep = new StaticEhlProcessor(model);
          sep.perform();
     }

      // Preprocess model with dynamic EHL (if enabled).
      EhlProcessor ehlProcessor = null;
      if (U3DExporterLite.EHL_DYNAMIC) {
        ehlProcessor = new EhlProcessor(model);
        ehlProcessor.perform();
      }

      // Preprocess nodes with Right Hand Coordinate System transformation (if enabled).
      if (U3DExporterLite.EMBEDDED_RIGHT_HAND_TRANSFORM) {
        RightHandTransformer rhTransform = new RightHandTransformer(model);
        rhTransform.transform();
      }

      // Prepare JavaScript
      PrintStream jsStream = new PrintStream(jsBuffer);

      // Create JavaScript for Annotation Level
      jsStream.println(ExporterInfo.COPYRIGHT+" Annotation-Level JavaScript");
      AnnotationScriptWriter annotationWriter = new AnnotationScriptWriter(jsStream, model);
      annotationWriter.perform();

      if (U3DExporterLite.SMOOTH_FADING) {
        // Duplicate nodes with smooth fading (if enabled)
        SmoothFadingDuplicator duplicator = new SmoothFadingDuplicator(jsStream, model);
        duplicator.duplicate();
      }

      // Preprocess model with image compression in the composite textures.
      CompositeImageCompressor cic = new CompositeImageCompressor(model, usePresetScale.equals("true"), textureSizeLimit, false, tempImages);
      cic.perform(progress);

      if (progress != null) {
        if (progress.isInterrupted()) throw new Exception("Interrupted");
      }

      // Reduce vertex position precision (if enabled).
      if (U3DExporterLite.BITS_PER_VERTEX < 32) {
        VertexPrecisionReducer vpr = new VertexPrecisionReducer(model);
        vpr.perform();
      }

      // Saves the original MASTER.XML, serializes the preprocessed model over it and reopens the
      // model from those bytes, so the exporter works on a fresh model reflecting every pass; the
      // saved bytes are written back afterwards.
      oldMaster = dataSource.getBytes("MASTER.XML");
      model.serialize(dataSource);
      XMLInputStream xmlStream = new XMLInputStream(new ByteArrayInputStream(dataSource.getBytes("MASTER.XML")));
      model = MasterModel.openFromStream(dataSource, xmlStream, null);

      outputBuffer = new U3DOutputBuffer(null);
      exporter = new U3DExporterLite(
          outputBuffer, jsStream, logStream, model, exportProgress,
          properties, controls, hotspots,
          hotspotTexture, annotationWriter);

      exporter.setRuntimeJavaScript(runtimeJavaScript);
      exporter.setUIJavaScript(uiJavaScript);

      if (branding != null && !"".equals(branding)) {
        exporter.setBranding(branding);
      }
      if (initScript != null)
        exporter.setCustomScripts(initScript, scripts);
      if (U3DExporterLite.EHL_DYNAMIC)
        exporter.setEHLTriangulator(ehlProcessor);

      // build menu items from the controls
      if (controls != null) {
        String classname = exporter.getProperty("MENU_CONTROL_CLASS");
        String ignoreSubGroups = exporter.getProperty("MENU_CONTROL_IGNORE_SUBGROUPS");
        addControlMenuItems(controls, classname, ignoreSubGroups);
      }
      if (menuItems != null) {
        for (int i = 0; i < menuItems.size(); i++) {
          String menuItem = (String)menuItems.elementAt(i);
          Vector scripts = (Vector)menuScripts.elementAt(i);
          Vector tooltips = (Vector)menuTooltips.elementAt(i);
          exporter.setMenuItem(menuItem, scripts, tooltips);
        }
      }
      if (objectNames.size() > 0)
         exporter.setObjects2D(objectNames, objectImages);

      jsStream.println("// This JavaScript file and corresponding U3D binary file have been created with Kaon U3D Exporter v. "+ExporterInfo.VERSION+" at "+new Date());

      imagesModel = collectImages(model.getImages());
      Vector images = imagesModel.getImages();
      float rescaleQuality = imagesModel.getDefaultQualityAutoRescale();
      // A default rescale quality below 100 enables quality-driven texture rescaling in the loop.
      boolean qualityDrivenRescaleTextures = rescaleQuality < 100;
      stepCount = images.size()+1;

      // Start progress indicator
      if (textureProgress != null) {
        // The class is looked up once and cached statically for Translator's localized progress
        // label.
        Class translatorClass = MasterModelCompressorU3D.translatorClass;
        if (translatorClass == null)
          translatorClass = MasterModelCompressorU3D.translatorClass = lookupClass("com.brivorio.compress.MasterModelCompressorU3D");
        textureProgress.start(Translator.get(translatorClass, "prgCompressingTextures"), 0, images.size() - 1);
      }
      int dirtyImages = 0;
      jsStream.println("// Texture Images Compression Log");
      for (int i = 0; i < images.size(); i++) {
        if (checkCancelled(textureProgress)) {
          throw new Exception("Interrupted");
        }
        imageModel = (ImageModel)images.elementAt(i);
        webModel = imageModel.getWebModel();
        String name = imageModel.getImage();
        if (webModel != null) {
          // Wavelet, jwl2 and lossless types are collapsed to "undefined" and take their own
          // quality, falling back to the default wavelet quality when it is NaN; "jpeg" keeps its
          // own path below.
          java.lang.String compressionType = webModel.getCompressionType();
          quality = imagesModel.getDefaultQualityWavelet();
          if (compressionType.equals("wavelet") || compressionType.equals("jwl2")) {
            quality = webModel.getWaveletCompressionModel().getQuality();
            if (Float.isNaN(quality)) {
              quality = imagesModel.getDefaultQualityWavelet();
            }
            compressionType = "undefined";
          }
          if (compressionType.equals("lossless")) {
            quality = webModel.getLosslessCompressionModel().getQuality();
            if (Float.isNaN(quality))
              quality = imagesModel.getDefaultQualityWavelet();
            compressionType = "undefined";
          }
          if (compressionType.equals("undefined")) {
            dirtyImages++;
          }
          imageBytes = dataSource.getBytes(name);

          // Early outs: no bytes in the data source (logged as an error), images inside a
          // composite (already handled by the composite pass), or .jpg files kept unchanged when
          // recompression is off or they are under 5*1024 = 5120 bytes, so a 4000-byte JPEG passes
          // through untouched.
          if (imageBytes == null) {
            jsStream.println("// ERROR. " + name+" has been skipped. Can't get image data from Master Data Source.");
            completeStep(i, textureProgress);
            continue;
          } else if (imageModel.isInComposite()) {
            completeStep(i, textureProgress);
            continue;
          } else if (name.toLowerCase().endsWith(".jpg") && (!imagesModel.getDefaultRecompressJPEG() || imageBytes.length < 5*1024)) {
            completeStep(i, textureProgress);
            jsStream.println("// "+name+" kept \"as is\"");
            continue;
          }

          // Without quality-driven rescaling, an auto-compressed image with a preset scale is
          // reset to scale 1 and sent down the "undefined" path.
          if (webModel.isAutoCompressed()) {
            boolean changed = false;
            if (!qualityDrivenRescaleTextures && webModel.getScale() != 1) {
              changed = true;
              webModel.setScale(1);
            }
            if (changed) {
              compressionType = "undefined";
            }
          }

          // Decodes the source bytes, waits up to 5 minutes (300000 ms) for the pixels, and grabs
          // them into pixels at full size.
          java.awt.Image uncompressedImage = Toolkit.getDefaultToolkit().createImage(imageBytes);
          ImageLoadObserver.waitForPixels(uncompressedImage, 1000*5*60);
          width = uncompressedImage.getWidth(null);
          height = uncompressedImage.getHeight(null);
          pixels = new int[width*height];
          PixelGrabber pg = new PixelGrabber(uncompressedImage, 0, 0, width, height, pixels, 0, width);
          pg.grabPixels();

          // The rescaler returns a percentage, which is divided by 100 and capped by any existing
          // scale below 1; for example 80 with an existing 1 gives 0.8, while 80 with an existing
          // 0.5 gives 0.5. Without quality-driven rescaling, or for composites, the scale is
          // forced to 1.
          if (compressionType.equals("undefined")) {
            if (qualityDrivenRescaleTextures && !imageModel.isComposite()) {
              ImageRescaler rescaler = new ImageRescaler(uncompressedImage, pixels);
              float scaleFactor = rescaler.rescale(rescaleQuality)/100;
              if (webModel.getScale() < 1) {
                scaleFactor = Math.min(scaleFactor, webModel.getScale());
              }
              webModel.setScale(scaleFactor);
              if (scaleFactor < 1) {
                jsStream.println("// "+name+" has been assigned for the quality-driven rescaling with scale factor "+scaleFactor);
              }
            } else {
              webModel.setScale(1.0f);
            }
          }

          float scale = webModel.getScale();
          // A scaled copy replaces image, width, height and scaledPixels; otherwise image and
          // scaledPixels simply share the decoded image and pixel array.
          if (scale != 1 && !imageModel.isComposite()) {
            if (checkCancelled(textureProgress)) throw new Exception("Interrupted");
            image = ImageScaler.rescale(uncompressedImage, scale, imageModel.hasAlpha());
            uncompressedImage.flush();
            uncompressedImage = null;
            pixels = null;
            ImageLoadObserver.waitForPixels(image, 1000*5*60);
            width = image.getWidth(null);
            height = image.getHeight(null);
            scaledPixels = new int[width*height];
            pg = new PixelGrabber(image, 0, 0, width, height, scaledPixels, 0, width);
            pg.grabPixels();
            jsStream.println("// "+name+" has been rescaled with "+scale+" scale factor to ("+width+"x"+height+")");
          } else {
            image = uncompressedImage;
            scaledPixels = pixels;
          }

          // Counts the final pixel dimensions, including images that are later kept as they are.
          pixelCount += (width*height);

          // jpegCompression returns false only on cancellation; the log line is written first,
          // then the run is aborted.
          if (compressionType.equals("jpeg")) {
            float jpgQuality = webModel.getJPEGCompressionModel().getQuality();
            boolean ok = jpegCompression(name, textureProgress, jpgQuality);

            jsStream.println("// "+name+" has been compressed with JPEG, using preset compression parameter "+lastJpegQuality+"%. Size = "+jpegSize);
            if (!ok) throw new Exception("Interrupted");
          }
          else if (compressionType.equals("undefined")) {
            // Small unscaled JPEGs (both sides under 100) or disabled recompression register no
            // substitute for this image.
            if ((name.toLowerCase().endsWith(".jpg") && scale == 1 && image.getWidth(null) < 100 && image.getHeight(null) < 100) || !imagesModel.getDefaultRecompressJPEG()) {
              jsStream.println("// "+name+" ("+width+"x"+height+") kept \"as is\"");
              completeStep(i, textureProgress);
              continue;
            } else {
              // Images with alpha go to PNG at the highest compression level 9; opaque ones go to
              // JPEG.
              if (imageModel.hasAlpha()) {
                PngEncoder png = new PngEncoder(image, true);
                png.setCompressionLevel(9);
                byte[] encoded = png.pngEncode(true);
                exporter.substitute(name, encoded, "PNG");
              } else {
                if (quality > 100) quality = 100; //check JPEG quality bounds
                if (quality < 0) quality = 0;
                // map the quality into the upper half of the JPEG quality range
                float jpegQuality = quality + ((100.0f - quality) / 2.0f);
                boolean ok = jpegCompression(name, textureProgress, jpegQuality);
                if (jpegSize > 0)
                  jsStream.println("// "+name+" ("+width+"x"+height+") "+" has been JPEG compressed with "+lastJpegQuality+"%. Size = "+jpegSize);
                else
                  jsStream.println("// "+name+" kept \"as is\"");
                if (!ok) throw new Exception("Interrupted");
              }
            }
            image.flush();
            image = null;
          }
          completeStep(i, textureProgress);
        }
      }
      // Counts the export step that stepCount reserved beyond the images.
      currentStep++;

      exporter.writeBlock();
      // Closing the PrintStream also closes jsBuffer, which as a ByteArrayOutputStream still
      // returns its bytes afterwards, so getJavaScript keeps working.
      jsStream.close();
      // documentLevelJavaScript is taken before the two template lines are appended, so only
      // pdfScript contains them.
      documentLevelJavaScript = logBuffer.toByteArray();
      logStream.println("IN_TEMPLATE=true;");
      logStream.println("VIEWER_TYPE=\"Reader\"");

      pdfScript = logBuffer.toByteArray();

      dataSource.putBytes("MASTER.XML", oldMaster);
        // When EHL_TEXTURED is set, the EhlProcessor.EHL_TEXTURE entry is dropped from the model's
        // data source.
        if (U3DExporterLite.EHL_TEXTURED)
            model.getDataSource().dropBytes(EhlProcessor.EHL_TEXTURE);

    } catch (Exception e) {
      // Restores MASTER.XML and drops temporary images; an exception with message "Interrupted"
      // becomes a null result, and any other exception is rethrown.
      if (oldMaster != null) dataSource.putBytes("MASTER.XML", oldMaster);
      cleanupTempImages(tempImages);
      if ("Interrupted".equals(e.getMessage())) {
        return null;
      } else {
        throw e;
      }
    }

    cleanupTempImages(tempImages);
    return outputBuffer.getData();
  }

  private void cleanupTempImages(Vector tempImages) {
    for (int i = 0; i < tempImages.size(); i++) {
      String imageName = (String)tempImages.elementAt(i);
      dataSource.dropBytes(imageName);
    }
  }

  /**
   * Passes the image index to the meter, whose range was started as 0..size-1.
   */
  private void completeStep(int i, ProgressMeter meter) {
    currentStep++;
    if (meter != null) meter.completed(i);
  }

  /**
   * Encodes the shared image field, optionally noise-reduced first, and registers it with the
   * exporter as JPG under name. The subsampling factor is 1041 when the per-image setting is null
   * or "411" and 1092 otherwise, and any preset other than "411" forces 1092. It returns false
   * only when cancelled before reduction or encoding.
   */
  public boolean jpegCompression(String name, ProgressMeter meter, float jpgQuality) {
    boolean noiseReduction = webModel.getJPEGCompressionModel().getNoiseReduction();
    lastJpegQuality = Math.round(jpgQuality);
    Image reducedImage;

    String subsampling = webModel.getJPEGCompressionModel().getSubsampling();

    if (noiseReduction) {
      if (checkCancelled(meter)) return false;
      reducedImage = ImageNoiseReducer.reduce(image);
      image.flush();
      image = reducedImage;
    }
    int subsamplingFactor = 1041;
    if (subsampling != null) {
      subsamplingFactor = subsampling.equals("411")? 1041 : 1092;
    }
    if (!this.subsamplingPreset.equals("411")) subsamplingFactor = 1092;
    if (checkCancelled(meter)) return false;
    byte[] jpegData = ImageEncoder.encode(image, Math.round(jpgQuality), subsamplingFactor, 1.0f);
    exporter.substitute(name, jpegData, "JPG");
    image.flush();
    jpegSize = jpegData.length;
    return true;
  }

  /**
   * Uses scaledPixels, width and height from the current image. Any pixel with alpha below 255
   * selects PNG, or split JPEG plus alpha when SPLIT_ALPHA_IMAGE is set. Otherwise it
   * binary-searches JPEG quality 20..100 for a measured quality within 1 of the target.
   */
  public boolean qualityDrivenJPEGCompression(String name, ProgressMeter meter) throws Exception {
    int width = MasterModelCompressorU3D.this.width;
    int height = MasterModelCompressorU3D.this.height;
    int[] pixels = MasterModelCompressorU3D.this.scaledPixels;
    if (checkCancelled(meter)) return false;
    boolean hasAlpha = false;
    for (int i = pixels.length-1; i >= 0 ; i--) {
      int alpha = (pixels[i] >> 24) & 0xFF;
      if (alpha < 255) {
        hasAlpha = true;
        break;
      }
    }
    if (hasAlpha && !SPLIT_ALPHA_IMAGE) {
      PngEncoder png = new PngEncoder(MasterModelCompressorU3D.this.image, true);
      png.setCompressionLevel(9);
      byte[] encoded = png.pngEncode(true);
      exporter.substitute(name, encoded, "PNG");
      return true;
    }

    float loJPGquality = 20.0f; // search only within the relevant quality range
    float hiJPGquality = 100.0f;
    float currentJPGquality = 100;
    float currQuality;

    if (quality < 100){
      measureQuality(loJPGquality);

      currQuality = measureQuality(hiJPGquality);

      // Each round halves the interval: if target 90 measures 85 at 60, lo becomes 60; if 80 then
      // measures 91, hi becomes 80 and the difference of 1 ends the loop.
      while (Math.abs(currQuality - quality) > 1.0f && Math.abs(loJPGquality - hiJPGquality) > 1.0f) {
        currentJPGquality = (loJPGquality + hiJPGquality) / 2;
        currQuality = measureQuality(currentJPGquality);
        if (currQuality >= quality) {
          hiJPGquality = currentJPGquality;
        } else {
          loJPGquality = currentJPGquality;
        }

      }
      // If the search ran out of interval without reaching the target, the higher bound is used,
      // which favours quality over size.
      if (Math.abs(currQuality - quality) > 1.0f) currentJPGquality = hiJPGquality;
    }
    lastJpegQuality = Math.round(currentJPGquality);
    byte[] jpegData = ImageEncoder.encode(image, Math.round(currentJPGquality), 1041, 1.0f);
    // A plain JPEG is registered only when it is smaller than the original bytes; otherwise
    // jpegSize is set to -1 and no substitute is made.
    if (hasAlpha && SPLIT_ALPHA_IMAGE) {
      jpegSize = jpegData.length;
      byte[] alpha = extractAlpha(pixels, width, height, Math.round(currentJPGquality));
      exporter.substitute(name, jpegData, "JPG", alpha);
    } else if (jpegData.length < imageBytes.length) {
      jpegSize = jpegData.length;
      exporter.substitute(name, jpegData, "JPG");
    } else {
      jpegSize = -1;
    }
    return true;
  }

  /**
   * Encodes at the given factor, decodes the result and compares it with scaledPixels through
   * QualityMeter; the decoded image must have the current width and height.
   */
  private float measureQuality(float jpegFactor) throws Exception {
    byte[] bytes = ImageEncoder.encode(image, Math.round(jpegFactor), 1041, 1.0f);
    java.awt.Image jpegImage = Toolkit.getDefaultToolkit().createImage(bytes);
    ImageLoadObserver.waitForPixels(jpegImage, 1000*5*60);
    int[] compressedPixels = new int[width*height];
    PixelGrabber pg = new PixelGrabber(jpegImage, 0, 0, width, height, compressedPixels, 0, width);
    pg.grabPixels();
    QualityMeter meter = new QualityMeter(scaledPixels, width, height);
    return meter.getQuality(compressedPixels);
  }

  /**
   * Mutates and returns the given ImagesModel, adding an ImageModel for each material image name
   * it does not yet contain.
   */
  private ImagesModel collectImages(ImagesModel imagesModel) {
    Vector images = new Vector();
    MaterialsModel materialsModel = model.getMaterials();
    Vector material = materialsModel.getMaterial();
    collectMaterialImages(imagesModel, material);
    return imagesModel;
  }

  /**
   * Recurses into alternate materials, so images used only by alternates are collected too; names
   * already present are skipped.
   */
  private void collectMaterialImages(ImagesModel imagesModel, Vector material) {
    if (material == null) return;
    for (int i = 0; i < material.size(); i++) {
      MaterialModel mat = (MaterialModel)material.elementAt(i);
      String image = mat.getImage();
      if (image != null) {
        if (imagesModel.getImage(image) == null) {
          ImageModel imageModel = new ImageModel(imagesModel, image);
          WebModel webModel = new WebModel(imageModel);
          imagesModel.addImage(imageModel);
        }
      }
      collectMaterialImages(imagesModel, mat.getAlternateMaterials());
    }
  }

  /**
   * Builds a one-channel gray image whose sample at (x, y) is the alpha byte of pixels[y*width+x],
   * then JPEG-encodes it at the colour image's quality; for example pixel 0x80FF0000 gives sample
   * 128.
   */
  private byte[] extractAlpha(int[] pixels, int width, int height, int jpgQuality) {
    BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
    for (int iii = 0; iii < height; iii++) {
      for (int jjj = 0; jjj < width; jjj++) {
        int rgb = pixels[iii * width + jjj];
        int alpha = rgb>>>24;
        alpha = alpha << 24;
        rgb = rgb - alpha;
        alpha = (alpha>>24) & 0xFF;
        bi.getRaster().setSample(jjj, iii, 0, alpha);
      }
    }
    return ImageEncoder.encode(bi, jpgQuality, 1092, 1.0f);//gray image has one channel with no difference between 4:1:1, 4:2:2
  }

  /**
   * className and ignoreSubGroups list class names wrapped in single quotes, matched by indexOf. A
   * pending "Reset" item runs "init". Consecutive controls sharing a subGroup merge into one item
   * named by the first control's text, and a null subGroup always starts a new item. Classes
   * listed in ignoreSubGroups each become their own item, titled with text plus tipText. For
   * example A(g1), B(g1), C(g2) gives Reset, A with scripts [A,B], and C with [C].
   */
  private void addControlMenuItems(Vector controls, String className, String ignoreSubGroups) {
    String currentSubGroup = "";
    Vector scripts = new Vector();
    scripts.add("init");
    Vector tooltips = new Vector();
    tooltips.add("");
    String item = "Reset";
    for (int i = 0; i < controls.size(); i++) {
      Hashtable control = (Hashtable)controls.elementAt(i);
      String controlClass = (String)control.get("class");
      if (className.indexOf("'"+controlClass+"'") != -1) {
        String subGroup = (String)control.get("subGroup");
        if (ignoreSubGroups != null && ignoreSubGroups.indexOf("'"+controlClass+"'") != -1) {
          if (item != null) setMenuItem(item, scripts, tooltips);
          item = ((String)control.get("text"))+" "+((String)control.get("tipText"));
          scripts = new Vector();
          tooltips = new Vector();
          scripts.add((String)control.get("script"));
          tooltips.add((String)control.get("tipText"));
          currentSubGroup = subGroup;
          setMenuItem(item, scripts, tooltips);
          item = null;
        } else {
          if (subGroup == null || !subGroup.equals(currentSubGroup)) {
            if (item != null) setMenuItem(item, scripts, tooltips);
            item = (String)control.get("text");
            scripts = new Vector();
            tooltips = new Vector();
            currentSubGroup = subGroup;
          }
          scripts.add((String)control.get("script"));
          tooltips.add((String)control.get("tipText"));
        }
      }
    }
    // Flushes the last pending group; item is null only when an ignored-subgroup control was the
    // last one added.
    if (item != null) setMenuItem(item, scripts, tooltips);
  }

  /**
   * Only top-level materials are visited. When a material has alternates and its swap record names
   * this material's ID, twelve attributes, from image through wrapV, are copied from the alternate
   * named by the swap target.
   */
  private void applySwapMaterials(Vector materials) {
    if (materials == null) return;
    for (int i = 0; i < materials.size(); i++) {
      MaterialModel material = (MaterialModel)materials.elementAt(i);
      Vector alt = material.getAlternateMaterials();
      if (alt != null && alt.size() > 0) {
        SwapMaterialModel swap = material.getSwapMaterial();
        if (swap != null) {
          String mat = swap.getMaterial();
          String swapTo = swap.getSwap();
          if (mat.equals(material.getID()))  {
            MaterialModel swapMaterial = material.getAlternateMaterial(swapTo);
            material.setImage(swapMaterial.getImage());
            material.setColor(swapMaterial.getColor());
            material.setAmbient(swapMaterial.getAmbient());
            material.setDiffuse(swapMaterial.getDiffuse());
            material.setSpecular(swapMaterial.getSpecular());
            material.setChrome(swapMaterial.getChrome());
            material.setGlossiness(swapMaterial.getGlossiness());
            material.setAlphaValue(swapMaterial.getAlphaValue());
            material.setLight(swapMaterial.getLight());
            material.setBackface(swapMaterial.getBackface());
            material.setWrapU(swapMaterial.getWrapU());
            material.setWrapV(swapMaterial.getWrapV());
          }
        }
      }
    }
  }

  /**
   * Hotspot values are strings, so each of x, y, z and radius is parsed, multiplied and stored
   * back as text; for example "10" at scale 0.5 becomes "5.0". The caller's Hashtables are changed
   * in place.
   */
  private void scaleHotspots(float scale) {
    if (hotspots != null) {
      for (int i = 0; i < hotspots.size(); i++) {
        Hashtable hotSpot   = (Hashtable)hotspots.elementAt(i);
        float x = Float.parseFloat((String)hotSpot.get("x"));
        hotSpot.put("x", (x * scale)+"");
        float y = Float.parseFloat((String)hotSpot.get("y"));
        hotSpot.put("y", (y * scale)+"");
        float z = Float.parseFloat((String)hotSpot.get("z"));
        hotSpot.put("z", (z * scale)+"");
        float radius = Float.parseFloat((String)hotSpot.get("radius"));
        hotSpot.put("radius", (radius * scale)+"");
      }
    }
  }

  static Class translatorClass;

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, keeping the original exception as its
   * cause.
   */
  static Class lookupClass(String cls) {
    try {
      return Class.forName(cls);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }
}
