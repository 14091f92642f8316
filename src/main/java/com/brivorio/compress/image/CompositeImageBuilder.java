package com.brivorio.compress.image;

import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.SubImageModel;
import com.brivorio.ui.progress.ProgressMeter;

import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Builds the composite image that a composite image of the project names: its sub-images, laid
 * out at the composite's size, smaller as far as they need to fit.
 */
public class CompositeImageBuilder extends CompositeBuilder
{
  private String materialID;

  /**
   * width, height: the size of the composite; where they are not set, the least power of two
   * square that holds the sub-images. progress may be null.
   */
  public CompositeImageBuilder(ImageModel composite, int width, int height, MasterModel masterModel,
                               MasterDataSource dataSource, ProgressMeter progress, boolean previewMode)
  {
    super(composite.getImage(), 0f, 1f, 0, width, height, masterModel, dataSource, false, previewMode);
    Vector subimages = composite.getSubimages();
    ImageRepository images = new ImageRepository(dataSource, false);
    setImageRepository(images);
    long area = 0;
    for(int i = 0; i < subimages.size(); i++)
    {
      String name = ((SubImageModel)subimages.elementAt(i)).getImage();
      BufferedImage image = images.get(name);
      if(image == null)
        continue;
      addImage(name, image.getWidth(), image.getHeight(), false);
      area += (long)image.getWidth() * image.getHeight();
    }
    if(limitX <= 0 || limitY <= 0)
    {
      int side = 1;
      while((long)side * side < area)
        side *= 2;
      limitX = limitY = Math.min(side, CompositeConfig.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE);
    }
    dimension = Math.max(limitX, limitY);
    // each try takes a tenth less area
    while(!createComposite() && scale > 0.01f)
      scale *= (float)Math.sqrt(0.9);
    if(progress != null)
      progress.completed(1);
  }

  public void setMaterialID(String materialID)
  {
    this.materialID = materialID;
  }

  public String getMaterialID()
  {
    return materialID;
  }
}
