/*
 * Splits textures wider or taller than maxDimension pixels across the meshes of a master model.
 * perform visits each object and calls splitGroupFaces twice, horizontally then vertically; each
 * call reloads the mesh tables, so the vertical pass sees the horizontal pass's result. For each
 * face group whose image exceeds the limit along the pass's axis, the group's two triangles are
 * replaced by four built around two new vertices. createSplitMaterial then writes the two image
 * halves as PNGs and adds a material for the second half, and the trimmed tables and new group
 * list are stored back. loadSourceImage fills the shared image size and pixel fields that both
 * methods read.
 */
package com.brivorio.compress;

import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.model.VertsModel;
import com.brivorio.ui.ImageLoadObserver;
import com.brivorio.ui.progress.ProgressMeter;
import com.keypoint.PngEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.Vector;

/**
 *  Splits textures larger than the maximum dimension into 2 halves, giving the second half
 *  its own material and face group.
 */
public class TextureSplitter {


  /**
   * Largest width or height, in pixels, left unsplit. Each pass halves an image at most once, so a
   * source more than twice this size still yields halves above it.
   */
  private int maxDimension = 2048;
  private MasterModel master;
  private ObjectsModel objects;
  private ObjectModel currentObject;
  private MeshModel mesh;
  private FacesModel faces;
  private VertsModel verts;
  private MapsModel maps;
  private int[] faceTable;
  private int faceTableStride;
  private int objectCursor;
  private float[] vertexTable;
  private float[] mapTable;
  private MaterialsModel materials;
  private Image image;
  private int imageWidth, imageHeight;
  private int pixels[];
  private int newFaceTable[];
  private float newVertexTable[];
  private int vertexCount;

  private Vector pendingGroups;

  public TextureSplitter(MasterModel master) {
    this.master = master;
  }

  /**
   *  Test whether this master has at most 20 materials and 2 triangles per material.
   */
  public static boolean isImageLoop(MasterModel master) {
    MaterialsModel materials = master.getMaterials();
    Vector mats = materials.getMaterial();
    if (mats.size() > 20) {
      return false;
    }
    ObjectsModel objects = master.getObjects();
    Vector objs = objects.getObject();
    int nTri = 0;
    for (int i = 0; i < objs.size(); i++) {
      ObjectModel obj = (ObjectModel)objs.elementAt(i);
      MeshModel mesh = obj.getMesh();
      // Objects without a mesh add no triangles.
      if (mesh != null) {
        FacesModel faces = mesh.getFaces();
        int[] faceTable = faces.getFaceTable();
        int stride = faces.getFaceTableStride();
        nTri += faceTable.length / stride;
      }
    }
    // Integer division makes this looser than exactly two per material: 5 materials with 11
    // triangles give 11/5 = 2 and pass. With no materials it returns false without dividing.
    if (mats.size() > 0 && (nTri / mats.size()) == 2) {
      return true;
    }
    return false;
  }

  public int perform() {
    return perform(null);
  }

  public int perform(ProgressMeter meter) {
    materials = master.getMaterials();
    objects = master.getObjects();
    Vector objs = objects.getObject();
    objectCursor = 0;
    for (int o = 0; o < objs.size(); o++) {
      currentObject = (ObjectModel)objs.elementAt(o);
      // Order matters, because the vertical pass reloads the tables and images written by the
      // horizontal pass. A 3000x3000 tex.jpg therefore ends as four 1500x1500 quarters:
      // tex_L_T.PNG, tex_L_B.PNG, tex_R_T.PNG and tex_R_B.PNG.
      splitGroupFaces(true); // horizontal
      splitGroupFaces(false); // vertical
    }
    ImagesModel images = master.getImages();
    images.default_JWL_quantization = 128;
    images.default_JWL_quality = 98f;
    objects.setBetaPassCount(1);
    return 0;
  }

  /**
   * Scratch buffer for the six vertex indices of the two faces being split, reused across groups.
   */
  private int[] faceIndices = new int[6];
  private void splitGroupFaces(boolean horizontal) {
    mesh = currentObject.getMesh();
    faces = mesh.getFaces();
    faceTable = faces.getFaceTable();
    faceTableStride = faces.getFaceTableStride();
    verts = mesh.getVerts();
    vertexTable = verts.getVertexTable();
    maps = mesh.getMaps();
    mapTable = maps.getMapTable();
    // Doubling leaves room for each split group's two faces becoming four and for its two new
    // vertices.
    newFaceTable = new int[faceTable.length *2];
    int faceNo = 0;
    newVertexTable = new float[vertexTable.length *2];
    System.arraycopy(vertexTable, 0, newVertexTable, 0, vertexTable.length);
    vertexCount = vertexTable.length / 3;
    // Groups are assumed to cover the face table in order and contiguously: faceIndex advances by
    // each group's count to reach the next group's first face.
    Vector groups = faces.getGroup();
    Vector newGroups = new Vector();
    int faceIndex = 0;
    GroupModel group;
    MaterialModel mat;
    for (int g = 0; g < groups.size(); g++) {
      group = (GroupModel)groups.elementAt(g);
      int nt = group.getCount();
      // Every group's image is loaded to learn its size, even when the group will not be split.
      mat = master.getMaterials().getMaterial(group.getMaterial());
      String image = mat.getImage();
      loadSourceImage(image);
      // Only the dimension matching this pass is tested.
      if ((horizontal && imageWidth > maxDimension) ||
                (!horizontal && imageHeight > maxDimension)) {
          // The split reads only the group's first two faces and treats them as one quad. The
          // table stride must be at least 7, since columns 0 to 6 are written.
          faceIndices[0] = faceTable[faceTableStride * faceIndex + 0];
          faceIndices[1] = faceTable[faceTableStride * faceIndex + 1];
          faceIndices[2] = faceTable[faceTableStride * faceIndex + 2];
          faceIndices[3] = faceTable[faceTableStride * (faceIndex + 1) + 0];
          faceIndices[4] = faceTable[faceTableStride * (faceIndex + 1) + 1];
          faceIndices[5] = faceTable[faceTableStride * (faceIndex + 1) + 2];

          if (horizontal) {
            // Both new vertices lie at the X/Z midpoint of face corners 1 and 2; for example,
            // corners (0,0,0) and (4,2,6) give x=2 and z=3. newV0 takes corner 1's Y and newV1
            // takes corner 0's Y.
            int newV0 = vertexCount;
            newVertexTable[3 * newV0 + 0] = (vertexTable[3 * faceIndices[1] + 0] + vertexTable[3 * faceIndices[2] + 0]) / 2f;
            newVertexTable[3 * newV0 + 1] = vertexTable[3 * faceIndices[1] + 1];
            newVertexTable[3 * newV0 + 2] = (vertexTable[3 * faceIndices[1] + 2] + vertexTable[3 * faceIndices[2] + 2]) / 2f;
            vertexCount++;

            int newV1 = vertexCount;
            newVertexTable[3 * newV1 + 0] = (vertexTable[3 * faceIndices[1] + 0] + vertexTable[3 * faceIndices[2] + 0]) / 2f;
            newVertexTable[3 * newV1 + 1] = vertexTable[3 * faceIndices[0] + 1];
            newVertexTable[3 * newV1 + 2] = (vertexTable[3 * faceIndices[1] + 2] + vertexTable[3 * faceIndices[2] + 2]) / 2f;
            vertexCount++;

            // The first two faces written stay in the original group, which keeps its count, and
            // the next two form the new two-face group added after it; this assumes the group
            // holds exactly two faces.
            newFaceTable[faceTableStride * faceNo + 0] = faceIndices[0];
            newFaceTable[faceTableStride * faceNo + 1] = faceIndices[1];
            newFaceTable[faceTableStride * faceNo + 2] = newV0;
            newFaceTable[faceTableStride * faceNo + 3] = faceTable[faceTableStride * faceIndex + 3];
            newFaceTable[faceTableStride * faceNo + 4] = faceTable[faceTableStride * faceIndex + 4];
            newFaceTable[faceTableStride * faceNo + 5] = faceTable[faceTableStride * faceIndex + 5];
            newFaceTable[faceTableStride * faceNo + 6] = faceTable[faceTableStride * faceIndex + 6];
            faceNo++;

            newFaceTable[faceTableStride * faceNo + 0] = faceIndices[0];
            newFaceTable[faceTableStride * faceNo + 1] = newV0;
            newFaceTable[faceTableStride * faceNo + 2] = newV1;
            newFaceTable[faceTableStride * faceNo + 3] = faceTable[faceTableStride * (faceIndex + 1) + 3];
            newFaceTable[faceTableStride * faceNo + 4] = faceTable[faceTableStride * (faceIndex + 1) + 4];
            newFaceTable[faceTableStride * faceNo + 5] = faceTable[faceTableStride * (faceIndex + 1) + 5];
            newFaceTable[faceTableStride * faceNo + 6] =  faceTable[faceTableStride * faceIndex + 6];
            faceNo++;
             
            newFaceTable[faceTableStride * faceNo + 0] = newV1;
            newFaceTable[faceTableStride * faceNo + 1] = newV0;
            newFaceTable[faceTableStride * faceNo + 2] = faceIndices[2];
            newFaceTable[faceTableStride * faceNo + 3] = faceTable[faceTableStride * faceIndex + 3];
            newFaceTable[faceTableStride * faceNo + 4] = faceTable[faceTableStride * faceIndex + 4];
            newFaceTable[faceTableStride * faceNo + 5] = faceTable[faceTableStride * faceIndex + 5];
            newFaceTable[faceTableStride * faceNo + 6] = faceTable[faceTableStride * (faceIndex + 1) + 6];
            faceNo++;

            newFaceTable[faceTableStride * faceNo + 0] = newV1;
            newFaceTable[faceTableStride * faceNo + 1] = faceIndices[4];
            newFaceTable[faceTableStride * faceNo + 2] = faceIndices[5];
            newFaceTable[faceTableStride * faceNo + 3] = faceTable[faceTableStride * (faceIndex + 1) + 3];
            newFaceTable[faceTableStride * faceNo + 4] = faceTable[faceTableStride * (faceIndex + 1) + 4];
            newFaceTable[faceTableStride * faceNo + 5] = faceTable[faceTableStride * (faceIndex + 1) + 5];
            newFaceTable[faceTableStride * faceNo + 6] = faceTable[faceTableStride * (faceIndex + 1) + 6];
            faceNo++;
          } else {
            int newV0 = vertexCount;
            // Both new vertices share the Y value midway between corners 0 and 1; newV0 keeps
            // corner 0's X and Z, and newV1 keeps corner 2's.
            float y = (vertexTable[3 * faceIndices[0] + 1] + vertexTable[3 * faceIndices[1] + 1]) / 2f;
            newVertexTable[3 * newV0 + 0] = vertexTable[3 * faceIndices[0] + 0];
            newVertexTable[3 * newV0 + 1] = y;
            newVertexTable[3 * newV0 + 2] = vertexTable[3 * faceIndices[0] + 2];
            vertexCount++;

            int newV1 = vertexCount;
            newVertexTable[3 * newV1 + 0] = vertexTable[3 * faceIndices[2] + 0];
            newVertexTable[3 * newV1 + 1] = y;
            newVertexTable[3 * newV1 + 2] = vertexTable[3 * faceIndices[2] + 2];
            vertexCount++;

            newFaceTable[faceTableStride * faceNo + 0] = newV0;
            newFaceTable[faceTableStride * faceNo + 1] = faceIndices[1];
            newFaceTable[faceTableStride * faceNo + 2] = faceIndices[2];
            newFaceTable[faceTableStride * faceNo + 3] = faceTable[faceTableStride * faceIndex + 3];
            newFaceTable[faceTableStride * faceNo + 4] = faceTable[faceTableStride * faceIndex + 4];
            newFaceTable[faceTableStride * faceNo + 5] = faceTable[faceTableStride * faceIndex + 5];
            newFaceTable[faceTableStride * faceNo + 6] = faceTable[faceTableStride * faceIndex + 6];
            faceNo++;

            newFaceTable[faceTableStride * faceNo + 0] = newV0;
            newFaceTable[faceTableStride * faceNo + 1] = faceIndices[2];
            newFaceTable[faceTableStride * faceNo + 2] = newV1;
            newFaceTable[faceTableStride * faceNo + 3] = faceTable[faceTableStride * (faceIndex + 1) + 3];
            newFaceTable[faceTableStride * faceNo + 4] = faceTable[faceTableStride * (faceIndex + 1) + 4];
            newFaceTable[faceTableStride * faceNo + 5] = faceTable[faceTableStride * (faceIndex + 1) + 5];
            newFaceTable[faceTableStride * faceNo + 6] =  faceTable[faceTableStride * faceIndex + 6];
            faceNo++;

            newFaceTable[faceTableStride * faceNo + 0] = faceIndices[0];
            newFaceTable[faceTableStride * faceNo + 1] = newV0;
            newFaceTable[faceTableStride * faceNo + 2] = newV1;
            newFaceTable[faceTableStride * faceNo + 3] = faceTable[faceTableStride * faceIndex + 3];
            newFaceTable[faceTableStride * faceNo + 4] = faceTable[faceTableStride * faceIndex + 4];
            newFaceTable[faceTableStride * faceNo + 5] = faceTable[faceTableStride * faceIndex + 5];
            newFaceTable[faceTableStride * faceNo + 6] = faceTable[faceTableStride * (faceIndex + 1) + 6];
            faceNo++;

            newFaceTable[faceTableStride * faceNo + 0] = faceIndices[3];
            newFaceTable[faceTableStride * faceNo + 1] = newV1;
            newFaceTable[faceTableStride * faceNo + 2] = faceIndices[5];
            newFaceTable[faceTableStride * faceNo + 3] = faceTable[faceTableStride * (faceIndex + 1) + 3];
            newFaceTable[faceTableStride * faceNo + 4] = faceTable[faceTableStride * (faceIndex + 1) + 4];
            newFaceTable[faceTableStride * faceNo + 5] = faceTable[faceTableStride * (faceIndex + 1) + 5];
            newFaceTable[faceTableStride * faceNo + 6] = faceTable[faceTableStride * (faceIndex + 1) + 6];
            faceNo++;
          }
          // All nt faces of the group are skipped in the source, although only the first two were
          // read.
          faceIndex += nt;
          // The original material now points at the first-half image, while the new group refers
          // to the second half's material and holds two faces.
          MaterialModel newMat = createSplitMaterial(mat, horizontal);
          GroupModel newGroup = new GroupModel(newMat.getID(), 2, 1);
          newGroups.add(group);
          newGroups.add(newGroup);
      } else {
          newGroups.add(group);
          // copy original face indices
          for (int t = 0; t < nt; t++) {
            for (int h = 0; h < faceTableStride; h++) {
              newFaceTable[faceTableStride * faceNo + h] = faceTable[faceTableStride * faceIndex + h]; 
            }
            faceNo++;
            faceIndex++;
          }
      }
    }

    // reset new face table, vertex table arrays and stuff back into the master
    int[] newTrimmedFaceTable = new int[faceTableStride * faceNo];
    System.arraycopy(newFaceTable, 0, newTrimmedFaceTable, 0, faceNo * faceTableStride);
    faces.setFaceTable(newTrimmedFaceTable);
    faces.setGroup(newGroups);
    if (vertexCount != (vertexTable.length / 3)) {
      float[] newTrimmedVerts = new float[3 * vertexCount];
      System.arraycopy(newVertexTable, 0, newTrimmedVerts, 0, vertexCount * 3);
      verts.setVertexTable(newTrimmedVerts);
    }
    materials.setDirty();
    mesh.setChildrenDirty();
    currentObject.setDirty();
  }

  /**
   * Cuts the loaded pixels in two along the pass's axis, stores each half as a PNG under a name
   * derived from the source, points mat at the first half and returns a new material for the
   * second. With an odd size the second half gets the extra row or column: a width of 3001 yields
   * 1500 and 1501, with the second half starting at offset 1500.
   */
  private MaterialModel createSplitMaterial(MaterialModel mat, boolean horizontal) {
    String imageName = mat.getImage();
    int w0, h0, w1, h1, offset;
    if (horizontal) {
      w0 = imageWidth / 2;
      w1 = imageWidth - w0;
      h0 = h1 = imageHeight;
      offset = w0;
    } else {
      w0 = w1 = imageWidth;
      h0 = imageHeight / 2;
      h1 = imageHeight - h0;
      // For a vertical cut the offset is the index of the first pixel of row h0, since pixels is
      // stored row by row with imageWidth entries per row.
      offset = imageWidth * h0;
    }

    BufferedImage image = new BufferedImage(w0, h0, BufferedImage.TYPE_INT_ARGB);
    // Using imageWidth as the row stride reads only the first w0 columns or h0 rows out of the
    // full image.
    image.setRGB(0, 0, w0, h0, pixels, 0, imageWidth);
    byte[] pngbytes = (new PngEncoder(image)).pngEncode();
    int dotind = imageName.lastIndexOf(".");
    // The name is cut at its last '.', so tex.jpg becomes tex_L.PNG or tex_T.PNG.
    String imageName0 = imageName.substring(0, dotind)
            + "_" + (horizontal? "L": "T") + ".PNG";
    master.getDataSource().putBytes(imageName0, pngbytes);
    mat.setImage(imageName0);
    
    // The first buffer is reused when both halves are the same size, since setRGB then overwrites
    // all its pixels.
    if ((horizontal && (w0 != w1)) || (!horizontal && (h0 != h1))) {
      image = new BufferedImage(w1, h1, BufferedImage.TYPE_INT_ARGB);
    }
    image.setRGB(0, 0, w1, h1, pixels, offset, imageWidth);
    pngbytes = (new PngEncoder(image)).pngEncode();
    dotind = imageName.lastIndexOf(".");
    String imageName1 = imageName.substring(0, dotind)
            + "_" + (horizontal? "R": "B") + ".PNG";
    master.getDataSource().putBytes(imageName1, pngbytes);

    // The new material's ID is the old ID with R or B appended, and it is registered in materials
    // before being returned.
    MaterialModel mat1 = new MaterialModel(materials, mat.getID() + (horizontal? "R": "B"), mat);
    mat1.setImage(imageName1);
    materials.addMaterial(mat1);
    mat.setWrapU(false);
    mat.setWrapV(false);
    mat1.setWrapU(false);
    mat1.setWrapV(false);
    return mat1;
  }

  private void loadSourceImage(String imageName) {
    MasterDataSource mds = master.getDataSource();
    byte[] imageBytes = mds.getBytes(imageName);
    image = Toolkit.getDefaultToolkit().createImage(imageBytes);
    // The load must finish before the size is read, because getWidth and getHeight report -1 while
    // the size is still unknown.
    ImageLoadObserver.waitForPixels(image, 300000L);
    imageWidth = image.getWidth(null);
    imageHeight = image.getHeight(null);
    // Smaller images leave pixels holding the last large image. splitGroupFaces only splits after
    // a load that passed this test, so createSplitMaterial reads the current image's pixels.
    if (imageWidth > maxDimension || imageHeight > maxDimension) {
      // pixels are only needed for images that will be split
      pixels = new int[imageWidth * imageHeight];
      PixelGrabber pg = new PixelGrabber(image, 0, 0, imageWidth, imageHeight, pixels, 0, imageWidth);
      try {
        pg.grabPixels();
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
