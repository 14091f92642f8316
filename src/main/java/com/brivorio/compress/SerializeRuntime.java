package com.brivorio.compress;

import com.brivorio.compress.image.ImageBlock;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.AmbientLightModel;
import com.brivorio.master.model.DirectionalLightModel;
import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.master.runtime.SequenceRuntime;
import com.brivorio.master.runtime.ViewRuntime;
import com.brivorio.ui.progress.ProgressMeter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a project as the Meson player reads it: a jar that MesonInputStream takes as a data
 * source (Data.Model in a published archive, Data.CompressedPreview in the editor's preview). Its
 * entries, in this order:
 * <ul>
 * <li>texture.props, the texture properties that TextureBudget reads, when any were set;
 * <li>o&lt;n&gt;.mesh, the mesh of each object as MeshDecoder reads it (MeshEncoder);
 * <li>scene.meson, the program that builds the scene runtime as the project builds it;
 * <li>the textures of the materials: the blocks that replace a texture (substitute), lowest
 * priority first so the player gets every texture at low resolution first, and the other
 * textures as the project holds them.
 * </ul>
 * The program makes each runtime object with the blackboard's Java calls and names it by a global,
 * &lt;name&gt;.javaObject; its arrays are made with java.lang.reflect.Array. Its last line sets
 * &lt;scene&gt;.javaObject, which a Scene's .runtime names (getSceneQName), and the objects take
 * their meshes from the scene's data source when the scene shows them (initMeshBinary).
 */
public class SerializeRuntime
{
  private static final String RUNTIME = "com.brivorio.master.runtime.";
  private static final String PROGRAM = "scene.meson";
  private static final String TEXTURE_PROPERTIES = "texture.props";
  // the fields of MaterialRuntime the project sets directly
  private static final String[] MATERIAL_FIELDS = {"alpha", "ambient", "diffuse", "specular", "glossiness", "chrome", "color", "composite"};

  private static int scenes;

  private MasterModel model;
  private boolean highDefinition;
  private String sceneQName;

  private Hashtable substitutes = new Hashtable();     // upper-cased texture name -> Vector of ImageBlock
  private Properties textureProperties = new Properties();
  private ScriptRuntime customInit;
  private ScriptRuntime[] customScripts;

  private Hashtable objectQNames = new Hashtable();
  private Hashtable scriptMesonIDs = new Hashtable();
  private Hashtable sequences = new Hashtable();

  // while serializing
  private SceneRuntime scene;
  private Hashtable names;          // runtime object -> its global name
  private Vector created;           // the runtime objects in the order they are made
  private StringBuffer program;
  private int arrays;

  /**
   * highDefinition: positions are stored on a finer grid.
   */
  public SerializeRuntime(MasterModel model, boolean highDefinition)
  {
    this.model = model;
    this.highDefinition = highDefinition;
    synchronized(SerializeRuntime.class)
    {
      sceneQName = "Runtime.S" + Long.toString(System.currentTimeMillis(), 36) + (scenes++);
    }
  }

  /**
   * The blocks replace the texture of that name: the materials name their generic name.
   */
  public void substitute(String textureName, Vector blocks)
  {
    substitutes.put(textureName.toUpperCase(), blocks);
  }

  public void setTextureProperty(String textureName, String key, String value)
  {
    textureProperties.setProperty(textureName + "." + key, value);
  }

  /**
   * These scripts are written instead of the project's.
   */
  public void setCustomScripts(ScriptRuntime initScript, ScriptRuntime[] scripts)
  {
    customInit = initScript;
    customScripts = scripts;
  }

  /**
   * The name whose .javaObject is the scene runtime once the program has run.
   */
  public String getSceneQName()
  {
    return sceneQName;
  }

  /**
   * Object ID -> the name of its runtime, after serialize.
   */
  public Hashtable getObjectQNames()
  {
    return objectQNames;
  }

  public String getObjectQName(String objectID)
  {
    return (String)objectQNames.get(objectID);
  }

  /**
   * Script ID -> the name of its runtime, after serialize.
   */
  public Hashtable getScriptMesonIDs()
  {
    return scriptMesonIDs;
  }

  public String getScriptMesonID(String scriptID)
  {
    return (String)scriptMesonIDs.get(scriptID);
  }

  /**
   * Sequence ID -> the name of its runtime, after serialize.
   */
  public Hashtable getSequences()
  {
    return sequences;
  }

  /**
   * Writes the jar; mode 0 (preview) packs it faster, 1 (final) smaller.
   */
  public void serialize(DataOutputStream out, ProgressMeter progress, int mode) throws IOException
  {
    scene = model.getSceneRuntime();
    names = new Hashtable();
    created = new Vector();
    program = new StringBuffer();
    arrays = 0;
    objectQNames.clear();
    scriptMesonIDs.clear();
    sequences.clear();

    // everything the scene reaches gets its name first, so that the program can refer to it
    Vector materials = new Vector();
    MaterialRuntime[] sceneMaterials = scene.getMaterials() == null ? new MaterialRuntime[0] : scene.getMaterials();
    for(int i = 0; i < sceneMaterials.length; i++)
      nameMaterial(sceneMaterials[i], materials);
    Vector lights = new Vector();
    Vector ambient = model.getObjects().getAmbientLight();
    for(int i = 0; i < ambient.size(); i++)
      lights.addElement(((AmbientLightModel)ambient.elementAt(i)).getRuntime());
    Vector directional = model.getObjects().getDirectionalLight();
    for(int i = 0; i < directional.size(); i++)
      lights.addElement(((DirectionalLightModel)directional.elementAt(i)).getRuntime());
    for(int i = 0; i < lights.size(); i++)
      name(lights.elementAt(i), "l");
    Vector objects = new Vector();
    Vector objectModels = new Vector();
    nameObjects(model.getObjects().getObject(), objects, objectModels);
    ScriptRuntime initScript = customScripts != null ? customInit : scene.getInitScript();
    ScriptRuntime[] sceneScripts = customScripts != null ? customScripts : scene.getScripts();
    if(sceneScripts == null)
      sceneScripts = new ScriptRuntime[0];
    Vector scripts = new Vector(), views = new Vector(), sequenceRuntimes = new Vector();
    for(int i = 0; i < sceneScripts.length; i++)
      nameScript(sceneScripts[i], scripts, views, sequenceRuntimes);
    nameScript(initScript, scripts, views, sequenceRuntimes);

    ZipOutputStream zip = new ZipOutputStream(out);
    zip.setLevel(mode == 0 ? Deflater.BEST_SPEED : Deflater.DEFAULT_COMPRESSION);
    Hashtable entries = new Hashtable();
    if(!textureProperties.isEmpty())
    {
      ByteArrayOutputStream props = new ByteArrayOutputStream();
      textureProperties.store(props, null);
      putEntry(zip, entries, TEXTURE_PROPERTIES, props.toByteArray());
    }
    if(progress != null)
      progress.start(Translator.get(SerializeRuntime.class, "prgSerializing"), 0.0, objects.size());

    line("// The scene runtime of " + model.getName().replace('\n', ' ') + "; a Scene whose .runtime is \"" + sceneQName + "\" shows it.");
    line("^scene=" + RUNTIME + "SceneRuntime.new()");
    for(int i = 0; i < created.size(); i++)
    {
      Object o = created.elementAt(i);
      String cls = o.getClass().getName();
      line(ref(o) + "=" + cls + ".new()");
    }
    writeMaterials(materials);
    for(int i = 0; i < lights.size(); i++)
    {
      LightRuntime l = (LightRuntime)lights.elementAt(i);
      if(l.isDirectional)
        call(l, "init", new Object[] {new Float(l.intensity), new Float(l.dirX), new Float(l.dirY), new Float(l.dirZ)});
      else
        call(l, "init", new Object[] {new Float(l.intensity)});
    }
    for(int i = 0; i < objects.size(); i++)
    {
      writeObject((ObjectRuntime)objects.elementAt(i), (ObjectModel)objectModels.elementAt(i), zip, entries);
      if(progress != null)
        progress.completed(i + 1);
    }
    for(int i = 0; i < objects.size(); i++)
      if(objects.elementAt(i) instanceof EHLoftRuntime)
        writeLoft((EHLoftRuntime)objects.elementAt(i), (ObjectModel)objectModels.elementAt(i));
    call(scene, "initObjects", new Object[] {scene.getObjects(), sceneMaterials});
    LightRuntime[] lightArray = new LightRuntime[lights.size()];
    lights.copyInto(lightArray);
    call(scene, "initLights", new Object[] {lightArray});
    for(int i = 0; i < views.size(); i++)
    {
      ViewRuntime v = (ViewRuntime)views.elementAt(i);
      call(v, "init", new Object[] {v.scene, new Float(v.theta), new Float(v.phi), new Float(v.cx), new Float(v.cy),
        new Float(v.aspect), new Float(v.FOV), new Float(v.dist), new Float(v.x), new Float(v.y), new Float(v.z),
        new Float(v.minPhi), new Float(v.maxPhi), new Float(v.minFOV), new Float(v.maxFOV)});
    }
    for(int i = 0; i < sequenceRuntimes.size(); i++)
      writeSequence((SequenceRuntime)sequenceRuntimes.elementAt(i));
    for(int i = 0; i < scripts.size(); i++)
    {
      ScriptRuntime s = (ScriptRuntime)scripts.elementAt(i);
      call(s, "init", new Object[] {s.id, scene, s.pre, s.assign, s.beforeScript, s.beforeDuration, s.atT, s.atNextIdx,
        s.atSequence, s.atSequenceP, s.atSequenceID, s.atScript, s.atView, s.atAssign});
    }
    call(scene, "initScripts", new Object[] {sceneScripts, initScript});
    if(scene.havePos)
      call(scene, "setPosition", new Object[] {new Float(scene.posX), new Float(scene.posY), new Float(scene.posZ)});
    if(scene.haveOri)
      call(scene, "setOrientation", new Object[] {new Float(scene.oriTh), new Float(scene.oriPh), new Float(scene.oriPs)});
    if(scene.havePiv)
      call(scene, "setPivot", new Object[] {new Float(scene.pivX), new Float(scene.pivY), new Float(scene.pivZ)});
    if(scene.haveAlpha)
      call(scene, "setAlpha", new Object[] {new Float(scene.alpha)});
    line(sceneQName + ".javaObject=^scene");
    putEntry(zip, entries, PROGRAM, program.toString().getBytes("UTF8"));

    writeTextures(materials, zip, entries);
    zip.finish();
    names = null;
    created = null;
    program = null;
  }

  private void putEntry(ZipOutputStream zip, Hashtable entries, String name, byte[] data) throws IOException
  {
    if(data == null || entries.get(name.toUpperCase()) != null)
      return;
    entries.put(name.toUpperCase(), name);
    zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
  }

  // ------------------------------------------------------------------ names

  private String name(Object o, String kind)
  {
    String n = (String)names.get(o);
    if(n == null)
    {
      n = sceneQName + "_" + kind + created.size();
      names.put(o, n);
      created.addElement(o);
    }
    return n;
  }

  /**
   * Alternate materials come before the material holding them: its init reads their textures.
   */
  private void nameMaterial(MaterialRuntime m, Vector materials)
  {
    if(m == null || names.get(m) != null)
      return;
    for(int i = 0; m.alternateMaterials != null && i < m.alternateMaterials.length; i++)
      nameMaterial(m.alternateMaterials[i], materials);
    name(m, "m");
    materials.addElement(m);
  }

  private void nameObjects(Vector objectModels, Vector objects, Vector models)
  {
    for(int i = 0; i < objectModels.size(); i++)
    {
      ObjectModel o = (ObjectModel)objectModels.elementAt(i);
      ObjectRuntime r = model.getObjects().getRuntime(o);
      if(r == null)
        continue;
      objectQNames.put(r.id, name(r, "o"));
      objects.addElement(r);
      models.addElement(o);
      nameObjects(o.getObject(), objects, models);
    }
  }

  private void nameScript(ScriptRuntime s, Vector scripts, Vector views, Vector sequenceRuntimes)
  {
    if(s == null || names.get(s) != null)
      return;
    scriptMesonIDs.put(s.id, name(s, "s"));
    scripts.addElement(s);
    for(int i = 0; s.atView != null && i < s.atView.length; i++)
      if(s.atView[i] != null && names.get(s.atView[i]) == null)
      {
        name(s.atView[i], "v");
        views.addElement(s.atView[i]);
      }
    for(int i = 0; s.atSequence != null && i < s.atSequence.length; i++)
      if(s.atSequence[i] != null && names.get(s.atSequence[i]) == null)
      {
        sequences.put(s.atSequence[i].id, name(s.atSequence[i], "q"));
        sequenceRuntimes.addElement(s.atSequence[i]);
      }
    for(int i = 0; s.beforeScript != null && i < s.beforeScript.length; i++)
      nameScript(s.beforeScript[i], scripts, views, sequenceRuntimes);
    for(int i = 0; s.atScript != null && i < s.atScript.length; i++)
      nameScript(s.atScript[i], scripts, views, sequenceRuntimes);
  }

  // ------------------------------------------------------------------ the program

  private void line(String s)
  {
    program.append(s).append('\n');
  }

  /**
   * The Meson expression of a runtime object: its global, "" for none.
   */
  private String ref(Object o)
  {
    if(o == scene)
      return "^scene";
    String n = (String)names.get(o);
    return n == null ? "\"\"" : n + ".javaObject";
  }

  private void call(Object target, String method, Object[] args)
  {
    StringBuffer s = new StringBuffer();
    for(int i = 0; i < args.length; i++)
      s.append(i == 0 ? "" : ", ").append(value(args[i]));
    line(ref(target) + "->" + method + "(" + s + ")");
  }

  /**
   * A value as the blackboard hands it to a Java parameter: "" stands for null.
   */
  private String value(Object v)
  {
    if(v == null)
      return "\"\"";
    if(v instanceof String)
      return quote((String)v);
    if(v instanceof Boolean)
      return v.toString();
    if(v instanceof Integer)
      return v.toString();
    if(v instanceof Float)
    {
      float f = ((Float)v).floatValue();
      if(Float.isNaN(f))
        return "0/0";
      if(Float.isInfinite(f))
        return f > 0 ? "1/0" : "-1/0";
      return Float.toString(f);
    }
    if(v.getClass().isArray())
      return array(v);
    return ref(v);
  }

  private static String quote(String s)
  {
    StringBuffer q = new StringBuffer("\"");
    for(int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if(c == '"' || c == '\\')
        q.append('\\').append(c);
      else if(c == '\n')
        q.append("\\n");
      else if(c == '\t')
        q.append("\\t");
      else
        q.append(c);
    }
    return q.append('"').toString();
  }

  /**
   * Writes the lines that make the array, element by element (its arrays first), and returns the
   * local holding it; null elements, and zeros of a number array, are left as made.
   */
  private String array(Object a)
  {
    Class component = a.getClass().getComponentType();
    int n = Array.getLength(a);
    String type;
    if(component == Float.TYPE)
      type = "java.lang.Class.forName(\"[F\")->getComponentType()";
    else if(component == Integer.TYPE)
      type = "java.lang.Class.forName(\"[I\")->getComponentType()";
    else
      type = "java.lang.Class.forName(\"" + component.getName() + "\")";
    String[] elements = new String[n];
    for(int i = 0; i < n; i++)
    {
      Object e = Array.get(a, i);
      if(e == null || (e instanceof Float && Float.floatToIntBits(((Float)e).floatValue()) == 0)
         || (e instanceof Integer && ((Integer)e).intValue() == 0))
        continue;
      elements[i] = value(e);
      // an object the program does not make stays null
      if(!(e instanceof String) && elements[i].equals("\"\""))
        elements[i] = null;
    }
    String local = "^a" + (arrays++);
    line(local + "=java.lang.reflect.Array.newInstance(" + type + ", " + n + ")");
    String set = component == Float.TYPE ? "setFloat" : component == Integer.TYPE ? "setInt" : "set";
    for(int i = 0; i < n; i++)
      if(elements[i] != null)
        line("java.lang.reflect.Array." + set + "(" + local + ", " + i + ", " + elements[i] + ")");
    return local;
  }

  private void writeMaterials(Vector materials)
  {
    if(materials.isEmpty())
      return;
    for(int i = 0; i < MATERIAL_FIELDS.length; i++)
      line("^" + MATERIAL_FIELDS[i] + "=java.lang.Class.forName(\"" + RUNTIME + "MaterialRuntime\")->getField(\"" + MATERIAL_FIELDS[i] + "\")");
    for(int i = 0; i < materials.size(); i++)
    {
      MaterialRuntime m = (MaterialRuntime)materials.elementAt(i);
      String alternates = "\"\"";
      if(m.alternateMaterials != null)
      {
        alternates = "^v" + i;
        line(alternates + "=java.util.Vector.new()");
        for(int j = 0; j < m.alternateMaterials.length; j++)
          line(alternates + "->addElement(" + value(m.alternateMaterials[j]) + ")");
      }
      MaterialRuntime current = m.getCurrentMaterial();
      line(ref(m) + "->init(" + value(m.id) + ", " + m.light + ", " + value(imageOf(m.image)) + ", "
           + value(new Float(m.glossiness)) + ", " + m.backface + ", " + m.minFilter + ", " + m.magFilter + ", "
           + alternates + ", " + value(palette(m)) + ", " + value(new Float(m.bias)) + ", "
           + value(current == m ? null : current.id) + ")");
      if(!m.wrapU || !m.wrapV)
        call(m, "initWrap", new Object[] {new Boolean(m.wrapU), new Boolean(m.wrapV)});
      Object[] fields = {new Float(m.alpha), new Float(m.ambient), new Float(m.diffuse), new Float(m.specular),
        new Float(m.glossiness), new Float(m.chrome), new Integer(m.color), new Integer(m.composite)};
      for(int j = 0; j < fields.length; j++)
        line("^" + MATERIAL_FIELDS[j] + "->" + (j < 6 ? "setFloat(" : "setInt(") + ref(m) + ", " + value(fields[j]) + ")");
    }
  }

  /**
   * The palette of a material as its filter applies it: each channel through the same channel of
   * its entry.
   */
  private static int[] palette(MaterialRuntime m)
  {
    if(m.filter != m)
      return null;
    int[] p = new int[256];
    for(int i = 0; i < 256; i++)
      p[i] = m.filter(0xFF000000 | i << 16 | i << 8 | i) & 0xFFFFFF;
    return p;
  }

  /**
   * The name the player asks for: the generic name of the blocks that replace the texture.
   */
  private String imageOf(String image)
  {
    if(image == null)
      return null;
    Vector blocks = (Vector)substitutes.get(image.toUpperCase());
    return blocks == null || blocks.isEmpty() ? image : ((ImageBlock)blocks.elementAt(0)).genericName;
  }

  private void writeObject(ObjectRuntime o, ObjectModel objectModel, ZipOutputStream zip, Hashtable entries) throws IOException
  {
    call(o, "init", new Object[] {o.id, o.parent, new Float(o.posX), new Float(o.posY), new Float(o.posZ),
      new Float(o.oriTh), new Float(o.oriPh), new Float(o.oriPs), new Float(o.pivX), new Float(o.pivY),
      new Float(o.pivZ), new Float(o.alpha)});
    if(o.uOffset != 0 || o.vOffset != 0)
      call(o, "init2", new Object[] {new Float(o.uOffset), new Float(o.vOffset)});
    if(o.billboardMode != 0)
      call(o, "setBillboard", new Object[] {new Integer(o.billboardMode)});
    if(!o.castShadow)
      call(o, "setCastShadow", new Object[] {Boolean.FALSE});
    MeshModel mesh = objectModel.getCurrentMesh();
    if(mesh != null && !(mesh instanceof EllipticalHermiteLoftModel))
    {
      byte[] bits = encodeMesh(mesh);
      if(bits != null)
      {
        String entry = ((String)names.get(o)).substring(sceneQName.length() + 1) + ".mesh";
        putEntry(zip, entries, entry, bits);
        call(o, "initMeshBinary", new Object[] {entry});
      }
    }
    call(o, "initChildren", new Object[] {o.children});
  }

  /**
   * The faces of the mesh sorted by the index of their material in the scene, as ObjectModel hands
   * them to the runtime.
   */
  private byte[] encodeMesh(MeshModel m) throws IOException
  {
    FacesModel f = m.getFaces();
    if(f == null || m.getVerts() == null || m.getVerts().getVertexTable().length == 0)
      return null;
    MaterialRuntime[] materials = scene.getMaterials() == null ? new MaterialRuntime[0] : scene.getMaterials();
    int[] table = f.getFaceTable();
    int stride = f.getFaceTableStride();
    Vector groups = f.getGroup();
    int[] mat = new int[groups.size()];
    int[] size = new int[groups.size()];
    int[] counts = new int[materials.length];
    for(int g = 0, at = 0; g < mat.length; g++)
    {
      GroupModel group = (GroupModel)groups.elementAt(g);
      mat[g] = -1;
      for(int i = 0; i < materials.length && mat[g] == -1; i++)
        if(materials[i].id.equals(group.getMaterial())) mat[g] = i;
      size[g] = Math.max(0, Math.min(group.getCount() * stride, table.length - at));
      at += size[g];
      if(mat[g] >= 0)
        counts[mat[g]] += size[g] / stride;
    }
    int[] offset = new int[materials.length];
    int total = 0;
    for(int i = 0; i < materials.length; i++)
    {
      offset[i] = total;
      total += counts[i] * stride;
    }
    if(total == 0)
      return null;
    int[] sorted = new int[total];
    for(int g = 0, at = 0; g < mat.length; at += size[g++])
      if(mat[g] >= 0)
      {
        System.arraycopy(table, at, sorted, offset[mat[g]], size[g]);
        offset[mat[g]] += size[g];
      }
    float[] uv = m.getMaps() == null ? null : m.getMaps().getMapTable();
    return new MeshEncoder(m.getVerts().getVertexTable(), uv, sorted, stride, counts, highDefinition ? 20 : 16).encode();
  }

  /**
   * A loft runs to its target; its UV turns and mirrors are kept by the loft model alone.
   */
  private void writeLoft(EHLoftRuntime loft, ObjectModel objectModel) throws IOException
  {
    call(loft, "initEHLoft", new Object[] {loft.target, new Float(loft.sourceWeight), new Float(loft.targetWeight),
      new Integer(loft.segmentsLong), new Integer(loft.segmentsAround), new Float(loft.radius), new Float(loft.flatten),
      new Float(loft.texP), new Float(loft.texD), loft.material});
    Object mesh = objectModel.getCurrentMesh();
    String[] fields = {"turnUVFront", "mirrorUFront", "mirrorVFront", "turnUVBack", "mirrorUBack", "mirrorVBack"};
    Object[] args = new Object[7];
    try
    {
      for(int i = 0; i < fields.length; i++)
      {
        Field field = EllipticalHermiteLoftModel.class.getDeclaredField(fields[i]);
        field.setAccessible(true);
        args[i] = field.get(mesh);
      }
    }
    catch(Exception ex)
    {
      throw new IOException("Loft " + loft.id + ": " + ex);
    }
    args[6] = loft.backMaterial;
    call(loft, "initEHLoft2", args);
  }

  private void writeSequence(SequenceRuntime q)
  {
    Object[] targets = new Object[q.objectCount];
    for(int i = 0; i < targets.length; i++)
      targets[i] = q.objects[i] != null ? (Object)q.objects[i] : q.lights[i];
    call(q, "init", new Object[] {q.id, q.scene, targets, q.keyTimes, q.keyIds, q.keyFlags, q.keyPosX, q.keyPosY,
      q.keyPosZ, q.keyOrientX, q.keyOrientY, q.keyOrientZ, q.keyPivotX, q.keyPivotY, q.keyPivotZ, q.keyAlpha,
      q.keyMaterials, q.keyPalettes, q.keyBlend, q.keyTextureMaterials, q.keyTextures});
    if(q.keyScrollU != null)
      call(q, "init2", new Object[] {q.keyScrollU, q.keyScrollV});
  }

  // ------------------------------------------------------------------ textures

  /**
   * The blocks of every substituted texture, lowest priority first, then the other textures of
   * the materials from the project's data source.
   */
  private void writeTextures(Vector materials, ZipOutputStream zip, Hashtable entries) throws IOException
  {
    Vector blocks = new Vector();
    Vector plain = new Vector();
    for(int i = 0; i < materials.size(); i++)
    {
      String image = ((MaterialRuntime)materials.elementAt(i)).image;
      if(image == null)
        continue;
      Vector replaced = (Vector)substitutes.get(image.toUpperCase());
      if(replaced == null)
      {
        if(!plain.contains(image))
          plain.addElement(image);
        continue;
      }
      for(int j = 0; j < replaced.size(); j++)
      {
        ImageBlock b = (ImageBlock)replaced.elementAt(j);
        int k = blocks.size();
        while(k > 0 && ((ImageBlock)blocks.elementAt(k - 1)).priority > b.priority)
          k--;
        if(!blocks.contains(b))
          blocks.insertElementAt(b, k);
      }
    }
    for(int i = 0; i < blocks.size(); i++)
    {
      ImageBlock b = (ImageBlock)blocks.elementAt(i);
      putEntry(zip, entries, b.blockName, b.data);
    }
    for(int i = 0; i < plain.size(); i++)
    {
      String image = (String)plain.elementAt(i);
      putEntry(zip, entries, image, model.getDataSource().getBytes(image));
    }
  }
}
