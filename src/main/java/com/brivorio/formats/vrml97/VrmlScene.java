/*
 * Reads a VRML97 file and turns it into a project's master.xml. The file is parsed into a root
 * Group and its ROUTEs. walk() then goes down the nodes, building SceneObjects, shared materials
 * and images, and gathering interpolators. animate() hands those interpolators to the sequencer,
 * and serialize() writes everything into an in-memory XML stream that is stored in the data source
 * and read back as the model. The order matters: routes must be set before animate() looks them
 * up, and walk() must fill frames and interpolators before animate() reads them.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.compress.IntList;
import com.brivorio.formats.TriangulatedPolygon;
import com.brivorio.formats.Vector3;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.serialize.XMLOutputStream;

import iicm.vrml.pw.Appearance;
import iicm.vrml.pw.Color;
import iicm.vrml.pw.Cone;
import iicm.vrml.pw.Coordinate;
import iicm.vrml.pw.Cylinder;
import iicm.vrml.pw.Group;
import iicm.vrml.pw.ImageTexture;
import iicm.vrml.pw.IndexedFaceSet;
import iicm.vrml.pw.MFNode;
import iicm.vrml.pw.Material;
import iicm.vrml.pw.Node;
import iicm.vrml.pw.OrientationInterpolator;
import iicm.vrml.pw.PositionInterpolator;
import iicm.vrml.pw.Route;
import iicm.vrml.pw.Shape;
import iicm.vrml.pw.TextureCoordinate;
import iicm.vrml.pw.Transform;
import iicm.vrml.pw.VrmlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The VRML97 import: reads a .wrl file and writes it as a project's master.xml.
 * <p>
 * Each Transform becomes an object at its translation, rotation and center, nested as in the
 * file; the shapes inside it, those of Groups too, become its mesh, one material group each
 * (IndexedFaceSets cut into triangles, Cones and Cylinders meshed). The shapes outside any
 * Transform go to one object named after the file. Appearances become materials, their
 * ImageTextures images of the project. Position and orientation interpolators ROUTEd to the
 * translation or rotation of a Transform become sequences of its object.
 */
public
class VrmlScene
{
    /** The crease angle the sides of cones and cylinders are smoothed within. */
    private static final double PRIMITIVE_CREASE = 0.5;

    /**
     * Directory that relative texture urls are resolved against; importVRML sets it to the .wrl's
     * parent.
     */
    private File             baseDir;
    private MasterDataSource dataSource;
    private String           rootName;
    /**
     * The parser's ROUTEs, searched by getRouteNode; it stays null until importVRML sets it.
     */
    private Vector           routes;
    private Vector           materials     = new Vector();
    /**
     * Maps MaterialEntry.key() to the first entry with that key, so alike materials collapse into
     * one named material.
     */
    private Hashtable        materialKeys  = new Hashtable();
    /**
     * Material names already taken, passed to uniqueName.
     */
    private Hashtable        materialNames = new Hashtable();
    /**
     * Maps a texture file's path to its project image name, so a file named by several textures is
     * put into the data source once.
     */
    private Hashtable        images        = new Hashtable();
    /**
     * Image names in the order they were put, which is the order serialize writes them.
     */
    private Vector           imageNames    = new Vector();
    /**
     * Top-level objects only; an object under a Transform goes into its parent's children instead.
     */
    private Vector           objects       = new Vector();
    private SceneObject      rootObject;
    /**
     * Object ids already taken; the id of a DEFed Transform stays its name only while that name is
     * free here.
     */
    private Hashtable        objectIds     = new Hashtable();
    /**
     * Each PositionInterpolator or OrientationInterpolator met, listed once, in walk order.
     */
    private Vector           interpolators = new Vector();
    /** The frame around each DEFined Transform that became an object, by name. */
    private Hashtable        frames        = new Hashtable();
    /**
     * Filled by animate() and written last inside the master element by serialize().
     */
    private AnimationSequencer sequencer   = new AnimationSequencer(this);

    /**
     * Imports the .wrl file into the data source: its master.xml and the images the file's
     * textures name, read beside it. Returns the project read from it.
     */
    public static MasterModel importVRML(String path, MasterDataSource dataSource)
        throws IOException
    {
        File file = new File(path);
        VrmlScene scene = new VrmlScene();
        scene.baseDir = file.getAbsoluteFile().getParentFile();
        scene.dataSource = dataSource;
        scene.rootName = file.getName();
        // Drops the extension only when the dot is not the first character. For example,
        // "scene.wrl" becomes "scene", while ".wrl" is kept whole.
        if (scene.rootName.lastIndexOf('.') > 0)
            scene.rootName = scene.rootName.substring(0, scene.rootName.lastIndexOf('.'));
        Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
        VrmlParser parser;
        Group root;
        // The finally block closes the reader whether or not parsing throws; parse errors still
        // propagate to the caller.
        try
            {
                parser = new VrmlParser(in);
                root = parser.parse();
            }
        finally
            {
                in.close();
            }
        scene.routes = parser.getRoutes();
        // A null parent marks the top level: Transforms there go to objects, and loose Shapes go
        // to the root object. The top-level frame is the identity.
        scene.walk(root.children, null, new VrmlMath());
        // Runs after walk because walk fills frames and interpolators, which animate reads.
        scene.animate();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XMLOutputStream xmlStream = new XMLOutputStream(bytes);
        scene.serialize(xmlStream);
        xmlStream.close();
        dataSource.putBytes(MasterModel.MASTER_XML, bytes.toByteArray());
        // Reopens the bytes just stored, so the returned model is what the data source now holds;
        // a null model becomes an IOException carrying MasterModel's last error.
        MasterModel model = MasterModel.openFromStream(dataSource, dataSource.getStream(MasterModel.MASTER_XML), null);
        if (model == null)
            throw new IOException(MasterModel.getLastError());
        return model;
    }

    /**
     * The DEF name of the object whose translation a ROUTE from the named node sets, or null.
     */
    public String getTranslationRouteNode(String node) {
        return getRouteNode(node, "translation");
    }

    public String getRotationRouteNode(String node) {
        return getRouteNode(node, "rotation");
    }

    /** The materials, MaterialEntries in the order they were made. */
    public Vector getMaterials() {
        return materials;
    }

    /** The object a ROUTE from the node sets the field of (also as set_field), or null. */
    private String getRouteNode(String node, String field) {
        // An interpolator without a DEF name can be the source of no ROUTE.
        if (node == null)
            return null;
        // Routes are searched in file order, and the first match wins.
        for (int j = 0;  j < routes.size();  j++)
            {
                Route route = (Route) routes.elementAt(j);
                // The frames check accepts only Transforms that became objects under their own DEF
                // name (see transform), so routes to other nodes are skipped.
                if (route.fromNode.equals(node)
                    &&  (route.toField.equals(field)  ||  route.toField.equals("set_" + field))
                    &&  frames.get(route.toNode) != null)
                    return route.toNode;
            }
        return null;
    }

    /**
     * Groups are flattened into the current parent and frame. Nodes of any other kind are ignored;
     * an interpolator reached twice is listed once.
     */
    private void walk(MFNode children, SceneObject parent, VrmlMath vmath)
        throws IOException
    {
        for (int j = 0;  j < children.getNodeCount();  j++)
            {
                Node node = children.getNode(j);
                if (node instanceof Transform)
                    transform((Transform) node, parent, vmath);
                else if (node instanceof Group)
                    walk(((Group) node).children, parent, vmath);
                else if (node instanceof Shape)
                    shape((Shape) node, parent != null ? parent : rootObject(), vmath);
                else if ((node instanceof PositionInterpolator  ||  node instanceof OrientationInterpolator)
                         &&  ! interpolators.contains(node))
                    interpolators.add(node);
            }
    }

    /**
     * The object of a Transform. Its pivot is the center and its position puts the center where
     * translation + center is in the frame around it.
     */
    private void transform(Transform t, SceneObject parent, VrmlMath vmath)
        throws IOException
    {
        // frame is the frame inside this Transform, used for its children and its pivot; vmath
        // stays the frame around it, used for the position.
        VrmlMath frame = vmath.enter(t.rotation.value, t.scale.value, t.scaleOrientation.value);
        // Unnamed Transforms become Object, Object_1, and so on.
        SceneObject obj = new SceneObject(uniqueName(t.objname != null ? t.objname : "Object", objectIds));
        float[] c = t.center.value;
        float[] tr = t.translation.value;
        obj.pivot = frame.toMaster(c, 0);
        // With no rotation or scale, center (1,0,0) and translation (2,0,0), the pivot is (1,0,0).
        // The position is (3,0,0) − (1,0,0) = (2,0,0), and z is turned round in both.
        obj.position = vmath.toMaster(new float[] { tr[0] + c[0], tr[1] + c[1], tr[2] + c[2] }, 0);
        obj.position.subtract(obj.pivot);
        float[] r = t.rotation.value;
        // The axis' z is negated because the project's axes are VRML's with z turned round.
        obj.orientation = VrmlMath.eulerAngles(new float[] { r[0], r[1], - r[2], r[3] });
        // The frame is stored only if the DEF name was kept unchanged as the id; a second
        // Transform with the same DEF gets a suffixed id and no entry. The frame stored is the
        // outer one, through which position keys are taken.
        if (t.objname != null  &&  t.objname.equals(obj.id))
            frames.put(t.objname, vmath);
        (parent != null ? parent.children : objects).add(obj);
        walk(t.children, obj, frame);
    }

    private SceneObject rootObject() {
        // Created on the first Shape outside any Transform, with an identity transform and the
        // file's name. It joins objects at that moment, so its place among the top-level objects
        // follows that Shape.
        if (rootObject == null)
            {
                rootObject = new SceneObject(uniqueName(rootName, objectIds));
                rootObject.position = new Vector3();
                rootObject.orientation = new Vector3();
                rootObject.pivot = new Vector3();
                objects.add(rootObject);
            }
        return rootObject;
    }

    private void shape(Shape shape, SceneObject obj, VrmlMath vmath)
        throws IOException
    {
        Node geometry = shape.geometry.node;
        // An appearance that is not an Appearance node counts as none; geometry other than the
        // three handled types adds nothing.
        Appearance appearance = shape.appearance.node instanceof Appearance ? (Appearance) shape.appearance.node : null;
        if (geometry instanceof IndexedFaceSet)
            faceSet((IndexedFaceSet) geometry, appearance, obj, vmath);
        else if (geometry instanceof Cone)
            {
                ConeMesh mesh = new ConeMesh((Cone) geometry);
                // Cone and cylinder meshes are never two-sided (backface false). Their winding
                // flips only when the frame keeps VRML's turning sense.
                addMesh(obj, vmath, material(appearance, null, 0, false), null, null, mesh.vertices,
                        mesh.indices, mesh.polygonCount, null, null, PRIMITIVE_CREASE, vmath.reversesFaces());
            }
        else if (geometry instanceof Cylinder)
            {
                CylinderMesh mesh = new CylinderMesh((Cylinder) geometry);
                addMesh(obj, vmath, material(appearance, null, 0, false), null, null, mesh.vertices,
                        mesh.indices, mesh.polygonCount, null, null, PRIMITIVE_CREASE, vmath.reversesFaces());
            }
    }

    /**
     * Cuts the polygons into triangles: first those of the polygons that are triangles, then
     * those of the others, in the order IndexRemapper takes the texture indices in. With a Color
     * per face, each colour is a material.
     */
    private void faceSet(IndexedFaceSet faceSet, Appearance appearance, SceneObject obj, VrmlMath vmath)
        throws IOException
    {
        // Without a Coordinate node the face set adds nothing.
        if ( ! (faceSet.coord.node instanceof Coordinate))
            return;
        float[] points = ((Coordinate) faceSet.coord.node).point.getValueData();
        int[] coordIndex = faceSet.coordIndex.getValueData();
        IntList single = new IntList(), multi = new IntList();
        IntList singlePolygon = new IntList(), multiPolygon = new IntList();
        Vector polygons = new Vector();
        int start = 0, polygon = 0;
        // Looping up to length inclusive closes a last polygon that lacks a trailing -1. For
        // example, [0,1,2,-1,0,2,3,4] gives triangle 0 at j=3 and a triangulated quad, polygon 1,
        // at j=8.
        for (int j = 0;  j <= coordIndex.length;  j++)
            {
                if (j < coordIndex.length  &&  coordIndex[j] != -1)
                    continue;
                int n = j - start;
                int[] index = new int[n];
                System.arraycopy(coordIndex, start, index, 0, n);
                // Runs of one or two indices make no triangle, but they still count as a polygon,
                // so polygon numbers keep matching per-face colour indices.
                if (n == 3)
                    addTriangles(single, singlePolygon, index, polygon);
                else if (n > 3)
                    {
                        TriangulatedPolygon poly = new TriangulatedPolygon(index, points);
                        polygons.add(poly);
                        addTriangles(multi, multiPolygon, poly.getTriangles(), polygon);
                    }
                // Empty runs, such as two -1s in a row, do not count as polygons.
                if (n > 0)
                    polygon++;
                start = j + 1;
            }
        // Each triangle takes four ints. Triangles from three-index polygons come first in face,
        // then those of larger polygons, and the per-face lists below use the same order.
        int faceCount = single.length / 4 + multi.length / 4;
        if (faceCount == 0)
            return;
        int[] face = new int[4 * faceCount];
        System.arraycopy(single.element, 0, face, 0, single.length);
        System.arraycopy(multi.element, 0, face, single.length, multi.length);

        float[] uv = null;
        int[] textureFace = null;
        int[] texCoordIndex = faceSet.texCoordIndex.getValueData();
        // An empty texCoordIndex reuses coordIndex. Texture coordinates are used only when the two
        // index lists have the same length.
        if (texCoordIndex.length == 0)
            texCoordIndex = coordIndex;
        if (faceSet.texCoord.node instanceof TextureCoordinate  &&  texCoordIndex.length == coordIndex.length)
            {
                uv = ((TextureCoordinate) faceSet.texCoord.node).point.getValueData();
                textureFace = new IndexRemapper(points.length / 3, face, coordIndex, texCoordIndex, polygons).remap();
            }

        // A face set that is not solid gets two-sided materials.
        boolean backface = ! faceSet.solid.getValue();
        String material = null;
        Vector mats = null;
        int[] faceMats = null;
        // Per-face colours are used only when colorPerVertex is false; per-vertex colours are
        // ignored.
        if (faceSet.color.node instanceof Color  &&  ! faceSet.colorPerVertex.getValue())
            {
                float[] colors = ((Color) faceSet.color.node).color.getValueData();
                int[] colorIndex = faceSet.colorIndex.getValueData();
                mats = new Vector();
                // One material per colour triple, so the index into mats equals the colour index.
                for (int c = 0;  c + 2 < colors.length;  c += 3)
                    mats.add(material(appearance, colors, c, backface));
                faceMats = new int[faceCount];
                for (int j = 0;  j < faceCount;  j++)
                    {
                        // Face j's source polygon: for j below the count of three-index triangles
                        // it is read from singlePolygon, otherwise from multiPolygon at j minus
                        // that count.
                        int p = j < singlePolygon.length ? singlePolygon.element[j]
                            : multiPolygon.element[j - singlePolygon.length];
                        // With a colorIndex the face takes the entry at its polygon number,
                        // otherwise the polygon number itself.
                        faceMats[j] = colorIndex.length > 0 ? colorIndex[p] : p;
                    }
            }
        else
            material = material(appearance, null, 0, backface);
        // Faces are flipped when the frame keeps VRML's turning sense and ccw is true, or when it
        // does not and ccw is false.
        addMesh(obj, vmath, material, mats, faceMats, points, face, faceCount, uv, textureFace,
                faceSet.creaseAngle.value, vmath.reversesFaces() == faceSet.ccw.getValue());
    }

    /** Each triangle as its three indices and -1, with the polygon it comes from. */
    private static void addTriangles(IntList faces, IntList polygons, int[] triangles, int polygon) {
        // A trailing partial triple of indices is ignored.
        for (int j = 0;  j + 2 < triangles.length;  j += 3)
            {
                faces.add(triangles[j]);
                faces.add(triangles[j+1]);
                faces.add(triangles[j+2]);
                faces.add(-1);
                polygons.add(polygon);
            }
    }

    /**
     * Adds triangles (four indices each, the last unused) of the points of a frame as a material
     * group of the object, of one material or, with mats, of the material of each face's entry
     * in faceMats.
     */
    private void addMesh(SceneObject obj, VrmlMath vmath, String material, Vector mats, int[] faceMats,
                         float[] points, int[] face, int faceCount, float[] uv, int[] textureFace,
                         double crease, boolean reverse)
    {
        // The mesh's points are converted into the project object's space, S B p, as a new array.
        float[] verts = vmath.toMaster(points);
        if (reverse)
            for (int j = 0;  j < faceCount;  j++)
                {
                    // Swapping the second and third corner reverses a triangle's winding. The
                    // texture indices get the same swap so each uv stays with its corner.
                    swap(face, 4 * j + 1, 4 * j + 2);
                    if (textureFace != null)
                        swap(textureFace, 4 * j + 1, 4 * j + 2);
                }
        if (mats != null)
            MaterialGrouper.rearrange(faceMats, mats, face, null, textureFace);
        // Stride 4 matches the four ints per triangle.
        int[] smoothingGroups = new SmoothingGroupCalculator(4, face, verts, crease).getSmoothingGroups();
        MaterialGroup group;
        if (mats != null)
            group = new MaterialGroup(null, MaterialGrouper.getGroups(), MaterialGrouper.getGroupCounts(),
                                      faceCount, face, textureFace, smoothingGroups, null, null,
                                      obj.verts.length / 3, obj.maps.length / 2);
        else
            group = new MaterialGroup(material, faceCount, face, textureFace, smoothingGroups, null, null,
                                      obj.verts.length / 3, obj.maps.length / 2);
        obj.groups.add(group);
        // The append comes after the group is built, so the offsets above are the counts from
        // before it.
        obj.verts = append(obj.verts, verts);
        // uv is appended only when the faces index it.
        if (textureFace != null)
            obj.maps = append(obj.maps, uv);
    }

    /**
     * The name of the material of an Appearance, in the colour (r, g, b at c) of colors if given;
     * materials alike are one. Without a Material the shape is unlit, and a texture takes the
     * place of the colour.
     */
    private String material(Appearance appearance, float[] colors, int c, boolean backface)
        throws IOException
    {
        MaterialEntry entry = new MaterialEntry();
        Material material = null;
        // Name precedence: a DEFed Material over a DEFed Appearance over "Material".
        String name = "Material";
        if (appearance != null)
            {
                if (appearance.material.node instanceof Material)
                    material = (Material) appearance.material.node;
                if (appearance.objname != null)
                    name = appearance.objname;
                if (appearance.texture.node instanceof ImageTexture)
                    {
                        ImageTexture texture = (ImageTexture) appearance.texture.node;
                        entry.url = image(texture);
                        entry.wrapU = texture.repeatS.getValue();
                        entry.wrapV = texture.repeatT.getValue();
                    }
            }
        if (material != null)
            {
                if (material.objname != null)
                    name = material.objname;
                float[] specular = material.specularColor.value;
                // Specular is the largest channel. Glossiness is 128 times shininess, e.g. 0.2
                // gives 25.6. Alpha is one minus transparency.
                entry.specular = Math.max(specular[0], Math.max(specular[1], specular[2]));
                entry.glossiness = 128 * material.shininess.value;
                entry.alpha = 1 - material.transparency.value;
            }
        else
            entry.light = MaterialModel.LIGHT_NONE;
        if (colors != null)
            {
                entry.color = hex(colors, c);
                // With per-face colours the name gets the colour's index; c=6 gives Material_2.
                name = name + "_" + (c / 3);
            }
        else if (material != null)
            entry.color = hex(material.diffuseColor.value, 0);
        if (entry.url != null)
            entry.color = "FFFFFF";
        else
            entry.wrapU = entry.wrapV = true;
        entry.backface = backface;
        MaterialEntry same = (MaterialEntry) materialKeys.get(entry.key());
        // An equal key returns the existing material's name even if this shape's name differs, so
        // the first shape's name wins.
        if (same != null)
            return same.materialName;
        entry.materialName = uniqueName(name, materialNames);
        materialKeys.put(entry.key(), entry);
        materials.add(entry);
        return entry.materialName;
    }

    /** The project's name of the first file of the texture's urls found beside the .wrl, or null. */
    private String image(ImageTexture texture)
        throws IOException
    {
        for (int j = 0;  j < texture.url.getValueCount();  j++)
            {
                String url = texture.url.getValue(j);
                // A file: prefix is stripped, and a relative url resolves against the .wrl's
                // directory.
                if (url.startsWith("file:"))
                    url = url.substring(5);
                File file = new File(url);
                if ( ! file.isAbsolute())
                    file = new File(baseDir, url);
                // Only files that were found are cached, so a missing url is checked again on each
                // use.
                String name = (String) images.get(file.getPath());
                if (name != null)
                    return name;
                if (file.isFile())
                    {
                        // The project's name comes from putFile; if no url names an existing file,
                        // the method returns null and the material has no texture.
                        name = dataSource.putFile(file.getPath(), false);
                        images.put(file.getPath(), name);
                        imageNames.add(name);
                        return name;
                    }
            }
        return null;
    }

    private void animate() {
        for (int j = 0;  j < interpolators.size();  j++)
            {
                Node node = (Node) interpolators.elementAt(j);
                if (node instanceof PositionInterpolator)
                    {
                        String target = getTranslationRouteNode(node.objname);
                        // A position interpolator gets the frame around its target Transform, or
                        // null when no ROUTE targets a registered one. Orientation interpolators
                        // always get null.
                        sequencer.collect(target != null ? (VrmlMath) frames.get(target) : null,
                                          (PositionInterpolator) node);
                    }
                else
                    sequencer.collect(null, (OrientationInterpolator) node);
            }
    }

    private void serialize(XMLOutputStream xmlStream)
        throws IOException
    {
        // Element order: materials, images, objects with the headlight first, then the sequencer's
        // output.
        xmlStream.openElement("master", new Object[] { "xmlns", MasterModel.NAMESPACE });
        xmlStream.openElement("materials", null);
        for (int j = 0;  j < materials.size();  j++)
            ((MaterialEntry) materials.elementAt(j)).serialize(xmlStream);
        xmlStream.closeElement();
        xmlStream.openElement("images", null);
        for (int j = 0;  j < imageNames.size();  j++)
            xmlStream.writeElement("image", new Object[] { "image", imageNames.elementAt(j) });
        xmlStream.closeElement();
        xmlStream.openElement("objects", null);
        // VRML's default headlight, from the default viewpoint along its view (VRML's -z)
        xmlStream.writeElement("directional-light", new Object[] { "id", "headlight", "x", new Float(0), "y", new Float(0),
                                                                   "z", new Float(1), "intensity", new Float(1) });
        for (int j = 0;  j < objects.size();  j++)
            writeObject(xmlStream, (SceneObject) objects.elementAt(j));
        xmlStream.closeElement();
        sequencer.serialize(xmlStream);
        xmlStream.closeElement();
    }

    private void writeObject(XMLOutputStream xmlStream, SceneObject obj)
        throws IOException
    {
        // The id also serves as the description.
        xmlStream.openElement("object", new Object[] { "id", obj.id, "desc", obj.id });
        xmlStream.writeElement("position", new Object[] { "x", new Float(obj.position.x),
                                                          "y", new Float(obj.position.y),
                                                          "z", new Float(obj.position.z) });
        // Orientation is kept in radians and written in degrees.
        xmlStream.writeElement("orientation", new Object[] { "theta", new Float(VrmlMath.radToDeg(obj.orientation.x)),
                                                             "phi", new Float(VrmlMath.radToDeg(obj.orientation.y)),
                                                             "psi", new Float(VrmlMath.radToDeg(obj.orientation.z)) });
        // A zero pivot is omitted.
        if (obj.pivot.x != 0  ||  obj.pivot.y != 0  ||  obj.pivot.z != 0)
            xmlStream.writeElement("pivot", new Object[] { "x", new Float(obj.pivot.x),
                                                           "y", new Float(obj.pivot.y),
                                                           "z", new Float(obj.pivot.z) });
        if ( ! obj.groups.isEmpty())
            {
                xmlStream.openElement("mesh", null);
                xmlStream.openElement("verts", null);
                for (int j = 0;  j + 2 < obj.verts.length;  j += 3)
                    xmlStream.writeElement("v", new Object[] { "x", new Float(obj.verts[j]),
                                                               "y", new Float(obj.verts[j+1]),
                                                               "z", new Float(obj.verts[j+2]) });
                xmlStream.closeElement();
                boolean mapped = obj.maps.length > 0;
                if (mapped)
                    {
                        xmlStream.openElement("maps", null);
                        for (int j = 0;  j + 1 < obj.maps.length;  j += 2)
                            xmlStream.writeElement("m", new Object[] { "u", new Float(obj.maps[j]),
                                                                       "v", new Float(obj.maps[j+1]) });
                        xmlStream.closeElement();
                    }
                // Seven values per face, as written below: three vertex indices, three map indices
                // and a smoothing group.
                xmlStream.openElement("faces", new Object[] { "stride", new Integer(7) });
                // All groups are written first, then the faces of every group in the same order,
                // as one list.
                for (int j = 0;  j < obj.groups.size();  j++)
                    ((MaterialGroup) obj.groups.elementAt(j)).writeGroups(xmlStream);
                for (int j = 0;  j < obj.groups.size();  j++)
                    {
                        MaterialGroup group = (MaterialGroup) obj.groups.elementAt(j);
                        for (int f = 0;  f < group.faceCount;  f++)
                            {
                                // a group without texture indices takes the first map, if the mesh has any
                                int[] t = group.textureFace;
                                xmlStream.writeElement("f", new Object[]
                                    { "v1", new Integer(group.face[4*f]),
                                      "v2", new Integer(group.face[4*f+1]),
                                      "v3", new Integer(group.face[4*f+2]),
                                      "t1", t != null ? new Integer(t[4*f]) : mapped ? new Integer(0) : null,
                                      "t2", t != null ? new Integer(t[4*f+1]) : mapped ? new Integer(0) : null,
                                      "t3", t != null ? new Integer(t[4*f+2]) : mapped ? new Integer(0) : null,
                                      "s", new Integer(group.smoothingGroups[f]) });
                            }
                    }
                xmlStream.closeElement();
                xmlStream.closeElement();
            }
        // Child objects are nested inside the parent's element, after its mesh.
        for (int j = 0;  j < obj.children.size();  j++)
            writeObject(xmlStream, (SceneObject) obj.children.elementAt(j));
        xmlStream.closeElement();
    }

    private static String hex(float[] rgb, int offset) {
        int color = 0;
        for (int j = 0;  j < 3;  j++)
            color = (color << 8) | Math.round(255 * Math.max(0, Math.min(1, rgb[offset + j])));
        // The 0x1000000 bit forces seven hex digits, and dropping the first keeps leading zeros:
        // 0x0000FF gives 0000FF.
        return Integer.toHexString(0x1000000 | color).toUpperCase().substring(1);
    }

    private static void swap(int[] a, int i, int j) {
        int k = a[i];
        a[i] = a[j];
        a[j] = k;
    }

    /**
     * Returns a new array of a followed by b, and leaves both inputs unchanged.
     */
    private static float[] append(float[] a, float[] b) {
        float[] c = new float[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** The name, or with _1, _2, ... the first of them not yet in used; it is then. */
    private static String uniqueName(String name, Hashtable used) {
        String unique = name;
        // If Object and Object_1 are taken, the loop yields Object_2. The name found is then
        // recorded as taken.
        for (int n = 1;  used.get(unique) != null;  n++)
            unique = name + "_" + n;
        used.put(unique, unique);
        return unique;
    }

    /** An object of the import: its transform, its mesh as material groups, its children. */
    private static class SceneObject
    {
        String  id;
        Vector3 position, orientation, pivot;
        Vector  groups   = new Vector();
        /**
         * Flat x, y, z triples of every group's vertices, in the order the groups were added.
         */
        float[] verts    = new float[0];
        /**
         * Flat u, v pairs, appended only by groups with texture indices.
         */
        float[] maps     = new float[0];
        Vector  children = new Vector();

        SceneObject(String id) {
            this.id = id;
        }
    }
}
