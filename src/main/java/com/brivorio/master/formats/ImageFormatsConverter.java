package com.brivorio.master.formats;

import com.imagero.reader.ImageReader;
import com.imagero.reader.ReaderFactory;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.ui.progress.ProgressMeter;
import com.keypoint.PngEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Deflater;

/** Class for converting bitmap textures in a Master-based game
to some standard format (PNG being the preferable one).  When the
bitmap texture is converted, all references to the old filename
are replaced with references to the new filename.
**/

public class ImageFormatsConverter {

  // Master model
  private MasterModel masterModel;

  // Image data source
  private MasterDataSource dataSource;

  // List of supported bitmap formats
  private String[] supportedExtensions = {"png", "jpg", "jpeg", "gif" };

  // Conversion work buffer (vector of strings)
  private Vector convertibleNames = new Vector();

  // Conversion result buffer (vector of strings)
  private Vector newNames = new Vector();

  // Progress meter
  private ProgressMeter progress;

  // Current conversion input
  private String currentName;


  /** Constructor taking a master model.**/
  public ImageFormatsConverter(
    MasterModel masterModel,
    MasterDataSource dataSource
  ) {
    this(masterModel, dataSource, null);
  }


  /** Constructor taking a master model and a progress meter.**/
  public ImageFormatsConverter(
    MasterModel masterModel,
    MasterDataSource dataSource,
    ProgressMeter progress
  ) {
    this.masterModel = masterModel;
    this.dataSource = dataSource;
    this.progress = progress;
  }


  /** Perform conversion.**/
  public boolean convert() throws IOException {
    boolean converted = false;

    // Collect convertible images information into result buffer
    MaterialsModel materialsModel = masterModel.getMaterials();
    Vector materials = materialsModel.getMaterial();
    // This fills convertibleNames and newNames together, so index j in one always pairs with index
    // j in the other. Neither is cleared here, so a second convert() on the same instance starts
    // with the earlier entries still present.
    collectConvertibleImages(materials);

    // Start progress meter
    if (progress != null && convertibleNames.size() > 0) {
      progress.start(Translator.get(ImageFormatsConverter.class, "prgConvertingTextures"),
        0.0, convertibleNames.size()
      );
    }

    // Convert collected images
    for (int j = 0; j < convertibleNames.size(); j++) {
      // This must be set before encodeToPng, which reads currentName to choose the temporary
      // file's suffix.
      currentName = (String)convertibleNames.elementAt(j);
      byte[] bytes = dataSource.getBytes(currentName);
      byte[] encodedBytes = encodeToPng(bytes);
      // A null result means the bytes were absent or could not be decoded. The old name, its bytes
      // and every reference to it are then left as they were, and the loop moves on.
      if (encodedBytes != null) {
        String newName = (String)newNames.elementAt(j);
        // References are rewritten only after the new bytes are stored under the new name.
        dataSource.dropBytes(currentName);
        dataSource.putBytes(newName, encodedBytes);
        replaceMaterialImage(materials, currentName, newName);
        replaceImageModelImage(
          masterModel.getImages().getImages(), currentName, newName
        );
        converted = true;
      }

      // Update progress meter
      if (progress != null) progress.completed(j + 1);
      // An interrupt is checked only after an image is fully handled, so no material is left
      // pointing at dropped bytes.
      if (progress != null && progress.isInterrupted()) break;
    }
    return converted;
  }


  /** Helper method to decode an image and re-encode it as PNG.**/
  private byte[] encodeToPng(byte[] bytes) throws IOException {
    if (bytes == null)
      return null;

    // Save input image to a temporary file
    Image decoded = null;
    // The temporary file keeps the original extension: "tex/wall.bmp" gives base name "wall.bmp"
    // and suffix ".bmp". A name without a dot gets an empty suffix.
    String baseName = currentName.substring(
      Math.max(currentName.lastIndexOf('/'), currentName.lastIndexOf('\\')) + 1
    );
    int dot = baseName.lastIndexOf('.');
    File temp = File.createTempFile(
      "temp", dot == -1 ? "" : baseName.substring(dot)
    );
    String tempName = temp.getAbsolutePath();
    FileOutputStream out = new FileOutputStream(temp);
    out.write(bytes);
    out.close();

    // Create an image reader for the file
    try {
      ImageReader reader = ReaderFactory.createReader(tempName);
      if (reader == null) {
        temp.delete();
        return null;
      }
      // The Toolkit image loads asynchronously and reports width -1 until its size is known, so
      // the following loop polls until the size is known or loading fails.
      decoded =
        Toolkit.getDefaultToolkit().createImage(reader.getProducer(0));

      // Ensure the image load is complete
      Toolkit.getDefaultToolkit().prepareImage(decoded, -1, -1, null);
      int flags;
      while (((flags = Toolkit.getDefaultToolkit().checkImage(decoded, -1, -1, null))
          & (ImageObserver.WIDTH | ImageObserver.ERROR | ImageObserver.ABORT)) == 0)
        Thread.sleep(10);
      if ((flags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
        decoded = null;

      // Clean up the temp file
      new File(tempName).delete();
    } catch (Exception ex) {
      // Any decoding failure, including an interrupted sleep, is logged and turns into null. That
      // image is skipped instead of aborting the whole conversion.
      ex.printStackTrace(System.err);
      temp.delete();
      decoded = null;
    }
    if (decoded == null)
      return null;

    // Create PNG encoder with max compression
    PngEncoder encoder = new PngEncoder(decoded, true);
    encoder.setCompressionLevel(Deflater.BEST_COMPRESSION);

    // Return encoded image
    return encoder.pngEncode(true);
  }


  /** Collect convertible images information into result buffer.**/
  private void collectConvertibleImages(Vector materials) {
    if (materials == null)
      return;
    for (int j = 0; j < materials.size(); j++) {
      MaterialModel material = (MaterialModel)materials.elementAt(j);
      String imageName = material.getImage();
      if (imageName != null) {

        // Get extension for this image
        String extension;
        // A name with no dot gets "unknown", which matches no supported extension, so "wall" is
        // converted to "wall.png".
        int ind = imageName.lastIndexOf(".");
        if (ind == -1) {
          extension = "unknown";
        } else {
          extension = imageName.substring(ind + 1);
        }
        boolean valid = false;
        for (int k = 0; k < supportedExtensions.length; k++) {
          // The comparison ignores case, so "WALL.PNG" or "Photo.JPEG" is left as it is.
          if (extension.equalsIgnoreCase(supportedExtensions[k])) {
            valid = true;
          }
        }
        if (!valid) {
          // Each distinct name is converted once, even when many materials share it. This check is
          // case-sensitive.
          if (!convertibleNames.contains(imageName)) {
            convertibleNames.add(imageName);

            // Compute output extension
            String newName =
              (ind == -1 ? imageName + "." : imageName.substring(0, ind + 1)) + "png";
            newNames.add(newName);
          }
        }
      }

      // Look in alternate materials
      // A null list of alternates is accepted, because the method returns early on null.
      collectConvertibleImages(material.getAlternateMaterials());
    }
  }


  /** Replace a given string with another string in material image
  declarations for any materials with the given image name.**/
  private void replaceMaterialImage(
    Vector materials,
    String oldName,
    String newName
  ) {
    if (materials == null)
      return;
    for (int j = 0; j < materials.size(); j++) {
      MaterialModel material = (MaterialModel)materials.elementAt(j);
      String imageName = material.getImage();
      if (imageName != null) {
        // This is an exact, case-sensitive match against the collected name.
        if (imageName.equals(oldName))
          material.setImage(newName);
      }

      // Look in alternate materials
      replaceMaterialImage(material.getAlternateMaterials(), oldName, newName);
    }
  }


  /** Replace a given string with another string in animation group
  image declarations for any groups with the given image name.**/
  private void replaceImageModelImage(
    Vector images,
    String oldName,
    String newName
  ) {
    // Unlike the materials, the images vector and every image name must be non-null here.
    for (int j = 0; j < images.size(); j++) {
      ImageModel imageModel = (ImageModel)images.elementAt(j);
      String imageName = imageModel.getImage();
      if (imageName.equals(oldName))
        imageModel.setImage(newName);
    }
  }


}
