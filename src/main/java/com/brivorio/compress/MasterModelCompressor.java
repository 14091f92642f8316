/*
 * Turns a master model into one compressed byte array: its textures are first merged or split into
 * composites, optionally auto-rescaled, then each texture is re-encoded and the whole model is
 * serialized. compress walks the image list and, for each texture, picks a compression type,
 * decodes the source bytes into pixels, rescales them, and dispatches to one of the encoder
 * methods. Those methods turn the pixels into named ImageBlocks, pass them to the SerializeRuntime
 * and register texture properties. The loop shares the current texture with the encoder methods
 * through the iteration fields. The public encoder methods therefore rely on compress having set
 * those fields and the serializer first. Automatically chosen settings are written back into the
 * optional original model, and the changed flag records this.
 */
package com.brivorio.compress;

import com.brivorio.compress.image.AutoRescaler;
import com.brivorio.compress.image.CompositeImageModelConverter;
import com.brivorio.compress.image.TextureCompositor;
import com.brivorio.compress.image.CompositeImageCompressor;
import com.brivorio.compress.image.ImageRescaler;
import com.brivorio.compress.image.Jwl2Encoder;
import com.brivorio.compress.image.QualityMeter;
import com.brivorio.compress.image.ImageNoiseReducer;
import com.brivorio.compress.image.PixelRegion;
import com.brivorio.compress.image.ImageBlock;
import com.brivorio.compress.image.JwlEncoder;
import com.brivorio.compress.image.BppEstimator;
import com.brivorio.compress.image.WaveletEncoder;
import com.brivorio.compress.image.PaletteReducer;
import com.brivorio.compress.image.PaletteCounter;
import com.brivorio.compress.image.BlockDecoder;
import com.brivorio.compress.image.CompositeConfig;
import com.brivorio.compress.lossless.LosslessEncoder;
import com.brivorio.i18n.Translator;
import com.brivorio.image.ImageEncoder;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.JWL2CompressionModel;
import com.brivorio.master.model.LosslessCompressionModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.ROIsModel;
import com.brivorio.master.model.WaveletCompressionModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.ui.ImageLoadObserver;
import com.brivorio.ui.progress.ProgressMeter;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the per-texture state of one compress run in instance fields, so an instance is meant to
 * run one compression at a time.
 */
public class MasterModelCompressor
{
  /**
   * Static, so shared by every instance: in high-definition mode it selects TextureCompositor over
   * CompositeImageCompressor, and in every encoder method it decides whether texture properties
   * are registered with the serializer.
   */
  public static boolean MULTI_COMPOSITE_IMAGES = true;
  /**
   * In high-definition mode, eligible textures become "jwl" when true (or "jpeg" when opaque and
   * at most 256x256), and all of them become "jpeg" when false.
   */
  public static boolean USE_JWL = true;
  /**
   * When false, wavelet, jwl2 and undefined textures that have alpha are left out of the
   * high-definition JWL/JPEG conversion.
   */
  public static boolean ALPHA_JWL = true;
  /**
   * Selects the Jwl2Encoder path inside waveletCompression and qualityDrivenJWL2Compression for
   * undefined textures; when false, the WaveletEncoder paths are used instead.
   */
  public static boolean USE_JWL2 = true;

  /**
   * JPEG quality given to every opaque, non-composite texture when compressing in preview mode.
   */
  public float PREVIEW_MODE_JPEG_QUALITY = 70;
  /**
   * When false, undefined textures go through predictedBPPwaveletCompression, which targets an
   * estimated bits-per-pixel instead of a quality level.
   */
  public boolean QUALITY_DRIVEN_COMPRESSION = true;

  /**
   * Overwritten at the start of every compress call with the images model's default HD texture
   * size; a value of 24 or more selects SCALE_MULTIPLIER_FOR_VERY_HIGH_DEFINITION in the scaling
   * step.
   */
  public float HIGH_DEFINITION_MODEL_MEMORY_SIZE = 24;
  public float SINGLE_COMPOSITE_IMAGE_SIZE = 4.0f;

  /**
   * Example: a preset scale of 0.3 becomes 0.6 and is kept, while 0.45 becomes 0.9 and is then
   * snapped to 1 by the 0.9 threshold.
   */
  public float SCALE_MULTIPLIER_FOR_VERY_HIGH_DEFINITION = 2;

  /**
   * Passed to the WaveletEncoder as its alpha-lossless flag; when false and the texture has alpha,
   * the quality-driven and predicted paths use colour factor 1.0, and the predicted path also
   * turns off 1.5-channel encoding.
   */
  public boolean USE_LOSSLESS_COMPRESSION = true;

  // do not apply lossless compression for big images
  public int LOSSLESS_COMPRESSION_SIZE_LIMIT = 1024 * 256;

  // do not choose a lossless palette for small images
  public int LOSSLESS_COMPRESSION_SIZE_LOW_LIMIT = 256;

  /**
   * Model being compressed; compress changes it in place, for example through composite
   * conversion, material renaming, scale resets and added image entries.
   */
  private MasterModel model;
  /**
   * Optional and may be null; when present, the automatically chosen compression settings for each
   * texture are copied into its matching image entry.
   */
  private MasterModel originalModel;
  private boolean changed = false;
  private MasterDataSource dataSource;
  private boolean highDefinition;
  /**
   * Set again by every compress call and read by the wavelet encoders to reduce the number of
   * intervals.
   */
  private boolean previewMode;

  // iteration fields
  private WebModel webModel;
  /**
   * Filled from prepareImages in compress; the encoder methods read its default quality settings.
   */
  private ImagesModel imagesModel;
  private ImageModel imageModel;
  private Image image;
  /**
   * grabbedPixels holds the decoded texture at its source size, while pixels, width and height
   * describe the image actually encoded; after every rescale, loadPixels refreshes all three.
   */
  private int[] grabbedPixels;
  private int[] pixels;
  private int width;
  private int height;
  /**
   * Source bytes of the current texture; losslessCompression compares its output length against
   * this to decide whether the re-encoding is worth keeping.
   */
  private byte[] imageBytes;

  /**
   * Created anew in each compress call after rescaling; before the first call it is null.
   */
  private SerializeRuntime serializer;
  private Hashtable pendingTable;
  /**
   * Volatile, so a cancel() from another thread is seen by the compression loop; once set, it
   * stays true for the life of the instance.
   */
  private volatile boolean cancelled = false;
  /**
   * Held here because setCustomScripts may be called before the serializer exists;
   * customScriptsSet tells a call with null arguments apart from no call at all.
   */
  private ScriptRuntime customInitScript;
  private ScriptRuntime[] customScripts;
  private boolean customScriptsSet = false;

  /**
   * Memory budget in bytes (30 MiB) handed to AutoRescaler.perform.
   */
  private int memoryLimit = 30 * 1024 * 1024;

  /**
   * -1 until compress counts the images; currentStep then grows by one per completed image and
   * once more after serialization.
   */
  private int numberOfSteps = -1;
  private int currentStep;

  private int waveletBandLimit = -1; // > 0 limits the number of encoded wavelet blocks to limit + 1

  /**
   * Becomes true only when every image had an undefined compression type and the rescaler either
   * reported more than 5 MiB of runtime memory or there were more than 16 images.
   */
  private boolean textureSuggested = false;

  public MasterModelCompressor(MasterModel masterModel, MasterDataSource mds)
  {
    this(masterModel, mds, null, false);
  }

  public MasterModelCompressor(MasterModel masterModel, MasterDataSource mds, boolean highDefinition)
  {
    this(masterModel, mds, null, highDefinition);
  }

  /**
   * Turns the data source's load-data flag on at construction, before compress reads any texture
   * bytes through it.
   */
  public MasterModelCompressor(MasterModel masterModel, MasterDataSource mds, MasterModel originalMasterModel, boolean highDefinition)
  {
    model = masterModel;
    dataSource = mds;
    dataSource.setLoadData(true);
    originalModel = originalMasterModel;
    this.highDefinition = highDefinition;
  }

  /**
   * True once at least one texture's automatically chosen settings have been written into the
   * original model.
   */
  public boolean hasBeenChanged()
  {
    return changed;
  }

  /**
   * Can be called before or after compress: the scripts are forwarded at once if a serializer
   * exists, and they are stored in any case so that each later compress applies them to its new
   * serializer.
   */
  public void setCustomScripts(ScriptRuntime initScript, ScriptRuntime[] scripts)
  {
    customInitScript = initScript;
    customScripts = scripts;
    customScriptsSet = true;
    if (serializer != null)
    {
      serializer.setCustomScripts(initScript, scripts);
    }
  }

  /**
   * Only meaningful after compress has finished its image loop; until then it returns false.
   */
  public boolean suggestTexture()
  {
    return textureSuggested;
  }

  /**
   * Equals the image count plus one once compress has started its texture loop, so it can be
   * compared with getCurrentStep for progress.
   */
  public int getNumberOfSteps()
  {
    return numberOfSteps;
  }

  public int getCurrentStep()
  {
    return currentStep;
  }

  /**
   * A positive limit keeps only the first limit + 1 blocks of the wavelet encoders; for example,
   * limit 2 keeps blocks 0 to 2 when more were produced. Zero or a negative value keeps all
   * blocks, and the JWL2-based methods ignore the limit.
   */
  public void setWaveletBandLimit(int limit)
  {
    waveletBandLimit = limit;
  }

  /**
   * Only raises the flag; the loop and the encoder methods stop at their next checkInterrupted
   * call, and compress then returns null.
   */
  public void cancel()
  {
    cancelled = true;
  }

  /**
   * Latches cancellation: an interrupted meter sets the flag for good, so later checks stay true
   * even with a null meter.
   */
  private final boolean checkInterrupted(ProgressMeter progress)
  {
    cancelled = cancelled || (progress != null && progress.isInterrupted());
    return cancelled;
  }

  public byte[] compress() throws Exception
  {
    return compress(null);
  }

  /**
   * Uses one meter for every phase, with auto-rescaling on and preview mode off.
   */
  public byte[] compress(ProgressMeter progress) throws Exception
  {
    return compress(progress, progress, progress, progress, true, false);
  }

  /**
   * Compresses the model into a byte array. This method will block
   * until the compression is complete. The compression may be canceled
   * by calling cancel() or by interrupting a progress meter.
   * <p >
   * @param progress the progress meter if it is desired to monitor the progress of compression.
   * @return byte-array containing compressed model (or null if compression was unsuccessfull or refused).
   * @throws Exception if some error occurs during compression.
   */
  public byte[] compress(ProgressMeter progress, ProgressMeter rescaleProgress, ProgressMeter compressProgress, ProgressMeter serializeProgress) throws Exception
  {
    // Same as the six-argument form with auto-rescaling on and preview mode off.
    return compress(progress, rescaleProgress, compressProgress, serializeProgress, true, false);
  }

  /**
   * Compresses the model into a byte array without the auto-rescaling step. This method will block
   * until the compression is complete. The compression may be canceled
   * by calling cancel() or by interrupting a progress meter.
   * <p >
   * @param progress the progress meter if it is desired to monitor the progress of compression.
   * @param previewMode compress for preview
   * @return byte-array containing compressed model (or null if compression was unsuccessfull or refused).
   * @throws Exception if some error occurs during compression.
   */
  public byte[] compress(ProgressMeter progress, ProgressMeter rescaleProgress, ProgressMeter compressProgress, ProgressMeter serializeProgress, boolean previewMode) throws Exception
  {
    // Turns off only the AutoRescaler pass; per-texture rescaling still follows the images model's
    // quality setting.
    return compress(progress, rescaleProgress, compressProgress, serializeProgress, false, previewMode);
  }

  /**
   * Compresses the model into a byte array. This method will block
   * until the compression is complete. The compression may be canceled
   * by calling cancel() or by interrupting a progress meter.
   * <p >
   * @param progress the progress meter if it is desired to monitor the progress of compression.
   * @return byte-array containing compressed model (or null if compression was unsuccessfull or refused).
   * @throws Exception if some error occurs during compression.
   */
  public byte[] compress(ProgressMeter progress, ProgressMeter rescaleProgress, ProgressMeter compressProgress, ProgressMeter serializeProgress, boolean autoRescale, boolean previewMode) throws Exception
  {
    // Runs the phases in a fixed order, because each one reads the model as the previous one left
    // it: composite conversion, then auto-rescale, then serializer creation, then the per-texture
    // loop, then serialization. Interruption anywhere is signalled by an exception with the
    // message "Interrupted", which the catch turns into a null result.
    this.previewMode = previewMode;

    // Returning here happens before any temporary byte entries are created, so there is nothing to
    // drop.
    if (model == null)
    {
      return null;
    }
    ByteArrayOutputStream jar;
    // Collects the names of byte entries created during this call (composites and renamed JWL
    // textures); they are dropped from the data source on every exit path.
    Vector tempImages = new Vector(); // of String

    try
    {
      HIGH_DEFINITION_MODEL_MEMORY_SIZE = model.getImages().getDefaultHDTextureSize();
      if (highDefinition)
      {
        // Models detected as image loops are split instead of being packed into composites.
        if (TextureSplitter.isImageLoop(model))
        {
          new TextureSplitter(model).perform(progress);
        }
        else if (MULTI_COMPOSITE_IMAGES)
        {
          new TextureCompositor(model, true, HIGH_DEFINITION_MODEL_MEMORY_SIZE, SINGLE_COMPOSITE_IMAGE_SIZE, true, tempImages).perform(progress);
        }
        else
        {
          new CompositeImageCompressor(model, true, HIGH_DEFINITION_MODEL_MEMORY_SIZE, true, tempImages).perform(progress);
        }
      }
      else
      {
        // Outside high-definition mode, the converter receives the preview flag so that it can act
        // on preview compression itself.
        new CompositeImageModelConverter(model, tempImages).perform(progress, previewMode);
      }
      // Only the main meter is checked after this phase; the other meters are checked in their own
      // phases.
      if (progress != null && progress.isInterrupted())
      {
        throw new Exception("Interrupted");
      }
      AutoRescaler rescaler = null;
      // The autoRescale argument only gates this AutoRescaler pass; the variable is reassigned
      // below from the images model.
      if (autoRescale && !highDefinition)
      {
        rescaler = new AutoRescaler(model, dataSource);
        rescaler.perform(rescaleProgress, memoryLimit);
        if (rescaleProgress != null && rescaleProgress.isInterrupted())
        {
          throw new Exception("Interrupted");
        }
      }

      // The serializer exists only from this point on. The getters that delegate to it need
      // compress to have reached here first.
      serializer = new SerializeRuntime(model, highDefinition);
      // Applies scripts set before this call; a later setCustomScripts call reaches the serializer
      // directly.
      if (customScriptsSet)
      {
        serializer.setCustomScripts(customInitScript, customScripts);
      }

      // Adds entries for material textures missing from the images model, so the loop below also
      // covers them.
      imagesModel = prepareImages(model.getImages());

      Vector images = imagesModel.getImages();

      float rescaleQuality = imagesModel.getDefaultQualityAutoRescale();
      // A default quality below 100 turns on per-texture rescaling for undefined textures; for
      // example, 85 gives true and 100 gives false.
      autoRescale = (rescaleQuality < 100);

      numberOfSteps = images.size() + 1;

      if (compressProgress != null)
      {
        // The meter's range matches completeStep, which reports the loop index i.
        compressProgress.start(Translator.get(MasterModelCompressor.class, "prgCompressingTextures"), 0.0, images.size() - 1);
      }
      // Counted after the high-definition conversion, so textures turned into jwl or jpeg there
      // are not included.
      int undefinedCount = 0;


      for (int i = 0; i < images.size(); i++)
      {
        if (checkInterrupted(compressProgress))
        {
          throw new Exception("Interrupted");
        }

        // Flushes an image left over from an earlier iteration that ended with continue before the
        // flush at the end of the loop body.
        if (image != null)
        {
          image.flush();
          image = null;
        }
        imageModel = (ImageModel) images.elementAt(i);
        webModel = imageModel.getWebModel();
        String name = imageModel.getImage();
        // Entries without a web model are skipped without completing a progress step.
        if (webModel == null)
        {
          continue;
        }
        String compressionType = webModel.getCompressionType();

        // Composite images produced by the earlier phase are counted as done here without being
        // encoded.
        if (name.startsWith(CompositeImageCompressor.COMPOSITE_IMAGE_NAME))
        {
          completeStep(i, compressProgress);
          continue;
        }
        // In high-definition mode, generic composites, every jpeg texture, and wavelet, jwl2 or
        // undefined textures (if ALPHA_JWL is true or the texture is opaque) are re-targeted to
        // jwl or jpeg.
        if (highDefinition && (name.startsWith(CompositeImageCompressor.COMPOSITE_IMAGE_GENERIC_NAME)
                || ((compressionType.equals("wavelet") && (ALPHA_JWL || imageModel.getHasAlpha().equals("false"))))
                || ((compressionType.equals("jwl2") && (ALPHA_JWL || imageModel.getHasAlpha().equals("false"))))
                || ((compressionType.equals("undefined") && (ALPHA_JWL || imageModel.getHasAlpha().equals("false"))))
                || compressionType.equals("jpeg")
                ))
        {
          if (USE_JWL)
          {
            // Example: an opaque 256x128 texture becomes jpeg, while an opaque 512x256 texture or
            // any texture with alpha becomes jwl.
            if (imageModel.getHasAlpha().equals("false") && webModel.getWidth() <= 256 && webModel.getHeight() <= 256)
            {
              compressionType = "jpeg";
            }
            else
            {
              compressionType = "jwl";
              // Non-composite textures are renamed, for example "wood.png" to "wood.JWL.JPG".
              // Materials are pointed at the new name, the same bytes are stored under it, and the
              // name is recorded in tempImages so the copy is dropped after serialization.
              if (!name.startsWith(CompositeImageCompressor.COMPOSITE_IMAGE_GENERIC_NAME))
              {
                // rename textures
                String newName = name.substring(0, name.lastIndexOf(".")) + ".JWL.JPG";
                // rename materials using this texture
                renameMaterialImage(model.getMaterials().getMaterial(), name, newName);
                // store the bytes under the new name; they are dropped again after compression
                imageBytes = dataSource.getBytes(name);
                name = newName;
                dataSource.putBytes(name, imageBytes);
                tempImages.addElement(name);
              }
            }
          }
          else
          {
            compressionType = "jpeg";
          }
          // Both the jwl and jpeg branches take their quality from the JPEG model, which
          // jwlCompression also reads.
          webModel.getJPEGCompressionModel().setQuality(imagesModel.getDefaultJWLQuality());
        }

        if (compressionType.equals("undefined"))
        {
          undefinedCount++;
        }

        // Read again here because the texture may have just been renamed above.
        imageBytes = dataSource.getBytes(name);

        // Textures already packed into a composite are not encoded on their own; only the progress
        // step is completed.
        if (imageBytes != null && !imageModel.isInComposite())
        {

          // The extension check is case-insensitive, and the skip applies outside high-definition
          // mode only when the images model does not ask for recompression.
          if (!highDefinition && name.toLowerCase().endsWith(".jpg") && !imagesModel.getDefaultRecompressJPEG())
          {
            // skip jpeg
            completeStep(i, compressProgress);
          }
          else if (!highDefinition && name.toLowerCase().endsWith(".gif") && !imagesModel.getDefaultRecompressGIF())
          {
            // skip gif
            completeStep(i, compressProgress);
          }
          else
          {
            // In preview mode composites are skipped, and opaque textures are forced to jpeg at
            // the preview quality, whatever their configured type.
            if (previewMode && (imageModel.isComposite() || imageModel.getHasAlpha().equals("false")))
            {
              if(imageModel.isComposite())
              {
                  completeStep(i, compressProgress);
                  continue;
              }
              else
              {
                // always compress as jpeg if not alpha:
                compressionType = "jpeg";
                webModel.getJPEGCompressionModel().setQuality(PREVIEW_MODE_JPEG_QUALITY);
              }
            }

            // A texture that was compressed automatically before is set back to "undefined" so it
            // is recompressed when its stored settings no longer match. This happens when its
            // scale is not 1 and rescaling is off, when its stored quality differs from the
            // current default, or, in the non-wavelet case, when lossless use is disabled.
            // Example: stored wavelet quality 80 against default 85 resets it.
            if (webModel.isAutoCompressed())
            {
              boolean reset = false;
              if (!autoRescale && webModel.getScale() != 1.0f)
              {
                reset = true;
                webModel.setScale(1.0f);
              }
              // redo the automatic compression if its settings no longer match the defaults
              if (compressionType.equals("wavelet"))
              {
                float actualQuality = webModel.getWaveletCompressionModel().getQuality();
                float targetQuality = imagesModel.getDefaultQualityWavelet();
                if (actualQuality != targetQuality)
                {
                  reset = true;
                }
              }
              else
              {
                float actualQuality = webModel.getLosslessCompressionModel().getQuality();
                float targetQuality = imagesModel.getDefaultQualityLossless();
                if (actualQuality != targetQuality)
                {
                  reset = true;
                }
                if (!imagesModel.getDefaultUseLossless())
                {
                  reset = true;
                }
              }
              if (reset)
              {
                compressionType = "undefined";
              }
            }
            // Decodes the source bytes with the AWT toolkit and waits up to five minutes for the
            // pixels to arrive.
            Image uncompressedImage = Toolkit.getDefaultToolkit().createImage(imageBytes);
            ImageLoadObserver.waitForPixels(uncompressedImage, 1000L * 60 * 5);

            width = uncompressedImage.getWidth(null);
            height = uncompressedImage.getHeight(null);
            if (width <= 16 && height <= 16)
            {
              // skip the texture!
              completeStep(i, compressProgress);
              // Only textures at most 16 pixels in both dimensions are skipped; a 16x32 texture is
              // still compressed.
              continue;
            }

            grabbedPixels = new int[width * height];
            PixelGrabber grabber = new PixelGrabber(uncompressedImage, 0, 0, width, height, grabbedPixels, 0, width);
            grabber.grabPixels();

            // For undefined textures the scale is computed here: the rescaler finds the scale
            // reaching the target quality, and textures with alpha are first made fully opaque so
            // that only colour is judged.
            if (compressionType.equals("undefined"))
            {
              if (autoRescale && !imageModel.isComposite())
              {
                ImageRescaler r;
                if (imageModel.getHasAlpha().equals("true"))
                {
                  BufferedImage noAlphaImage = eraseAlpha(width, height, grabbedPixels);
                  r = new ImageRescaler(noAlphaImage);
                }
                else
                {
                  r = new ImageRescaler(uncompressedImage, grabbedPixels);
                }
                float scale = r.rescale(rescaleQuality) / 100.0f;
                // Outside high-definition mode an existing preset below 1 is never enlarged; for
                // example, rescaler result 0.8 with preset 0.5 keeps 0.5.
                if (!highDefinition && webModel.getScale() < 1.0f)
                {
                  scale = Math.min(scale, webModel.getScale());
                }
                webModel.setScale(scale);
              }
              else
              {
                webModel.setScale(1.0f);
              }
            }

            float scale = webModel.getScale();

            // The multiplier in high-definition mode depends on the configured HD memory size, and
            // the result is only logged; the web model keeps its original preset scale.
            if (highDefinition)
            {
              if (HIGH_DEFINITION_MODEL_MEMORY_SIZE >= 24)
              {
                scale *= SCALE_MULTIPLIER_FOR_VERY_HIGH_DEFINITION;
              }
              else
              {
                scale *= CompositeImageCompressor.SCALE_MULTIPLIER_FOR_LFM;
              }
              if (scale >= 0.9f)
              {
                scale = 1;
              }
              System.err.println("MasterModelCompressor: Image " + name + ". Original pre-set scale "
                      + webModel.getScale() + " has been increased upto " + scale);
            }
            else
            {
              System.err.println("MasterModelCompressor: Image " + name + ". Original pre-set scale "
                      + webModel.getScale() + " has been used");
            }
            if (checkInterrupted(compressProgress))
            {
              throw new Exception("Interrupted");
            }
            if (!imageModel.isComposite())
            {
              if (highDefinition)
              {
                // resize the texture to a power of two
                int newW = nearestPowerOfTwo((int) (scale * width));
                int newH = nearestPowerOfTwo((int) (scale * height));
                if (newW != width || newH != height)
                {
                  System.err.println("MasterModelCompressor: Image " + name + " of size "
                          + width + "x" + height + " is rescaled to power of 2: " + newW + "x" + newH);
                  // The rescale replaces the image field, and loadPixels then refreshes width,
                  // height and pixels to the new size.
                  image = ImageScaler.rescale(uncompressedImage, 0, newW, newH, imageModel.hasAlpha());
                  loadPixels();
                }
              }
              else
              {
                // resize the texture without constraints
                if (scale != 1)
                {
                  image = ImageScaler.rescale(uncompressedImage, scale, imageModel.hasAlpha());
                  loadPixels();
                }
              }
            }
            // When no rescale happened, the decoded original and its grabbed pixels become the
            // image to encode; otherwise the original is released.
            if (image == null)
            {
              image = uncompressedImage;
              pixels = grabbedPixels;
            }
            else
            {
              uncompressedImage.flush();
            }
            uncompressedImage = null;
            grabbedPixels = null;


            if (checkInterrupted(compressProgress))
            {
              throw new Exception("Interrupted");
            }

            if (highDefinition && !name.startsWith(CompositeImageCompressor.COMPOSITE_IMAGE_GENERIC_NAME))
            {
              // A second power-of-two pass that also covers composites and unscaled textures; an
              // image that is already power-of-two sized is returned as is, but its pixels are
              // still grabbed again.
              image = rescaleToPowerOfTwo(name, image);
              loadPixels();
            }

            // scaling finished

            if (compressionType.equals("jpeg"))
            {
              // Each encoder returns false on cancellation (and jwl also on encoder failure);
              // turning that into an "Interrupted" exception makes compress drop temporary images
              // and return null.
              boolean ok = jpegCompression(name, compressProgress);
              if (!ok)
              {
                throw new Exception("Interrupted");
              }
            }
            else if (compressionType.equals("jwl"))
            {
              boolean ok = jwlCompression(name, compressProgress);
              if (!ok)
              {
                throw new Exception("Interrupted");
              }
            }
            else if (compressionType.equals("jwl2"))
            {
              boolean ok = jwl2Compression(name, compressProgress);
              if (!ok)
              {
                throw new Exception("Interrupted");
              }
            }
            else if (compressionType.equals("wavelet"))
            {
              boolean ok = waveletCompression(name, compressProgress);
              if (!ok)
              {
                throw new Exception("Interrupted");
              }
            }
            else if (compressionType.equals("lossless"))
            {
              // An explicit lossless type has no size limit, and the image is flushed inside the
              // call.
              boolean ok = (losslessCompression(name, compressionType, compressProgress, true, Integer.MAX_VALUE) != -1);
              if (!ok)
              {
                throw new Exception("Interrupted");
              }
            }
            else if (compressionType.equals("undefined"))
            {
              // Undefined GIFs are re-encoded losslessly only when recompression is on. Undefined
              // JPEGs are skipped when recompression is off, or when they are unscaled and below
              // 100 pixels in both dimensions, because the && terms bind before the ||.
              if (name.toLowerCase().endsWith(".gif"))
              {
                if (imagesModel.getDefaultRecompressGIF())
                {
                  boolean ok = (losslessCompression(name, compressionType, compressProgress, true, Integer.MAX_VALUE) != -1);
                  if (!ok)
                  {
                    throw new Exception("Interrupted");
                  }
                  completeStep(i, compressProgress);
                  continue;
                }
                else
                {
                  // skip GIF
                  completeStep(i, compressProgress);
                  continue;
                }
              }
              else if (name.toLowerCase().endsWith(".jpg") && (scale == 1 && image.getWidth(null) < 100 && image.getHeight(null) < 100
                      || !imagesModel.getDefaultRecompressJPEG()))
              {
                // skip jpeg
                completeStep(i, compressProgress);
                continue;
              }
              else
              {

                // An undefined texture is first encoded with wavelets or JWL2, and its size
                // becomes the limit for a lossless attempt. If that attempt is smaller than the
                // source file, losslessCompression hands its own blocks to the serializer under
                // the same name after the wavelet blocks.
                int waveletSize, losslessSize;
                if (QUALITY_DRIVEN_COMPRESSION)
                {
                  if (USE_JWL2)
                  {
                    waveletSize = qualityDrivenJWL2Compression(name, compressProgress);
                  }
                  else
                  {
                    waveletSize = qualityDrivenWaveletCompression(name, compressProgress);
                  }
                }
                else
                {
                  waveletSize = predictedBPPwaveletCompression(name, compressProgress);
                }
                if (waveletSize == -1)
                {
                  throw new Exception("Interrupted");
                }

                losslessSize = Integer.MAX_VALUE;
                // A lossless attempt needs lossless enabled in the defaults and a palette accepted
                // by choosePalette, which also stores the chosen palette size in the model.
                if (imagesModel.getDefaultUseLossless() && choosePalette(imageModel.getWebModel().getLosslessCompressionModel()))
                {
                  losslessSize = losslessCompression(name, compressionType, compressProgress, false, waveletSize);
                }

              }
            }

            if (image != null)
            {
              image.flush();
              image = null;
            }

            completeStep(i, compressProgress);
          }
        }
        else
        {
          completeStep(i, compressProgress);
        }
      }
      // The check only runs when an AutoRescaler pass took place, because rescaler stays null
      // otherwise.
      if (rescaler != null && undefinedCount == images.size() && (rescaler.getRuntimeMemory() > 5 * 1024 * 1024 || images.size() > 16))
      {
        textureSuggested = true;
      }
      jar = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(jar);
      // The serializer gets mode 0 for preview output and 1 otherwise.
      if (previewMode)
      {
        serializer.serialize(out, serializeProgress, 0);
      }
      else
      {
        serializer.serialize(out, serializeProgress, 1);
      }

      // The extra step for serialization makes currentStep reach numberOfSteps when every image
      // completed its step.
      currentStep++;
      out.close();
    }
    catch (Exception ex)
    {
      // Any exception drops the temporary byte entries; one whose message is "Interrupted", from
      // this method or from code it calls, gives null, and any other is rethrown.
      dropTempImages(tempImages);
      if (ex == null || "Interrupted".equals(ex.getMessage()))
      {
        return null;
      }
      else
      {
        throw ex;
      }
    }
    // Temporary entries are dropped only after serialization, because the serializer may still
    // read the renamed and composite textures until then.
    dropTempImages(tempImages);
    return jar.toByteArray();
  }

  private void dropTempImages(Vector tempImages)
  {
    // drop all individually created textures:
    for (int i = 0; i < tempImages.size(); i++)
    {
      String imageName = (String) tempImages.elementAt(i);
      dataSource.dropBytes(imageName);
    }
  }

  /**
   * Reports the loop index, not the running step count, to the meter.
   */
  private void completeStep(int i, ProgressMeter meter)
  {
    currentStep++;
    if (meter != null)
    {
      meter.completed(i);
    }
  }

  /**
   * Encodes the current image field as one JPEG block. In high-definition mode the texture's own
   * settings are replaced: no noise reduction, the images model's LFM quality, and subsampling
   * taken from the LFM flag.
   */
  public boolean jpegCompression(String name, ProgressMeter progress)
  {
    boolean noiseReduction = webModel.getJPEGCompressionModel().getNoiseReduction();
    float jpgQuality = webModel.getJPEGCompressionModel().getQuality();
    String subsampling = webModel.getJPEGCompressionModel().getSubsampling();
    if (highDefinition)
    {
      noiseReduction = false;
      jpgQuality = imagesModel.getDefaultJPEGQualityLFM();
      if (imagesModel.getDefaultJPEGSubsamplingLFM())
      {
        subsampling = "411";
      }
      else
      {
        subsampling = "444";
      }
    }
    if (noiseReduction)
    {
      if (checkInterrupted(progress))
      {
        return false;
      }
      Image reducedImage = ImageNoiseReducer.reduce(image);
      image.flush();
      image = reducedImage;
    }
    // "411" selects one encoder subsampling factor and any other value selects the other.
    int subsamplingFactor = subsampling.equals("411") ? 1041 : 1092;
    if (checkInterrupted(progress))
    {
      return false;
    }
    byte[] bytes = ImageEncoder.encode(image, Math.round(jpgQuality), subsamplingFactor, 1.0f);

    // Example: "tex.png" becomes "tex.jpg", "tex" becomes "tex.jpg", and names already ending in
    // ".jpg" or ".JPG" are kept.
    String jpgName = name;
    if (!name.endsWith(".jpg") && !name.endsWith(".JPG"))
    {
      int dotIndex = jpgName.lastIndexOf('.');
      if (dotIndex != -1)
      {
        jpgName = jpgName.substring(0, dotIndex) + ".jpg";
      }
      else
      {
        jpgName = jpgName + ".jpg";
      }
    }

    // A single block with priority 0, registered under the texture's original name.
    ImageBlock imageBlock = new ImageBlock(name, jpgName, jpgName, bytes, 0);
    Vector blocks = new Vector();
    blocks.add(imageBlock);
    serializer.substitute(name, blocks);

    if (MULTI_COMPOSITE_IMAGES)
    {
      setTextureProperties(jpgName, width, height, 1, 32, true, false, "jpeg", blocks.size());
    }

    return true;
  }

  /**
   * Encodes the pixels field with the JWL encoder; width and height are refreshed from the image
   * first so the properties match what was encoded.
   */
  public boolean jwlCompression(String name, ProgressMeter progress) throws Exception
  {
    width = image.getWidth(null);
    height = image.getHeight(null);
    float jpgQuality = webModel.getJPEGCompressionModel().getQuality();
    int subsamplingFactor = 1092;
    if (checkInterrupted(progress))
    {
      return false;
    }

    int quantization = this.imagesModel.getDefaultJWLQuantization();
    // The quality comes from the JPEG model, which compress set to the default JWL quality when it
    // chose jwl.
    JwlEncoder jwlEncoder = new JwlEncoder(pixels, width, height, jpgQuality, quantization, imageModel.getHasAlpha().equals("true"));
    boolean ok = jwlEncoder.encode();
    if (ok == false)
    {
      return false;
    }

    try
    {
      byte[][] dataBlocks = jwlEncoder.getDataBlocks();

      ImageBlock imageBlock;
      Vector blocks = new Vector();

      int num = dataBlocks.length;
      for (int i = 0; i < num; i++)
      {
        if (checkInterrupted(progress))
        {
          return false;
        }
        int dotIndex = name.lastIndexOf('.');
        String blockName = name;
        String genericName = name;
        // add 0.GIF too!
        if (i == 0 && jwlEncoder.hasAlphaChannel())
        {
          blockName = name.substring(0, dotIndex) + ".GIF";
          genericName += "@" + blockName;
        }

        if (jwlEncoder.hasAlphaChannel() ? (i >= 2) : (i >= 1))
        {
          blockName = i + "." + name.substring(0, dotIndex) + ".JWL";
        }

        imageBlock = new ImageBlock(name, genericName, blockName, dataBlocks[i], 0);
        blocks.add(imageBlock);
      }

      serializer.substitute(name, blocks);

      if (MULTI_COMPOSITE_IMAGES)
      {
        BppEstimator estimator = new BppEstimator(pixels, width, height);
        estimator.perform(true);
        float bpp = estimator.getBPP();
        // Truncates to two decimals; for example, 1.2379 becomes 1.23.
        bpp = (int) (bpp * 100) / 100.0f;
        setTextureProperties(name, width, height, bpp, 32, jwlEncoder.hasAlphaChannel(), true, "jwl", blocks.size());
      }

      return true;
    }
    catch (Exception ex)
    {
      // The error is logged and false is returned, which compress treats as an interruption and
      // answers with null.
      ex.printStackTrace(System.err);
    }
    return false;
  }

  private void setTextureProperties(String name, int width, int height, float bpp, int depth, boolean alpha, boolean jwl, String format, int blockCount)
  {
    // register the texture's properties with the serializer
    serializer.setTextureProperty(name, "width", Integer.toString(width));
    // Every value is stored as a string under a fixed key set: width, height, bpp, depth, alpha,
    // jwl, format and blockCount.
    serializer.setTextureProperty(name, "height", Integer.toString(height));
    serializer.setTextureProperty(name, "bpp", Float.toString(bpp));
    serializer.setTextureProperty(name, "depth", Integer.toString(depth));
    serializer.setTextureProperty(name, "alpha", alpha ? "true" : "false");
    serializer.setTextureProperty(name, "jwl", jwl ? "true" : "false");
    serializer.setTextureProperty(name, "format", format);
    serializer.setTextureProperty(name, "blockCount", Integer.toString(blockCount));
  }

  /**
   * Encodes with JWL2 using the texture's own JWL2 settings; images narrower or shorter than 8
   * pixels fall back to a single JPEG block.
   */
  public boolean jwl2Compression(String name, ProgressMeter progress) throws Exception
  {
    width = image.getWidth(null);
    height = image.getHeight(null);
    if (width < 8 || height < 8)
    {
      return jpegCompression(name, progress);
    }

    JWL2CompressionModel comprModel = webModel.getJWL2CompressionModel();

    float jpegQuality = comprModel.getLowResQuality();
    float colorCompression = comprModel.getColorCompression();
    boolean encodeAlpha = webModel.getUseAlpha();
    boolean colorCorrection = comprModel.getColorCorrection();
    boolean alphaGridEncoding = comprModel.getAlphaGridEncoding();
    int alphaQuantizerStep = comprModel.getAlphaQuantizerStep();
    float sharpenCoef = comprModel.getSharpenCoef();
    float compressionFactor = comprModel.getCompression();
    // 1.5 channels is used when the model's channel string cannot be parsed as a float.
    float nChannels = 1.5f;
    try
    {
      nChannels = Float.parseFloat(comprModel.getNChannels());
    }
    catch (Exception e)
    {
    }
    Jwl2Encoder encoder
            = new Jwl2Encoder(pixels, width, height, nChannels, jpegQuality, colorCompression, encodeAlpha,
            comprModel.getBitAllocVersion(), comprModel.getBitAllocPower0(), comprModel.getBitAllocPower1());
    encoder.setCorrection(colorCorrection);
    encoder.setAlphaGridEncoding(alphaGridEncoding);
    encoder.setAlphaQuantizerStep(alphaQuantizerStep);
    encoder.setSharpening(sharpenCoef);
    encoder.setStripHeight(32);
    int waveletNoise = 0; // 0: off, 1: add, otherwise: noise quantizer step
    // Checked in this order, so WAVELET_NOISE_ONLY overrides ADD and passes its quantizer step as
    // the noise value.
    if (comprModel.getWaveletNoise().equals(JWL2CompressionModel.WAVELET_NOISE_ADD))
    {
      waveletNoise = 1;
    }
    if (comprModel.getWaveletNoise().equals(JWL2CompressionModel.WAVELET_NOISE_ONLY))
    {
      waveletNoise = comprModel.getWaveletNoiseQuantizerStep();
    }
    encoder.setWaveletNoise(waveletNoise);
    // set ROI
    float roiQuality = comprModel.getROIQuality();
    // The ROI is only given to the encoder when the model's regions cover at least one pixel.
    PixelRegion roiRegion = new PixelRegion(width, height, comprModel.getROIsModel());
    if (!roiRegion.isEmpty())
    {
      encoder.setROI(Math.round(roiQuality), roiRegion);
    }

    encoder.encode(compressionFactor);
    byte[][] dataBlocks = encoder.getDataBlocks();

    ImageBlock imageBlock;
    Vector blocks = new Vector();

    int num = dataBlocks.length;
    int dotIndex = name.lastIndexOf('.');
    String ext = "jw2";
    // Example: "tex.png" gives generic name "tex.jw2" and blocks "0.tex.jw2", "1.tex.jw2" and so
    // on.
    String genericName = name.substring(0, dotIndex) + "." + ext;

    int priority = webModel.getPriority();
    for (int i = 0; i < num; i++)
    {
      if (checkInterrupted(progress))
      {
        return false;
      }
      String blockName = i + "." + genericName;
      // A block's priority is its index minus twice the texture priority; with priority 1, blocks
      // 0, 1 and 2 get -2, -1 and 0.
      imageBlock = new ImageBlock(name, genericName, blockName, dataBlocks[i], i - 2 * priority);
      blocks.add(imageBlock);
    }

    serializer.substitute(name, blocks);

    if (MULTI_COMPOSITE_IMAGES)
    {
      setTextureProperties(genericName, width, height, 1, 32, encodeAlpha, false, ext, blocks.size());
    }

    return true;
  }

  /**
   * Encodes the pixels field with the texture's wavelet settings, through either the JWL2 encoder
   * or the WaveletEncoder, depending on USE_JWL2.
   */
  public boolean waveletCompression(String name, ProgressMeter progress) throws Exception
  {
    boolean useAlpha = webModel.getUseAlpha();
    boolean alphaLosslessEncoding = webModel.getAlphaCompression().equals("lossless");
    boolean sharpen = webModel.getWaveletCompressionModel().getSharpen();
    boolean noiseReduction = webModel.getWaveletCompressionModel().getNoiseReduction();
    boolean excludeROI = webModel.getWaveletCompressionModel().getExcludeROI();
    float compressionFactor = webModel.getWaveletCompressionModel().getCompression();
    float colorCompressionFactor = webModel.getWaveletCompressionModel().getColorCompression();
    float roiQuality = webModel.getWaveletCompressionModel().getROIQuality();
    int priority = webModel.getPriority();
    WaveletCompressionModel waveletModel = webModel.getWaveletCompressionModel();
    boolean oneChannel = waveletModel.getNChannels().equals("1");
    boolean channel1_5 = waveletModel.getNChannels().equals("1.5");
    String bitAllocVersion = waveletModel.getBitAllocVersion();
    float bitAllocPower0 = waveletModel.getBitAllocPower0();
    float bitAllocPower1 = waveletModel.getBitAllocPower1();
    int pixelWidth = width;
    int pixelHeight = height;
    int[] pix = pixels;

    PixelRegion roiRegion = new PixelRegion(width, height, webModel.getWaveletCompressionModel().getROIsModel());

    if (checkInterrupted(progress))
    {
      return false;
    }
    BufferedImage bufferedImage;
    BufferedImage tempImage;
    // Noise reduction runs on an RGB copy, so alpha is not carried through. When the size is
    // unchanged, the reduced pixels are written back into the same array as the pixels field.
    if (noiseReduction)
    {
      if (checkInterrupted(progress))
      {
        return false;
      }
      bufferedImage = new BufferedImage(pixelWidth, pixelHeight, BufferedImage.TYPE_INT_RGB);
      bufferedImage.setRGB(0, 0, pixelWidth, pixelHeight, pix, 0, pixelWidth);
      tempImage = ImageNoiseReducer.reduce(bufferedImage, excludeROI && !roiRegion.isEmpty() ? roiRegion : null);
      bufferedImage.flush();

      int newWidth = tempImage.getWidth(null);
      int newHeight = tempImage.getHeight(null);
      if (newWidth != pixelWidth || newHeight != pixelHeight)
      {
        pix = new int[newWidth * newHeight];
      }
      tempImage.getRGB(0, 0, newWidth, newHeight, pix, 0, newWidth);
      tempImage.flush();
      pixelWidth = newWidth;
      pixelHeight = newHeight;

      bufferedImage = null;
      tempImage = null;
    }

    // Compress the original texture using wavelets
    {
      if (checkInterrupted(progress))
      {
        return false;
      }

      boolean bitAllocationChanged = false;
      // A model whose first bit-allocation power differs from the CompositeConfig value is moved
      // to the CompositeConfig powers. The WaveletEncoder path then encodes to the stored BPP and
      // writes the new powers and resulting Y factor back into the model.
      if (bitAllocPower0 != CompositeConfig.BIT_ALLOC_POWER_0)
      {
        bitAllocPower0 = CompositeConfig.BIT_ALLOC_POWER_0;
        bitAllocPower1 = CompositeConfig.BIT_ALLOC_POWER_NORMAL;
        bitAllocationChanged = true;
      }
      byte[][] dataBlocks = null;
      if (USE_JWL2)
      {
        // use JWL2 compression
        if (width < 8 || height < 8)
        {
          // The size test uses the width and height fields, not the possibly noise-reduced
          // dimensions.
          return jpegCompression(name, progress);
        }
        else
        {
          // The JWL2 path targets the stored file size; the channel string "1" gives 1 channel,
          // "1.5" gives 1.5, and anything else gives 3.
          float fileSize = webModel.getFilesize();
          float channels = 3.0f;
          if (oneChannel)
          {
            channels = 1;
          }
          if (channel1_5)
          {
            channels = 1.5f;
          }
          float jpegQuality = 95; // default
          Jwl2Encoder encoder
                  = new Jwl2Encoder(pix, pixelWidth, pixelHeight, channels, jpegQuality, colorCompressionFactor, useAlpha, bitAllocVersion, bitAllocPower0, bitAllocPower1);
          if (roiRegion != null && !roiRegion.isEmpty())
          {
            encoder.setROI(Math.round(roiQuality), roiRegion);
          }
          encoder.setWaveletNoise(0);
          encoder.setCorrection(false);
          encoder.setStripHeight(32);
          encoder.encode(fileSize, false);
          dataBlocks = encoder.getDataBlocks();
        }
      }
      else
      {
        WaveletEncoder encoder = new WaveletEncoder(pix, pixelWidth, pixelHeight, useAlpha, alphaLosslessEncoding, null, false, sharpen, oneChannel, channel1_5, bitAllocVersion, bitAllocPower0, bitAllocPower1, false);
        encoder.setYFactor(compressionFactor);
        encoder.setCrCbFactor(colorCompressionFactor);
        encoder.setROI(roiQuality, roiRegion);
        if (highDefinition)
        {
          encoder.setAlphaPalette(256);
        }
        if (previewMode)
        {
          encoder.setNumberOfIntervals(4);
        }
        if (bitAllocationChanged)
        {
          encoder.encode(webModel.getWaveletCompressionModel().getBPP(), true);
          webModel.getWaveletCompressionModel().setBitAllocPower0(bitAllocPower0);
          webModel.getWaveletCompressionModel().setBitAllocPower1(bitAllocPower1);
          webModel.getWaveletCompressionModel().setCompression(encoder.getYFactor());
        }
        else
        {
          encoder.encode();
        }
        dataBlocks = encoder.getDataBlocks();
      }

      ImageBlock imageBlock;
      Vector blocks = new Vector();

      int num = dataBlocks.length;
      // Example: band limit 3 with 6 blocks keeps blocks 0 to 3.
      if (waveletBandLimit > 0 && waveletBandLimit + 1 < num)
      {
        num = waveletBandLimit + 1;
      }

      int dotIndex = name.lastIndexOf('.');
      String blockName;
      String ext = "kwl";
      if (USE_JWL2)
      {
        ext = "jw2";
      }
      // Example: "tex.png" becomes "tex.kwl", or "tex.jw2" when JWL2 is used.
      String genericName = name.substring(0, dotIndex) + "." + ext;

      for (int i = 0; i < num; i++)
      {
        if (checkInterrupted(progress))
        {
          return false;
        }
        blockName = i + "." + genericName;
        imageBlock = new ImageBlock(name, genericName, blockName, dataBlocks[i], i - 2 * priority);
        blocks.add(imageBlock);
      }

      serializer.substitute(name, blocks);

      if (MULTI_COMPOSITE_IMAGES)
      {
        setTextureProperties(genericName, width, height, 1, 32, useAlpha, false, ext, blocks.size());
      }
      return true;
    }
  }

  /**
   * Decides whether a lossless attempt is worthwhile and stores the chosen palette size in the
   * model. Above 262144 pixels (512x512) it refuses, and at 256 pixels or fewer (for example
   * 16x16) it accepts without counting colours.
   */
  private boolean choosePalette(LosslessCompressionModel comprModel) throws Exception
  {
    if (width * height > LOSSLESS_COMPRESSION_SIZE_LIMIT)
    {
      return false;
    }
    if (width * height <= LOSSLESS_COMPRESSION_SIZE_LOW_LIMIT)
    {
      return true;
    }
    int nColors = new PaletteCounter(pixels, width * height).getPaletteSize();
    // Up to 16 colours, or at lossless quality 100, the exact colour count becomes the palette.
    // Otherwise the reducer picks a size for the target quality, and a result of -1 rejects
    // lossless.
    if (nColors > 16 && imagesModel.getDefaultQualityLossless() != 100.0f)
    {
      int optimalSize = new PaletteReducer(pixels, width, height).getOptimalPaletteSize(nColors, 128, imagesModel.getDefaultQualityLossless(), null);
      if (optimalSize != -1)
      {
        comprModel.setPalette(optimalSize);
      }
      else
      {
        return false;
      }
    }
    else
    {
      comprModel.setPalette(nColors);
    }
    return true;
  }

  /**
   * Returns the total encoded size including any thumbnail. It returns -1 on cancellation or when
   * the encoder gives no bytes, and Integer.MAX_VALUE when an undefined texture would not shrink.
   */
  public int losslessCompression(String name, String compressionType, ProgressMeter progress, boolean flush, int sizeLimit)
  {
    // encode the image
    int roiFactor = Math.round(webModel.getWaveletCompressionModel().getROIQuality());
    // The ROI settings and regions are read from the wavelet model even on this lossless path.
    ROIsModel roisModel = webModel.getWaveletCompressionModel().getROIsModel();
    PixelRegion roiRegion = new PixelRegion(width, height, roisModel);

    LosslessCompressionModel losslessModel = webModel.getLosslessCompressionModel();

    LosslessEncoder enc = new LosslessEncoder(pixels, width, height, losslessModel, webModel.getUseAlpha(), roiRegion, roiFactor, null, sizeLimit);
    if (checkInterrupted(progress))
    {
      return -1;
    }
    byte[] bytes = enc.encode();
    byte[] thumbnailBytes = null;
    if (bytes == null)
    {
      return -1;
    }
    // Outside high-definition mode, outputs over 4096 bytes also get a thumbnail at a 0.2 scale,
    // encoded losslessly with fixed parameters.
    if (!highDefinition && bytes.length > 4096)
    {
      // encode a thumbnail as well
      Image sourceImage = image;
      // The image field is null after predictedBPPwaveletCompression flushed it, so the thumbnail
      // source is rebuilt from the pixels field.
      if (sourceImage == null)
      {
        BufferedImage pixelImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        pixelImage.setRGB(0, 0, width, height, pixels, 0, width);
        sourceImage = pixelImage;
      }
      Image thumbnailImage = ImageScaler.rescale(sourceImage, 0.2f, imageModel.hasAlpha());

      ImageLoadObserver.waitForPixels(thumbnailImage, 1000L * 60 * 5);

      int thWidth = thumbnailImage.getWidth(null);
      int thHeight = thumbnailImage.getHeight(null);
      int[] thumbnailImagePixels = new int[thWidth * thHeight];

      try
      {
        PixelGrabber grabber = new PixelGrabber(thumbnailImage, 0, 0, thWidth, thHeight, thumbnailImagePixels, 0, thWidth);
        grabber.grabPixels();
      }
      catch (InterruptedException e)
      {
        thumbnailImagePixels = null;
      }
      thumbnailBytes = new LosslessEncoder(thumbnailImagePixels, thWidth, thHeight, losslessModel, webModel.getUseAlpha(), null, 0, null, Integer.MAX_VALUE).encode(64, 1, 1);
    }
    // ensure that the new size is smaller than the original
    if (compressionType.equals("undefined") && bytes.length >= imageBytes.length)
    {
      // Example: a 50,000-byte lossless result for a 40,000-byte source is discarded and nothing
      // is substituted, so any earlier wavelet blocks stand.
      return Integer.MAX_VALUE;
    }
    // An explicit lossless type is always kept, even when larger than the source.
    if (compressionType.equals("lossless") || bytes.length < imageBytes.length)
    {
      // rename texture
      String kifName = name;
      // Example: "tex.png" becomes "tex.kif"; with a thumbnail, the blocks are "0.tex.kif"
      // (thumbnail, priority 0) and "1.tex.kif" (full data, priority 2).
      int dotIndex = kifName.lastIndexOf('.');
      if (dotIndex != -1)
      {
        kifName = kifName.substring(0, dotIndex) + ".kif";
      }
      else
      {
        kifName = kifName + ".kif";
      }

      // save new encoded bytes
      ImageBlock imageBlock;
      Vector blocks;
      if (thumbnailBytes == null)
      {
        imageBlock = new ImageBlock(name, kifName, kifName, bytes, 0);
        blocks = new Vector();
        blocks.add(imageBlock);
        serializer.substitute(name, blocks);
      }
      else
      {
        imageBlock = new ImageBlock(name, kifName, "0." + kifName, thumbnailBytes, 0);
        blocks = new Vector();
        blocks.add(imageBlock);
        blocks.add(new ImageBlock(name, kifName, "1." + kifName, bytes, 2));
        serializer.substitute(name, blocks);
      }
      if (MULTI_COMPOSITE_IMAGES)
      {
        setTextureProperties(kifName, width, height, 1, 32, webModel.getUseAlpha(), false, "kif", blocks.size());
      }
      if (originalModel != null && compressionType.equals("undefined"))
      {
        // update the originalModel: set lossless webmodel instead of "undefined"
        ImageModel originalImageModel = originalModel.getImages().getImage(name);
        // The original model is looked up by the texture's current name; a texture renamed only in
        // this model finds no entry and is not updated.
        if (originalImageModel != null)
        {
          WebModel originalWebModel = originalImageModel.getWebModel();
          originalWebModel.setCompressionType("lossless");
          originalWebModel.setAutoCompressed(true);
          originalWebModel.setFilesize(bytes.length);
          originalWebModel.setScale(webModel.getScale());
          LosslessCompressionModel originalLosslessModel = originalWebModel.getLosslessCompressionModel();
          originalLosslessModel.setFilesize(bytes.length);
          originalLosslessModel.setQuality(imagesModel.getDefaultQualityLossless()); // set actual values
          originalLosslessModel.setPalette(enc.getPaletteSize()); // set up actual values
          originalLosslessModel.setCodepage(enc.getCodepageSize()); // set up actual values
          originalLosslessModel.setKH(enc.getKH()); // set up actual values
          originalLosslessModel.setKW(enc.getKW()); // set up actual values
          originalLosslessModel.setBPP(enc.getBPP());
          changed = true;
        }
      }
    }

    // The undefined path passes false because compress flushes the image itself after both
    // attempts.
    if (flush)
    {
      image.flush();
      image = null;
    }

    return bytes.length + (thumbnailBytes == null ? 0 : thumbnailBytes.length);
  }

  /**
   * Encodes toward the default wavelet quality using fixed settings: 1.5 channels, CompositeConfig
   * bit-allocation powers, and alpha only if some pixel is not fully opaque. It records the
   * settings found in the original model and returns the byte size of the blocks kept.
   */
  public int qualityDrivenWaveletCompression(String name, ProgressMeter progress) throws Exception
  {
    WaveletCompressionModel waveletModel = webModel.getWaveletCompressionModel();
    boolean oneChannel = false;
    boolean channel1_5 = true;
    byte[][] dataBlocks = null;
    String bitAllocVersion = waveletModel.getBitAllocVersion();
    float bitAllocPower0 = waveletModel.getBitAllocPower0();
    float bitAllocPower1 = waveletModel.getBitAllocPower1();
    int priority = webModel.getPriority();
    int pixelWidth = width;
    int pixelHeight = height;
    int[] pix = pixels;

    if (checkInterrupted(progress))
    {
      return -1;
    }
    boolean alpha = false;
    // Scans from the last pixel and stops at the first alpha below 255; a fully opaque texture is
    // scanned entirely.
    for (int i = pix.length - 1; i >= 0; i--)
    {
      if ((((pix[i] >> 24) & 0xFF) < 255))
      {
        alpha = true;
        break;
      }
    }
    float quality = imagesModel.getDefaultQualityWavelet();
    WaveletEncoder encoder = new WaveletEncoder(pix, pixelWidth, pixelHeight, alpha, USE_LOSSLESS_COMPRESSION, null, false, false, oneChannel, channel1_5, bitAllocVersion, CompositeConfig.BIT_ALLOC_POWER_0, CompositeConfig.BIT_ALLOC_POWER_NORMAL, true);
    // Colour factor 1.0 is used only when lossless alpha is off and the texture has alpha;
    // otherwise 0.2.
    if (!USE_LOSSLESS_COMPRESSION && alpha)
    {
      encoder.setCrCbFactor(1.0f);
    }
    else
    {
      encoder.setCrCbFactor(0.2f);
    }
    if (highDefinition)
    {
      encoder.setAlphaPalette(256);
    }
    if (previewMode)
    {
      encoder.setNumberOfIntervals(4);
    }
    encoder.encode(quality);
    dataBlocks = encoder.getDataBlocks();

    ImageBlock imageBlock;
    Vector blocks = new Vector();

    int num = dataBlocks.length;
    if (waveletBandLimit > 0 && waveletBandLimit + 1 < num)
    {
      num = waveletBandLimit + 1;
    }

    int dotIndex = name.lastIndexOf('.');
    String blockName, genericName;
    // A name without a dot gets ".kwl" appended; otherwise the extension is replaced.
    if (dotIndex == -1)
    {
      genericName = name + ".kwl";
    }
    else
    {
      genericName = name.substring(0, dotIndex) + ".kwl";
    }

    // Only the kept blocks are counted, so a band limit also lowers the returned size.
    int size = 0;
    for (int i = 0; i < num; i++)
    {
      if (checkInterrupted(progress))
      {
        return -1;
      }
      blockName = i + "." + genericName;
      imageBlock = new ImageBlock(name, genericName, blockName, dataBlocks[i], i - 2 * priority);
      blocks.add(imageBlock);
      size += dataBlocks[i].length;
    }

    serializer.substitute(name, blocks);

    if (MULTI_COMPOSITE_IMAGES)
    {
      setTextureProperties(genericName, width, height, 1, 32, true, false, "kwl", blocks.size());
    }
    // Stores the quality target and the factors the encoder arrived at, so a later run can tell
    // from them whether the texture needs recompressing.
    if (originalModel != null)
    {
      ImageModel originalImageModel = originalModel.getImages().getImage(name);
      if (originalImageModel != null)
      {
        WebModel originalWebModel = originalImageModel.getWebModel();
        originalWebModel.setCompressionType("wavelet");
        originalWebModel.setAutoCompressed(true);
        originalWebModel.setFilesize(size);
        originalWebModel.setScale(webModel.getScale());
        WaveletCompressionModel originalWaveletModel = originalWebModel.getWaveletCompressionModel();
        originalWaveletModel.setQuality(quality);
        originalWaveletModel.setCompression(encoder.getYFactor());
        originalWaveletModel.setColorCompression(encoder.getCrCbFactor());
        originalWaveletModel.setBPP(encoder.getBPP());
        originalWaveletModel.setNChannels(encoder.getChannels1_5() ? "1.5" : "3");
        originalWaveletModel.setBitAllocPower0(CompositeConfig.BIT_ALLOC_POWER_0);
        originalWaveletModel.setBitAllocPower1(CompositeConfig.BIT_ALLOC_POWER_NORMAL);
        changed = true;
      }
    }
    return size;
  }

  /**
   * Same flow as the quality-driven wavelet path, but with Jwl2Encoder using 1.5 channels, JPEG
   * quality 95 and colour compression 0.2; band limits are not applied.
   */
  public int qualityDrivenJWL2Compression(String name, ProgressMeter progress) throws Exception
  {
    final float COLOR_COMPRESSION = 0.2f;
    JWL2CompressionModel jwl2Model = webModel.getJWL2CompressionModel();
    byte[][] dataBlocks = null;
    String bitAllocVersion = jwl2Model.getBitAllocVersion();
    float bitAllocPower0 = jwl2Model.getBitAllocPower0();
    float bitAllocPower1 = jwl2Model.getBitAllocPower1();
    int priority = webModel.getPriority();
    int pixelWidth = width;
    int pixelHeight = height;
    int[] pix = pixels;

    if (checkInterrupted(progress))
    {
      return -1;
    }
    boolean alpha = false;
    for (int i = pix.length - 1; i >= 0; i--)
    {
      if ((((pix[i] >> 24) & 0xFF) < 255))
      {
        alpha = true;
        break;
      }
    }
    float quality = imagesModel.getDefaultQualityWavelet();
    Jwl2Encoder encoder = new Jwl2Encoder(pix, pixelWidth, pixelHeight, 1.5f, 95.0f, COLOR_COMPRESSION, alpha, bitAllocVersion, CompositeConfig.BIT_ALLOC_POWER_0, CompositeConfig.BIT_ALLOC_POWER_NORMAL);
    encoder.encode(quality, true);
    dataBlocks = encoder.getDataBlocks();

    ImageBlock imageBlock;
    Vector blocks = new Vector();

    int num = dataBlocks.length;

    int dotIndex = name.lastIndexOf('.');
    String blockName, genericName;
    if (dotIndex == -1)
    {
      genericName = name + ".jw2";
    }
    else
    {
      genericName = name.substring(0, dotIndex) + ".jw2";
    }

    int size = 0;
    for (int i = 0; i < num; i++)
    {
      if (checkInterrupted(progress))
      {
        return -1;
      }
      blockName = i + "." + genericName;
      imageBlock = new ImageBlock(name, genericName, blockName, dataBlocks[i], i - 2 * priority);
      blocks.add(imageBlock);
      size += dataBlocks[i].length;
    }

    serializer.substitute(name, blocks);

    if (MULTI_COMPOSITE_IMAGES)
    {
      setTextureProperties(genericName, width, height, 1, 32, true, false, "jw2", blocks.size());
    }
    if (originalModel != null)
    {
      ImageModel originalImageModel = originalModel.getImages().getImage(name);
      if (originalImageModel != null)
      {
        WebModel originalWebModel = originalImageModel.getWebModel();
        // The web model gets type "wavelet" while the values found go into its JWL2 compression
        // model.
        originalWebModel.setCompressionType("wavelet");
        originalWebModel.setAutoCompressed(true);
        originalWebModel.setFilesize(size);
        originalWebModel.setScale(webModel.getScale());
        JWL2CompressionModel originalJWL2Model = originalWebModel.getJWL2CompressionModel();
        originalJWL2Model.setQuality(quality);
        originalJWL2Model.setCompression(encoder.getCompFactor());
        originalJWL2Model.setColorCompression(COLOR_COMPRESSION);
        originalJWL2Model.setBPP(encoder.getBPP());
        originalJWL2Model.setNChannels("1.5");
        originalJWL2Model.setBitAllocPower0(CompositeConfig.BIT_ALLOC_POWER_0);
        originalJWL2Model.setBitAllocPower1(CompositeConfig.BIT_ALLOC_POWER_NORMAL);
        changed = true;
      }
    }
    return size;
  }

  /**
   * Grabs pixels straight from the image field, flushes it, and estimates bits per pixel. It then
   * encodes to a slightly lowered target: between 0.3 and 2, values below 1.2 are multiplied by
   * 0.8 and the rest by 0.9, with a floor of 0.2. Example: 1.0 gives 0.8, 1.5 gives 1.35, 0.25 is
   * unchanged, and 0.1 becomes 0.2.
   */
  public int predictedBPPwaveletCompression(String name, ProgressMeter progress) throws Exception
  {
    WaveletCompressionModel waveletModel = webModel.getWaveletCompressionModel();
    boolean oneChannel = false;
    boolean channel1_5 = true;
    byte[][] dataBlocks = null;
    String bitAllocVersion = waveletModel.getBitAllocVersion();
    float bitAllocPower0 = waveletModel.getBitAllocPower0();
    float bitAllocPower1 = waveletModel.getBitAllocPower1();
    int priority = webModel.getPriority();
    int pixelWidth = image.getWidth(null);
    int pixelHeight = image.getHeight(null);
    int[] pix = new int[pixelWidth * pixelHeight];

    if (checkInterrupted(progress))
    {
      return -1;
    }
    PixelGrabber grabber = new PixelGrabber(image, 0, 0, pixelWidth, pixelHeight, pix, 0, pixelWidth);
    grabber.grabPixels();
    image.flush();
    image = null;
    BppEstimator estimator = new BppEstimator(pix, pixelWidth, pixelHeight);
    estimator.perform(false);
    float bpp = estimator.getBPP();
    if (bpp < 2 && bpp > 0.3f)
    {
      if (bpp < 1.2f)
      {
        bpp *= 0.8f;
      }
      else
      {
        bpp *= 0.9f;
      }
    }
    if (bpp < 0.2f)
    {
      bpp = 0.2f;
    }
    // The estimator's alpha finding is written into the working image model.
    imageModel.setHasAlpha(estimator.hasAlpha());

    if (!USE_LOSSLESS_COMPRESSION && estimator.hasAlpha())
    {
      channel1_5 = false;
    }
    float compressionFactor = 0, colorCompressionFactor = 0;
    int recompressionCount = 0;

    WaveletEncoder encoder = new WaveletEncoder(pix, pixelWidth, pixelHeight, estimator.hasAlpha(), USE_LOSSLESS_COMPRESSION, null, false, false, oneChannel, channel1_5, bitAllocVersion, CompositeConfig.BIT_ALLOC_POWER_0, CompositeConfig.BIT_ALLOC_POWER_NORMAL, false);
    if (previewMode)
    {
      encoder.setNumberOfIntervals(4);
    }
    if (compressionFactor == 0)
    {
      if (!USE_LOSSLESS_COMPRESSION && estimator.hasAlpha())
      {
        encoder.setCrCbFactor(1.0f);
      }
      else
      {
        encoder.setCrCbFactor(0.2f);
      }
      // Encodes to the target BPP and records the Y and colour factors the encoder arrived at.
      encoder.encode(bpp, true);
      compressionFactor = encoder.getYFactor();
      colorCompressionFactor = encoder.getCrCbFactor();
    }
    else
    {
      encoder.setYFactor(compressionFactor);
      encoder.setCrCbFactor(colorCompressionFactor);
      encoder.encode();
      recompressionCount++;
    }

    dataBlocks = encoder.getDataBlocks();

    ImageBlock imageBlock;
    Vector blocks = new Vector();

    int num = dataBlocks.length;
    if (waveletBandLimit > 0 && waveletBandLimit + 1 < num)
    {
      num = waveletBandLimit + 1;
    }

    int dotIndex = name.lastIndexOf('.');
    String blockName, genericName = name.substring(0, dotIndex) + ".kwl";

    int size = 0;
    for (int i = 0; i < num; i++)
    {
      if (checkInterrupted(progress))
      {
        return -1;
      }
      blockName = i + "." + genericName;
      imageBlock = new ImageBlock(name, genericName, blockName, dataBlocks[i], i - 2 * priority);
      blocks.add(imageBlock);
      size += dataBlocks[i].length;
    }

    serializer.substitute(name, blocks);

    if (MULTI_COMPOSITE_IMAGES)
    {
      setTextureProperties(genericName, width, height, 1, 32, true, false, "kwl", blocks.size());
    }
    if (originalModel != null && originalModel.getImages().getImage(name) != null)
    {
      WebModel originalWebModel = originalModel.getImages().getImage(name).getWebModel();
      originalWebModel.setCompressionType("wavelet");
      originalWebModel.setAutoCompressed(true);
      originalWebModel.setFilesize(size);
      originalWebModel.setScale(webModel.getScale());
      WaveletCompressionModel originalWaveletModel = originalWebModel.getWaveletCompressionModel();
      // No quality target was used here, so the stored quality is NaN while the factors found are
      // kept.
      originalWaveletModel.setQuality(Float.NaN);
      originalWaveletModel.setCompression(encoder.getYFactor());
      originalWaveletModel.setColorCompression(encoder.getCrCbFactor());
      originalWaveletModel.setBPP(encoder.getBPP());
      originalWaveletModel.setNChannels(encoder.getChannels1_5() ? "1.5" : "3");
      originalWaveletModel.setBitAllocPower0(CompositeConfig.BIT_ALLOC_POWER_0);
      originalWaveletModel.setBitAllocPower1(CompositeConfig.BIT_ALLOC_POWER_NORMAL);
      changed = true;
    }
    return size;
  }

  /**
   * Decodes the blocks and scores them against the original pixels, using the dimensions of the
   * decoded image.
   */
  private float measureQuality(int[] origPixels, byte[][] dataBlocks)
  {
    BlockDecoder decoded = new BlockDecoder(dataBlocks);
    int[] compressedPixels = decoded.getPixels();
    int decodedWidth = decoded.getWidth();
    int decodedHeight = decoded.getHeight();

    return new QualityMeter(origPixels, decodedWidth, decodedHeight).getQuality(compressedPixels);
  }

  /**
   * Returns a value from the serializer of the latest compress call.
   */
  public String getSceneQName()
  {
    return serializer.getSceneQName();
  }

  public Hashtable getObjectQNames()
  {
    return serializer.getObjectQNames();
  }

  public String getObjectQName(String objectID)
  {
    return serializer.getObjectQName(objectID);
  }

  public Hashtable getScriptMesonIDs()
  {
    return serializer.getScriptMesonIDs();
  }

  public String getScriptMesonID(String scriptID)
  {
    return serializer.getScriptMesonID(scriptID);
  }

  public Hashtable getSequences()
  {
    return serializer.getSequences();
  }

  /**
   * Adds the textures referenced by materials that are missing from the images model.
   */
  private ImagesModel prepareImages(ImagesModel imagesModel)
  {
    Vector images = new Vector();
    MaterialsModel materialsModel = model.getMaterials();
    Vector materials = materialsModel.getMaterial();
    // Entries are added to the passed model in place, so the returned model is that same argument.
    addMaterialImages(imagesModel, materials);

    return imagesModel;
  }

  /**
   * Walks materials and their alternates recursively, adding one entry per image name not yet in
   * the model; repeated names are added only once.
   */
  private void addMaterialImages(ImagesModel imagesModel, Vector materials)
  {
    if (materials == null)
    {
      return;
    }
    for (int i = 0; i < materials.size(); i++)
    {
      MaterialModel material = (MaterialModel) materials.elementAt(i);
      String imageName = material.getImage();
      if (imageName != null)
      {
        if (imagesModel.getImage(imageName) == null)
        {
          ImageModel im = new ImageModel(imagesModel, imageName);
          WebModel wm = new WebModel(im);
          imagesModel.addImage(im);
        }
      }
      addMaterialImages(imagesModel, material.getAlternateMaterials());
    }
  }

  /**
   * Snaps both dimensions with nearestPowerOfTwo; an image that already fits is returned
   * unchanged, otherwise a rescaled copy is returned without any alpha argument.
   */
  private Image rescaleToPowerOfTwo(String imageName, Image image)
  {
    if (image == null)
    {
      return null;
    }
    int originalWidth = image.getWidth(null);
    int originalHeight = image.getHeight(null);
    int newWidth = nearestPowerOfTwo(originalWidth);
    int newHeight = nearestPowerOfTwo(originalHeight);
    if (newWidth == originalWidth && newHeight == originalHeight)
    {
      return image;
    }
    System.err.println("MasterModelCompressor: Image " + imageName + " of size "
            + originalWidth + "x" + originalHeight + " is rescaled to power of 2: " + newWidth + "x" + newHeight);
    return ImageScaler.rescale(image, 0, newWidth, newHeight);
  }

  /**
   * Examples: 270 gives 256 (only 5% above), 500 gives 512, 1000 gives 1024, 2048 stays 2048, and
   * anything above 2048 gives 2048.
   */
  private int nearestPowerOfTwo(int size)
  {
    // round to a power of two, preferring the lower one unless the size exceeds it by 10% or more
    for (int power = 0; power <= 11; power++)
    {
      int n = 1 << power;
      if (size == n)
      {
        return size;//exact match
      }
      if (n > size)
      {
        if ((float) size / (1 << (power - 1)) < 1.1f || n >= (1 << 12))   // use round-down
        {
          return 1 << (power - 1);
        }
        else//resize to the greater power of two
        {
          return n;
        }
      }
    }
    return 1 << 11;
  }

  /**
   * Waits up to five minutes for the image, then replaces width, height and pixels with a fresh
   * grab, so the fields always describe the current image.
   */
  private void loadPixels() throws InterruptedException
  {
    ImageLoadObserver.waitForPixels(image, 1000L * 60 * 5);
    width = image.getWidth(null);
    height = image.getHeight(null);
    pixels = new int[width * height];
    PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
    grabber.grabPixels();
  }

  /**
   * Works row by row on a copy, so the passed array is left unchanged; every pixel gets alpha 0xFF
   * while its colour bits are kept.
   */
  public static BufferedImage eraseAlpha(int width, int height, int[] originalImagePixels)
  {
     //erase alpha channel:
    BufferedImage erasedAlpha = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    int[] pix = new int[width];
    for (int y = 0; y < height; y++)
    {
      System.arraycopy(originalImagePixels, y * width, pix, 0, width);
      for (int x = 0; x < width; x++)
      {
        pix[x] |= 0xFF000000;
      }
      erasedAlpha.setRGB(0, y, width, 1, pix, 0, width);
    }
    return erasedAlpha;
  }

  /**
   * Matches image names case-insensitively and also renames inside alternate materials at any
   * depth.
   */
  private void renameMaterialImage(Vector materials, String fromName, String toName)
  {
    if (materials == null)
    {
      return;
    }
    for (int i = 0; i < materials.size(); i++)
    {
      MaterialModel material = (MaterialModel) materials.elementAt(i);
      if (material.getImage() != null)
      {
        if (material.getImage().equalsIgnoreCase(fromName))
        {
          material.setImage(toName);
        }
      }
      renameMaterialImage(material.getAlternateMaterials(), fromName, toName);
    }
  }

}
