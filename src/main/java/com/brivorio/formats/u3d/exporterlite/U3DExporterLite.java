/*
 * Exports the model in phases driven by writeBlock, after the setters have been called. It first
 * finds the objects with exportable meshes and decodes each material image once into a table of
 * texture arrays. It then writes every declaration block (nodes, mesh declarations, shaders,
 * materials, texture declarations, motions) into the shared output buffer, closes the
 * declarations, and writes the continuations: base meshes and texture image data. MeshData turns
 * each mesh into index tables for both phases, and the texture arrays hold header fields and
 * per-image data that the declaration and continuation loops read in one layout. Last come the
 * annotation JavaScript and the log.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.BookmarkModel;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.VertsModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.OrientationModel;
import com.brivorio.master.model.PivotModel;
import com.brivorio.master.model.PositionModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.master.runtime.MatMath;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.ui.progress.ProgressMeter;
import com.keypoint.PngEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes a project as a Universal 3D file (ECMA-363) and the JavaScript that goes with it in a
 * PDF. Each object is a node of the file (a model node with a mesh, else a group node) under its
 * parent, with its local transform; a mesh is a CLOD mesh written whole as its base mesh, with a
 * shading per material of its faces; a material is a lit texture shader with a material resource
 * and its image as a texture (JPEG or PNG, the encoded data substitute hands in taking the place
 * of the project's file). A sequence that moves an object is a motion of one track, keyed at the
 * parameter of each waypoint, which an animation modifier of the object's node holds. Hotspots
 * are squares facing +z of their radius (their z mirrored as the model's with
 * EMBEDDED_RIGHT_HAND_TRANSFORM), 2D objects are textures of their names.
 *
 * The JavaScript of the annotation receives the background colour, the runtime and UI scripts,
 * the branding, the project's scripts, the menu items and the hotspots; the log receives the
 * properties as the document's global variables.
 *
 * USE_PROGRESSIVE makes the values that the format may compress (shading and corner indices,
 * motion differences) take its context coding; without it the file is in no-compression mode.
 */
public class U3DExporterLite {

  /**
   * The constructor copies this into the output buffer, so changing it later does not affect an
   * exporter already built.
   */
  public static boolean USE_PROGRESSIVE = false;
  public static boolean FILTER_MATERIAL = true;
  public static boolean EHL_STATIC = true;
  public static boolean EHL_DYNAMIC = false;
  public static boolean EHL_TEXTURED = false;
  /**
   * Negates the z of hotspot positions in writeHotspotNode.
   */
  public static boolean EMBEDDED_RIGHT_HAND_TRANSFORM = true;
  public static boolean SMOOTH_FADING = false;
  public static int BITS_PER_VERTEX = 32;
  /**
   * Red, green and blue from 0 to 1, used by the scene background script here and by the 3D view
   * of PdfExporter.
   */
  public static float BACKGROUND_COLOR_R = 1.0f;
  public static float BACKGROUND_COLOR_G = 1.0f;
  public static float BACKGROUND_COLOR_B = 1.0f;

  /** Properties the caller reads when they are not set. */
  private static final String[] DEFAULTS = {
    "MENU_CONTROL_CLASS", "'button'"
  };

  // contexts of the compressed values
  static final int SHADING_CONTEXT = 1;
  /**
   * Context numbers handed to writeDifference in sign and size pairs. Time, displacement, rotation
   * and scale keys each use their own two.
   */
  static final int TIME_SIGN = 1, TIME_DIFF = 2, DISPLACEMENT_SIGN = 3, DISPLACEMENT_DIFF = 4,
    ROTATION_SIGN = 5, ROTATION_DIFF = 6, SCALE_SIGN = 7, SCALE_DIFF = 8;
  /**
   * Quantisation step of key times and rotation components. A time step of 0.25 is written as
   * round(0.25 / 0.0001) = 2500.
   */
  static final float TIME_QUANT = 0.0001f;
  static final float ROTATION_QUANT = 0.0001f;
  /**
   * One name serves as the hotspot texture, shader, mesh resource and group material. It also
   * prefixes the hotspot nodes hotspot0, hotspot1 and so on.
   */
  static final String HOTSPOT = "hotspot";

  private U3DOutputBuffer out;
  private PrintStream js;
  private PrintStream log;
  private MasterModel model;
  private ProgressMeter meter;
  private Properties properties;
  private Vector controls;
  /**
   * Tables of keys and values, written as JavaScript objects. Each hotspot also needs radius, x, y
   * and z as number strings.
   */
  private Vector hotspots;
  private byte[] hotspotTexture;
  /**
   * Supplies node and motion names, so blocks that refer to each other agree on them.
   */
  private AnnotationScriptWriter annotationWriter;

  private InputStream runtimeJavaScript;
  private InputStream uiJavaScript;
  private String branding;
  private ScriptRuntime initScript;
  private ScriptRuntime[] scripts;
  private EhlProcessor ehlTriangulator;
  private Vector menuItems;
  private Vector menuScripts;
  private Vector menuTooltips;
  /**
   * Empty by default, so writeBlock and writeJavaScript can loop over the 2D objects without
   * setObjects2D being called.
   */
  private Vector objectNames = new Vector();
  private Vector objectImages = new Vector();
  /** image name -> {data, "JPG" or "PNG", alpha JPEG or null} */
  private Hashtable substitutes = new Hashtable();

  /**
   * Byte counts filled by writeBlock, zero until it has run.
   */
  private int totalSize;
  private int textureSize;
  private int geometrySize;

  public U3DExporterLite(U3DOutputBuffer out, PrintStream js, PrintStream log, MasterModel model,
      ProgressMeter meter, Properties properties, Vector controls, Vector hotspots,
      byte[] hotspotTexture, AnnotationScriptWriter annotationWriter) {
    this.out = out;
    this.js = js;
    this.log = log;
    this.model = model;
    this.meter = meter;
    this.properties = properties;
    this.controls = controls;
    this.hotspots = hotspots;
    this.hotspotTexture = hotspotTexture;
    this.annotationWriter = annotationWriter;
    // The compression choice is fixed here from USE_PROGRESSIVE.
    out.compressed = USE_PROGRESSIVE;
  }

  public void setRuntimeJavaScript(InputStream runtimeJavaScript) {
    // The runtime and UI scripts are read to the end and closed when the JavaScript is written,
    // after the generated declarations.
    this.runtimeJavaScript = runtimeJavaScript;
  }

  public void setUIJavaScript(InputStream uiJavaScript) {
    this.uiJavaScript = uiJavaScript;
  }

  public void setBranding(String branding) {
    this.branding = branding;
  }

  public void setCustomScripts(ScriptRuntime initScript, ScriptRuntime[] scripts) {
    this.initScript = initScript;
    this.scripts = scripts;
  }

  public void setEHLTriangulator(EhlProcessor ehlTriangulator) {
    this.ehlTriangulator = ehlTriangulator;
  }

  /** A property set by the caller, else its default; null when it has neither. */
  public String getProperty(String key) {
    // DEFAULTS holds key, value pairs flat, hence the step of 2. With no property set,
    // MENU_CONTROL_CLASS gives 'button' with its single quotes, and any unknown key gives null.
    String value = properties == null ? null : properties.getProperty(key);
    for (int i = 0; value == null && i < DEFAULTS.length; i += 2) {
      if (DEFAULTS[i].equals(key)) value = DEFAULTS[i + 1];
    }
    return value;
  }

  public void setMenuItem(String text, Vector scripts, Vector tooltips) {
    // The three vectors are created and grown together, so index i of each belongs to menu item i.
    if (menuItems == null) {
      menuItems = new Vector();
      menuScripts = new Vector();
      menuTooltips = new Vector();
    }
    menuItems.addElement(text);
    menuScripts.addElement(scripts);
    menuTooltips.addElement(tooltips);
  }

  /** The menu items set, else one for each bookmark of the project, running it. */
  public Vector getMenuItems() {
    // Bookmarks are used only while no item has been set. The first call fills the lists, and
    // later calls return them unchanged.
    if (menuItems == null) {
      Vector bookmarks = model.getBookmarks().getBookmark();
      for (int i = 0; i < bookmarks.size(); i++) {
        BookmarkModel b = (BookmarkModel)bookmarks.elementAt(i);
        Vector s = new Vector();
        s.addElement(b.getID());
        Vector t = new Vector();
        t.addElement(b.getDesc());
        // A bookmark without a description shows its id, and its tooltip entry is then null.
        setMenuItem(b.getDesc() != null ? b.getDesc() : b.getID(), s, t);
      }
      // A project without bookmarks gets a single Reset item with no scripts.
      if (menuItems == null) setMenuItem("Reset", new Vector(), new Vector());
    }
    return menuItems;
  }

  public Vector getMenuScripts() {
    // Called for its effect of filling the lists before they are returned.
    getMenuItems();
    return menuScripts;
  }

  public Vector getMenuTooltips() {
    getMenuItems();
    return menuTooltips;
  }

  /**
   * The two vectors are parallel. Image i is encoded as a PNG texture named by name i, and name i
   * goes into objects2D.
   */
  public void setObjects2D(Vector names, Vector images) {
    objectNames = names;
    objectImages = images;
  }

  public void substitute(String name, byte[] data, String type) {
    substitute(name, data, type, null);
  }

  /** The encoded image (type "JPG" or "PNG", with a JPEG of its alpha) stands for the image name. */
  public void substitute(String name, byte[] data, String type, byte[] alpha) {
    // A later call for the same name replaces the earlier one. texture(String) looks here before
    // the data source.
    substitutes.put(name, new Object[] {data, type, alpha});
  }

  public int getTotalSize() { return totalSize; }
  public int getTextureSize() { return textureSize; }
  public int getGeometrySize() { return geometrySize; }

  /** Writes the file into the output buffer and the JavaScript into the streams. */
  public void writeBlock() throws Exception {
    Vector objects = model.getObjects().collectObjects(null, true);
    model.getSceneRuntime();
    // One step per node block, plus a last one after the continuations.
    if (meter != null) meter.start("U3D", 0, objects.size() + 1);

    // which materials are shown with their images, and the images that are there
    Hashtable textures = new Hashtable();
    Vector materials = new Vector();
    Vector meshObjects = new Vector();
    // First pass: each material used by an exported mesh's groups is listed once, and its image is
    // decoded at most once. Images without data, or that do not decode, stay out of textures, and
    // their materials are then written without one.
    for (int i = 0; i < objects.size(); i++) {
      MeshModel mesh = exportedMesh((ObjectModel)objects.elementAt(i));
      if (mesh == null) continue;
      meshObjects.addElement(objects.elementAt(i));
      Vector groups = mesh.getFaces().getGroup();
      for (int g = 0; g < groups.size(); g++) {
        String id = ((GroupModel)groups.elementAt(g)).getMaterial();
        MaterialModel mat = id == null ? null : model.getMaterials().getMaterial(id);
        if (mat != null && !materials.contains(mat)) {
          materials.addElement(mat);
          if (mat.getImage() != null && textures.get(mat.getImage()) == null) {
            Object[] texture = texture(mat.getImage());
            if (texture != null) textures.put(mat.getImage(), texture);
          }
        }
      }
    }
    // The hotspot texture is made only when there are hotspots and bytes for it.
    if (hotspots != null && hotspots.size() > 0 && hotspotTexture != null) {
      Object[] texture = texture(HOTSPOT, hotspotTexture, null, null);
      if (texture != null) textures.put(HOTSPOT, texture);
    }
    for (int i = 0; i < objectNames.size(); i++) {
      // 2D objects become PNG textures with alpha, keyed by the object's name.
      byte[] png = new PngEncoder((BufferedImage)objectImages.elementAt(i), true).pngEncode(true);
      Object[] texture = texture((String)objectNames.elementAt(i), png, null, null);
      if (texture != null) textures.put(objectNames.elementAt(i), texture);
    }

    // declarations: nodes, mesh declarations, shaders, materials, textures, motions
    Vector meshes = new Vector();
    // Keyed by object, so writeNode gets mesh data for model nodes and null for group nodes.
    Hashtable objectMeshes = new Hashtable();
    for (int i = 0; i < meshObjects.size(); i++) {
      ObjectModel obj = (ObjectModel)meshObjects.elementAt(i);
      // exportedMesh gives the same mesh as in the first pass, so every object here has data.
      MeshData data = new MeshData(annotationWriter.nodeName(obj), exportedMesh(obj), textures);
      meshes.addElement(data);
      objectMeshes.put(obj, data);
    }
    Hashtable motions = collectMotions();
    // Nodes are written in objects order, each with the motions of the sequences that move it, if
    // any.
    for (int i = 0; i < objects.size(); i++) {
      checkInterrupted();
      writeNode((ObjectModel)objects.elementAt(i), (MeshData)objectMeshes.get(objects.elementAt(i)),
        (Vector)motions.get(objects.elementAt(i)));
      if (meter != null) meter.completed(i);
    }
    // Hotspot nodes follow the object nodes, numbered by their place in hotspots.
    for (int i = 0; hotspots != null && i < hotspots.size(); i++) {
      writeHotspotNode(i, (Hashtable)hotspots.elementAt(i));
    }
    for (int i = 0; i < meshes.size(); i++) {
      geometrySize += ((MeshData)meshes.elementAt(i)).writeDeclaration(out);
    }
    // A single hotspot mesh resource is declared and shared by every hotspot node.
    if (hotspots != null && hotspots.size() > 0) {
      MeshData data = new MeshData(HOTSPOT, hotspotMesh(), textures);
      meshes.addElement(data);
      geometrySize += data.writeDeclaration(out);
    }
    for (int i = 0; i < materials.size(); i++) {
      MaterialModel mat = (MaterialModel)materials.elementAt(i);
      Object[] texture = mat.getImage() == null ? null : (Object[])textures.get(mat.getImage());
      // The texture name is passed only when the image decoded. A textured material also gets a
      // second shader, named with UNTEXTURED, which MeshData picks for unmapped meshes.
      writeShader(mat.getID(), mat.getID(), texture == null ? null : mat.getImage(), mat.getWrapU(), mat.getWrapV(),
        !MaterialModel.LIGHT_NONE.equals(mat.getLight()));
      if (texture != null) writeShader(mat.getID() + MeshData.UNTEXTURED, mat.getID(), null, false, false,
        !MaterialModel.LIGHT_NONE.equals(mat.getLight()));
      writeMaterial(mat);
    }
    if (hotspots != null && hotspots.size() > 0) {
      // The hotspot shader has an empty material name and is unlit.
      writeShader(HOTSPOT, "", textures.get(HOTSPOT) == null ? null : HOTSPOT, false, false, false);
    }
    for (Enumeration e = textures.keys(); e.hasMoreElements(); ) {
      String name = (String)e.nextElement();
      textureSize += writeTextureDeclaration(name, (Object[])textures.get(name));
    }
    // One motion is written per collected sequence, after the texture declarations.
    for (Enumeration e = motions.elements(); e.hasMoreElements(); ) {
      Vector list = (Vector)e.nextElement();
      for (int i = 0; i < list.size(); i++) {
        writeMotion((SequenceModel)list.elementAt(i));
      }
    }
    // Everything written before this is a declaration, and everything after it is a continuation.
    out.endDeclarations();

    // continuations: base meshes, texture images
    for (int i = 0; i < meshes.size(); i++) {
      checkInterrupted();
      geometrySize += ((MeshData)meshes.elementAt(i)).writeBaseMesh(out);
    }
    for (Enumeration e = textures.keys(); e.hasMoreElements(); ) {
      String name = (String)e.nextElement();
      Object[] texture = (Object[])textures.get(name);
      // Texture entries from index 4 come in threes (compression, channels, data), one per image.
      // A plain texture of 7 entries writes image 0 only; one with a separate alpha has 10 entries
      // and writes images 0 and 1.
      for (int i = 4; i < texture.length; i += 3) {
        out.writeString(name);
        out.writeU32((i - 4) / 3);
        out.writeBytes((byte[])texture[i + 2]);
        textureSize += out.endBlock(U3DOutputBuffer.TEXTURE_CONTINUATION);
      }
    }
    // Measured before the JavaScript and log, which go to other streams.
    totalSize = out.getData().length;
    if (meter != null) meter.completed(objects.size());

    writeJavaScript();
    writeLog();
  }

  private void checkInterrupted() throws Exception {
    // Checked before each node and each base mesh. The exception ends writeBlock with the buffer
    // partly written.
    if (meter != null && meter.isInterrupted()) throw new Exception("Interrupted");
  }

  /** The mesh the object shows, when it has vertices and faces; lofts not made meshes are left out. */
  private MeshModel exportedMesh(ObjectModel obj) {
    MeshModel mesh = obj.getCurrentMesh();
    // A vertex table of fewer than 3 floats has no whole vertex. Lofts are exported only once
    // something has turned them into ordinary meshes.
    if (mesh == null || mesh instanceof EllipticalHermiteLoftModel || mesh.getVerts() == null
        || mesh.getFaces() == null || mesh.getVerts().getVertexTable().length < 3) return null;
    return mesh;
  }

  // ---- nodes

  private void writeNode(ObjectModel obj, MeshData data, Vector motions) {
    String name = annotationWriter.nodeName(obj);
    ObjectModel parent = obj.getParentObject();
    ObjectRuntime rt = model.getObjects().getRuntime(obj);
    // Objects without a runtime are placed with the identity transform relative to their parent.
    float[] m = rt != null ? rt.getCurrentLocal4x3() : MatMath.identityMatrix;
    // A node's blocks are collected in their own buffer and finished together by endChain under
    // the node's name.
    U3DOutputBuffer chain = new U3DOutputBuffer(out);
    // Top-level objects name the empty string as parent.
    writeParent(chain, name, parent == null ? "" : annotationWriter.nodeName(parent), m);
    int modifiers = 0;
    if (data != null) {
      chain.writeString(name);
      chain.writeU32(data.backface ? 3 : 1);
      chain.endBlock(U3DOutputBuffer.MODEL_NODE);
      chain.writeString(name);
      // Modifier indices count up within the chain. Shading is 1, and animation is 1 on a group
      // node or 2 after a shading modifier.
      chain.writeU32(++modifiers);
      chain.writeU32(1);
      // One shader list per shading of the mesh, each holding a single name. They follow
      // MeshData's shader order, so the face shading indices match.
      chain.writeU32(data.shaders.size());
      for (int i = 0; i < data.shaders.size(); i++) {
        chain.writeU32(1);
        chain.writeString((String)data.shaders.elementAt(i));
      }
      chain.endBlock(U3DOutputBuffer.SHADING_MODIFIER);
    } else {
      chain.endBlock(U3DOutputBuffer.GROUP_NODE);
    }
    if (motions != null) {
      chain.writeString(name);
      chain.writeU32(++modifiers);
      chain.writeU32(4);
      chain.writeF32(1);
      chain.writeU32(motions.size());
      for (int i = 0; i < motions.size(); i++) {
        // Uses the name writeMotion gives the motion resource, from the same annotation writer.
        chain.writeString(annotationWriter.motionName((SequenceModel)motions.elementAt(i)));
        chain.writeU32(0);
        chain.writeF32(0);
        chain.writeF32(1);
      }
      chain.writeF32(0);
      chain.endBlock(U3DOutputBuffer.ANIMATION_MODIFIER);
    }
    chain.endChain(name, 0);
  }

  /** The name of a node and its one parent with the transform from its space to the parent's. */
  private static void writeParent(U3DOutputBuffer b, String name, String parent, float[] m) {
    b.writeString(name);
    b.writeU32(1);
    b.writeString(parent);
    writeMatrix(b, m);
  }

  /** A row-major 4x3 matrix as the column-major 4x4 of the format. */
  static void writeMatrix(U3DOutputBuffer b, float[] m) {
    for (int col = 0; col < 4; col++) {
      for (int row = 0; row < 3; row++) {
        // Column col holds m[col], m[4 + col] and m[8 + col], then 0, or 1 in the last column. So
        // the translation m[3], m[7], m[11] comes out last, followed by 1.
        b.writeF32(m[row * 4 + col]);
      }
      b.writeF32(col == 3 ? 1 : 0);
    }
  }

  private void writeHotspotNode(int index, Hashtable hotspot) {
    // Hotspot values arrive as strings, and a missing or non-numeric one throws. With radius 2 and
    // z 5, the matrix scales the unit square by 2 and moves it to z -5 when
    // EMBEDDED_RIGHT_HAND_TRANSFORM is set.
    float r = Float.parseFloat((String)hotspot.get("radius"));
    float[] m = {
      r, 0, 0, Float.parseFloat((String)hotspot.get("x")),
      0, r, 0, Float.parseFloat((String)hotspot.get("y")),
      0, 0, r, (EMBEDDED_RIGHT_HAND_TRANSFORM ? -1 : 1) * Float.parseFloat((String)hotspot.get("z"))};
    U3DOutputBuffer chain = new U3DOutputBuffer(out);
    String name = HOTSPOT + index;
    writeParent(chain, name, "", m);
    // The model node refers to the shared hotspot mesh resource, while the node itself is named
    // hotspot plus its index.
    chain.writeString(HOTSPOT);
    chain.writeU32(3);
    chain.endBlock(U3DOutputBuffer.MODEL_NODE);
    chain.writeString(name);
    chain.writeU32(1);
    chain.writeU32(1);
    // One shader list holding the single hotspot shader.
    chain.writeU32(1);
    chain.writeU32(1);
    chain.writeString(HOTSPOT);
    chain.endBlock(U3DOutputBuffer.SHADING_MODIFIER);
    chain.endChain(name, 0);
  }

  /** A unit square about the origin facing +z, mapped whole. */
  private MeshModel hotspotMesh() {
    ObjectModel owner = new ObjectModel(model.getObjects());
    Vector groups = new Vector();
    groups.addElement(new GroupModel(HOTSPOT, 2, 0));
    return new MeshModel(owner,
      new VertsModel(new float[] {-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0}),
      new MapsModel(new float[] {0, 0, 1, 0, 1, 1, 0, 1}),
      new FacesModel(new int[] {0, 1, 2, 0, 1, 2, 0, 0, 2, 3, 0, 2, 3, 0}, 7, groups));
  }

  // ---- meshes

  /** The tables of one mesh as the base mesh of a CLOD mesh writes them. */
  class MeshData {
    /**
     * Suffix of the second shader of a textured material, used by faces that have no texture
     * coordinates.
     */
    static final String UNTEXTURED = "#untextured";
    String name;
    float[] positions;
    float[] uv;
    float[] normals;
    int faceCount;
    int[] shading;     // per face
    int[] corners;     // per face: 3 positions, 3 normals, 3 texture coordinates
    Vector shaders = new Vector();
    Vector layers = new Vector();   // Integer per shading: 0 or 1
    /**
     * True when any group's material shows back faces.
     */
    boolean backface;

    MeshData(String name, MeshModel mesh, Hashtable textures) {
      this.name = name;
      positions = mesh.getVerts().getVertexTable();
      int stride = mesh.getFaces().getFaceTableStride();
      int[] table = mesh.getFaces().getFaceTable();
      float[] maps = mesh.getMaps() == null ? null : mesh.getMaps().getMapTable();
      // Texture coordinates need map indices in columns 3 to 5 of each face row and at least one
      // coordinate pair. Otherwise no uv are written and every uv corner index is 0.
      boolean mapped = stride >= 7 && maps != null && maps.length >= 2;
      uv = mapped ? maps : new float[0];
      Vector groups = mesh.getFaces().getGroup();
      int total = 0;
      for (int g = 0; g < groups.size(); g++) total += ((GroupModel)groups.elementAt(g)).getCount();
      // The face count is the smaller of the groups' total and the table's rows. Groups of 10 and
      // 5 over a 12-row table give 12 faces, the second group getting 2.
      faceCount = Math.min(total, table.length / stride);
      shading = new int[faceCount];
      corners = new int[faceCount * 9];
      int f = 0;
      for (int g = 0; g < groups.size() && f < faceCount; g++) {
        GroupModel group = (GroupModel)groups.elementAt(g);
        String id = group.getMaterial();
        MaterialModel mat = id == null ? null : model.getMaterials().getMaterial(id);
        boolean textured = mapped && mat != null && mat.getImage() != null && textures.get(mat.getImage()) != null;
        // Shader choice: with no material, the group's material id or an empty name. A material
        // that is textured here, or whose image is not in textures, uses its own id. A material
        // with a decoded image on an unmapped mesh uses the UNTEXTURED shader.
        String shader = mat == null ? id == null ? "" : id : textured || textures.get(String.valueOf(mat.getImage())) == null
          ? mat.getID() : mat.getID() + UNTEXTURED;
        // The hotspot group has no material of that name but still reads the hotspot texture when
        // mapped.
        textured |= mat == null && HOTSPOT.equals(id) && mapped && textures.get(HOTSPOT) != null;
        backface |= mat != null && mat.getBackface();
        // Groups that end on the same shader share one shading index and its layer count.
        int s = shaders.indexOf(shader);
        if (s < 0) {
          s = shaders.size();
          shaders.addElement(shader);
          layers.addElement(new Integer(textured ? 1 : 0));
        }
        // Faces are taken from the table in group order, each group covering its next getCount
        // rows.
        for (int end = Math.min(faceCount, f + group.getCount()); f < end; f++) {
          shading[f] = s;
          for (int k = 0; k < 3; k++) {
            corners[f * 9 + k] = table[f * stride + k];
            // Normal slots 3 to 5 stay 0 unless makeNormals fills them.
            corners[f * 9 + 6 + k] = mapped ? table[f * stride + 3 + k] : 0;
          }
        }
      }
      if (MeshExportOptions.EXPORT_NORMALS) makeNormals(table, stride);
    }

    /**
     * One normal per vertex and smoothing group, the sum of the normals of the faces that share
     * both; a face of smoothing group 0 has normals of its own.
     */
    void makeNormals(int[] table, int stride) {
      Hashtable index = new Hashtable();
      // There are at most three normals per face, so faceCount * 9 floats holds every sum.
      float[] sums = new float[faceCount * 9];
      int count = 0;
      for (int f = 0; f < faceCount; f++) {
        int a = corners[f * 9] * 3, b = corners[f * 9 + 1] * 3, c = corners[f * 9 + 2] * 3;
        float ux = positions[b] - positions[a], uy = positions[b + 1] - positions[a + 1], uz = positions[b + 2] - positions[a + 2];
        float vx = positions[c] - positions[a], vy = positions[c + 1] - positions[a + 1], vz = positions[c + 2] - positions[a + 2];
        // The unnormalised cross product weights each face's share of a normal by its area.
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        // The smoothing group is the last column of the face row.
        int group = table[f * stride + stride - 1];
        for (int k = 0; k < 3; k++) {
          // Corners with the same position and a non-zero smoothing group share a normal. For
          // example, vertex 7 in two faces of group 2 maps to key 7.2 and sums both faces'
          // normals. Group 0 keys start with f, so each of those corners gets its own normal and
          // stays apart from vertex keys.
          String key = group == 0 ? "f" + f + "." + k : corners[f * 9 + k] + "." + group;
          Integer n = (Integer)index.get(key);
          if (n == null) index.put(key, n = new Integer(count++));
          corners[f * 9 + 3 + k] = n.intValue();
          sums[n.intValue() * 3] += nx;
          sums[n.intValue() * 3 + 1] += ny;
          sums[n.intValue() * 3 + 2] += nz;
        }
      }
      normals = new float[count * 3];
      for (int i = 0; i < count; i++) {
        double len = Math.sqrt(sums[i * 3] * sums[i * 3] + sums[i * 3 + 1] * sums[i * 3 + 1] + sums[i * 3 + 2] * sums[i * 3 + 2]);
        // A zero sum, as from degenerate faces, gives a zero normal rather than a division by 0.
        for (int k = 0; k < 3; k++) normals[i * 3 + k] = len > 0 ? (float)(sums[i * 3 + k] / len) : 0;
      }
    }

    int positionCount() { return positions.length / 3; }
    int normalCount() { return normals == null ? 0 : normals.length / 3; }
    int uvCount() { return uv.length / 2; }

    /** The CLOD mesh declaration in a model resource chain. */
    int writeDeclaration(U3DOutputBuffer file) {
      U3DOutputBuffer b = new U3DOutputBuffer(file);
      b.writeString(name);
      b.writeU32(0);
      b.writeU32(normals == null ? 1 : 0);
      writeCounts(b);
      b.writeU32(shaders.size());
      for (int i = 0; i < shaders.size(); i++) {
        int n = ((Integer)layers.elementAt(i)).intValue();
        b.writeU32(0);
        b.writeU32(n);
        for (int k = 0; k < n; k++) b.writeU32(2);
        b.writeU32(i);
      }
      b.writeU32(positionCount());
      b.writeU32(positionCount());
      b.writeU32(1000);
      b.writeU32(1000);
      b.writeU32(1000);
      for (int i = 0; i < 5; i++) b.writeF32(1);
      b.writeF32(0.9f);
      b.writeF32(0.5f);
      b.writeF32(0.985f);
      b.writeU32(0);
      b.endBlock(U3DOutputBuffer.CLOD_MESH_DECLARATION);
      return b.endChain(name, 1);
    }

    private void writeCounts(U3DOutputBuffer b) {
      b.writeU32(faceCount);
      b.writeU32(positionCount());
      b.writeU32(normalCount());
      b.writeU32(0);
      b.writeU32(0);
      b.writeU32(uvCount());
    }

    /**
     * The counts are written again ahead of the data. Each uv pair is written as four floats with
     * zeros in the last two.
     */
    int writeBaseMesh(U3DOutputBuffer b) {
      b.writeString(name);
      b.writeU32(0);
      writeCounts(b);
      // A trailing incomplete triple is not written, and positionCount leaves it out too.
      for (int i = 0; i < positions.length - 2; i += 3) {
        b.writeF32(positions[i]);
        b.writeF32(positions[i + 1]);
        b.writeF32(positions[i + 2]);
      }
      for (int i = 0; i < normalCount() * 3; i++) b.writeF32(normals[i]);
      for (int i = 0; i < uvCount(); i++) {
        b.writeF32(uv[i * 2]);
        b.writeF32(uv[i * 2 + 1]);
        b.writeF32(0);
        b.writeF32(0);
      }
      for (int f = 0; f < faceCount; f++) {
        // Indices are compressed by context: the shading index under SHADING_CONTEXT, and corner
        // indices under STATIC_FULL plus the table size. With 100 positions, the position indices
        // use STATIC_FULL + 100.
        b.writeCompressedU32(SHADING_CONTEXT, shading[f]);
        int n = ((Integer)layers.elementAt(shading[f])).intValue();
        for (int k = 0; k < 3; k++) {
          b.writeCompressedU32(U3DOutputBuffer.STATIC_FULL + positionCount(), corners[f * 9 + k]);
          if (normals != null) b.writeCompressedU32(U3DOutputBuffer.STATIC_FULL + normalCount(), corners[f * 9 + 3 + k]);
          // A shading of layer count 0 writes no uv index even on a mapped mesh, matching the
          // layer count in the declaration.
          for (int l = 0; l < n; l++) b.writeCompressedU32(U3DOutputBuffer.STATIC_FULL + uvCount(), corners[f * 9 + 6 + k]);
        }
      }
      return b.endBlock(U3DOutputBuffer.CLOD_BASE_MESH);
    }
  }

  // ---- shaders, materials, textures

  private void writeShader(String name, String material, String texture, boolean wrapU, boolean wrapV, boolean lit) {
    out.writeString(name);
    // Lit unless the material's light is LIGHT_NONE.
    out.writeU32(lit ? 1 : 0);
    out.writeF32(0);
    out.writeU32(0x617);
    out.writeU32(0x606);
    out.writeU32(1);
    // Texture layer count, 1 only when a texture name is given.
    out.writeU32(texture == null ? 0 : 1);
    out.writeU32(0);
    out.writeString(material);
    if (texture != null) {
      out.writeString(texture);
      out.writeF32(1);
      out.writeU8(0);
      out.writeU8(0);
      out.writeF32(1);
      out.writeU8(0);
      writeMatrix(out, MatMath.identityMatrix);
      writeMatrix(out, MatMath.identityMatrix);
      // Wrap bits: U gives 1, V gives 2, both give 3.
      out.writeU8((wrapU ? 1 : 0) | (wrapV ? 2 : 0));
    }
    out.endBlock(U3DOutputBuffer.LIT_TEXTURE_SHADER);
  }

  /** The colour (white under an image) scaled by the ambient and diffuse factors. */
  private void writeMaterial(MaterialModel mat) {
    // Example: colour 0x336699 with ambient 0.5 gives ambient 0.1, 0.2, 0.3. An image makes the
    // colour white, so the texture is scaled only by the factors.
    int rgb = mat.getImage() != null ? 0xFFFFFF : mat.getColor32() & 0xFFFFFF;
    float[] c = {((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f};
    boolean unlit = MaterialModel.LIGHT_NONE.equals(mat.getLight());
    out.writeString(mat.getID());
    out.writeU32(0x3F);
    for (int i = 0; i < 3; i++) out.writeF32(c[i] * mat.getAmbient());
    for (int i = 0; i < 3; i++) out.writeF32(c[i] * mat.getDiffuse());
    // Specular is a grey from the material's single specular factor.
    for (int i = 0; i < 3; i++) out.writeF32(mat.getSpecular());
    // The fourth colour is the colour itself for unlit materials and black otherwise.
    for (int i = 0; i < 3; i++) out.writeF32(unlit ? c[i] : 0);
    out.writeF32(Math.min(1, mat.getChrome()));
    out.writeF32(mat.getAlphaValue());
    out.endBlock(U3DOutputBuffer.MATERIAL_RESOURCE);
  }

  /** The image of the project (or its substitute) as a texture, or null when it has no data. */
  private Object[] texture(String name) throws IOException {
    // A substitute wins over the project's own file. The result is null when the data source has
    // no bytes for the name.
    Object[] sub = (Object[])substitutes.get(name);
    if (sub != null) return texture(name, (byte[])sub[0], (String)sub[1], (byte[])sub[2]);
    byte[] data = model.getDataSource().getBytes(name);
    return data == null ? null : texture(name, data, null, null);
  }

  /**
   * {width, height, image type, continuation count, then compression, channels, data for each
   * image}; JPEG and PNG data stand as they are, other images are encoded as PNG.
   */
  private Object[] texture(String name, byte[] data, String type, byte[] alpha) throws IOException {
    // Data ImageIO cannot decode gives null, and callers then leave the texture out.
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
    if (image == null) return null;
    // The format is told by the first bytes: 0xFF 0xD8 for JPEG, 0x89 then P for PNG.
    boolean jpeg = (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
    boolean png = (data[0] & 0xFF) == 0x89 && data[1] == 'P';
    boolean hasAlpha = image.getColorModel().hasAlpha();
    boolean gray = image.getColorModel().getNumColorComponents() == 1;
    if (!jpeg && !png) {
      // Any other decodable format is re-encoded as PNG, keeping alpha when the image has it.
      data = new PngEncoder(image, hasAlpha).pngEncode(hasAlpha);
      png = true;
    }
    Integer w = new Integer(image.getWidth()), h = new Integer(image.getHeight());
    if (alpha != null) {
      // With a separate alpha there are two images: the colour data with channels 0x0E, and the
      // alpha JPEG with channels 0x01 and compression 3. The declared channels are 0x0F.
      return new Object[] {w, h, new Integer(0x0F), new Integer(2),
        new Integer(jpeg ? 1 : 2), new Integer(0x0E), data, new Integer(3), new Integer(0x01), alpha};
    }
    // alpha 0x01, blue 0x02, green 0x04, red 0x08, luminance 0x10
    Integer channels = new Integer((gray ? 0x10 : 0x0E) | (hasAlpha ? 0x01 : 0));
    // Examples: a grey JPEG gives channels 0x10 and compression 3, and an RGBA PNG gives channels
    // 0x0F and compression 2.
    return new Object[] {w, h, channels, new Integer(1), new Integer(jpeg ? gray ? 3 : 1 : 2), channels, data};
  }

  private int writeTextureDeclaration(String name, Object[] texture) {
    U3DOutputBuffer b = new U3DOutputBuffer(out);
    b.writeString(name);
    // Height is written before width.
    b.writeU32(((Integer)texture[1]).intValue());
    b.writeU32(((Integer)texture[0]).intValue());
    b.writeU8(((Integer)texture[2]).intValue());
    b.writeU32(((Integer)texture[3]).intValue());
    for (int i = 4; i < texture.length; i += 3) {
      b.writeU8(((Integer)texture[i]).intValue());
      b.writeU8(((Integer)texture[i + 1]).intValue());
      b.writeU16(0);
      // Each image's byte length, in the order the continuation loop of writeBlock writes the
      // bytes.
      b.writeU32(((byte[])texture[i + 2]).length);
    }
    b.endBlock(U3DOutputBuffer.TEXTURE_DECLARATION);
    return b.endChain(name, 2);
  }

  // ---- motions

  /** object -> the sequences with waypoints of a parameter that move it, each a motion. */
  private Hashtable collectMotions() {
    Hashtable motions = new Hashtable();
    Vector sequences = model.getSequences().getSequence();
    for (int i = 0; i < sequences.size(); i++) {
      SequenceModel s = (SequenceModel)sequences.elementAt(i);
      ObjectModel obj = s.getObject() == null ? null : model.getObjects().getObject(s.getObject());
      // Sequences that are discrete, lack transform waypoints, or whose object is missing get no
      // motion.
      if (obj == null || s.isDiscrete() || !s.hasTransformWaypoint(true, true, true)) continue;
      Vector list = (Vector)motions.get(obj);
      if (list == null) motions.put(obj, list = new Vector());
      list.addElement(s);
    }
    return motions;
  }

  /**
   * One track keyed at each waypoint's parameter with the object's local transform there (what
   * a waypoint leaves out is the object's own). Each key frame is the quantised difference from
   * the one before (from time 0, no displacement, no rotation and scale 1 for the first).
   */
  private void writeMotion(SequenceModel s) {
    ObjectModel obj = model.getObjects().getObject(s.getObject());
    Vector keys = new Vector();
    Vector waypoints = s.getWaypoint();
    for (int i = 0; i < waypoints.size(); i++) {
      WaypointModel wp = (WaypointModel)waypoints.elementAt(i);
      // Waypoints without a parameter have no time and are skipped.
      if (wp.getP() == null) continue;
      int at = 0;
      while (at < keys.size() && ((WaypointModel)keys.elementAt(at)).getP().floatValue() <= wp.getP().floatValue()) at++;
      keys.insertElementAt(wp, at);
    }
    float[][] frames = new float[keys.size()][];
    float extent = 0;
    for (int i = 0; i < frames.length; i++) {
      WaypointModel wp = (WaypointModel)keys.elementAt(i);
      // Whatever the waypoint leaves out is taken from the object. With neither set, that part is
      // passed to MatMath.to4x3 as absent.
      PositionModel p = wp.getPosition() != null ? wp.getPosition() : obj.getPosition();
      OrientationModel o = wp.getOrientation() != null ? wp.getOrientation() : obj.getOrientation();
      PivotModel v = wp.getPivot() != null ? wp.getPivot() : obj.getPivot();
      float[] m = MatMath.to4x3(p != null, p == null ? 0 : p.getX(), p == null ? 0 : p.getY(), p == null ? 0 : p.getZ(),
        o != null, o == null ? 0 : o.getTheta(), o == null ? 0 : o.getPhi(), o == null ? 0 : o.getPsi(),
        v != null, v == null ? 0 : v.getX(), v == null ? 0 : v.getY(), v == null ? 0 : v.getZ());
      float[] q = quaternion(m);
      frames[i] = new float[] {wp.getP().floatValue(), m[3], m[7], m[11], q[0], q[1], q[2], q[3]};
      // The largest translation component over all frames sets the displacement step. An extent of
      // 10 gives 10 / 65536, about 0.00015.
      extent = Math.max(extent, Math.max(Math.abs(m[3]), Math.max(Math.abs(m[7]), Math.abs(m[11]))));
    }
    // A motion that never leaves the origin uses 0.0001, so the step is never 0.
    float displacementQuant = extent > 0 ? extent / 65536 : 0.0001f;
    out.writeString(annotationWriter.motionName(s));
    out.writeU32(1);
    out.writeF32(TIME_QUANT);
    out.writeF32(ROTATION_QUANT);
    // The single track is named after the object's node.
    out.writeString(annotationWriter.nodeName(obj));
    out.writeU32(frames.length);
    out.writeF32(displacementQuant);
    out.writeF32(ROTATION_QUANT);
    // Start state of the differences: time 0, no displacement and identity rotation {1, 0, 0, 0}.
    float[] last = {0, 0, 0, 0, 1, 0, 0, 0};
    for (int i = 0; i < frames.length; i++) {
      float[] f = frames[i];
      // last holds the values as a reader rebuilds them, not the exact ones, so rounding errors do
      // not add up over frames. Times 0.5 then 1.0 write 5000 twice.
      last[0] += writeDifference(TIME_SIGN, TIME_DIFF, new float[] {f[0] - last[0]}, TIME_QUANT)[0];
      float[] d = writeDifference(DISPLACEMENT_SIGN, DISPLACEMENT_DIFF,
        new float[] {f[1] - last[1], f[2] - last[2], f[3] - last[3]}, displacementQuant);
      for (int k = 0; k < 3; k++) last[1 + k] += d[k];
      // the rotation from the last frame's to this one's: conjugate(last) * this, w >= 0
      float[] r = multiply(new float[] {last[4], -last[5], -last[6], -last[7]}, new float[] {f[4], f[5], f[6], f[7]});
      // A quaternion and its negative are the same rotation. Keeping w >= 0 lets w be rebuilt from
      // x, y and z.
      if (r[0] < 0) for (int k = 0; k < 4; k++) r[k] = -r[k];
      float[] xyz = writeDifference(ROTATION_SIGN, ROTATION_DIFF, new float[] {r[1], r[2], r[3]}, ROTATION_QUANT);
      // Rebuilds w from the quantised parts as a reader does, clamped so rounding never takes the
      // root of a negative.
      float w = (float)Math.sqrt(Math.max(0, 1 - xyz[0] * xyz[0] - xyz[1] * xyz[1] - xyz[2] * xyz[2]));
      float[] next = multiply(new float[] {last[4], last[5], last[6], last[7]}, new float[] {w, xyz[0], xyz[1], xyz[2]});
      System.arraycopy(next, 0, last, 4, 4);
      // Scale is never animated: every frame writes three zero differences, leaving scale at 1.
      writeDifference(SCALE_SIGN, SCALE_DIFF, new float[] {0, 0, 0}, displacementQuant);
    }
    out.endBlock(U3DOutputBuffer.MOTION_RESOURCE);
  }

  /** Writes the signs (bit k for value k) and the quantised sizes; returns the values as read back. */
  private float[] writeDifference(int signContext, int diffContext, float[] values, float quant) {
    // Example: value -0.00034 with step 0.0001 rounds to size 3, sets sign bit 0, and reads back
    // as -0.0003.
    int signs = 0;
    int[] q = new int[values.length];
    float[] back = new float[values.length];
    for (int k = 0; k < values.length; k++) {
      q[k] = Math.round(Math.abs(values[k]) / quant);
      if (values[k] < 0) signs |= 1 << k;
      back[k] = (values[k] < 0 ? -q[k] : q[k]) * quant;
    }
    out.writeCompressedU8(signContext, signs);
    for (int k = 0; k < values.length; k++) out.writeCompressedU32(diffContext, q[k]);
    return back;
  }

  /**
   * Product of quaternions {w, x, y, z}. Applied to a vector, the result rotates by b first, then
   * by a.
   */
  static float[] multiply(float[] a, float[] b) {
    return new float[] {
      a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
      a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
      a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
      a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0]};
  }

  /** The rotation of a row-major 4x3 matrix as a unit quaternion {w, x, y, z}. */
  static float[] quaternion(float[] m) {
    double trace = m[0] + m[5] + m[10];
    double w, x, y, z;
    // Picks the largest of the trace and the diagonal entries, keeping s away from 0. The identity
    // has trace 3, so s is 4 and w is 1.
    if (trace > 0) {
      double s = Math.sqrt(trace + 1) * 2;
      w = s / 4; x = (m[9] - m[6]) / s; y = (m[2] - m[8]) / s; z = (m[4] - m[1]) / s;
    } else if (m[0] > m[5] && m[0] > m[10]) {
      double s = Math.sqrt(1 + m[0] - m[5] - m[10]) * 2;
      w = (m[9] - m[6]) / s; x = s / 4; y = (m[1] + m[4]) / s; z = (m[2] + m[8]) / s;
    } else if (m[5] > m[10]) {
      double s = Math.sqrt(1 + m[5] - m[0] - m[10]) * 2;
      w = (m[2] - m[8]) / s; x = (m[1] + m[4]) / s; y = s / 4; z = (m[6] + m[9]) / s;
    } else {
      double s = Math.sqrt(1 + m[10] - m[0] - m[5]) * 2;
      w = (m[4] - m[1]) / s; x = (m[2] + m[8]) / s; y = (m[6] + m[9]) / s; z = s / 4;
    }
    // Normalised so the result has length 1 even when the matrix is not a pure rotation.
    double len = Math.sqrt(w * w + x * x + y * y + z * z);
    return new float[] {(float)(w / len), (float)(x / len), (float)(y / len), (float)(z / len)};
  }

  // ---- JavaScript

  private void writeJavaScript() throws IOException {
    // The generated declarations come first, and the runtime and UI scripts are appended last.
    js.println("scene.background.setColor(new Color(" + BACKGROUND_COLOR_R + ", " + BACKGROUND_COLOR_G + ", "
      + BACKGROUND_COLOR_B + "));");
    if (branding != null) js.println("var branding = \"" + AnnotationScriptWriter.quote(branding) + "\";");
    // ehlObjects is written only when a triangulator was set, listing the loft names it reports.
    if (ehlTriangulator != null) {
      js.print("var ehlObjects = [");
      Vector lofts = ehlTriangulator.getLoftObjects();
      for (int i = 0; i < lofts.size(); i++) {
        js.print((i > 0 ? ", " : "") + "\"" + AnnotationScriptWriter.quote((String)lofts.elementAt(i)) + "\"");
      }
      js.println("];");
    }
    js.println("var scripts = {};");
    for (int i = 0; scripts != null && i < scripts.length; i++) {
      ScriptRuntime s = scripts[i];
      js.print("scripts[\"" + AnnotationScriptWriter.quote(s.id) + "\"] = [");
      for (int j = 0; s.atT != null && j < s.atT.length; j++) {
        // Each entry has a time t and optional sequence and script ids. A sequence goes to the
        // named waypoint when one is given, else to position p, which is 0 when no positions
        // exist.
        js.print((j > 0 ? ", " : "") + "{t:" + s.atT[j]);
        // a sequence goes to its waypoint, or else to its position p
        if (s.atSequence != null && s.atSequence[j] != null) {
          js.print(", sequence:\"" + AnnotationScriptWriter.quote(s.atSequence[j].id) + "\"");
          if (s.atSequenceID != null && s.atSequenceID[j] != null) {
            js.print(", waypoint:\"" + AnnotationScriptWriter.quote(s.atSequenceID[j]) + "\"");
          } else {
            js.print(", p:" + (s.atSequenceP != null ? s.atSequenceP[j] : 0));
          }
        }
        if (s.atScript != null && s.atScript[j] != null) {
          js.print(", script:\"" + AnnotationScriptWriter.quote(s.atScript[j].id) + "\"");
        }
        js.print("}");
      }
      js.println("];");
    }
    if (initScript != null) js.println("var initScript = \"" + AnnotationScriptWriter.quote(initScript.id) + "\";");
    js.println("var hotspots = [];");
    for (int i = 0; hotspots != null && i < hotspots.size(); i++) {
      // Each hotspot names its node, hotspot plus index, matching writeHotspotNode.
      js.println("hotspots[" + i + "] = " + object((Hashtable)hotspots.elementAt(i), HOTSPOT + i) + ";");
    }
    js.println("var controls = [];");
    for (int i = 0; controls != null && i < controls.size(); i++) {
      js.println("controls[" + i + "] = " + object((Hashtable)controls.elementAt(i), null) + ";");
    }
    js.println("var objects2D = [];");
    for (int i = 0; i < objectNames.size(); i++) {
      js.println("objects2D[" + i + "] = \"" + AnnotationScriptWriter.quote((String)objectNames.elementAt(i)) + "\";");
    }
    Vector items = getMenuItems();
    js.println("var menuScripts = {};");
    for (int i = 0; i < items.size(); i++) {
      Vector s = (Vector)menuScripts.elementAt(i);
      // Menu item i is registered as menu plus i, and its scripts are stored under that same name,
      // which the handler below looks up.
      js.println("runtime.addCustomMenuItem(\"menu" + i + "\", \"" + AnnotationScriptWriter.quote((String)items.elementAt(i))
        + "\", \"default\", 0);");
      js.print("menuScripts[\"menu" + i + "\"] = [");
      for (int j = 0; s != null && j < s.size(); j++) {
        js.print((j > 0 ? ", " : "") + "\"" + AnnotationScriptWriter.quote(String.valueOf(s.elementAt(j))) + "\"");
      }
      js.println("];");
    }
    js.println("var menuHandler = new MenuEventHandler();");
    js.println("menuHandler.onEvent = function(event) {");
    js.println("  var s = menuScripts[event.menuItemName];");
    // Scripts run only when the runtime JavaScript defines runScript. An item without scripts does
    // nothing.
    js.println("  for (var i = 0; s && typeof runScript == \"function\" && i < s.length; i++) runScript(s[i]);");
    js.println("};");
    js.println("runtime.addEventHandler(menuHandler);");
    copy(runtimeJavaScript);
    copy(uiJavaScript);
  }

  /** The entries of the table as a JavaScript object, with the node it is shown by. */
  private static String object(Hashtable table, String node) {
    StringBuffer sb = new StringBuffer("{");
    // The node value is left unquoted because callers pass only null or the hotspot name plus an
    // index.
    if (node != null) sb.append("node:\"").append(node).append("\"");
    for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
      Object key = e.nextElement();
      if (sb.length() > 1) sb.append(", ");
      // Every key and value is written as a string, in the table's enumeration order, for example
      // {node:"hotspot0", "radius":"2"}.
      sb.append('"').append(AnnotationScriptWriter.quote(String.valueOf(key))).append("\":\"")
        .append(AnnotationScriptWriter.quote(String.valueOf(table.get(key)))).append('"');
    }
    return sb.append("}").toString();
  }

  private void copy(InputStream in) throws IOException {
    if (in == null) return;
    // Read as UTF-8 to the end and then closed, so each stream is copied once.
    Reader r = new InputStreamReader(in, "UTF-8");
    char[] buf = new char[4096];
    StringBuffer sb = new StringBuffer();
    // A read returning 0 or -1 ends the loop.
    for (int n; (n = r.read(buf)) > 0; ) sb.append(buf, 0, n);
    r.close();
    js.println(sb.toString());
  }

  /**
   * The properties as global variables of the document: numbers, true, false and arrays stand as
   * they are, other values as strings.
   */
  private void writeLog() {
    // The header line is written even when there are no properties.
    log.println(ExporterInfo.COPYRIGHT + " Document-Level JavaScript");
    if (properties == null) return;
    for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      // Keys that are not JavaScript identifiers are skipped.
      if (!key.matches("[A-Za-z_$][A-Za-z0-9_$]*")) continue;
      String value = properties.getProperty(key).trim();
      // Examples: 12, -1.5e3, true and [1, 2] stand as written, while .5 and abc become quoted
      // strings.
      boolean literal = value.equals("true") || value.equals("false") || value.startsWith("[")
        || value.matches("-?[0-9]+(\\.[0-9]*)?([eE][-+]?[0-9]+)?");
      log.println(key + "=" + (literal ? value : "\"" + AnnotationScriptWriter.quote(value) + "\"") + ";");
    }
  }
}
