package com.brivorio.compress.image;

import static org.junit.Assert.assertEquals;

import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The textures of a model put into one composite: the faces' texture coordinates land on their
 * texture's place in it, a texture of one colour on a small block of that colour.
 */
public class CompositeImageCompressorTest {

  private static byte[] png(BufferedImage image) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  @Test
  public void facesSampleTheirTexturesInTheComposite() throws Exception {
    // a: its top half red on the left, green on the right, its bottom half yellow; b: all blue
    BufferedImage a = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 32; y++)
      for (int x = 0; x < 64; x++) a.setRGB(x, y, y >= 16 ? 0xFFFF00 : x < 32 ? 0xFF0000 : 0x00FF00);
    BufferedImage b = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 32; y++)
      for (int x = 0; x < 32; x++) b.setRGB(x, y, 0x0000FF);
    MasterDataSource ds = new MasterDataSource();
    ds.putBytes("a.png", png(a));
    ds.putBytes("b.png", png(b));
    String xml = "<master xmlns=\"http://brivorio.com/master/1.0/\"><materials>"
        + "<material id=\"a\" color=\"ffffff\" image=\"a.png\"/><material id=\"b\" color=\"ffffff\" image=\"b.png\"/></materials>"
        + "<objects><object id=\"o\"><mesh><verts><v x=\"0\" y=\"0\" z=\"0\"/><v x=\"1\" y=\"0\" z=\"0\"/><v x=\"0\" y=\"1\" z=\"0\"/></verts>"
        + "<maps><m u=\"0.25\" v=\"0.75\"/><m u=\"0.75\" v=\"0.75\"/><m u=\"0.25\" v=\"0.25\"/>"
        + "<m u=\"0.1\" v=\"0.1\"/><m u=\"0.9\" v=\"0.1\"/><m u=\"0.5\" v=\"0.9\"/></maps>"
        + "<faces stride=\"7\"><group material=\"a\" count=\"1\" s=\"1\"/><group material=\"b\" count=\"1\" s=\"1\"/>"
        + "<f v1=\"0\" v2=\"1\" v3=\"2\" t1=\"0\" t2=\"1\" t3=\"2\" s=\"1\"/><f v1=\"0\" v2=\"1\" v3=\"2\" t1=\"3\" t2=\"4\" t3=\"5\" s=\"1\"/>"
        + "</faces></mesh></object></objects></master>";
    MasterModel model = MasterModel.openFromStream(ds, new ByteArrayInputStream(xml.getBytes("UTF8")), "");
    Vector added = new Vector();

    assertEquals(1, new CompositeImageCompressor(model, false, 4, false, added).perform(null));

    String name = CompositeImageCompressor.COMPOSITE_IMAGE_NAME;
    assertEquals(name, added.elementAt(0));
    assertEquals(name, model.getMaterials().getMaterial("a").getImage());
    assertEquals(name, model.getMaterials().getMaterial("b").getImage());
    BufferedImage composite = ImageIO.read(new ByteArrayInputStream(ds.getBytes(name)));
    float[] uv = model.getObjects().getObject("o").getMesh().getMaps().getMapTable();
    int[] expected = { 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0x0000FF, 0x0000FF };
    for (int i = 0; i < 6; i++) {
      // v runs up from the bottom row
      int x = Math.min(composite.getWidth() - 1, (int) (uv[2 * i] * composite.getWidth()));
      int y = Math.min(composite.getHeight() - 1, (int) ((1 - uv[2 * i + 1]) * composite.getHeight()));
      int rgb = composite.getRGB(x, y);
      for (int c = 0; c < 24; c += 8)
        assertEquals("texture vertex " + i, expected[i] >> c & 0xFF, rgb >> c & 0xFF, 60);
    }
    // the blue texture takes a small block: all its texture vertices go to its centre
    for (int i = 4; i < 6; i++) {
      assertEquals(uv[6], uv[2 * i], 0);
      assertEquals(uv[7], uv[2 * i + 1], 0);
    }
  }
}
