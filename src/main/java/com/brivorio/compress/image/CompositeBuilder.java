package com.brivorio.compress.image;

import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Lays textures out side by side in one composite image, in shelves of falling height, draws the
 * composite and maps the texture coordinates of each texture to its place in it. A texture of one
 * colour takes a small solid block only.
 *
 * Texture coordinates run from the bottom left of an image (v = 0 at the bottom row).
 */
public class CompositeBuilder
{
  private static final int SOLID_SIZE = 4;

  protected String id;
  protected float border;
  protected float scale;
  protected int dimension;
  /** The size of the composite; a caller may halve it to the part in use before drawing. */
  public int limitX, limitY;
  protected MasterModel masterModel;
  protected MasterDataSource dataSource;
  protected boolean largeFormatModel;
  protected boolean previewMode;

  private ImageRepository images;
  private ImageRepository masks;
  private Vector names = new Vector();
  private Hashtable sizes = new Hashtable();          // name -> int[] {width, height, preserve scale}
  private Hashtable knownSolid;
  private Vector notSolid = new Vector();
  private boolean allowedInterruption = false;
  private CompositeMap map = new CompositeMap();
  private Rectangle current;
  private boolean currentSolid;

  /**
   * width, height: the size of the composite; scale: the scale of the textures in it (but those
   * that preserve their scale); border: pixels kept free around each texture. dimension is the
   * power of two the composite counts as. A large format model draws with bicubic, a preview
   * with nearest neighbour, others with bilinear interpolation.
   */
  public CompositeBuilder(String id, float border, float scale, int dimension, int width, int height,
                          MasterModel masterModel, MasterDataSource dataSource, boolean largeFormatModel, boolean previewMode)
  {
    this.id = id;
    this.border = border;
    this.scale = scale;
    this.dimension = dimension;
    this.limitX = width;
    this.limitY = height;
    this.masterModel = masterModel;
    this.dataSource = dataSource;
    this.largeFormatModel = largeFormatModel;
    this.previewMode = previewMode;
    images = new ImageRepository(dataSource, false);
    masks = new ImageRepository(dataSource, true);
  }

  public String getID()
  {
    return id;
  }

  public void setImageRepository(ImageRepository repository)
  {
    images = repository;
  }

  public void setImageMaskRepository(ImageRepository repository)
  {
    masks = repository;
  }

  public void addImage(String name, int width, int height, boolean preserveScale)
  {
    if(!names.contains(name))
      names.addElement(name);
    sizes.put(name, new int[] {width, height, preserveScale ? 1 : 0});
  }

  public void removeImage(String name)
  {
    names.removeElement(name);
    sizes.remove(name);
    map.places.remove(name);
    map.listOfSolid.remove(name);
  }

  /**
   * With interruption allowed, other layouts are tried only within
   * CompositeConfig.LAYOUT_OPTIMIZATION_TIME_LIMIT.
   */
  public void setAllowedInterruption(boolean allowed)
  {
    allowedInterruption = allowed;
  }

  /**
   * Textures already known to be of one colour (name -> Integer colour): they are not scanned again.
   */
  public void setListOfSolid(Hashtable listOfSolid)
  {
    knownSolid = listOfSolid;
  }

  public CompositeMap getCompositeMap()
  {
    return map;
  }

  /**
   * Lays out the textures added; false if they do not fit in the composite.
   */
  public boolean createComposite()
  {
    if(limitX > CompositeConfig.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE || limitY > CompositeConfig.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE)
      return false;
    Hashtable placed = new Hashtable();
    int[][] boxes = new int[names.size()][];
    for(int i = 0; i < names.size(); i++)
    {
      String name = (String)names.elementAt(i);
      int[] size = (int[])sizes.get(name);
      float s = size[2] == 1 ? 1 : scale;
      int pad = 2 * (int)Math.ceil(border);
      boxes[i] = isSolid(name) ? new int[] {SOLID_SIZE, SOLID_SIZE, i}
                 : new int[] {Math.max(1, Math.round(size[0] * s)) + pad, Math.max(1, Math.round(size[1] * s)) + pad, i};
    }
    long start = System.currentTimeMillis();
    // by height, then by width, then by area
    for(int order = 0; order < 3; order++)
    {
      if(order > 0 && allowedInterruption && System.currentTimeMillis() - start > CompositeConfig.LAYOUT_OPTIMIZATION_TIME_LIMIT)
        break;
      sort(boxes, order);
      if(shelves(boxes, placed))
      {
        map.places = placed;
        return true;
      }
      placed.clear();
    }
    return false;
  }

  private static void sort(int[][] boxes, int order)
  {
    for(int i = 1; i < boxes.length; i++)
      for(int j = i; j > 0 && key(boxes[j], order) > key(boxes[j - 1], order); j--)
      {
        int[] t = boxes[j];
        boxes[j] = boxes[j - 1];
        boxes[j - 1] = t;
      }
  }

  private static long key(int[] box, int order)
  {
    return order == 0 ? ((long)box[1] << 16) + box[0] : order == 1 ? ((long)box[0] << 16) + box[1] : (long)box[0] * box[1];
  }

  /**
   * Left to right along a shelf as high as its first box, then the next shelf below.
   */
  private boolean shelves(int[][] boxes, Hashtable placed)
  {
    int x = 0, y = 0, shelf = 0;
    int pad = (int)Math.ceil(border);
    for(int i = 0; i < boxes.length; i++)
    {
      int w = boxes[i][0], h = boxes[i][1];
      if(x + w > limitX)
      {
        x = 0;
        y += shelf;
        shelf = 0;
      }
      if(x + w > limitX || y + h > limitY)
        return false;
      String name = (String)names.elementAt(boxes[i][2]);
      boolean solid = map.listOfSolid.get(name) != null;
      placed.put(name, solid ? new Rectangle(x, y, w, h) : new Rectangle(x + pad, y + pad, w - 2 * pad, h - 2 * pad));
      x += w;
      shelf = Math.max(shelf, h);
    }
    return true;
  }

  /**
   * Scans the texture once; a solid one goes into the list of the map.
   */
  private boolean isSolid(String name)
  {
    Object colour = map.listOfSolid.get(name);
    if(colour == null && knownSolid != null)
      colour = knownSolid.get(name);
    if(colour == null)
    {
      BufferedImage image = images.get(name);
      if(image == null || notSolid.contains(name))
        return false;
      int first = image.getRGB(0, 0);
      int[] row = new int[image.getWidth()];
      for(int y = 0; y < image.getHeight(); y++)
      {
        image.getRGB(0, y, row.length, 1, row, 0, row.length);
        for(int x = 0; x < row.length; x++)
          if(row[x] != first)
          {
            notSolid.addElement(name);
            return false;
          }
      }
      colour = new Integer(first);
    }
    map.listOfSolid.put(name, colour);
    return true;
  }

  /**
   * The part of the composite the textures leave free, 0 to 1.
   */
  public float getFreeSpace()
  {
    long used = 0;
    for(Enumeration e = map.places.elements(); e.hasMoreElements();)
    {
      Rectangle r = (Rectangle)e.nextElement();
      used += (long)r.width * r.height;
    }
    return 1 - (float)used / ((float)limitX * limitY);
  }

  public int getMaxX()
  {
    int max = 0;
    for(Enumeration e = map.places.elements(); e.hasMoreElements();)
    {
      Rectangle r = (Rectangle)e.nextElement();
      max = Math.max(max, r.x + r.width + (int)Math.ceil(border));
    }
    return max;
  }

  public int getMaxY()
  {
    int max = 0;
    for(Enumeration e = map.places.elements(); e.hasMoreElements();)
    {
      Rectangle r = (Rectangle)e.nextElement();
      max = Math.max(max, r.y + r.height + (int)Math.ceil(border));
    }
    return max;
  }

  /**
   * The composite as laid out, limitX by limitY: each texture scaled into its place (with the
   * alpha of its mask, if it has one), the solid ones as blocks of their colour.
   */
  public BufferedImage getCompositeImage()
  {
    BufferedImage composite = new BufferedImage(limitX, limitY, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = composite.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, previewMode ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                       : largeFormatModel ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    for(Enumeration e = map.places.keys(); e.hasMoreElements();)
    {
      String name = (String)e.nextElement();
      Rectangle r = (Rectangle)map.places.get(name);
      Integer solid = (Integer)map.listOfSolid.get(name);
      if(solid != null)
      {
        g.setColor(new java.awt.Color(solid.intValue(), true));
        g.fillRect(r.x, r.y, r.width, r.height);
        continue;
      }
      BufferedImage image = images.get(name);
      if(image == null)
        continue;
      BufferedImage mask = masks.get(name);
      if(mask != null)
      {
        image = withAlpha(image, mask);
      }
      g.drawImage(image, r.x, r.y, r.width, r.height, null);
    }
    g.dispose();
    return composite;
  }

  private static BufferedImage withAlpha(BufferedImage image, BufferedImage mask)
  {
    int w = image.getWidth(), h = image.getHeight();
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for(int y = 0; y < h; y++)
      for(int x = 0; x < w; x++)
      {
        int a = mask.getRGB(x * mask.getWidth() / w, y * mask.getHeight() / h) & 0xFF;
        out.setRGB(x, y, (image.getRGB(x, y) & 0xFFFFFF) | a << 24);
      }
    return out;
  }

  /**
   * Chooses the texture whose coordinates recalculateU and recalculateV map; false if the
   * composite does not hold it.
   */
  public boolean setSubImageForUV(String name)
  {
    for(Enumeration e = map.places.keys(); e.hasMoreElements();)
    {
      String placed = (String)e.nextElement();
      if(placed.equalsIgnoreCase(name))
      {
        current = (Rectangle)map.places.get(placed);
        currentSolid = map.listOfSolid.get(placed) != null;
        return true;
      }
    }
    current = null;
    return false;
  }

  public float recalculateU(float u, float v)
  {
    if(current == null)
      return u;
    if(currentSolid)
      u = 0.5f;
    return (current.x + u * current.width) / limitX;
  }

  public float recalculateV(float u, float v)
  {
    if(current == null)
      return v;
    if(currentSolid)
      v = 0.5f;
    return 1 - (current.y + (1 - v) * current.height) / limitY;
  }

  /**
   * The layout: the place of each texture in the composite and the textures of one colour.
   */
  public class CompositeMap
  {
    Hashtable places = new Hashtable();       // name -> Rectangle
    Hashtable listOfSolid = new Hashtable();  // name -> Integer ARGB

    public Hashtable getListOfSolid()
    {
      return listOfSolid;
    }

    public int getWidth()
    {
      return limitX;
    }

    public int getHeight()
    {
      return limitY;
    }
  }

  /**
   * Textures read from a data source once, by name; a mask repository reads the mask of a texture,
   * "name$mask.jpg" beside "name.png", if there is one.
   */
  public static class ImageRepository
  {
    private MasterDataSource dataSource;
    private boolean masks;
    private Hashtable images = new Hashtable();

    public ImageRepository(MasterDataSource dataSource, boolean masks)
    {
      this.dataSource = dataSource;
      this.masks = masks;
    }

    public BufferedImage get(String name)
    {
      Object image = images.get(name.toUpperCase());
      if(image == null)
      {
        String file = name;
        if(masks)
          file = (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name) + "$mask.jpg";
        byte[] bytes = dataSource == null ? null : dataSource.getBytes(file);
        try
        {
          image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        }
        catch(Exception ex)
        {
          image = null;
        }
        images.put(name.toUpperCase(), image == null ? (Object)"" : image);
      }
      return image instanceof BufferedImage ? (BufferedImage)image : null;
    }

    public void flush()
    {
      for(Enumeration e = images.elements(); e.hasMoreElements();)
      {
        Object image = e.nextElement();
        if(image instanceof BufferedImage)
          ((BufferedImage)image).flush();
      }
      images.clear();
    }
  }
}
