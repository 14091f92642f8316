package com.brivorio.compress.image;

import com.brivorio.i18n.Translator;
import com.brivorio.image.ImageEncoder;
import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.ui.progress.ProgressMeter;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Puts the textures of a model into one composite image, as large as the texture size limit
 * allows, smaller as far as they need to fit: the composite is stored as a JPEG, the texture
 * coordinates of the faces move to the places of their textures in it, and the materials name it.
 * TextureCompositor spreads them over several composites.
 *
 * A texture stays out of the composites when it repeats across faces (texture coordinates outside
 * 0 to 1), when a loft uses it, when an alternate material uses it or its material has alternates,
 * and when it is a composite itself.
 */
public class CompositeImageCompressor
{
  public static String COMPOSITE_IMAGE_GENERIC_NAME = "COMPOSITE";
  public static String COMPOSITE_IMAGE_NAME = COMPOSITE_IMAGE_GENERIC_NAME + ".JPG";
  /**
   * Large format models take their textures this much larger than their preset scale.
   */
  public static float SCALE_MULTIPLIER_FOR_LFM = 1.5f;

  private static final float UV_TOLERANCE = 0.001f;

  protected MasterModel masterModel;
  protected boolean usePresetScale;
  protected float textureSizeLimit;
  protected boolean largeFormatModel;
  protected ImagesModel imagesModel;
  protected MaterialsModel materialsModel;

  protected Vector imageNames;           // the textures to composite
  protected Hashtable widths, heights;   // name -> Integer, the size each takes at scale 1
  protected HashSet preserveScaleNames;  // textures whose preset scale is kept
  protected int[][] sizeTable;           // {dimension, width, height} of the composite sizes, smallest first
  protected int maxSizeIndex;
  protected CompositeBuilder.ImageRepository imageRepository;
  protected CompositeBuilder.ImageRepository imageMaskRepository;
  protected Vector addedImageNames;      // the images this adds to the data source
  protected int compositeSize;

  /**
   * textureSizeLimit: megabytes a composite may take at 4 bytes a pixel. addedImageNames receives
   * the names of the images stored.
   */
  public CompositeImageCompressor(MasterModel masterModel, boolean usePresetScale, float textureSizeLimit,
                                  boolean largeFormatModel, Vector addedImageNames)
  {
    this.masterModel = masterModel;
    this.usePresetScale = usePresetScale;
    this.textureSizeLimit = textureSizeLimit;
    this.largeFormatModel = largeFormatModel;
    this.addedImageNames = addedImageNames;
    setCompositeLimit(textureSizeLimit);
  }

  /**
   * The sizes a composite may take: powers of two up to the limit, square and half as high.
   */
  protected void setCompositeLimit(float megabytes)
  {
    int max = 64;
    while(max < CompositeConfig.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE && 4.0 * (2 * max) * (2 * max) <= megabytes * 1024 * 1024)
      max *= 2;
    Vector sizes = new Vector();
    for(int side = 64; side <= max; side *= 2)
    {
      sizes.addElement(new int[] {side, side, side / 2});
      sizes.addElement(new int[] {side, side, side});
    }
    sizeTable = new int[sizes.size()][];
    sizes.copyInto(sizeTable);
    maxSizeIndex = sizeTable.length - 1;
  }

  protected void setCompositeSize(int size)
  {
    compositeSize = size;
  }

  public int perform()
  {
    return perform(null);
  }

  /**
   * Returns the number of composites made, 0 or 1.
   */
  public int perform(ProgressMeter progress)
  {
    if(progress != null)
      progress.start(Translator.get(CompositeImageCompressor.class, "prgCompositingTextures"), 0, 10);
    init();
    int made = 0;
    if(imageNames.size() > 1)
    {
      int[] size = sizeTable[maxSizeIndex];
      float scaleFactor = 1;
      CompositeBuilder composite = null;
      while(composite == null && scaleFactor > 0.0001f)
      {
        composite = new CompositeBuilder(COMPOSITE_IMAGE_NAME, 0f, (float)Math.sqrt(scaleFactor), size[0], size[1], size[2],
                                         masterModel, masterModel.getDataSource(), largeFormatModel, false);
        composite.setImageRepository(imageRepository);
        composite.setImageMaskRepository(imageMaskRepository);
        for(int i = 0; i < imageNames.size(); i++)
        {
          String name = (String)imageNames.elementAt(i);
          composite.addImage(name, ((Integer)widths.get(name)).intValue(), ((Integer)heights.get(name)).intValue(),
                             preserveScaleNames.contains(name));
        }
        if(!composite.createComposite())
        {
          composite = null;
          scaleFactor *= 0.9f;
        }
        if(progress != null && progress.isInterrupted())
        {
          imageRepository.flush();
          imageMaskRepository.flush();
          return 0;
        }
      }
      if(composite != null)
      {
        // only the part in use is stored
        while(composite.getMaxX() <= composite.limitX / 2)
          composite.limitX /= 2;
        while(composite.getMaxY() <= composite.limitY / 2)
          composite.limitY /= 2;
        BufferedImage image = composite.getCompositeImage();
        saveImage(composite.getID(), image);
        setCompositeSize(Math.max(composite.limitX, composite.limitY));
        image.flush();
        remapUVs(masterModel.getObjects().getObject(), composite);
        remapImages(materialsModel.getMaterial(), composite);
        made = 1;
      }
      imageRepository.flush();
      imageMaskRepository.flush();
    }
    if(progress != null)
      progress.completed(10);
    return made;
  }

  /**
   * Finds the textures to composite and their sizes.
   */
  protected void init()
  {
    imagesModel = masterModel.getImages();
    materialsModel = masterModel.getMaterials();
    imageNames = new Vector();
    widths = new Hashtable();
    heights = new Hashtable();
    preserveScaleNames = new HashSet();
    imageRepository = new CompositeBuilder.ImageRepository(masterModel.getDataSource(), false);
    imageMaskRepository = new CompositeBuilder.ImageRepository(masterModel.getDataSource(), true);

    HashSet excluded = new HashSet();
    Vector materials = materialsModel.getMaterial();
    for(int i = 0; i < materials.size(); i++)
    {
      MaterialModel m = (MaterialModel)materials.elementAt(i);
      Vector alternates = m.getAlternateMaterials();
      if(alternates != null && alternates.size() > 0)
      {
        exclude(excluded, m.getImage());
        for(int j = 0; j < alternates.size(); j++)
          exclude(excluded, ((MaterialModel)alternates.elementAt(j)).getImage());
      }
    }
    excludeRepeating(masterModel.getObjects().getObject(), excluded);

    for(int i = 0; i < materials.size(); i++)
    {
      String name = ((MaterialModel)materials.elementAt(i)).getImage();
      if(name == null || excluded.contains(name.toUpperCase()) || imageNames.contains(name))
        continue;
      ImageModel im = imagesModel.getImage(name);
      if(im != null && (im.isComposite() || im.isInComposite()))
        continue;
      BufferedImage image = imageRepository.get(name);
      if(image == null)
        continue;
      float scale = 1;
      WebModel web = imagesModel.getWebModel(name);
      if(usePresetScale)
      {
        scale = web.getScale();
        if(largeFormatModel)
          scale = Math.min(1, scale * SCALE_MULTIPLIER_FOR_LFM);
        if(scale != 1)
          preserveScaleNames.add(name);
      }
      imageNames.addElement(name);
      widths.put(name, new Integer(Math.max(1, Math.round(image.getWidth() * scale))));
      heights.put(name, new Integer(Math.max(1, Math.round(image.getHeight() * scale))));
    }
  }

  private static void exclude(HashSet excluded, String image)
  {
    if(image != null)
      excluded.add(image.toUpperCase());
  }

  /**
   * Textures of lofts and textures repeated across faces.
   */
  private void excludeRepeating(Vector objects, HashSet excluded)
  {
    for(int j = 0; j < objects.size(); j++)
    {
      ObjectModel object = (ObjectModel)objects.elementAt(j);
      MeshModel mesh = object.getCurrentMesh();
      if(mesh instanceof EllipticalHermiteLoftModel)
      {
        MaterialModel m = materialsModel.getMaterial(((EllipticalHermiteLoftModel)mesh).getMaterial());
        if(m != null)
          exclude(excluded, m.getImage());
      }
      else if(mesh != null && mesh.getFaces() != null && mesh.getMaps() != null)
      {
        FacesModel faces = mesh.getFaces();
        int[] table = faces.getFaceTable();
        int stride = faces.getFaceTableStride();
        float[] uv = mesh.getMaps().getMapTable();
        Vector groups = faces.getGroup();
        for(int g = 0, f = 0; g < groups.size(); g++)
        {
          GroupModel group = (GroupModel)groups.elementAt(g);
          MaterialModel m = group.getMaterial() == null ? null : materialsModel.getMaterial(group.getMaterial());
          for(int n = 0; n < group.getCount() && (f + 1) * stride <= table.length; n++, f++)
            for(int k = 3; m != null && m.getImage() != null && k < stride - 1; k++)
            {
              int tv = table[f * stride + k];
              for(int c = 0; c < 2; c++)
                if(2 * tv + c >= uv.length || uv[2 * tv + c] < -UV_TOLERANCE || uv[2 * tv + c] > 1 + UV_TOLERANCE)
                  exclude(excluded, m.getImage());
            }
        }
      }
      excludeRepeating(object.getObject(), excluded);
    }
  }

  /**
   * Stores the composite as a JPEG under its name.
   */
  protected void saveImage(String name, BufferedImage image)
  {
    float quality = imagesModel.getDefaultJPEGQualityLFM();
    int sampling = imagesModel.getDefaultJPEGSubsamplingLFM() ? 1041 : 1092;
    byte[] bytes = ImageEncoder.encode(image, Math.round(quality), sampling, 1f);
    masterModel.getDataSource().putBytes(name, bytes);
    addedImageNames.addElement(name);
    imagesModel.getWebModel(name).setWidth(image.getWidth());
    imagesModel.getWebModel(name).setHeight(image.getHeight());
  }

  private void remapUVs(Vector objects, CompositeBuilder composite)
  {
    for(int j = 0; j < objects.size(); j++)
    {
      ObjectModel object = (ObjectModel)objects.elementAt(j);
      MeshModel mesh = object.getCurrentMesh();
      if(mesh != null && !(mesh instanceof EllipticalHermiteLoftModel) && mesh.getFaces() != null && mesh.getMaps() != null)
      {
        FacesModel faces = mesh.getFaces();
        float[] uv = mesh.getMaps().getMapTable();
        boolean[] recalculated = new boolean[uv.length / 2];
        Vector groups = faces.getGroup();
        for(int g = 0, f = 0; g < groups.size(); g++)
        {
          GroupModel group = (GroupModel)groups.elementAt(g);
          MaterialModel m = group.getMaterial() == null ? null : materialsModel.getMaterial(group.getMaterial());
          if(m != null && m.getImage() != null && imageNames.contains(m.getImage()) && composite.setSubImageForUV(m.getImage()))
            recalculateUVs(composite, faces.getFaceTable(), faces.getFaceTableStride(), uv, f, group.getCount(), recalculated);
          f += group.getCount();
        }
        mesh.getMaps().setMapTable(uv);
        masterModel.getObjects().setMaterialsDirty();
        object.setDirty();
      }
      remapUVs(object.getObject(), composite);
    }
  }

  /**
   * Moves the texture coordinates of count faces from offset into the texture's place in the
   * composite, each texture vertex once.
   */
  protected void recalculateUVs(CompositeBuilder composite, int[] faces, int stride, float[] uv, int offset, int count, boolean[] recalculated)
  {
    for(int face = offset; face < offset + count && (face + 1) * stride <= faces.length; face++)
      for(int k = 3; k < stride - 1; k++)
      {
        int tv = faces[stride * face + k];
        if(tv < recalculated.length && !recalculated[tv])
        {
          float u = composite.recalculateU(uv[2 * tv], uv[2 * tv + 1]);
          uv[2 * tv + 1] = composite.recalculateV(uv[2 * tv], uv[2 * tv + 1]);
          uv[2 * tv] = u;
          recalculated[tv] = true;
        }
      }
  }

  private void remapImages(Vector materials, CompositeBuilder composite)
  {
    for(int j = 0; materials != null && j < materials.size(); j++)
    {
      MaterialModel m = (MaterialModel)materials.elementAt(j);
      if(m.getImage() != null && imageNames.contains(m.getImage()))
        m.setImage(composite.getID());
      remapImages(m.getAlternateMaterials(), composite);
    }
  }
}
