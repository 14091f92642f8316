/*
 * Packs the model's texture images into a fixed number of composite images, retrying with larger
 * composite sizes or smaller scales until every image fits or is dropped. It then writes out each
 * used composite and rewrites object UVs and material image names so they point at the composites.
 * perform drives the whole sequence: superclass init, the fitting loop, trimming of composite
 * limits, output, and then remapping. placedImages, compositeImageSets and usedCompositeCount
 * record which composite holds each image. findCompositeIndex, remapObjectUVs and remapMaterials
 * read these records after the fitting loop has finished.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.MasterModelCompressor;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.ui.progress.ProgressMeter;
import com.keypoint.PngEncoder;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Manages the creation of the composite images required to
 *  produce textured models.
 */
public class TextureCompositor extends CompositeImageCompressor {

  /**
   * This is a mutable static field. When MasterModelCompressor.USE_JWL is set, the constructor
   * replaces it with the JWL name, which affects every instance and the suffix that compositeName
   * produces.
   */
  public static String COMPOSITE_IMAGE_NAME 
    = CompositeImageCompressor.COMPOSITE_IMAGE_GENERIC_NAME + ".JPG";

  private float singleCompositeLimit; // maximum size of one composite image

  private int compositeCount; // number of required composite images

  private int currentComposite; // index of composite image being built

  private int usedCompositeCount = 0; // number of composites actually used

  private CompositeBuilder composites[]; // array of composite images

  private HashSet compositeImageSets[]; // array of image names in composites

  private HashSet placedImages; // set of images already placed in composite

  /**
   *  Constructor.
   */
  public TextureCompositor(MasterModel masterModel,
                           boolean usePresetScale,
                           float textureSizeLimit,
                           float singleCompositeLimit,
                           boolean largeFormatModel,
                           Vector addedImageNames) {
    super(masterModel, usePresetScale, textureSizeLimit, 
          largeFormatModel, addedImageNames);
    this.singleCompositeLimit = singleCompositeLimit;
    setCompositeLimit(singleCompositeLimit);
    // The count is the rounded ratio, plus one when the rounding leaves more than 10% of the limit
    // uncovered. With a limit of 9 and a single limit of 4, round(2.25) gives 2, and 9 - 8 = 1 >
    // 0.9, so the count becomes 3. With a limit of 10, round(2.5) gives 3, and 10 - 12 is
    // negative, so the count stays 3.
    compositeCount = Math.round(textureSizeLimit / singleCompositeLimit);
        if ((textureSizeLimit - (singleCompositeLimit * compositeCount))
            > (textureSizeLimit * 0.1f)) {
          compositeCount++;
        }
        // The array is sized once and reused by every retry pass in perform.
        composites = new CompositeBuilder[compositeCount];

        // 
        // Limit the time spent on layout optimization.
        //
    CompositeConfig.LAYOUT_OPTIMIZATION_TIME_LIMIT = 200;
    
    if (MasterModelCompressor.USE_JWL) {
      COMPOSITE_IMAGE_NAME 
        = CompositeImageCompressor.COMPOSITE_IMAGE_GENERIC_NAME + ".JWL.JPG";
    }

    // This sets a static multiplier for large-format models whenever the texture limit is at least
    // 20; nothing here resets it.
    if (textureSizeLimit >= 20f)
      CompositeImageCompressor.SCALE_MULTIPLIER_FOR_LFM = 2.0f;
  }

  /**
   *  Starts the process of image compositing.
   */
  public int perform() {
    // Runs without progress reporting.
    return perform( null );
  }

  public int perform( ProgressMeter progress ) {

          long start = System.currentTimeMillis();
          if( progress!=null ) {
                  progress.start( Translator.get( CompositeImageModelConverter.class, "prgCompositingTextures" ),0,10 );
          }
          
          // Called before the fitting loop reads imageNames, widths, heights and sizeTable.
          super.init();

    // With zero or one image the fitting is skipped. usedCompositeCount then stays 0, so nothing
    // is written and no remapping is done.
    if (imageNames.size() > 1) {
      boolean done = false;
      float scale, deltaScale;
      // scale is the square root of scaleFactor, so each factor step of 0.9 changes the image area
      // by 10%. A factor of 0.9 gives a scale of about 0.949, and 0.81 gives 0.9.
      float scaleFactor = 1.0f;
      int counter;
      deltaScale = 0.9f;
      scale = 1.0f;
      boolean lastCompositeResizing;
      boolean applyLastCompositeResizing;
      boolean ok = true;
      int nextSizeIndex = -1;
      int consecutiveImageFailures = 0;
      Hashtable listOfSolid = null;
        // Each pass rebuilds every composite from scratch at the current scale. Only a full
        // placement of all images ends the loop.
        while (!done) {
          lastCompositeResizing = false;
          applyLastCompositeResizing = true;
          nextSizeIndex = -1;
          consecutiveImageFailures = 0;
          super.imagesModel.removeCompositeImages(false);
          placedImages = new HashSet();
          compositeImageSets = new HashSet[compositeCount];
          for (int j = 0; j < compositeCount; j++) {
            compositeImageSets[j] = new HashSet();
          }
          
          // Labelled so that an inner failure can decrement currentComposite and continue here.
          // The loop increment then rebuilds the same composite with a new size index or scale.
          tryToFitInCompositeImages:
          for (currentComposite = 0; currentComposite < compositeCount; 
               currentComposite++) { // fill each image
            // Releases the images this composite held on an earlier attempt so that they can be
            // placed again.
            placedImages.removeAll(compositeImageSets[currentComposite]);
            compositeImageSets[currentComposite].clear();
            consecutiveImageFailures = 0;
            int sizeIndex;
            // A nextSizeIndex of -1 means no larger size was requested. Any other value is the next
            // size index to try after this composite failed.
            if (nextSizeIndex == -1) {
              if (scale == 1.0f) { // begin with one size for each image
                sizeIndex = chooseSizeIndex();
              } else {
                sizeIndex = maxSizeIndex; // already tried; therefore
                // begin with max index for resize attempt
              }
            } else {
              sizeIndex = nextSizeIndex;
            }
            // Each sizeTable row holds the composite dimension, then the width, then the height.
            int compositeImageDimension = sizeTable[sizeIndex][0];
            int width = sizeTable[sizeIndex][1];
            int height = sizeTable[sizeIndex][2];
            composites[currentComposite]
              = new CompositeBuilder(compositeName(currentComposite),
                                     0.f, scale,
                                     compositeImageDimension, width, height,
                                     super.masterModel, 
                                     super.masterModel.getDataSource(),
                                     super.largeFormatModel, false);
            composites[currentComposite]
              .setImageRepository(imageRepository);
            composites[currentComposite]
              .setImageMaskRepository(imageMaskRepository);
            ok = true;
            boolean incrementDeltaSize = false;
            // Images are tried in imageNames order, and ones already placed in earlier composites
            // are skipped.
            for (counter = 0; counter < imageNames.size(); counter++) {
              String imageName = (String)imageNames.elementAt(counter);
              if (placedImages.contains(imageName)) {
                continue;
              } else {
                int imageWidth = ((Integer)widths.get(imageName))
                  .intValue();
                int imageHeight = ((Integer)heights.get(imageName))
                  .intValue();
                boolean preserveScale 
                  = preserveScaleNames.contains(imageName);
                int maxSide = Math.max(width,height);
                // An image whose scaled side exceeds the composite's longest side cannot fit. In
                // normal filling this requests the next size index. While the last composite is
                // being grown, it instead shrinks the scale and stops further growth.
                if (imageWidth*scale>maxSide 
                    || imageHeight*scale>maxSide) {
                  ok = false;
                  if (!lastCompositeResizing) {
                    nextSizeIndex = sizeIndex + 1;
                  } else {
                    scaleFactor *= deltaScale;
                    scale = (float)Math.sqrt( scaleFactor );
                    applyLastCompositeResizing = false;
                  }
                  currentComposite--;
                  continue tryToFitInCompositeImages;
                }
                composites[currentComposite].addImage(imageName,
                                                      imageWidth, imageHeight,
                                                      preserveScale);
                // Reset for every added image because the static value is shared.
                CompositeConfig.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE 
                  = Integer.MAX_VALUE;
                composites[currentComposite].setAllowedInterruption(true);
                // listOfSolid collects results from every successful layout across composites and
                // passes. It is handed back to each new layout.
                composites[currentComposite].setListOfSolid(listOfSolid);
                // ok reports whether the layout including this image succeeded.
                ok = composites[currentComposite].createComposite();
                if (ok) {
                  placedImages.add(imageName);
                  compositeImageSets[currentComposite].add(imageName);
                  consecutiveImageFailures = 0;
                  if (listOfSolid==null)
                  {
                          listOfSolid 
                                  = composites[currentComposite].getCompositeMap().getListOfSolid();
                  }
                  else
                  {
                          listOfSolid
                                  .putAll( composites[currentComposite].getCompositeMap().getListOfSolid() );
                  }
                } else {
                  // A failure while growing the last composite undoes the growth by one shrink
                  // step and turns off further growth before rebuilding that composite.
                  if (lastCompositeResizing) {
                    lastCompositeResizing = false;
                    applyLastCompositeResizing = false;
                    scaleFactor *= deltaScale;
                    scale = (float)Math.sqrt( scaleFactor );
                    ok = false;
                    currentComposite--;
                    continue tryToFitInCompositeImages;
                  } else {
                    // Before giving up on an image, the same composite is rebuilt at the next
                    // larger size.
                    if (sizeIndex < maxSizeIndex) {
                      nextSizeIndex = sizeIndex + 1;
                      currentComposite--;
                      continue tryToFitInCompositeImages;
                    } else {
                      // At the largest size the image is removed and the next one is tried. After
                      // 8 consecutive failures this composite is closed and filling moves on to
                      // the next composite.
                      composites[currentComposite].removeImage(imageName);
                      consecutiveImageFailures++;
                      if (consecutiveImageFailures < 8) {
                        continue;
                      } else {
                        break;
                      }
                    }
                  }
                }
              }
            }
            // The highest composite reached so far bounds the output loop and findCompositeIndex.
            usedCompositeCount = currentComposite+1;
            // Once everything is placed and the last composite is more than 5% free, the scale is
            // raised one step (factor divided by 0.9) and that composite is rebuilt. Growth
            // repeats until the free space drops or a failure turns it off.
            if (placedImages.size() == imageNames.size()) {
              float freeSpace = composites[currentComposite]
                .getFreeSpace();
              if ((freeSpace > 0.05) && applyLastCompositeResizing) {
                lastCompositeResizing = true;
                scaleFactor /= deltaScale;
                scale = (float)Math.sqrt( scaleFactor );
                ok = false;
                currentComposite--;
              } else {
                break;
              }
            } else {
              // The composite is full but images remain, so the next composite chooses its own
              // starting size.
              nextSizeIndex = -1;
            }
          }
          // If every composite was tried and images remain, the whole pass is repeated at a
          // smaller scale.
          if (placedImages.size() == imageNames.size()) {
            ok = true;
          } else {
            scaleFactor *= deltaScale;
            scale = (float)Math.sqrt( scaleFactor );
            ok = false;
          }
          if (ok) {
            //
            // Only the required portions of composite images must be saved
            // to the store.
            //
            for (int j = 0; j < usedCompositeCount; j++) {
              // Halves the limit while the used extent still fits in half of it. For example, with
              // limitX 1024 and maxX 300, the limit drops to 512, then stops because 300 exceeds
              // 256.
              int maxX = composites[j].getMaxX();
              while (maxX <= composites[j].limitX / 2) {
                composites[j].limitX /= 2;
              }
              int maxY = composites[j].getMaxY();
              while (maxY <= composites[j].limitY / 2) {
                composites[j].limitY /= 2;
              }
            }
            break;
          } else {
            continue;
          }
        }
    }

        // Writes each used composite, encoding it through encodeImage in JWL mode and through
        // saveImage otherwise.
        for (int j = 0; j < usedCompositeCount; j++) {
          int compositeWidth = composites[j].getCompositeMap().getWidth();
          int compositeHeight = composites[j].getCompositeMap().getHeight();
          BufferedImage image = composites[j].getCompositeImage();
          if ( MasterModelCompressor.USE_JWL ) {
            encodeImage(composites[j].getID(), image);
          } else {
            saveImage(composites[j].getID(), image);
          }
          // The composite size is taken from the larger side of the first composite only.
          if (j == 0) {
            setCompositeSize(Math.max(compositeWidth, compositeHeight));
          }
          image.flush();
          image = null;
        }
        // Remapping runs only when the fitting loop ran, since it relies on compositeImageSets.
        if (imageNames.size()>1) {
          remapObjectUVs(super.masterModel.getObjects().getObject());
          remapMaterials(super.materialsModel.getMaterial());
          imageRepository.flush();
          imageRepository = null;
          imageMaskRepository.flush();
        }
    
        if( progress!=null ) {
                progress.completed( 10 );
        }
        return 1;
  }
  
  /**
   *  Chooses the composite size index that suits the unplaced
   *  textures the best.  Maximum width or height is considered.
   *  @return the index to the size table
   */
  private int chooseSizeIndex() {
    // Finds the largest side among unplaced images. It returns the first table row whose width or
    // height reaches that side, or the last row if none does. For unplaced images of 300x700,
    // maxSize is 700, so a 512x1024 row qualifies.
    int maxSize = 0;
    for (int j = 0; j < imageNames.size(); j++) {
      String imageName = (String)imageNames.elementAt(j);
      if (placedImages.contains(imageName)) {
        continue;
      } else {
        int width = ((Integer)widths.get(imageName)).intValue();
        int height = ((Integer)heights.get(imageName)).intValue();
        if (width > maxSize) {
          maxSize = width;
        }
        if (height > maxSize) {
          maxSize = height;
        }
      }
    }
    for (int j = 0; j < sizeTable.length; j++) {
      int width = sizeTable[j][1];
      int height = sizeTable[j][2];
      if (width >= maxSize || height >= maxSize) {
        return j;
      }
    }
    return sizeTable.length-1;
  }

  /**
   *  Creates a composite file name for given composite index.
   *  @param compositeIndex index of the composite
   */
  private String compositeName(int compositeIndex)
  {
    // Keeps everything from the first dot of COMPOSITE_IMAGE_NAME as the suffix and inserts the
    // index before it. With the plain name and index 2, this gives the generic name followed by
    // _2.JPG.
    int index = COMPOSITE_IMAGE_NAME.indexOf(".");
        
        return CompositeImageCompressor.COMPOSITE_IMAGE_GENERIC_NAME +
          "_" + compositeIndex + COMPOSITE_IMAGE_NAME.substring(index);
  }

  /**
   * Walks objects and their children recursively. Meshes of the loft type and objects without a
   * mesh are skipped for UV work, but they are still marked dirty and their children are still
   * visited.
   */
  private void remapObjectUVs(Vector objects) {
    for (int j = 0; j < objects.size(); j++) {
      ObjectModel objectModel = (ObjectModel)objects.elementAt(j);
      MeshModel mesh = objectModel.getCurrentMesh();
      if (mesh != null && !(mesh instanceof EllipticalHermiteLoftModel)) {
        FacesModel facesModel = mesh.getFaces();
        // Without faces this object cannot be remapped; continue skips the common tail so that
        // children are visited only once.
        if (facesModel == null) {
          super.masterModel.getObjects().setMaterialsDirty();
          objectModel.setDirty();
          remapObjectUVs(objectModel.getObject());
          continue;
        }
        int[] faces = facesModel.getFaceTable();
        float[] uv = mesh.getMaps().getMapTable();
        // Holds one flag per u,v pair, shared by every group of this mesh.
        boolean[] recalculated = new boolean[uv.length/2];
        Vector group = facesModel.getGroup();
        // f is the running face offset, because the groups cover consecutive runs of n faces.
        int f = 0;
        for (int k = 0; k < group.size(); k++) {
          GroupModel grModel = (GroupModel)group.elementAt(k);
          int n = grModel.getCount();
          String materialID = grModel.getMaterial();
          if (materialID != null) {
            MaterialModel material = super.materialsModel
              .getMaterial(materialID);
            String imageID = material.getImage();
            if (imageID != null) {
              int c = findCompositeIndex(imageID);
              if (c != -1) {
                // The UVs are rewritten only when the composite reports a placement for this
                // image. Images that were dropped keep their old UVs.
                boolean found = composites[c].setSubImageForUV(imageID);
                if (found) {
                  recalculateUVs(composites[c], faces,
                                 facesModel.getFaceTableStride(),
                                 uv, f, n, recalculated);
                }
              }
            }
          }
          f += n;
        }
        // The rewritten table is stored back into the mesh.
        mesh.getMaps().setMapTable(uv);
      }
      super.masterModel.getObjects().setMaterialsDirty();
      objectModel.setDirty();
      remapObjectUVs(objectModel.getObject());
    }
  }

  /**
   * Searches only the used composites and returns -1 for an image that was never placed.
   */
  private int findCompositeIndex(String imageName) {
    for (int c = 0; c < usedCompositeCount; c++) {
      if (compositeImageSets[c].contains(imageName)) {
        return c;
      }
    }
    return -1;
  }

  /**
   * Replaces each material image that is in imageNames and was placed with its composite's name,
   * then recurses into alternate materials.
   */
  private void remapMaterials(Vector mats) {
    if (mats==null) {
        return;
    }
    for (int j = 0; j < mats.size(); j++) {
      MaterialModel material = (MaterialModel)mats.elementAt(j);
      if (material.getImage() != null) {
        if (imageNames.contains(material.getImage())) {
          int c = findCompositeIndex(material.getImage());
          if (c != -1) {
            material.setImage(compositeName(c));
          }
        }
      }
      remapMaterials(material.getAlternateMaterials());
    }
  }
  
  /**
   * Encodes the composite as PNG whatever its name's suffix. It stores the bytes in the data
   * source, records the name as added, and sets the image model's width and height.
   */
  protected byte[] encodeImage(String imageName, BufferedImage image)
  {
    PngEncoder pngEncoder = new PngEncoder(image);
        byte [] bytes = pngEncoder.pngEncode();
        super.masterModel.getDataSource().putBytes(imageName, bytes);
    addedImageNames.addElement(imageName);
    super.imagesModel.getWebModel(imageName).setWidth(image.getWidth());
    super.imagesModel.getWebModel(imageName).setHeight(image.getHeight());
        return bytes;
  }
}
