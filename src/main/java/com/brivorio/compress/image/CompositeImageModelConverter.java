/*
 * Merges the subimages of each composite image into one texture and rewires meshes and materials
 * to use it. For each composite, a CompositeImageBuilder draws the texture, which is encoded and
 * stored in the data source under the builder's ID. Each subimage name is mapped, upper-cased, to
 * its builder. After all composites are built, material images are indexed by material ID. The UVs
 * of faces whose material uses a subimage are then remapped into the composite's layout, and last
 * the materials are renamed. The remap must precede the rename because it looks images up by their
 * original names.
 */
package com.brivorio.compress.image;

import com.brivorio.i18n.Translator;
import com.brivorio.image.ImageEncoder;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.SubImageModel;
import com.brivorio.ui.progress.ProgressMeter;
import com.keypoint.PngEncoder;

import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CompositeImageModelConverter {
  private MasterModel masterModel;
  private int compositeCount = 0;
  private ImagesModel imagesModel;
  private MaterialsModel materialsModel;

  // Hashtable<imageName, CompositeImageBuilder>
  private Hashtable compositeByImageName = new Hashtable();

  // Hashtable<materialID, imageName>
  private Hashtable imageNameByMaterial = new Hashtable();

  // Hashtable<oldImageName, newImageName> or Hashtable<oldMaterialID, newMaterialID>
  private Hashtable materialRenames = new Hashtable();

  /**
   * True, as initialised here, points existing materials at the composite image; false instead
   * adds one new material per composite that copies a prototype material's properties.
   */
  private boolean replaceMaterials = true;
  /**
   * Caller-supplied list that collects the data source ID of each stored composite texture.
   */
  private Vector tempImageIDs;

  public CompositeImageModelConverter(MasterModel masterModel, Vector tempImages) {
    this.masterModel = masterModel;
    tempImageIDs = tempImages;
  }

  public int perform() {
    return perform( null, false );
  }

  public int perform(ProgressMeter progress, boolean PREVIEW_MODE) {
    materialsModel = masterModel.getMaterials();
    imagesModel = masterModel.getImages();
    Vector composites = imagesModel.getCompositeImages();

    if (composites == null || composites.size() == 0) {
      return 0;
    }

    if (progress != null) {
      progress.start(Translator.get(CompositeImageModelConverter.class, "prgCompositingTextures"), 0.0, composites.size());
    }

    Enumeration compositeEnum = composites.elements();

    while (compositeEnum.hasMoreElements()) {
      // An interruption returns the count finished so far, before any UV remapping or renaming
      // happens.
      if (progress != null && progress.isInterrupted()) return compositeCount;

      ImageModel compositeImageModel = (ImageModel) compositeEnum.nextElement();
      CompositeImageBuilder compositeBuilder = new CompositeImageBuilder(compositeImageModel, compositeImageModel.getWebModel().getWidth(), compositeImageModel.getWebModel().getHeight(), masterModel, masterModel.getDataSource(), null, PREVIEW_MODE);

      BufferedImage image = compositeBuilder.getCompositeImage();
      byte[] bytes = null;
      // Preview mode encodes with ImageEncoder; otherwise the texture is PNG-encoded, which is
      // lossless.
      if ( PREVIEW_MODE ) {
        bytes = ImageEncoder.encode( image, 70, 1041, 1f );
      } else {
        PngEncoder pngEncoder = new PngEncoder(image);
        bytes = pngEncoder.pngEncode();
      }
      masterModel.getDataSource().putBytes(compositeBuilder.getID(), bytes);
      tempImageIDs.addElement( compositeBuilder.getID() );

      // Material IDs follow the composite count, so the first composite gets cmat0 and the second
      // cmat1.
      String cmatID = "cmat" + compositeCount;
      compositeBuilder.setMaterialID(cmatID);
      Vector primaryImages = compositeImageModel.getSubimages();
      MaterialModel proto = null;
      Enumeration subImages = primaryImages.elements();

      while (subImages.hasMoreElements()) {
        if (progress != null && progress.isInterrupted()) return compositeCount;

        SubImageModel subImageModel = (SubImageModel) subImages.nextElement();
        // Every subimage is registered even when it gets no material search, so remapUVs can find
        // the builder for it.
        compositeByImageName.put(subImageModel.getImage().toUpperCase(), compositeBuilder);

        // In new-material mode only the first subimage with a matching material supplies the
        // prototype.
        if (!replaceMaterials && proto != null) continue;

        //
        // locate the material that uses this image
        // for the first-time. Use the ID of this
        // material to override the material properties
        // of the new composite by specifying "proto"
        //

        Vector materials = materialsModel.getMaterial();
        Enumeration mat = materials.elements();

        while (mat.hasMoreElements()) {
          MaterialModel materialModel = (MaterialModel) mat.nextElement();
          String imageName = materialModel.getImage();
          // The first material in list order whose image matches ignoring case wins. In replace
          // mode its exact image string maps to the composite image name; otherwise cmatID maps to
          // that material's ID.
          if (imageName != null && imageName.equalsIgnoreCase(subImageModel.getImage())) {
            proto = materialModel;
            if (replaceMaterials) {
              materialRenames.put(imageName, compositeImageModel.getImage());
              break;
            } else {
              materialRenames.put(cmatID, materialModel.getID());
            break;
            }
          }
        }
      }

      if (!replaceMaterials) {
        // Proto stays null when no material used any of the composite's subimages.
        materialsModel.addMaterial(cmatID, null, compositeImageModel.getImage(), proto);
      }

      if (progress != null) {
        progress.completed(compositeCount + 1);
      }

      compositeCount++;
    }

    // Indexing happens before any renaming, so remapUVs sees the original subimage names.
    collectMaterialImages();
    remapUVs(masterModel.getObjects().getObject());

    if (!replaceMaterials) {
      // Replace mode rewrites material images, including alternates; new-material mode renames
      // material IDs and the face groups that refer to them.
      renameMaterials();
    } else {
      renameMaterialImages( materialsModel.getMaterial() );
    }

    if (progress != null) {
      progress.completed(compositeCount);
    }

    return compositeCount;
  }

  private void collectMaterialImages() {
    Vector materials = materialsModel.getMaterial();

    for (int j = 0; j < materials.size(); j++) {
      MaterialModel material = (MaterialModel) materials.elementAt(j);
      String image = material.getImage();
      if (image != null) {
        imageNameByMaterial.put(material.getID(), image);
      }
    }
  }

  private void renameMaterials() {
    Vector materials = materialsModel.getMaterial();
    for (int j = 0; j < materials.size(); j++) {
      MaterialModel material = (MaterialModel) materials.elementAt(j);
      // A material whose ID is a key, such as cmat0, takes the prototype ID it was mapped to.
      String renameTo = (String) materialRenames.get(material.getID());
      if (renameTo != null) {
        material.setID(renameTo);
      }
    }
    renameObjectMaterials(masterModel.getObjects().getObject());
  }

  /**
   * Walks the object tree depth first, rewriting each face group's material ID through
   * materialRenames. It recurses into the children of every object, whether or not the object has
   * a mesh.
   */
  private void renameObjectMaterials(Vector objects) {
    for (int j = 0; j < objects.size(); j++) {
      ObjectModel objectModel = (ObjectModel) objects.elementAt(j);
      MeshModel mesh = objectModel.getCurrentMesh();

      if (mesh != null) {
        FacesModel facesModel = mesh.getFaces();

        // A mesh without faces has no groups to rename, but its children are still skipped here by
        // continue.
        if (facesModel == null) {
          continue;
        }

        Vector group = facesModel.getGroup();

        for (int k = 0; k < group.size(); k++) {
          GroupModel grModel = (GroupModel) group.elementAt(k);
          String materialID = grModel.getMaterial();

          if (materialID != null) {
            String renameTo = (String) materialRenames.get(materialID);
            if (renameTo != null) {
              grModel.setMaterial(renameTo);
            }
          }
        }
      }

      masterModel.getObjects().setMaterialsDirty();
      renameObjectMaterials(objectModel.getObject());
    }
  }

  /**
   * Walks the object tree depth first, marking each object dirty and remapping the UVs of face
   * groups whose material image belongs to a composite. In new-material mode it also points those
   * groups at the composite's cmat material.
   */
  private void remapUVs(Vector objects) {
    for (int j = 0; j < objects.size(); j++) {
      ObjectModel objectModel = (ObjectModel) objects.elementAt(j);
      MeshModel mesh = objectModel.getCurrentMesh();

      if (mesh != null) {
        FacesModel facesModel = mesh.getFaces();

        // A mesh without faces still marks the object dirty and recurses into its children before
        // skipping the UV work.
        if (facesModel == null) {
          masterModel.getObjects().setMaterialsDirty();
          objectModel.setDirty();
          remapUVs(objectModel.getObject());
          continue;
        }

        int[] face = facesModel.getFaceTable();
        float[] uv = mesh.getMaps().getMapTable();
        // One flag per UV pair of two floats, so a texture vertex shared by several faces or
        // groups is mapped into the composite only once per mesh; mapping it twice would shift it
        // again.
        boolean[] recalculated = new boolean[uv.length / 2];
        Vector group = facesModel.getGroup();
        // Index of the current group's first face; groups cover consecutive runs of faces, so a
        // group of 4 faces after one of 10 starts at 10.
        int offset = 0;

        for (int k = 0; k < group.size(); k++) {
          GroupModel grModel = (GroupModel) group.elementAt(k);
          int n = grModel.getCount();
          String materialID = grModel.getMaterial();

          if (materialID != null) {
            String imageID = (String) imageNameByMaterial.get(materialID);
            if (imageID != null) {
              CompositeImageBuilder compositeBuilder = (CompositeImageBuilder) compositeByImageName.get(imageID.toUpperCase());
              if (compositeBuilder != null) {
                compositeBuilder.setSubImageForUV(imageID); // set the mapping properly so recalculateU() and recalculateV() will work
                recalculateUVs(compositeBuilder, face, facesModel.getFaceTableStride(), uv, offset, n, recalculated);
                if (!replaceMaterials) {
                  grModel.setMaterial(compositeBuilder.getMaterialID());
                }
              }
            }
          }
          // every group's faces follow the previous ones, with or without a material
          offset += n;
        }

        mesh.getMaps().setMapTable(uv);
      }

      masterModel.getObjects().setMaterialsDirty();
      objectModel.setDirty();
      remapUVs(objectModel.getObject());
    }
  }

  /**
   * Each face occupies stride ints in the face table, and entries 3 through stride - 2 are read as
   * texture vertex indices. With stride 7, face 2 reads face[17] to face[19], and texture vertex
   * tv sits at uv[2 * tv] and uv[2 * tv + 1].
   */
  private void recalculateUVs(CompositeImageBuilder compositeBuilder, int[] face, int stride, float[] uv, int offset, int count, boolean[] recalculated) {
    for (int faceIndex = offset; faceIndex < (offset + count); faceIndex++) {
      for (int k = 3; k < stride - 1; k++) {
        int tv = face[stride * faceIndex + k];
        if (!recalculated[tv]) {
          // The new U waits in a local because recalculateV still needs the original U.
          float u = compositeBuilder.recalculateU(uv[2 * tv], uv[2 * tv + 1]);
          uv[2 * tv + 1] = compositeBuilder.recalculateV(uv[2 * tv], uv[2 * tv + 1]);
          uv[2 * tv] = u;
          recalculated[tv] = true;
        }
      }
    }
  }

  /**
   * Depth first over materials and their alternate materials, replacing each image that has a
   * rename with the composite image's name. Lookup uses the material's exact image string, which
   * is the key perform stored.
   */
  private void renameMaterialImages(Vector mats) {
    if (mats == null) return;
    for (int j = 0; j < mats.size(); j++) {
      MaterialModel material = (MaterialModel) mats.elementAt(j);
      if (material.getImage() != null) {
        String compositeName = (String) materialRenames.get(material.getImage());
        if (compositeName != null) material.setImage(compositeName);
      }
      renameMaterialImages( material.getAlternateMaterials() );
    }
  }
}
