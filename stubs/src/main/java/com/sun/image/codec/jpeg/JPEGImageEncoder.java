// Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder (removed from the JDK), over
// javax.imageio: quality and subsampling go into the JPEG writer's native metadata.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JPEGImageEncoder
{
  private static final String FORMAT = "javax_imageio_jpeg_image_1.0";

  private OutputStream out;
  private JPEGEncodeParam param = new JPEGEncodeParam();

  JPEGImageEncoder(OutputStream out)
  {
    this.out = out;
  }

  public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image)
  {
    return new JPEGEncodeParam();
  }

  public void setJPEGEncodeParam(JPEGEncodeParam param)
  {
    this.param = param;
  }

  /**
   * An image with alpha is written as its RGB values; the alpha is dropped.
   */
  public void encode(BufferedImage image) throws IOException
  {
    if (image.getColorModel().hasAlpha())
    {
      int w = image.getWidth(), h = image.getHeight();
      BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      rgb.setRGB(0, 0, w, h, image.getRGB(0, 0, w, h, null, 0, w), 0, w);
      image = rgb;
    }
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam writeParam = writer.getDefaultWriteParam();
    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    writeParam.setCompressionQuality(param.quality);

    IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writeParam);
    Node tree = metadata.getAsTree(FORMAT);
    NodeList components = ((Element) tree).getElementsByTagName("componentSpec");
    int n = Math.min(components.getLength(), 3);
    // JPEG counts sampling up from the most subsampled component: halving chroma gives luma 2
    int maxH = 1, maxV = 1;
    for (int c = 0; c < n; c++)
    {
      maxH = Math.max(maxH, param.horizontal[c]);
      maxV = Math.max(maxV, param.vertical[c]);
    }
    for (int c = 0; c < n; c++)
    {
      Element component = (Element) components.item(c);
      component.setAttribute("HsamplingFactor", String.valueOf(maxH / param.horizontal[c]));
      component.setAttribute("VsamplingFactor", String.valueOf(maxV / param.vertical[c]));
    }
    metadata.setFromTree(FORMAT, tree);

    ImageOutputStream stream = ImageIO.createImageOutputStream(out);
    writer.setOutput(stream);
    writer.write(null, new IIOImage(image, null, metadata), writeParam);
    stream.flush();
    writer.dispose();
  }
}
