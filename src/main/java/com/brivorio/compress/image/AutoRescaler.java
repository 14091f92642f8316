/*
 * Estimates the runtime memory the model's images need unscaled and derives one scale factor that
 * brings the total down to a target. The first pass sums MemoryEstimator estimates for images not
 * inside a composite. When a web model lacks dimensions, it loads the image bytes from the data
 * source and stores the measured size back. The second pass writes the factor into the web models,
 * and getScale and getRuntimeMemory then report the outcome.
 */
package com.brivorio.compress.image;

import com.brivorio.i18n.Translator;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.ui.ImageLoadObserver;
import com.brivorio.ui.progress.ProgressMeter;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.Vector;

public class AutoRescaler {
  private MasterModel masterModel;
  private float scale = 0.0f;
  /**
   * Reset at each perform, so after an interruption it holds only the images summed so far.
   */
  private int runtimeMemory = 0;
  private MasterDataSource dataSource;

  public AutoRescaler(MasterModel masterModel, MasterDataSource mds) {
    this.masterModel = masterModel;
    this.dataSource = mds;
  }

  public void perform(int targetRuntimeMemory) {
    perform(null, targetRuntimeMemory);
  }

  public float getScale() {
    return scale;
  }

  public int getRuntimeMemory() {
    return runtimeMemory;
  }

  public void perform(ProgressMeter progress, int targetRuntimeMemory) {
    ImagesModel imagesModel = masterModel.getImages();
    Vector imageModels = imagesModel.getImages();
    if (progress != null) {
      progress.start(Translator.get(AutoRescaler.class, "prgRescaling"), 0.0, imageModels.size());
    }

    runtimeMemory = 0;

    //
    // Go through all of the images and
    // estimate the actual runtime memory
    // assuming no scaling
    //

    for (int j = 0; j < imageModels.size(); j++) {
      // An interruption leaves the previous scale in place and rescales no web model.
      if (progress != null && progress.isInterrupted()) {
        return;
      }
      ImageModel imageModel = (ImageModel) imageModels.elementAt(j);
      String imageName = imageModel.getImage();

      if (!imageModel.isInComposite()) {
        WebModel webModel = imageModel.getWebModel();
        int w = webModel.getWidth();
        int h = webModel.getHeight();

        if (w <= 0 || h <= 0) {
          // Load image if we don't have width and height
          byte[] bytes = dataSource.getBytes(imageName);
          if (bytes != null) {
            Image image = Toolkit.getDefaultToolkit().createImage(bytes);
            // Blocks until the pixels arrive, up to 300000 milliseconds, so getWidth and getHeight
            // return real sizes rather than -1.
            ImageLoadObserver.waitForPixels(image, 300000L);
            w = image.getWidth(null);
            h = image.getHeight(null);
            webModel.setWidth(w);
            webModel.setHeight(h);
            image.flush();
          }
        }

        runtimeMemory += MemoryEstimator.estimate(webModel);
      }
      if (progress != null) {
        progress.completed(j + 1);
      }
    }

    //
    // Calculate the scale factor and
    // round it to hundredths
    //

    scale = (float) Math.sqrt(((float) targetRuntimeMemory) / runtimeMemory);

    // The square root applies the factor to width and height alike, so area shrinks by target over
    // estimate: 4000000 against 16000000 gives sqrt(0.25) = 0.5. Above 1 the images already fit
    // and nothing is rescaled.
    if (scale > 1) {
      return;
    }

    // Truncates rather than rounds, so the factor never exceeds the exact one: 0.577 becomes 0.57.
    scale = (int) (scale * 100) / 100f;

    //
    // Go through all of the images and
    // set the new scale. Don't modify
    // non-composite images that have already
    // been compressed
    //

    for (int j = 0; j < imageModels.size(); j++) {
      ImageModel imageModel = (ImageModel) imageModels.elementAt(j);
      String imageName = imageModel.getImage();
      WebModel webModel = imageModel.getWebModel();

      // Composite images and web models already marked compressed keep their scale.
      if (!(imageModel.isComposite() || webModel.isCompressed())) {
        webModel.setScale(scale);
      }
    }
  }
}
