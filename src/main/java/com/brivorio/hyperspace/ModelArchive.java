package com.brivorio.hyperspace;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The contents of a model archive (a zip file in disguise).
 **/
public final class ModelArchive {
  /**
   * A map of all file contents, with filenames (uppercased) as keys.
   **/
  public Hashtable files = new Hashtable();

  /**
   * Resolved archive URL; when the url argument is null the base URL is used as is.
   */
  public URL url = null;
  /**
   * Non-null once any step fails; unpack and createObjects then return false at once without doing
   * any work.
   */
  public String errorStatus = null;
  /**
   * Set only after createObjects has parsed every file without an exception; the seal check runs
   * after it.
   */
  public boolean ready = false;

  private AppContext context = null;

  public Vector objects = new Vector();
  public Vector hotlists = new Vector();

  /**
   * Properties loaded from the ".PRP" file of the model archive.
   **/
  public Properties properties = new Properties();

  /**
   * The number of bytes in the archive, or a guess if the true size is unknown.
   **/
  public int expectedBytes = 307200;
  /**
   * Counted on the raw stream, before any gzip layer is removed, so it can be compared with
   * expectedBytes (the content length).
   */
  public int bytesRead;

  /**
   * Replaced by the number of .JPG entries after unpacking, and raised by findMaterial if more
   * materials are created than that.
   */
  public int expectedMats = 100;
  public int matsCreated;

  private boolean dirty = false;
  private URL baseUrl = null;
  private boolean objectsCreated = false;
  private String fingerprint;
  /**
   * 'L', 'S' or 'D' when the seal matched at that level, 'X' after a mismatch, 0 while never
   * matched.
   */
  public int sealLevel;
  public boolean isGzip;

  private boolean oldJvm = System.getProperty("java.version").equals("1.1.5");

  /**
   * A hashtable mapping property name onto default property value.
   **/
  private static Properties defaults = new Properties();

  static {
    // Values are strings parsed by callers; the float ones with an 'f' suffix are still accepted
    // by Float.valueOf.
    defaults.put("ambient", "1.0");
    defaults.put("distance", "1.75");
    defaults.put("minTheta", "0.0");
    defaults.put("maxTheta", "0.0");
    defaults.put("minPhi", "-80.0");
    defaults.put("maxPhi", "80.0");
    defaults.put("minFOV", "10.0");
    defaults.put("maxFOV", "60.0");
    defaults.put("back", "false");
    defaults.put("appletWidth", "400");
    defaults.put("appletHeight", "300");
    defaults.put("toolbarHeight", "50");
    defaults.put("tools", "tools");
    defaults.put("notoolbar", "false");
    defaults.put("units", " Inches");
    defaults.put("multiplier", "1");
    defaults.put("measure", "Drag to Measure");
    defaults.put("loading", "Loading");
    defaults.put("detail", "Adding Detail");
    defaults.put("spin", "0.0f");
    defaults.put("icx", "0.0f");
    defaults.put("icy", "0.0f");
    defaults.put("itheta", "180.0f");
    defaults.put("iphi", "0.0f");
    defaults.put("ipsi", "0.0f");
    defaults.put("streaming", "false");
    defaults.put("noProgress", "false");
    defaults.put("flagRadius","5");
    defaults.put("flagColor","ffff00");
    defaults.put("antialias", "8");
    defaults.put("smoothing","0.05f");
    defaults.put("noflags","false");
    defaults.put("lock","false");
    defaults.put("banner","false");
  }

  /**
   * Create a model archive for a specified URL.
   *
   * @param base the base URL for this instance of the HyperSpace applet.
   * @param url the url of the zip archive to be opened.
   **/
  public ModelArchive(URL base, String url, AppContext context) {
    // A relative url is resolved against base; a malformed one leaves url null and sets
    // errorStatus, so unpack fails at once.
    this.context = context;
    baseUrl = base;

    if (url == null)
      this.url = base;
    else try {
      this.url = new URL(base, url);
    }
    catch (Exception e) {
      errorStatus = e.getMessage();
    }
  }

  /**
   * Changes the default for every archive, since defaults is static.
   */
  public static final void setDefaultToolbarHeight(int toolbar) {
    defaults.put("toolbarHeight", Integer.toString(toolbar));
  }

  /**
   * Returns the value of a property for an archive, or if not supplied, the default value.
   **/
  public static final String fetchProperty(Properties props, String propname) {
    // Lookup order is archive property, then default; a null props means defaults only.
    if (props == null)
      return defaults.getProperty(propname);
    else
      return props.getProperty(propname, defaults.getProperty(propname));
  }

  /**
   * Returns the value of a default property, or the specified string if no default is defined.
   **/
  public static final String fetchProperty(Properties props, String propname, String propdef) {
    // Lookup order is archive property, then default, then propdef.
    if (props == null)
      return defaults.getProperty(propname, propdef);
    else
      return props.getProperty(propname, defaults.getProperty(propname, propdef));
  }

  public static final String getDefaultProperty(String name) {
    return defaults.getProperty(name);
  }

  public static final String getDefaultProperty(String name, String def) {
    return defaults.getProperty(name, def);
  }

  public static final Enumeration getDefaultProperties() {
    return defaults.propertyNames();
  }

  public String toString() {
    return String.valueOf(url);
  }

  public void setDirty() {
    dirty = true;
  }

  public void clearDirty() {
    dirty = false;
  }

  public boolean getDirty() {
    return dirty;
  }

  /**
   * Decompresses the model archive, unpacking it so that its files become accessible as byte arrays.
   * Error status is set if any exceptions occur.  During unpacking, download status can be determined
   * via the bytesRead and expectedBytes fields.
   * This method must return before createObjects may be called.
   *
   * @see createObjects
   * @return true if the archive was successfully uncompressed, false otherwise.
   **/
  public boolean unpack() {
    if (errorStatus != null)
      return false;

    InputStream istr = null;
    ZipInputStream zin = null;
    try {

      // Opening the connection may throw NullPointerException; retry up to ten times.
      for (int retry = 0; retry < 10; retry++) {
        try {
          URLConnection uconn = url.openConnection();
          if (!"file".equalsIgnoreCase(url.getProtocol()))
            uconn.setRequestProperty("Referer", url.toString());
          istr = uconn.getInputStream();
          // getContentLength is -1 when the length is unknown; that case is replaced by the
          // 307200-byte guess below.
          expectedBytes = uconn.getContentLength();
          // The buffered stream supports mark/reset, which the gzip check below needs.
          istr = new BufferedInputStream(istr, 1048576);
        }
        catch (NullPointerException npex) {
          // After the tenth NullPointerException the exception goes to the outer handler, which
          // sets errorStatus.
          if (retry == 9)
            throw npex;
          else
            istr = null;
        }
        if (istr != null)
          break;
      }

      // Peek at two bytes: 0x1f 0x8b is the gzip magic number. If the first byte differs only one
      // byte is read; reset rewinds either way.
      istr.mark(2);
      isGzip = (istr.read() == 0x1f && istr.read() == 0x8b);
      istr.reset();

      if (expectedBytes < 1)
        expectedBytes = 307200;

      istr = new FilterInputStream(istr) {
        public int read() throws IOException { int r = super.read(); if (r != -1) bytesRead++; return r; }
        public int read(byte b[]) throws IOException { int r = super.read(b); if (r > 0) bytesRead += r; return r; }
        public int read(byte b[], int off, int len) throws IOException {
          int r = super.read(b, off, len);
          if (r > 0)
            bytesRead += r;
          return r;
        }
      };

      // Counting sits below the gzip layer, so progress tracks downloaded bytes, not unpacked
      // ones.
      if (isGzip)
        istr = new GZIPInputStream(istr);

      zin = new ZipInputStream(istr);
      ZipEntry entry;

      int emats = 0;

      while ((entry = zin.getNextEntry()) != null) {
        if (!entry.isDirectory()) {
          // getSize is -1 when the header does not record it. Chunks are at most 1024 bytes, e.g.
          // a 50-byte entry uses 50-byte chunks and a 1 MB entry 1024-byte chunks.
          int size = (int) entry.getSize();
          if (size <= 0 || size > 1024)
            size = 1024;

          ByteArrayOutputStream buf = new ByteArrayOutputStream(size);
          byte[] chunk = new byte[size];
          boolean done = false;
          // Each chunk is filled completely before it is appended; the loop ends when read returns
          // -1 at the end of the entry.
          while (!done) {
            int bytesToGo = size;
            int off = 0;
            while (bytesToGo > 0) {
              int bytesRead = zin.read(chunk, off, bytesToGo);
              if (bytesRead == -1) {
                done = true;
                break;
              }
              else {
                bytesToGo -= bytesRead;
                off += bytesRead;
              }
            }

            if (off > 0)
              buf.write(chunk, 0, off);
          }

          // Empty entries are dropped. Folder prefixes are stripped and names uppercased, so equal
          // names in different folders overwrite each other.
          if (buf.size() > 0) {
            String name = entry.getName();
            int slash = name.lastIndexOf('/');
            if (slash != -1)
              name = name.substring(slash + 1);
            name = name.toUpperCase();
            files.put(name, buf.toByteArray());
            // Counts any name containing .JPG, not only names ending in it.
            if (name.lastIndexOf(".JPG") != -1)
              emats++;
          }
        }
        zin.closeEntry();
      }
      zin.close();
      // Replaces the initial guess only after the whole archive was read.
      expectedMats = emats;
    }
    catch (Exception ex) {
      try {
        if (zin != null)
          zin.close();
        else if (istr != null)
          istr.close();
      }
      catch (IOException ioe) {
      }
      // Details are printed only when AppContext.parent is set; errorStatus is set in every case.
      if (AppContext.parent != null) {
        String msg = ex.getMessage();
        if (msg == null)
          ex.printStackTrace();
        else
          System.err.println(msg);
      }
      errorStatus = "Error loading " + url;
      return false;
    }

    return true;
  }

  /**
   * Creates all objects in the archive from the supplied raw data.
   * unpack() must be called prior to it.
   *
   * @see unpack
   * @return true if all objects were created, false otherwise
   **/
  public boolean createObjects() {
    if (errorStatus != null)
      return false;

    // Returns early while objectsCreated is set; discardObjects clears it.
    if (objectsCreated)
      return true;

    try {
      // first pass reads all property files, second pass creates the objects.
      for (int pass = 1; pass <= 2; pass++) {
        String name;
        Enumeration keys = files.keys();
        while (keys.hasMoreElements()) {
          name = (String) keys.nextElement();
          // Properties load in pass 1, so everything built in pass 2 sees them, whatever order the
          // Hashtable enumerates in.
          if (name.endsWith(".PRP")) {
            if (pass == 1)
              loadProperties(name);
            continue;
          }
          if (pass == 1)
            continue;

          // The order of .IDX, .HOT and .STP files within pass 2 follows Hashtable enumeration and
          // is not fixed.
          if (name.endsWith(".IDX"))
            new Mesh(context, this, name);
          else if (name.endsWith(".HOT"))
            hotlists.addElement(new HotSpotSet(this, name, baseUrl));
          else if (name.endsWith(".STP"))
            parseObjectList(name);
        }
      }
    }
    catch (Exception ex) {
      if (AppContext.parent != null) {
        String msg = ex.getMessage();
        if (msg == null)
          ex.printStackTrace();
        else
          System.err.println(msg);
      }
      errorStatus = "Error loading " + url;
      return false;
    }

    objectsCreated = true;
    ready = true;

    // Check the seal at the 'L' level, then 'S', then 'D', each only while the previous check fails.
    if (verifySeal('L', context.sealStatus)) {
      if (verifySeal('S', context.sealStatus))
        verifySeal('D', 2);
    }

    return true;
  }

  /**
   * Runs unpack, then createObjects, on a background thread; callers watch ready, errorStatus and
   * the progress fields.
   */
  public void start() {
    new Thread(new Runnable() {
      public void run() {
        if (unpack()) {
          if (oldJvm) {
            // On the 1.1.5 VM, objects are created while holding the Toolkit class lock.
            synchronized (java.awt.Toolkit.class) {
              createObjects();
            }
          }
          else
            createObjects();
        }
      }
    }, "Archive Loader").start();
  }

  /**
   * Keeps files and properties, so createObjects can rebuild the objects without unpacking again.
   */
  public void discardObjects() {
    objectsCreated = false;
    objects = new Vector();
    hotlists = new Vector();
  }

  /**
   * Parses an object list (".STP" file) from the archive.
   *
   * @param index The filename of the object list in the archive.
   **/
  private void parseObjectList(String index)
    throws IOException
  {
    // Each record: optional A and attach name, type word, name[&file], x y z, width height focus_x
    // focus_y, plus angle un vn for W. An unknown type word, including "" at end of input, ends
    // parsing.
    StreamTokenizer st = new StreamTokenizer(getStream(index));
    st.eolIsSignificant(false);
    st.quoteChar('"');

    for (;;) {
      String type;
      String attach = null;
      String name_file;
      Vector3 position;
      float width, height, focus_x, focus_y, angle, un, vn;
      int kind, light;

      type = nextString(st);

      if (type.equals("A")) {
        attach = nextString(st);
        type = nextString(st);
      }

      // Only the first character selects kind and default light, e.g. type "WB" gives a WALL with
      // LIGHT_BLEND.
      if (type.startsWith("Y")) {
        kind = Mesh.YSTAMP;
        light = Face.LIGHT_NONE;
      }
      else if (type.startsWith("S")) {
        kind = Mesh.SHADOW;
        light = Face.LIGHT_SHADOW;
      }
      else if (type.startsWith("W")) {
        kind = Mesh.WALL;
        light = Face.LIGHT_FLAT;
      }
      else
        break;

      name_file = nextString(st);

      position = nextVector3D(st);

      width = nextFloat(st);
      height = nextFloat(st);
      focus_x = nextFloat(st);
      focus_y = nextFloat(st);

      if (kind == Mesh.WALL) {
        angle = nextFloat(st);
        un = nextFloat(st);
        vn = nextFloat(st);
      }
      else {
        angle = 0;
        un = vn = 1;
      }

      // Split at the last '&': "door&wood.jpg" names the mesh "door" and loads material
      // "wood.jpg"; without '&' both use the whole string.
      int amp = name_file.lastIndexOf('&');
      String name;
      String file;
      if (amp == -1)
        file = name = name_file;
      else {
        name = name_file.substring(0, amp);
        file = name_file.substring(amp + 1);
      }
      // Searches only meshes already in objects, so a later record reuses an earlier record's
      // material.
      Material material = findMaterial(file);

      Mesh mesh = new Mesh(context, position, width, height, focus_x, focus_y, material, kind);
      mesh.setName(name);

      // Only W records can carry a non-zero angle; the others always keep the default orientation.
      if (angle != 0)
        mesh.setOrientation(new Orientation(angle, 0, 0));
      mesh.setRepeatX(un);
      mesh.setRepeatY(vn);

      // A second character in the type string overrides the default light mode.
      if (type.length() > 1) {
        char t1 = type.charAt(1);
        if (t1 == 'F')
          light = Face.LIGHT_FLAT;
        else if (t1 == 'S')
          light = Face.LIGHT_SHADOW;
        else if (t1 == 'B')
          light = Face.LIGHT_BLEND;
        else if (t1 == 'N')
          light = Face.LIGHT_NONE;
      }
      mesh.setLight(light, null);

      if (attach != null)
        mesh.setAttach(attach);

      objects.addElement(mesh);
    }
  }

  /**
   * Reads properties from the ".PRP" file in the archive.
   **/
  private void loadProperties(String propfile)
    throws Exception
  {
    properties.load(getStream(propfile));
  }

  /**
   * Locate (or create) the specified material. While a new material is created,
   * an existing material from the same file is held in matchedMaterial.
   **/
  Material matchedMaterial;

  /**
   * Returns an existing material with the same name from any mesh in objects, else creates one.
   * matchedMaterial is set only while searching and creating, and is always cleared on return.
   */
  public Material findMaterial(String matname) {
    try {
      matchedMaterial = null;
      Mesh mesh;

      Enumeration items = objects.elements();
      while (items.hasMoreElements()) {
        mesh = (Mesh) items.nextElement();

        if (mesh.mats == null)
          continue;

        for (int ii = 0; ii < mesh.mats.length; ii++) {
          Material mat = mesh.mats[ii];

          if (mat != null) {
            if (mat.toString().equals(matname))
              return mat;
            else if (mat.sameFile(matname))
              matchedMaterial = mat;
          }
        }
      }

      Material mat = new Material(context, this, matname, false);
      matsCreated++;
      // Keeps matsCreated/expectedMats at or below 1.
      if (matsCreated > expectedMats)
        expectedMats = matsCreated;
      return mat;
    }
    finally {
      matchedMaterial = null;
    }
  }

  /**
   * Opens a stream to the named file.
   *
   * @param fname The filename of the file to be read.
   * @return InputStream for the named file, or null if the file is not found in the archive.
   **/
  public InputStream getStream(String fname) {
    // Text after the last '@' is ignored, e.g. "tex.jpg@2" reads TEX.JPG; uppercasing matches the
    // keys set by unpack.
    int at = fname.lastIndexOf('@');
    if (at != -1)
      fname = fname.substring(0, at);
    byte[] data = (byte[]) files.get(fname.toUpperCase());
    return data == null ? null : new ByteArrayInputStream(data);
  }

  /**
   * Obtains the referenced file as a byte array
   *
   * @param fname The filename to be read.  All names are upper case.
   * @return byte array containing file contents, or null if the file is not found in the archive.
   **/
  public byte[] getBytes(String fname) {
    int at = fname.lastIndexOf('@');
    if (at != -1)
      fname = fname.substring(0, at);
    return (byte[]) files.get(fname.toUpperCase());
  }

  /**
   * Read an ASCII number from a StreamTokenizer.
   *
   * @param st The StreamTokenizer through which the number is read
   * @return The next integer in the stream.
   **/
  public static int nextInt(StreamTokenizer st)
    throws IOException
  {
    // Any non-number token, including end of input, raises an IOException naming the line; the
    // value is truncated toward zero.
    int tt;
    if ((tt = st.nextToken()) != StreamTokenizer.TT_NUMBER)
      throw new IOException(parseErrorPrefix + st.lineno());
    return (int) st.nval;
  }

  /**
   * Read an ASCII number from a StreamTokenizer.
   *
   * @param st The StreamTokenizer through which the number is read
   * @return The next float in the stream.
   **/
  public static float nextFloat(StreamTokenizer st)
    throws IOException
  {
    int tt;
    if ((tt = st.nextToken()) != StreamTokenizer.TT_NUMBER)
      throw new IOException(parseErrorPrefix + st.lineno());
    return (float) st.nval;
  }

  private static String parseErrorPrefix = "Data format error on line ";

  /**
   * Read a quoted or bare-word string from ASCII stream.
   *
   * @param st The StreamTokenizer through which the string is read
   * @return The next string in the stream.
   **/
  public static String nextString(StreamTokenizer st)
    throws IOException
  {
    int tt = st.nextToken();
    // Gives "" for numbers and end of input, never null, so callers can compare the result
    // directly.
    return tt == '"' || tt == StreamTokenizer.TT_WORD ? st.sval : "";
  }

  /**
   * Read a Vector3 from an ASCII stream.
   *
   * @param st The StreamTokenizer through which the values are read.
   * @return The next vector in the stream.
   **/
  public static Vector3 nextVector3D(StreamTokenizer st)
    throws IOException
  {
    Vector3 v = new Vector3();
    v.x = nextFloat(st);
    v.y = nextFloat(st);
    v.z = nextFloat(st);
    return v;
  }

  /**
   * Recomputes the fingerprint for the given level; stays "" if verifySeal returns before hashing.
   * It also updates sealLevel and may change context.sealStatus.
   */
  public String getFingerprint(int context) {
    fingerprint = "";
    verifySeal(context, this.context.sealStatus);
    return fingerprint;
  }

  public boolean isSealed() {
    return (sealLevel == 'L') || (sealLevel == 'S') || (sealLevel == 'D');
  }

  /**
   * Public RSA modulus (base 36) against which archive seals are checked.
   **/
  private static final String publicKey = "su8zq1e1kvbdjzjdram50pbe9bnvnrk8vhu6xhmzy2bk0glqahks901cwku79u7qxflv7f8cdvp9atxnwkos0zcr5at2lgxokv4odmcv8rm6ip30ghoi84s47xrwqlnzs8cdw1nln12sq8dp3x2evgihspl6ee9v4j9qki8azrnrvddbjhqpb19chnygko3sksa2dh";

  /**
   * Returns true when this level is not confirmed: seal mismatch, or at 'L' a mesh with UVs.
   * Returns false on a match, with no objects, on the 1.1.5 Mac VM, or with no seal.
   */
  private boolean verifySeal(int context, int badSeal) {
    if (objects.isEmpty())
      return false;
    boolean macVm = System.getProperty("java.version").equals("1.1.5") && System.getProperty("os.name").equals("Mac OS");
    if (macVm)
      return false;

    Mesh mesh;
    Node[] nodes;
    int W[] = new int[80];
    Enumeration items = objects.elements();
    while (items.hasMoreElements()) {
      mesh = (Mesh) items.nextElement();
      if (mesh.getObjectType() != 0)
        continue;
      // At level 'L' the first type-0 mesh with UVs ends the check before hashing.
      if (!mesh.noUV && (context == 'L'))
        return true;
      // Tally the nodes by reference count modulo 13.
      nodes = mesh.nodes.nodes;
      int sn = mesh.nodes.getSize();
      for (int j = 0; j < sn; j++) {
        // Only positive counts are tallied, into W[0] to W[12].
        int card = nodes[j].refCount;
        if (card > 0)
          W[card % 13]++;
      }
    }

    String copyright = properties.getProperty("copyright", "");
    int ww = W[0] + copyright.length();
    for (int ii = 0; ii < copyright.length(); ii++)
      ww = rotateLeft(ww, 7) ^ (copyright.charAt(ii) & 0x7f);
    W[0] = ww;

    // W[13] to W[15] depend only on the level; together with the counts they form one 16-word
    // block for the SHA-1 expansion below.
    W[13] = 0x80 | (context << 8);
    W[14] = 0;
    W[15] = 110 * 4;

    int ii = 16;
    while (ii < 80) {
      W[ii] = rotateLeft(W[ii - 3] ^ W[ii - 8] ^ W[ii - 14] ^ W[ii - 16], 1);
      ii++;
    }

    // Four 20-round SHA-1 groups with the standard initial values and constants; the initial
    // values are added back when the result is formatted.
    int A = 0x67452301;
    int B = 0xefcdab89;
    int C = 0x98badcfe;
    int D = 0x10325476;
    int E = 0xc3d2e1f0;
    int temp;
    int F, K;

    ii = 0;
    while (ii < 20) {
      F = (B & C) | (~B & D);
      K = 0x5a827999;
      temp = rotateLeft(A, 5) + F + E + W[ii] + K;
      E = D;
      D = C;
      C = rotateLeft(B, 30);
      B = A;
      A = temp;
      ii++;
    }

    while (ii < 40) {
      F = B ^ C ^ D;
      K = 0x6ed9eba1;
      temp = rotateLeft(A, 5) + F + E + W[ii] + K;
      E = D;
      D = C;
      C = rotateLeft(B, 30);
      B = A;
      A = temp;
      ii++;
    }

    while (ii < 60) {
      F = (B & C) | (B & D) | (C & D);
      K = 0x8f1bbcdc;
      temp = rotateLeft(A, 5) + F + E + W[ii] + K;
      E = D;
      D = C;
      C = rotateLeft(B, 30);
      B = A;
      A = temp;
      ii++;
    }

    while (ii < 80) {
      F = B ^ C ^ D;
      K = 0xca62c1d6;
      temp = rotateLeft(A, 5) + F + E + W[ii] + K;
      E = D;
      D = C;
      C = rotateLeft(B, 30);
      B = A;
      A = temp;
      ii++;
    }

    StringBuffer sb = new StringBuffer();
    // 40 hex digits in all, each word zero-padded to 8 by toHex.
    sb.append(toHex(A + 0x67452301));
    sb.append(toHex(B + 0xefcdab89));
    sb.append(toHex(C + 0x98badcfe));
    sb.append(toHex(D + 0x10325476));
    sb.append(toHex(E + 0xc3d2e1f0));
    fingerprint = sb.toString();

    String seal = properties.getProperty("seal");

    if (seal == null || seal.length() == 0) {
      System.err.println(url + " has no Seal");
      // No seal: status 1 for file: URLs, 2 otherwise; sealLevel is left unchanged.
      this.context.sealStatus = url.toString().startsWith("file:") ? 1 : 2;
      return false;
    }

    // The seal is base 36; raised to 65537 modulo the key, its hex form must begin with the
    // fingerprint.
    BigInteger seo = new BigInteger(seal, 36);
    BigInteger keo = new BigInteger("65537");
    BigInteger komp = new BigInteger(publicKey, 36);
    BigInteger plainTextCheck = seo.modPow(keo, komp);

    // Leading zeros are skipped because BigInteger.toString(16) has none, e.g. "00ab..." is
    // compared as "ab...".
    int skip0 = 0;
    while (fingerprint.charAt(skip0) == '0')
      skip0++;
    if (!plainTextCheck.toString(16).startsWith(fingerprint.substring(skip0))) {
      this.context.sealStatus = badSeal;
      sealLevel = 'X';
      return true;
    }
    else {
      sealLevel = context;
      return false;
    }
  }

  /**
   * Meant for n from 1 to 31; the unsigned shift keeps sign bits out of the low end.
   */
  private static int rotateLeft(int x, int n) {
    return x << n | x >>> 32 - n;
  }

  private static String toHex(int x) {
    String s = Integer.toHexString(x);
    // Left-pads to 8 digits, e.g. 0xab gives "000000ab".
    return "00000000".substring(0, 8 - s.length()) + s;
  }
}
