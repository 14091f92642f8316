/*
 * Holds a triangle mesh as a VertexList of shared nodes, an array of Face objects whose corners
 * are FaceVertex entries carrying a node index and u, v, and an array of the materials those faces
 * use. A mesh is built from an archive index plus a packed bit stream, from caller arrays, or as a
 * textured quad whose objectType picks wall, Y-axis billboard or flat shadow behaviour. Its own
 * position and orientation combine with an optional attached mesh into a world transform, and
 * updateNodes uses that transform to place nodes each frame. encode writes the index text and bit
 * stream back in the order loadMesh reads them, while encodeVRML and encodeXML export for other
 * tools. Changes are reported to the shared AppContext through sceneChanged, setDirty or
 * markChanged.
 */
package com.brivorio.hyperspace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A polygonal mesh made of nodes, triangles and materials.
 */

public final class Mesh {
    /** The name of this mesh. */
    String name;

    /** The mesh nodes. */
    public VertexList nodes;

    /** The triangles in this mesh. */
    public Face tris[];

    /** The materials used by this mesh. */
    public Material mats[];

    /**
     * Shared context: the lock in copy, the target of dirty notices, the lookup for attachment
     * names, and the source of the view point and shading used by updateNodes.
     */
    private AppContext world;
    /**
     * One of ORDINARY, YSTAMP, SHADOW or WALL; copy, updateGeometry, updateNodes, inPlaceTransform
     * and encodeXML branch on it.
     */
    int objectType;
    /**
     * Quad parameters: cx and cy place the control point as fractions of width and height, and
     * repeatX and repeatY are the texture tiling written into the far u and v corners, one tile by
     * default.
     */
    float cx, cy, width, height, repeatX = 1.0f, repeatY = 1.0f;
    /**
     * Corner offsets from the control point, derived by updateGeometry and read by updateNodes and
     * encodeXML.
     */
    private float left, right, top, bottom;
    /**
     * Set by the array constructor when no texture coordinates are given and cleared by loadMesh
     * when a vertex block stores any u or v bits; encode then writes zero u and v bits.
     */
    public boolean noUV;
    /**
     * Cached result of resolving attachName; getAttach fills it on demand.
     */
    private Mesh attachObject;
    private String attachName;
    private Vector3 position;
    private Orientation orientation;

    public static final int ORDINARY = 0;
    public static final int YSTAMP   = 1;
    public static final int SHADOW   = 2;
    public static final int WALL     = 3;

    private Vector3 initialPosition;
    private Orientation initialOrientation;
    /**
     * Filled with the same materials as mats by updateMaterials and merge.
     */
    private Material materialTable[];
    /**
     * Set by the wall constructor.
     */
    boolean pinned;

    /**
     * Opacity from 0 to 255; 255 means opaque and is what hasAlpha tests against.
     */
    int alpha = 255;
    boolean showing, busy;
    /**
     * Set while a world position or orientation is being resolved, so a cycle of attachments
     * returns null instead of recursing without end.
     */
    boolean resolvingWorldPosition, resolvingWorldOrientation;

    /** Create a new mesh from the named file in the archive. */
    public Mesh(AppContext world, ModelArchive ma, String filename)
        throws Exception
    {
        this.world = world;

        objectType = ORDINARY;

        name = toName(filename);
        // The mesh is added to the archive's object list before loading, so it stays listed even
        // when loading throws.
        ma.objects.addElement(this);
        try {
            loadMesh(ma, filename);
        }
        catch (Exception e) {
            // A failed load leaves nodes null, which getCenterAndExtent and updateNodes test to
            // skip the mesh.
            nodes = null;
            if (AppContext.parent != null)
                e.printStackTrace();
            // Rethrows with the file name in front of the original message.
            throw new Exception("Reading " + filename + ": " + e.getMessage());
        }
        // Releases the geometry stream that readBits consumed during loading.
        inStream = null;
        setShowing(true);
    }

    /** Create a two-sided wall quad sized to a blank material. */
    public Mesh(AppContext world) {
        this.world = world;

        objectType = WALL;
        
        // A material with an empty name; its width and height size the quad, centred on the
        // control point and built two-sided.
        Material mat = new Material(this.world, null, "", true);
        buildQuad(new Vector3(0, 0, 0), mat.width, mat.height, 0.5f, 0.5f,
                  mat, true);

        pinned = true;

        setShowing(true);
    }

    /** Construct a quad mesh of the given object type.  The position,
     *  width, height, and cx, cy parameters are passed to buildQuad.
     */
    public Mesh(AppContext world, Vector3 position, float width, float height,
                float cx, float cy, Material mat, int objectType)
    {
        this.world = world;

        this.objectType = objectType;

        buildQuad(position, width, height, cx, cy, mat, false);

        setShowing(true);
    }

    /** Copy constructor. */
    public Mesh(Mesh other) {
        copy(other);
        setShowing(true);
    }

    public void copy(Mesh other) {
        world = other.world;
        objectType = other.objectType;
        // Holds the context's lock while reading the other mesh and rebuilding this one.
        synchronized (world) {
            name = other.name;

            // Ordinary meshes get their own node list and faces rebound to it, while quads are
            // simply rebuilt by buildQuad, which also replaces the name with one taken from the
            // material.
            if (objectType == ORDINARY) {
                nodes = new VertexList(other.nodes);
                tris = new Face[other.tris.length];
                for (int i = 0; i < tris.length; i++) {
                    // Each face is copied against the new node list so it refers to this mesh's
                    // nodes, not the other's.
                    tris[i] = new Face(other.tris[i], nodes);
                }
                mats = new Material[other.mats.length];
                // Only the material references are copied; both meshes share the same Material
                // objects.
                System.arraycopy(other.mats, 0, mats, 0, mats.length);
                
                if (other.orientation != null)
                    orientation = new Orientation(other.orientation.angles);
                if (other.position != null)
                    position = new Vector3(other.position);

                nodes.updateNormals();
            }
            else {
                repeatX = other.repeatX;
                repeatY = other.repeatY;
                // A source quad with four faces was built two-sided, so the copy is too.
                buildQuad(new Vector3(other.position), other.width, other.height,
                          other.cx, other.cy, other.mats[0], other.tris.length == 4);
            }
            attachName = other.attachName;
        }
        // Set after the lock is released so the scene is redrawn with the copy.
        world.sceneChanged = true;
    }

    /** @see #Mesh(AppContext,String,Material[],Vector3[],boolean,Vector3[],int[]) */
    public Mesh(AppContext world, String filename, Material mats[],
                Vector3 nodes[], Vector3 uvs[], int faces[])
    {
        this(world, filename, mats, nodes, false, uvs, faces);
    }

    /** Create a mesh from an array of materials, an array of nodes,
     *  and an array of texture coordinates.  The faces array must
     *  have a multiple of 4 entries: three vertex indices followed by
     *  a face flag (see buildFaceFlag).
     */
    public Mesh(AppContext world, String filename, Material mats[],
                Vector3 nodes[], boolean keepAllNodes, Vector3 uvs[], int faces[])
    {
        this.world = world;

        objectType = ORDINARY;

        name = filename;

        this.mats = new Material[mats.length];
        System.arraycopy(mats, 0, this.mats, 0, this.mats.length);

        // Nodes are deduplicated while fv keeps one entry per input vertex; with input positions
        // A, A, B the list holds A and B and the fv entries point at nodes 0, 0 and 1.
        this.nodes = new VertexList(this.world, nodes.length);
        FaceVertex fv[] = new FaceVertex[nodes.length];
        int nextfv = 0;
        this.tris = new Face[faces.length / 4];
        if (uvs == null)
            noUV = true;

        int nextv = 0;
        // A sentinel so the first input position is always compared against something it is not
        // expected to equal.
        Vector3 lastVect = new Vector3(Float.NaN, Float.NaN, Float.NaN);
        float u = 0.0f, v = 0.0f;

        for (int i = 0; i < nodes.length; i++) {
            // Only runs of equal consecutive positions collapse; an equal position further away
            // still gets its own node unless keepAllNodes is set.
            if (keepAllNodes || !lastVect.equals(nodes[i])) {
                nextv = this.nodes.pushBack(nodes[i]);
                lastVect = nodes[i];
            }
            // Without uvs every vertex keeps u and v at 0.
            if (!noUV) {
                u = uvs[i].x;
                v = uvs[i].y;
            }
            // The fv index equals the input vertex index, which is what the face triples in faces
            // refer to.
            fv[nextfv++] = new FaceVertex(this.nodes, nextv, u, v);
        }
        int nextt = 0;
        for (int i = 0; i < faces.length; i += 4) {
            int flag = faces[i + 3];
            // Faces that repeat a vertex index have no area and are dropped.
            if (faces[i] == faces[i + 1] || faces[i + 1] == faces[i + 2]
                || faces[i] == faces[i + 2])
                continue;
            this.tris[nextt++] = new Face(fv, faces[i], faces[i + 1], faces[i + 2],
                                          this.mats[getMaterialFromFlag(flag)],
                                          getLightFromFlag(flag), this);
        }
        // When faces were dropped the array is shrunk to the faces actually built, so no null
        // entries remain.
        if (nextt * 4 != faces.length) {
            Face newTris[] = new Face[nextt];
            System.arraycopy(this.tris, 0, newTris, 0, nextt);
            this.tris = newTris;
        }

        this.nodes.updateNormals();

        setShowing(true);
    }

    /** Combine a material index (0...255) with a light mode
     *  to produce a face flag that can be passed to the Mesh(name, mats, nodes,
     *  uvs, faces) constructor.
     */
    public static int buildFaceFlag(int mat, int light) {
        // Example: material 3 with light mode 2 gives 3 | 512 = 515; a material index above 255
        // would spill into the light bits.
        return mat | (light << 8);
    }

    /** Given a face flag, returns the material index (0...255) */
    public static int getMaterialFromFlag(int flag) {
        // Example: 515 & 255 = 3.
        return flag & 255;
    }

    /** Given a face flag, returns the light mode */
    public static int getLightFromFlag(int flag) {
        // Example: (515 >> 8) & 255 = 2.
        return (flag >> 8) & 255;
    }

    public void setName(String s) {
        name = s;
    }

    /** Whether this prototype should be drawn. */
    public void setShowing(boolean showing) {
        // Only a real change marks the scene as changed.
        if (this.showing != showing) {
            this.showing = showing;
            world.sceneChanged = true;
        }
    }

    /** Whether this prototype should be drawn. */
    public boolean getShowing() {
        return showing;
    }

    /** Whether this prototype should be drawn, and what alpha value to 
     *  use if it should be drawn.
     */
    public void setAlpha(float alpha) {
        // Rounds to the nearest step: 0.5 becomes (int)(0.5 + 127.5) = 128, and 1.0 becomes 255.
        this.alpha = (int)(0.5f + 255.0f * alpha);
        // An alpha of zero or less also hides the mesh.
        setShowing(alpha > 0);
    }

    public int getAlpha() {
        return alpha;
    }

    public boolean hasAlpha() {
        return alpha != 255;
    }

    public int getObjectType() {
        return objectType;
    }

    public VertexList getNodes() {
        return nodes;
    }

    /**
     * Recomputes the quad edges from size and control point, for example width 10 with cx 0.25
     * gives left -2.5 and right 7.5.
     */
    private void updateGeometry() {
        left   = -width * cx;
        right  = width * (1 - cx);
        top    = -height * cy;
        bottom = height * (1 - cy);
        
        // buildQuad calls this before it creates the faces, so the texture repeat is only written
        // once faces exist.
        if (tris[0] != null) {
            // Through the first two faces this sets u to repeatX on the node 1 and node 3 corners
            // and v to repeatY on the node 0 and node 1 corners, matching the layout built in
            // buildQuad.
            tris[1].v[0].u = tris[1].v[2].u = repeatX;
            tris[0].v[0].v = tris[0].v[2].v = repeatY;
        }

        // Only walls keep their corners in local x and y here; billboards and shadows get world
        // corners from updateNodes each frame.
        if (objectType == WALL) {
            Node nodes[] = this.nodes.nodes;
            nodes[0].xyz.x = nodes[2].xyz.x =  left;
            nodes[1].xyz.x = nodes[3].xyz.x =  right;
            nodes[0].xyz.y = nodes[1].xyz.y =  top;
            nodes[2].xyz.y = nodes[3].xyz.y =  bottom;
        }

        world.setDirty();
    }

    /** Set the local width of this object. */
    public void setWidth(float w) {
        width = w;
        updateGeometry();
    }

    /** Set the local height of this object. */
    public void setHeight(float h) {
        height = h;
        updateGeometry();
    }

    /** Set the local X coord of this objects control point. */
    public void setCx(float x) {
        cx = x;
        updateGeometry();
    }

    /** Set the local Y coord of this objects control point. */
    public void setCy(float y) {
        cy = y;
        updateGeometry();
    }

    public void setRepeatX(float x) {
        repeatX = x;
        updateGeometry();
    }

    public void setRepeatY(float y) {
        repeatY = y;
        updateGeometry();
    }
    
    /** Return the local width of this object. */
    public float getWidth() {
        return width;
    }

    /** Return the local height of this object. */
    public float getHeight() {
        return height;
    }

    /** Return the local X coord of this objects control point. */
    public float getCx() {
        return cx;
    }

    /** Return the local Y coord of this objects control point. */
    public float getCy() {
        return cy;
    }

    public float getRepeatX() {
        return repeatX;
    }

    public float getRepeatY() {
        return repeatY;
    }
    
    public void setAttach(Mesh attachObject) {
        this.attachObject = attachObject;
        // Stores the target's name too, so the attachment can be written out by encode.
        attachName = attachObject == null ? null : attachObject.toString();
        world.setDirty(true);
    }

    /** Attach this object to the object with the given name. */
    public void setAttach(String attachName) {
        attachObject = null;
        // An empty name is treated the same as no attachment.
        if (attachName != null && attachName.equals(""))
            attachName = null;
        this.attachName = attachName;
        world.setDirty(true);
    }

    /** Return this objects attachment. */
    public Mesh getAttach() {
        // The object is found by name on first use and cached; if findMesh finds nothing, the
        // lookup is tried again on the next call.
        if (attachObject != null)
            return attachObject;
        if (attachName == null)
            return null;
        attachObject = world.findMesh(attachName);
        return attachObject;
    }

    public String getAttachName() {
        return attachName;
    }

    /** Set this objects position. */
    public void setPosition(Vector3 position) {
        // The caller's vector is stored as given, so later changes to it move the mesh.
        this.position = position;
        // A hidden mesh only marks the world as changed instead of dirtying it for redraw.
        if (showing)
            world.setDirty(true);
        else
            world.markChanged();
    }

    /** Return this objects position. */
    public Vector3 getPosition() {
        return position;
    }

    /** Set this objects orientation. */
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        if (showing)
            world.setDirty(true);
        else
            world.markChanged();
    }

    /** Return this objects orientation. */
    public Orientation getOrientation() {
        return orientation;
    }

    public Vector3 getWorldPosition() {
        // An attached mesh's position is local to the mesh it is attached to.
        if (getAttach() == null)
            return position;
        return attachObject.toWorld(position);
    }

    public Vector3 toWorld(Vector3 local) {
        // Re-entry means an attachment cycle reached this mesh again; null tells the caller to
        // treat it as having no position.
        if (resolvingWorldPosition) {
            return null;
        }
        resolvingWorldPosition = true;
        Vector3 pos = getWorldPosition();
        resolvingWorldPosition = false;
        // With no local point the mesh's world position is returned, which is how getWorldPosition
        // of a child gets its parent's origin.
        if (local == null)
            return pos;
        Orientation orient = getWorldOrientation();
        // Without an orientation only a translation applies, and with neither the point is already
        // in world terms.
        if (orient == null) {
            if (pos == null)
                return local;
            Vector3 global = new Vector3(pos);
            global.add(local);
            return global;
        }
        else {
            Vector3 global = new Vector3();
            if (pos == null)
                orient.preMultiply(local, global);
            else
                orient.objTransform(local, pos, global);
            return global;
        }
    }

    public Vector3 toLocal(Vector3 global) {
        // Same cycle guard as toWorld, and the same null cases in reverse: a null global point
        // returns the world position, and missing parts of the transform are skipped.
        if (resolvingWorldPosition) {
            return null;
        }
        resolvingWorldPosition = true;
        Vector3 pos = getWorldPosition();
        resolvingWorldPosition = false;
        if (global == null)
            return pos;
        Orientation orient = getWorldOrientation();
        if (orient == null) {
            if (pos == null)
                return global;
            Vector3 local = new Vector3(global);
            local.subtract(pos);
            return local;
        }
        else {
            Vector3 local = new Vector3();
            if (pos == null)
                orient.postMultiply(global, local);
            else
                orient.eyeTransform(global, pos, local);
            return local;
        }
    }

    /** Return this objects world orientation. */
    public Orientation getWorldOrientation() {
        if (getAttach() == null)
            return orientation;

        // A cycle of attachments returns null here, which the caller then treats as having no
        // parent orientation.
        if (resolvingWorldOrientation)
            return null;
        resolvingWorldOrientation = true;
        Orientation aorient = attachObject.getWorldOrientation();
        resolvingWorldOrientation = false;
        // When only one side has an orientation it is used alone, so no composition is built.
        if (aorient == null)
            return orientation;
        if (orientation == null)
            return aorient;

        Orientation combined = new Orientation();
        // The parent's world orientation is combined with this mesh's local one into a new object,
        // leaving both inputs unchanged.
        combined.compose(aorient, orientation);

        return combined;
    }

    public void setMaterial(int index, Material m) {
        // Faces are matched by identity to the old material, so every face using it switches to
        // the new one.
        Material old = mats[index];
        mats[index] = m;
        for (int i = 0; i < tris.length; i++) {
            if (tris[i].material == old)
                tris[i].material = m;
        }
        world.setDirty();
    }

    public Material getMaterial(int index) {
        return mats[index];
    }

    public int getMaterialCount() {
        return mats.length;
    }

    /** Scans the users triangle list and rebuilds the materials[] list based on
     *  what is reachable in the triangle list.
     */
    public void updateMaterials() {
        int usagecount[] = new int[100];
        int lastcnt = -1;

        Vector newmats = new Vector(mats.length * 2);

        Material last = null;
        boolean found = false;

        // Collects the distinct materials in order of first use, for example faces using A, A, B,
        // A give A then B; materials no face uses are dropped.
        for (int i = 0; i < tris.length; i++) {
            Material m = tris[i].material;
            // A run of faces with the same material is skipped after its first face.
            if (m != last) {
                found = false;
                for (int j = 0; j < newmats.size(); j++) {
                    if (found = (m == newmats.elementAt(j)))
                        break;
                }
                if (!found) {
                    last = m;
                    newmats.addElement(m);
                }
            }
        }
        mats = new Material[newmats.size()];
        materialTable = new Material[mats.length];
        for (int i = 0; i < newmats.size(); i++) {
            materialTable[i] = mats[i] = (Material)newmats.elementAt(i);
        }

        world.setDirty();
    }

    public boolean isMaterialAssigned(int nmat) {
        // An index outside the material array gives false instead of throwing.
        if (nmat >= 0 && nmat < mats.length) {
            Material m = mats[nmat];
            for (int j = 0; j < tris.length; j++) {
                if (m == tris[j].material)
                    return true;
            }
        }
        return false;
    }

    public static String toName(String texname) {
        // Strips the last extension: "rock.tex" gives "rock", "a.b.c" gives "a.b", and a name
        // without a dot is returned unchanged.
        int dot = texname.lastIndexOf('.');
        if (dot == -1)
            return texname;
        else
            return texname.substring(0, dot);
    }
    
    /** Use the given dimensions to construct a textured rectangle
     *  at the given position, with its control point at (cx, cy)
     *  as fractions of the width and height.
     */
    private void buildQuad(Vector3 position, float width, float height,
                           float cx, float cy, Material material, boolean twosided)
    {
        // The quad takes its name from its single material.
        name = toName(material.toString());
        mats = new Material[1];
        mats[0] = material;

        nodes = new VertexList(this.world, 4);
        FaceVertex fv[] = new FaceVertex[twosided ? 8 : 4];
        int nextfv = 0;
        tris = new Face[twosided ? 4 : 2];
        // Size, position and control point must be stored before updateGeometry, which reads them.
        this.position = position;
        this.width = width;
        this.height = height;
        this.cx = cx;
        this.cy = cy;

        // Four corner nodes start at the origin; updateGeometry or updateNodes moves them.
        for (int i = 0; i < 4; i++) {
            nodes.pushBack(new Vector3());
        }
        updateGeometry();

        int light = Face.LIGHT_NONE;
        if (objectType == SHADOW)
            light = Face.LIGHT_SHADOW;

        // Corner layout: node 0 top-left, node 1 top-right, node 2 bottom-left, node 3
        // bottom-right; the top row carries v = repeatY and the right column u = repeatX.
        fv[nextfv++] = new FaceVertex(nodes, 0, 0, repeatY);
        fv[nextfv++] = new FaceVertex(nodes, 1, repeatX, repeatY);
        fv[nextfv++] = new FaceVertex(nodes, 2, 0, 0);
        fv[nextfv++] = new FaceVertex(nodes, 3, repeatX, 0);

        // Two faces cover the quad, both sharing the diagonal between nodes 1 and 2.
        tris[0] = new Face(fv, 0, 2, 1, mats[0], light, this);
        tris[1] = new Face(fv, 1, 2, 3, mats[0], light, this);

        if (twosided) {
            // The back side reuses the same four nodes with u mirrored, so the texture reads the
            // same way from behind.
            fv[nextfv++] = new FaceVertex(nodes, 0, repeatX, repeatY);
            fv[nextfv++] = new FaceVertex(nodes, 1, 0, repeatY);
            fv[nextfv++] = new FaceVertex(nodes, 2, repeatX, 0);
            fv[nextfv++] = new FaceVertex(nodes, 3, 0, 0);

            // Back faces list their corners in the opposite turning order to the front faces.
            tris[2] = new Face(fv, 6, 4, 5, mats[0], light, this);
            tris[3] = new Face(fv, 6, 5, 7, mats[0], light, this);
        }

        if (objectType == SHADOW) {
            for (int i = 0; i < tris.length; i++) {
                // Shadow faces are marked visible regardless of facing.
                tris[i].forceVisible = true;
            }
        }
        
        nodes.updateNormals();
    }

    /** Return the name of this prototype object. */
    public String toString() {
        return name;
    }

    //////////////////////////////////////////////////////////////
    //  Indexed Format Handling.
    //////////////////////////////////////////////////////////////

    /** Returns the step size for dequantizing an N-bit number. */
    static float bitScale(int nbits) {
        // The step between adjacent codes in an N-bit range, for example 8 bits gives 1/255; zero
        // bits gives 0, so dequantize then returns lo.
        return (nbits > 0) ? 1 / (float)((1 << nbits) - 1) : 0;
    }

    /** Returns the dequantized value of b that was stored in N bits and
     *  scaled to [lo...hi] range.
     */
    static float dequantize(int b, float lo, float hi, float scale) {
        // Example: with lo -1, hi 1 and scale 1/255, code 255 gives 1 and code 0 gives -1.
        return lo + (hi - lo) * b * scale;
    }

    /** Clamps f to [min..max] range, and converts to a 24-bit index. */
    static int quantize(float f, float min, float max) {
        // The range checks come first, so equal min and max return 0 before the division could
        // divide by zero.
        if (f <= min)
            return 0;
        if (f >= max)
            return 0x00ffffff;

        float fq = (f - min) / (max - min);

        // Example: a value half way through the range gives (int)(0.5 + 0.5 * 16777215) = 8388608.
        return ((int)(0.5 + fq * 0x00ffffff)) & 0x00ffffff;
    }

    /** Returns the number of bits required to hold n items by scaling powers of 2
     *  until the next power is larger than the given count.
     */
    static int bitsFor(int n) {
        // Smallest i with 2^i greater than n, so n itself fits in i bits: 0 gives 0, 1 gives 1, 5
        // gives 3 and 8 gives 4; the answer is capped at 24.
        int i, j;

        j = 1;
        for (i = 0; i < 24; i++) {
            if (j > n)
                return i;
            j <<= 1;
        }
        return 24;
    }

    private int inBits = 0, nInBits = 0;
    private InputStream inStream;

    /**
     * Reads n bits least significant bit first, appending each new byte above the bits still
     * pending; bytes 0xAB then two reads of 4 bits give 0xB then 0xA.
     */
    private int readBits(int n) throws IOException {
        if (n == 0 || inStream == null)
            return 0;
        while (nInBits < n) {
            int ch = inStream.read();
            // At end of stream the stream is dropped, and this and every later call return 0.
            if (ch == -1) {
                inStream = null;
                return 0;
            }
            inBits |= ch << nInBits;
            nInBits += 8;
        }
        int retval = inBits & ((1 << n) - 1);
        inBits >>>= n;
        nInBits -= n;

        return retval;
    }

    /** Read a named mesh.
     */
    private void loadMesh(ModelArchive ma, String filename)
        throws IOException
    {
        // The index is read as text tokens with double-quoted strings; the header gives the
        // material, vertex and face counts, then the material names, then the name of the binary
        // geometry file.
        StreamTokenizer st = new StreamTokenizer(ma.getStream(filename));

        st.eolIsSignificant(false);
        st.quoteChar('\"');

        int nmat = ModelArchive.nextInt(st);
        mats = new Material[nmat];
        int nvert = ModelArchive.nextInt(st);
        nodes = new VertexList(world, nvert);
        FaceVertex fv[] = new FaceVertex[nvert];
        int nextfv = 0;
        tris = new Face[ModelArchive.nextInt(st)];

        for (int i = 0; i < nmat; i++) {
            String s = ModelArchive.nextString(st);
            mats[i] = ma.findMaterial(s);
        }

        String geomFilename = ModelArchive.nextString(st);
        inStream = ma.getStream(geomFilename);
        if (inStream == null)
            throw new IOException("No geometry in archive");
        // Optional per-vertex colours come from a file named in the archive properties under this
        // mesh's name plus ".rgbFile", three bytes per vertex.
        InputStream colorStream = null;
        if (ma.properties != null) {
            String colorFilename = ma.properties.getProperty(name + ".rgbFile");
            if (colorFilename != null)
                colorStream = ma.getStream(colorFilename);
        }
        int nextt = 0;

        boolean reusesNodes = false;

        // Each pass reads one section keyed by its first token; any token not handled below ends
        // parsing.
        for (;;) {
            String aop = ModelArchive.nextString(st);
            // "W" is a vertex block whose vertices can reuse nodes of the previous triangle; "V"
            // is a plain vertex block.
            reusesNodes = aop.equals("W");
            if (aop.equals("V") || reusesNodes) {
                int vcnt = ModelArchive.nextInt(st);

                // Five (min, max, bits) triples follow, for x, y, z, u and v in that order.
                float min[] = new float[5], max[] = new float[5];
                int nb[] = new int[5];
                float scale[] = new float[5];

                for (int i = 0; i < 5; i++) {
                    min[i] = ModelArchive.nextFloat(st);
                    max[i] = ModelArchive.nextFloat(st);
                    nb[i] = ModelArchive.nextInt(st);
                    scale[i] = bitScale(nb[i]);
                }
                if (nb[3] > 0 || nb[4] > 0) {
                    noUV = false;
                }

                int b;
                // The last quantized position starts impossible in each block, so the first vertex
                // of a block always gets a node.
                int xlast = -1, ylast = -1, zlast = -1;
                int lastv = -1;

                for (int i = 0; i < vcnt; i++) {
                    // In a reuse block each vertex starts with a 2-bit code; nonzero means no
                    // position bits follow.
                    b = reusesNodes ? readBits(2) : 0;
                    int rx = 0, ry = 0, rz = 0;
                    if (b == 0) {
                        rx = readBits(nb[0]);
                        ry = readBits(nb[1]);
                        rz = readBits(nb[2]);
                    }
                    int ru = readBits(nb[3]);
                    int rv = readBits(nb[4]);
                    
                    if (b != 0) {
                        //  Reuse the node of a vertex from the previous triangle.
                        lastv = fv[(nextfv / 3) * 3 - b].nodeIndex;
                    }
                    else {
                        // In a plain block a vertex whose quantized position equals the previous
                        // one shares that node instead of adding a duplicate.
                        if (!reusesNodes
                            && rx == xlast && ry == ylast && rz == zlast)
                        {}
                        else {
                            float x = dequantize(rx, min[0], max[0], scale[0]),
                                y = dequantize(ry, min[1], max[1], scale[1]),
                                z = dequantize(rz, min[2], max[2], scale[2]);
                            Vector3 xyz = new Vector3(x, y, z);
                            lastv = nodes.pushBack(xyz);
                            xlast = rx; ylast = ry; zlast = rz;
                        }
                    }
                    // v is stored flipped, so the value kept is 1 minus the decoded one; encode
                    // flips it back before quantizing.
                    float u = dequantize(ru, min[3], max[3], scale[3]),
                        v = 1.0f - dequantize(rv, min[4], max[4], scale[4]);
                    FaceVertex theFV = new FaceVertex(nodes, lastv, u, v);

                    if (colorStream != null) {
                        theFV.color = new Vector3();
                        theFV.color.x = colorStream.read();
                        theFV.color.y = colorStream.read();
                        theFV.color.z = colorStream.read();
                    }

                    // Both bit-width records start equal to the block's widths; encode reads
                    // loadedBits to choose widths, and storedBits is compared to decide whether a
                    // reload is needed.
                    fv[nextfv++] = theFV;
                    theFV.loadedBits = new int[5];
                    theFV.storedBits = new int[5];
                    System.arraycopy(nb, 0, theFV.loadedBits, 0, 5);
                    System.arraycopy(nb, 0, theFV.storedBits, 0, 5);
                }
            }
            else if (aop.startsWith("F")) {
                // A face section gives the face count, a base added to each index, the index width
                // in bits and the material index.
                int fcnt = ModelArchive.nextInt(st);
                int base = ModelArchive.nextInt(st);
                int fbits = ModelArchive.nextInt(st);
                int matsub = ModelArchive.nextInt(st);

                // With zero index bits no indices are read and faces take consecutive triples
                // 0,1,2 then 3,4,5 and so on from the base.
                int a = 0, b = 1, c = 2;

                if (matsub < 0 || matsub >= mats.length)
                    throw new IOException("Material index out of range");

                for (int i = 0; i < fcnt; i++) {
                    if (fbits > 0) {
                        a = readBits(fbits);
                        b = readBits(fbits);
                        c = readBits(fbits);
                    }
                    // Indices must fall among the vertices already read; the sum is formed as a
                    // long so a huge base cannot wrap round into range.
                    if (!isVertexIndex(base, a, nextfv) || !isVertexIndex(base, b, nextfv)
                        || !isVertexIndex(base, c, nextfv))
                        throw new IOException("Vertex index out of range");
                    if (nextt >= tris.length)
                        throw new IOException("Too many faces");
                    // Faces with implicit indices have their texture coordinates remapped into a
                    // per-face tile of the material.
                    if (fbits == 0) {
                        int w = mats[matsub].width;
                        int h = mats[matsub].height;
                        applyUV(nextt, fv[base + a], w, h);
                        applyUV(nextt, fv[base + b], w, h);
                        applyUV(nextt, fv[base + c], w, h);
                    }

                    // The second letter of the section name picks the light mode; no letter, or an
                    // unknown one, gives LIGHT_NONE.
                    char lc = ' ';
                    if (aop.length() > 1)
                        lc = aop.charAt(1);
                    int lightmode = Face.LIGHT_NONE;
                    if (lc == 'F')
                        lightmode = Face.LIGHT_FLAT;
                    if (lc == 'G')
                        lightmode = Face.LIGHT_GOURAUD;
                    if (lc == 'S')
                        lightmode = Face.LIGHT_SHADOW;
                    if (lc == 'B')
                        lightmode = Face.LIGHT_BLEND;
                    tris[nextt++] = new Face(fv, base + a, base + b, base + c,
                                             mats[matsub], lightmode, this);
                    
                    if (fbits == 0) {
                        a += 3;
                        b += 3;
                        c += 3;
                    }
                }
            }
            else if (aop.startsWith("P")) {
                position = new Vector3();
                position.x = ModelArchive.nextFloat(st);
                position.y = ModelArchive.nextFloat(st);
                position.z = ModelArchive.nextFloat(st);
            }
            else if (aop.startsWith("O")) {
                // The three angles are scaled by the same factor that encode divides by when
                // writing them.
                float a = ModelArchive.nextFloat(st) * 0.017453292f;
                float b = ModelArchive.nextFloat(st) * 0.017453292f;
                float c = ModelArchive.nextFloat(st) * 0.017453292f;
                orientation = new Orientation(a, b, c);
            }
            else if (aop.startsWith("A")) {
                attachName = ModelArchive.nextString(st);
            }
            else
                break;
        }
        nodes.updateNormals();
    }

    /** Whether base + offset refers to one of the first count vertices. */
    private static boolean isVertexIndex(int base, int offset, int count) {
        // Example: base 10 with offset 2 and count 12 gives index 12, which is out of range.
        long index = (long)base + offset;
        return index >= 0 && index < count;
    }

    /** Maps the texture coordinates of a vertex into the tile of face fn,
     *  with 32 tiles per row.
     */
    void applyUV(int fn, FaceVertex fv, int w, int h) {
        // Face n uses column n & 31 and row n >> 5, so face 37 maps into column 5 of row 1 and u
        // becomes (5 + u) / 32.
        int xt = fn & 31, yt = fn >> 5;
        float uscale = 1 / 32.0f, vscale = uscale * w / h;
        fv.u = (xt + fv.u) * uscale;
        // v is flipped within its tile and rows are scaled by the material's width over height.
        fv.v = (yt + (1 - fv.v)) * vscale;
    }

    void getCenterAndExtent(Vector3 center, Vector3 size) {
        if (nodes == null)
            return;
        // center and size are inputs as well as outputs: a nonzero size seeds a box around center
        // that the nodes then extend.
        Vector3 boundingMin = new Vector3(center);
        Vector3 boundingMax = new Vector3(size);
        Vector3 worldPos = null;
        Orientation worldOrient = null;

        // Billboard and shadow nodes are placed in world coordinates by updateNodes, so no further
        // transform is passed for their bounds.
        if (objectType == YSTAMP || objectType == SHADOW) {
            updateNodes();
        }
        else {
            worldPos = getWorldPosition();
            worldOrient = getWorldOrientation();
        }

        if (size.dot(size) == 0)
            getBoundingVolume(boundingMin, boundingMax);
        else {
            // Turns the size into half extents, moves min to center minus half, then sets max to
            // min plus the full size, giving center plus half.
            boundingMax.scale(0.5f);
            boundingMin.subtract(boundingMax);
            boundingMax.scale(2.0f);
            boundingMax.add(boundingMin);
            nodes.getBounds(worldPos, worldOrient, boundingMin, boundingMax);
        }

        // The combined box is written back as size and centre.
        size.set(boundingMax);
        size.subtract(boundingMin);

        center.x = boundingMin.x + size.x * 0.5f;
        center.y = boundingMin.y + size.y * 0.5f;
        center.z = boundingMin.z + size.z * 0.5f;
    }

    /** Compute an axis-aligned bounding box for this entity. */
    public void getBoundingVolume(Vector3 min, Vector3 max) {
        // Starts with an empty box so the first node sets both corners.
        min.set(1.0E29f, 1.0E29f, 1.0E29f);
        max.set(-1.0E29f, -1.0E29f, -1.0E29f);
        nodes.getBounds(getWorldPosition(), getWorldOrientation(), min, max);
    }

    Vector3 tmpDir = new Vector3();
    void updateNodes() {
        if (nodes == null)
            return;
        Node nodes[] = this.nodes.nodes;
        Vector3 wpos = null;
        Orientation worient = null;

        Vector3 worldPosition = getWorldPosition();

        // A shadow lies flat at the world height, with top and bottom offsets running along z
        // instead of y.
        if (objectType == SHADOW) {
            nodes[0].xyz.x = nodes[2].xyz.x = worldPosition.x + left;
            nodes[1].xyz.x = nodes[3].xyz.x = worldPosition.x + right;
            nodes[0].xyz.z = nodes[1].xyz.z = worldPosition.z + top;
            nodes[2].xyz.z = nodes[3].xyz.z = worldPosition.z + bottom;
            nodes[0].xyz.y = nodes[1].xyz.y = nodes[2].xyz.y = nodes[3].xyz.y = worldPosition.y;
        }
        else if (objectType == YSTAMP) {
            //  Turn the quad about the Y axis towards the viewing point.
            float xt = world.at.x - worldPosition.x, zt = world.at.z - worldPosition.z;
            // Horizontal distance from the mesh to the view point; at under 0.001 no facing
            // direction exists, so the nodes and face bounds keep their last values.
            float plen = (float)Math.sqrt(xt * xt + zt * zt);
            if (plen < 0.001f)
                return;
            xt /= plen;
            zt /= plen;
            // Corners are offset along (-zt, xt), at right angles to the view direction; with the
            // view point straight along +x the quad spans z and faces x.
            nodes[0].xyz.x = nodes[2].xyz.x = worldPosition.x - zt * left;
            nodes[0].xyz.z = nodes[2].xyz.z = worldPosition.z + xt * left;
            nodes[1].xyz.x = nodes[3].xyz.x = worldPosition.x - zt * right;
            nodes[1].xyz.z = nodes[3].xyz.z = worldPosition.z + xt * right;
            nodes[0].xyz.y = nodes[1].xyz.y = worldPosition.y + top;
            nodes[2].xyz.y = nodes[3].xyz.y = worldPosition.y + bottom;

            // Flat-lit billboards take one shade from their facing direction, applied to every
            // face.
            if (tris[0].lightMode == Face.LIGHT_FLAT) {
                tmpDir.set(xt, 0, zt);
                float factor = world.computeShade(tmpDir);
                for (int i = 0; i < tris.length; i++)
                    tris[i].lightFactor = factor;
            }
        }
        else {
            wpos = worldPosition;
            worient = getWorldOrientation();
        }

        // Billboard and shadow nodes are already in world space, so they are projected with no
        // transform; other meshes use their world position and orientation.
        this.nodes.projectNodes(wpos, worient);
        for (int i = 0; i < tris.length; i++) {
            tris[i].updateBounds();
        }
    }

    /** Set the light type of all faces with matching material to the given value. */
    public void setLight(int nlight, Material mat) {
        for (int i = 0; i < tris.length; i++) {
            Face f = tris[i];
            // A null material selects every face.
            if (mat == null || f.material == mat)
                f.lightMode = nlight;
        }
        world.setDirty(true);
    }

    /** Sets the light type of a particular triangle. */
    public void setLight(int index, int nlight) {
        tris[index].lightMode = nlight;
        world.setDirty(true);
    }

    /** Returns the light type of a particular triangle. */
    public int getLight(int index) {
        // An empty mesh returns 0 for any index.
        return tris.length == 0 ? 0 : tris[index].lightMode;
    }

    /** Returns the material of a particular triangle. */
    public Material getTriangleMaterial(int index) {
        return tris[index].material;
    }

    /** Sets the material used by a particular triangle, adding it to the
     *  material list if needed.
     */
    public void setTriangleMaterial(int index, Material mat) {
        boolean missing = true;
        for (int i = 0; i < mats.length; i++)
            if (mats[i] == mat) {
                missing = false;
                break;
            }
        if (missing) {
            Material nmats[] = new Material[mats.length + 1];
            System.arraycopy(mats, 0, nmats, 0, mats.length);
            nmats[mats.length] = mat;
            mats = nmats;
        }

        // A negative index only registers the material in the list.
        if (index >= 0)
            tris[index].material = mat;
    }

    void applyTransform() {
        Orientation worient = getWorldOrientation();
        // With no world orientation lighting is computed as is; otherwise face lighting and node
        // normals are transformed by it.
        if (worient == null) {
            for (int i = 0; i < tris.length; i++)
                tris[i].computeLighting();
            nodes.shadeNodes();
        }
        else {
            for (int i = 0; i < tris.length; i++)
                tris[i].transformLighting(worient);
            nodes.transformNormals(worient);
        }
    }

    /** Merge the second item. */
    public void merge(Mesh second) {
        // Both meshes are baked first so their nodes share one coordinate space before the node
        // lists are joined.
        inPlaceTransform();
        second.inPlaceTransform();

        name = name + "+" + second.name;
        nodes.getSize();
        nodes.append(second.nodes);

        Face tmp[] = tris;
        tris = new Face[tmp.length + second.tris.length];
        System.arraycopy(tmp, 0, tris, 0, tmp.length);
        // The second mesh's faces are added by reference, not copied.
        for (int i = 0, j = tmp.length; i < second.tris.length; i++, j++)
            tris[j] = second.tris[i];

        Hashtable hash = new Hashtable();
        for (int i = 0; i < mats.length; i++)
            hash.put(mats[i], "");
        for (int i = 0; i < second.mats.length; i++)
            hash.put(second.mats[i], "");
        // Materials are gathered as hashtable keys to drop duplicates, and the array is rebuilt
        // only if the second mesh brought new ones; the new order follows the hashtable's
        // enumeration.
        if (hash.size() != mats.length) {
            mats = new Material[hash.size()];
            materialTable = new Material[hash.size()];
            int j = 0;
            for (Enumeration i = hash.keys(); i.hasMoreElements(); j++)
                mats[j] = materialTable[j] = (Material)i.nextElement();
        }
        world.setDirty(true);
    }

    /** Apply the world transform to the actual node positions,
     *  and remove it.
     */
    public void inPlaceTransform() {
        Orientation worient = getWorldOrientation();
        Vector3 wpos = getWorldPosition();

        // Nothing is baked unless both a world orientation and a world position exist.
        if (worient == null || wpos == null)
            return;

        // Quads are not baked; they are detached and keep their world position as their own.
        if (objectType != ORDINARY) {
            attachObject = null;
            attachName = null;
            Vector3 wpCopy = new Vector3(wpos);
            position = wpCopy;
            return;
        }

        int nv = nodes.getSize();
        for (int i = 0; i < nv; i++) {
            Node node = nodes.nodes[i];
            // Both the drawn and the actual position become the world point, each as its own new
            // vector.
            Vector3 trns = nodes.transformPoint(wpos, worient, node.actual);
            node.xyz = new Vector3(trns);
            node.actual = new Vector3(trns);

            // Normals are rotated by the orientation only, with no translation.
            worient.preMultiply(node.normal, trns);
            node.normal.set(trns);
        }
        for (int i = 0; i < tris.length; i++) {
            for (int j = 0; j < 3; j++) {
                int b[] = tris[i].v[j].storedBits;
                // Marks positions as now needing full 24-bit precision, so a later encode that
                // writes fewer bits reports that a reload is needed.
                if (b != null)
                    b[0] = b[1] = b[2] = 24;
            }
        }

        // The transform is now in the nodes, so it is cleared to avoid applying it twice.
        orientation = null;
        position = null;
        attachObject = null;
        attachName = null;
    }

    /**
     * Last target passed to emulateAccuracy.
     */
    private int accuracy = 25;
    private long outBits;        //  Bits to write.
    private int nOutBits;       //  Number of waiting bits to write.

    /** Estimate the encoded size in bytes for the given target accuracy. */
    public int emulateAccuracy(int p) {
        accuracy = p;
        // Estimate: three index codes per face plus, per face, the node bits plus 16 more; with
        // 100 faces and 30 node bits this gives (2100 + 4600) / 8 = 837 bytes.
        int nbits = nodes.emulateAccuracy(p);
        int dbits = bitsFor(tris.length);
        int triEncodedSize = tris.length * 3 * dbits;
        int nodeSize = tris.length * (nbits + 8 + 8);
        return (triEncodedSize + nodeSize) / 8;
    }

    /** Add nbits of data from data to the current output stream. */
    private void writeBits(OutputStream os, int data, int nbits)
        throws IOException
    {
        if (os == null || nbits == 0)
            return;
        // Appends above any pending bits in the same least-significant-first order readBits uses;
        // whole bytes are written out and the remainder waits for the next call.
        outBits |= (long)(data << nOutBits);
        for (nOutBits += nbits; nOutBits >= 8; nOutBits -= 8) {
            long b = (outBits & 0xff);
            outBits >>>= 8;
            os.write((int)b);
        }
    }

    private String formatFloat(float f) {
        // Writes five decimal places and trims a zero fraction: 1.5 gives "1.50000", -0.0025 gives
        // "-0.00250" and 3 gives "3".
        int f1k = Math.round(f * 100000);
        StringBuffer s = new StringBuffer();
        if (f1k < 0) {
            f1k = -f1k;
            s.append("-");
        }
        s.append(Integer.toString(f1k / 100000));
        int frac = f1k % 100000;
        if (frac != 0) {
            s.append(".");
            // Leading zeros keep the fraction five digits wide, so 250 becomes "00250".
            if (frac <   10000) s.append(0);
            if (frac <    1000) s.append(0);
            if (frac <     100) s.append(0);
            if (frac <      10) s.append(0);
            s.append(frac);
        }
        return s.toString();
    }
    
    public void setOrigin(Vector3 desired) {
        Vector3 delta = new Vector3();

        Orientation worient = getWorldOrientation();
        if (worient == null)
            worient = new Orientation(0, 0, 0);
        Vector3 wpos = getWorldPosition();
        if (wpos == null)
            wpos = new Vector3(0, 0, 0);

        // The desired point is brought into the mesh's local frame, and that offset is taken off
        // every node.
        worient.eyeTransform(desired, wpos, delta);

        int nv = nodes.getSize();
        for (int i = 0; i < nv; i++) {
            Node node = nodes.nodes[i];
            // Each node gets fresh vectors before the shift, so any other holder of the old vector
            // objects is not changed.
            node.xyz = new Vector3(node.xyz);
            node.actual = new Vector3(node.actual);
            node.xyz.subtract(delta);
            node.actual.subtract(delta);
        }
    }

    public void saveInitialMaterials() {
    }

    public void saveInitial() {
    }

    public void useInitial(boolean blockReset) {
    }

    /** Encodes a mesh into index/binary data formats.  Returns true if the
     *  encoded data differs from what was loaded, so that a reload is needed.
     */
    public boolean encode(OutputStream indexStream, OutputStream binaryStream, String binaryName)
        throws IOException
    {
        int i, j, k;

        boolean reloadRequired = false;

        //  Replace the current position with the actual position.
        for (i = 0; i < nodes.getSize(); i++) {
            Node node = nodes.nodes[i];
            node.xyz.set(node.actual);
        }

        //  Give each distinct FaceVertex one slot in fv[]; its tag will hold
        //  the index of that slot.
        FaceVertex fv[] = new FaceVertex[tris.length * 4];
        Hashtable vhash = new Hashtable();
        int nextv = 0;

        ////////////////////////////////////////////////////////////
        //  PASS 1 : create a table of FaceVertex vectors keyed on their
        //  node.  Each FaceVertex gets a tag value so we can track which
        //  have been included in the fv[] list.

        for (i = 0; i < tris.length; i++) {
            for (j = 0; j < 3; j++) {
                FaceVertex v = tris[i].v[j];
                v.tag = -1;
                // Corners are grouped by the node object they refer to.
                Vector list = (Vector)vhash.get(v.node);
                if (list == null) {
                    list = new Vector(3);
                    list.addElement(v);
                    vhash.put(v.node, list);
                }
                else
                    list.addElement(v);
            }
        }

        ////////////////////////////////////////////////////////////
        //  PASS 2 : look at all FVs of a given node in order to find
        //  which have the same exact value.  Create array of indices
        //  in the final FaceVertex array that each item maps to.

        int end = nodes.getSize();

        // Walking nodes in list order keeps all corners of one node next to each other in fv.
        for (i = 0; i < end; i++) {
            Vector list = (Vector)vhash.get(nodes.nodes[i]);
            if (list == null)
                continue;

            for (Enumeration xfv = list.elements(); xfv.hasMoreElements(); ) {
                FaceVertex v1 = (FaceVertex)xfv.nextElement();
                if (v1.tag != -1)
                    continue;

                int match = -1;
                // Only the run of slots at the end that share this node is searched; a corner with
                // equal u and v reuses that slot.
                for (k = nextv - 1; k >= 0; k--) {
                    FaceVertex v2 = fv[k];
                    if (v2 == null || v1.node != v2.node)
                        break;
                    if (v1.u == v2.u && v1.v == v2.v) {
                        match = k;
                        break;
                    }
                }
                if (match == -1) {
                    // A new node whose position equals the previous slot's node gets an empty slot
                    // first, so the two are not adjacent in the vertex block, where loadMesh would
                    // merge them into one node.
                    if (nextv > 0 && fv[nextv - 1] != null
                        && fv[nextv - 1].node != v1.node)
                    {
                        if (fv[nextv - 1].node.actual.equals(v1.node.actual))
                            fv[nextv++] = null;
                    }
                    match = nextv;
                    fv[match] = v1;
                    nextv++;
                }
                // The tag is this corner's index in the written vertex block, used later for the
                // face indices.
                v1.tag = match;
            }
        }

        ////////////////////////////////////////////////////////////
        //  PASS 3 : pack the materials array to remove unused materials.

        for (i = 0; i < mats.length; i++) {
            // tmpIndex first marks which materials any face uses.
            mats[i].tmpIndex = 0;
        }
        for (i = 0; i < tris.length; i++) {
            tris[i].material.tmpIndex = 1;
        }
        // Used materials are packed to the front of mats in place; the array keeps its length and
        // nmat counts the used ones.
        for (i = j = 0; i < mats.length; i++) {
            if (mats[i].tmpIndex == 1)
                mats[j++] = mats[i];
            mats[i].tmpIndex = 0;
        }
        int nmat = j;
        if (nmat != mats.length)
            reloadRequired = true;

        PrintStream ostream = new PrintStream(indexStream);
        nOutBits = 0;  outBits = 0;
        ostream.println(nmat + " " + nextv + " " + tris.length);
        for (i = 0; i < nmat; i++) {
            ostream.println('"' + mats[i].toString() + '"');
            // tmpIndex now holds each material's written index, which pass 5 writes into each face
            // section.
            mats[i].tmpIndex = i;
        }

        ostream.println('"' + binaryName + '"');

        //  Bits for x, y, z, u and v: the largest resolution the vertices
        //  were loaded with, or the defaults below.
        int bits[] = new int[5];

        bits[0] = bits[1] = bits[2] = -1;
        bits[3] = bits[4] = -1;

        // Each coordinate gets the widest width any written vertex was loaded with.
        for (i = 0; i < nextv; i++) {
            FaceVertex v = fv[i];
            if (v == null || v.loadedBits == null)
                continue;
            for (j = 0; j < 5; j++) {
                if (v.loadedBits[j] > bits[j])
                    bits[j] = v.loadedBits[j];
            }
        }

        // Vertices with no load record fall back to 24 bits for position and 16 for texture
        // coordinates, or 0 for both texture coordinates when the mesh has none.
        if (bits[0] == -1) bits[0] = 24;
        if (bits[1] == -1) bits[1] = 24;
        if (bits[2] == -1) bits[2] = 24;

        if (noUV) {
            bits[3] = bits[4] = 0;
        }
        if (bits[3] == -1) bits[3] = 16;
        if (bits[4] == -1) bits[4] = 16;
        
        ////////////////////////////////////////////////////////////
        //  PASS 4: emit the FaceVertex data remaining in the array.

        Vector3 min = new Vector3(1.0E29f, 1.0E29f, 1.0E29f),
            max = new Vector3(-1.0E29f, -1.0E29f, -1.0E29f);        
        // Position bounds come from the untransformed node positions.
        nodes.getBounds(null, null, min, max);

        Vector3 range = new Vector3(max);
        range.subtract(min);

        // The u and v ranges start at 0 to 1 and only widen, so coordinates inside the unit square
        // keep that range.
        float umin = 0, umax = 1, vmin = 0, vmax = 1;

        for (i = 0; i < nextv; i++) {
            FaceVertex v = fv[i];
            if (v == null)
                continue;

            float u = v.u;
            float vt = 1.0f - v.v;

            umin = Math.min(umin, u);
            umax = Math.max(umax, u);
            vmin = Math.min(vmin, vt);
            vmax = Math.max(vmax, vt);
        }

        // The vertex section header lists the count and, for x, y, z, u and v, the min, max and
        // bit width, in the order loadMesh reads them.
        ostream.print("V " + nextv);
        ostream.print(" " + formatFloat(min.x) + " " + formatFloat(max.x) + " " + bits[0]);
        ostream.print(" " + formatFloat(min.y) + " " + formatFloat(max.y) + " " + bits[1]);
        ostream.print(" " + formatFloat(min.z) + " " + formatFloat(max.z) + " " + bits[2]);
        ostream.print(" " + formatFloat(umin) + " " + formatFloat(umax) + " " + bits[3]);
        ostream.print(" " + formatFloat(vmin) + " " + formatFloat(vmax) + " " + bits[4]);
        ostream.println();

        int rx = 0, ry = 0, rz = 0;
        int ru = 0, rv = 0;

        for (i = 0; i < nextv; i++) {
            FaceVertex v = fv[i];

            // An empty separator slot is written as zero bits in all five fields so the vertex
            // numbering stays aligned.
            if (v == null) {
                for (int kk = 0; kk < 5; kk++)
                    writeBits(binaryStream, 0, bits[kk]);
                continue;
            }
            Vector3 xyz = v.node.xyz;

            // quantize gives 24 bits and the shift keeps the top ones; with 8 bits the middle code
            // 8388608 becomes 128.
            rx = (quantize(xyz.x, min.x, max.x) >> (24 - bits[0]));
            ry = (quantize(xyz.y, min.y, max.y) >> (24 - bits[1]));
            rz = (quantize(xyz.z, min.z, max.z) >> (24 - bits[2]));

            ru = (quantize(v.u, umin, umax) >> (24 - bits[3]));
            rv = (quantize(1 - v.v, vmin, vmax) >> (24 - bits[4]));

            writeBits(binaryStream, rx, bits[0]);
            writeBits(binaryStream, ry, bits[1]);
            writeBits(binaryStream, rz, bits[2]);
            writeBits(binaryStream, ru, bits[3]);
            writeBits(binaryStream, rv, bits[4]);

            // Any width that differs from what a vertex was stored with means the loaded data no
            // longer matches the file.
            if (v.storedBits != null && reloadRequired == false) {
                for (j = 0; j < 5; j++)
                    if (v.storedBits[j] != bits[j])
                        reloadRequired = true;
            }
        }

        ////////////////////////////////////////////////////////////
        //  PASS 5 : write runs of faces per material and light mode.

        int lastMode = -1;      //  Last light mode we encountered.
        // Index width is chosen so the vertex count itself fits, which also covers every tag below
        // it.
        int indexBits = bitsFor(nextv);
        int fcnt = 0;
        for (j = 0; j < nmat; j++) {
            Material mat = mats[j];

            // For each material, faces are written in runs of one light mode; a face of this
            // material with a different mode, or the end of the list, closes the current run.
            for (i = 0; i <= tris.length; i++) {
                if (i == tris.length || (lastMode != -1 && tris[i].lightMode != lastMode
                                         && tris[i].material == mat))
                {
                    if (fcnt > 0) {
                        if (lastMode == Face.LIGHT_FLAT)
                            ostream.print("FF ");
                        else if (lastMode == Face.LIGHT_GOURAUD)
                            ostream.print("FG ");
                        else if (lastMode == Face.LIGHT_SHADOW)
                            ostream.print("FS ");
                        else if (lastMode == Face.LIGHT_BLEND)
                            ostream.print("FB ");
                        else
                            ostream.print("F ");
                        // Each run's header gives the face count, base 0, the index width and the
                        // material's written index.
                        ostream.println(fcnt + " 0 " + indexBits + " " + mat.tmpIndex);
                    }
                    fcnt = 0;
                    if (i == tris.length)
                        break;
                }
                Face f = tris[i];
                if (f.material != mat)
                    continue;
                lastMode = f.lightMode;
                fcnt++;

                int a = f.v[0].tag;
                int b = f.v[1].tag;
                int c = f.v[2].tag;

                writeBits(binaryStream, a, indexBits);
                writeBits(binaryStream, b, indexBits);
                writeBits(binaryStream, c, indexBits);
            }
        }

        // Position and orientation lines are written only when they are not near zero; angles are
        // divided by the factor loadMesh multiplies by.
        if (position != null && position.dot(position) > 0.00001f)
            ostream.println("P " + formatFloat(position.x) + " "
                            + formatFloat(position.y) + " " + formatFloat(position.z));
        if (orientation != null && orientation.angles.dot(orientation.angles) > 0.00001f) {
            ostream.println("O " + formatFloat(orientation.angles.x / 0.017453292f)
                            + " " + formatFloat(orientation.angles.y / 0.017453292f)
                            + " " + formatFloat(orientation.angles.z / 0.017453292f));
        }
        if (attachName != null) {
            ostream.println("A \"" + attachName + '"');
        }

        // Pads the last partial byte with zero bits.
        while (nOutBits > 0) {
            writeBits(binaryStream, 0, 1);
        }

        return reloadRequired;    
    }

    /** Writes this mesh as a VRML Separator node for import
     *  into external tools. */
    public void encodeVRML(PrintStream ostream) throws IOException {
        int i, j, k;

        //  Replace the current position with the actual position.
        for (i = 0; i < nodes.getSize(); i++) {
            Node node = nodes.nodes[i];
            node.xyz.set(node.actual);
        }

        StringBuffer nodeName = new StringBuffer();
        String src = toString();

        // Characters other than letters and digits become underscores so the name is usable as a
        // node name.
        for (i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (Character.isLetterOrDigit(c))
                nodeName.append(c);
            else
                nodeName.append('_');
        }

        Vector3 wp = getWorldPosition();
        if (wp == null)
            wp = new Vector3(0, 0, 0);
        Orientation wo = getWorldOrientation();
        if (wo == null)
            wo = new Orientation(0, 0, 0);

        // The matrix takes the world orientation's rows and the world position, with signs flipped
        // on the z terms; node positions below are written with z negated to match.
        ostream.print("  DEF " + nodeName.toString() + " Separator {\n"
                      + "    MatrixTransform { matrix "
                      + formatFloat(wo.x.x) + " "
                      + formatFloat(wo.x.y) + " "
                      + formatFloat(-wo.x.z) + " "
                      + formatFloat(wp.x) + " "
                      + formatFloat(wo.y.x) + " "
                      + formatFloat(wo.y.y) + " "
                      + formatFloat(-wo.y.z) + " "
                      + formatFloat(wp.y) + " "
                      + formatFloat(-wo.z.x) + " "
                      + formatFloat(-wo.z.y) + " "
                      + formatFloat(wo.z.z) + " "
                      + formatFloat(-wp.z) + " "
                      + "0 0 0 1 }\n");

        FaceVertex fv[] = new FaceVertex[tris.length * 3];
        int nextFV = 0;

        // Each material gets its own coordinate and texture lists, so tags are reset and
        // renumbered per material.
        for (i = 0; i < mats.length; i++) {
            for (int ii = 0; ii < tris.length; ii++)
                for (int jj = 0; jj < 3; jj++)
                    tris[ii].v[jj].tag = -1;

            Material filter = mats[i];
            nextFV = 0;

            for (j = 0; j < tris.length; j++) {
                if (tris[j].material != filter)
                    continue;
                for (k = 0; k < 3; k++) {
                    FaceVertex fvx = tris[j].v[k];
                    if (fvx.tag == -1) {
                        fvx.tag = nextFV;
                        fv[nextFV] = fvx;
                        nextFV++;
                    }
                }
            }

            // A solid-colour material writes its colour from the low, second and third bytes as
            // the three diffuse components and an empty texture; other materials name their
            // texture file.
            if (filter.isSolidColor()) {
                int color = filter.getColor();
                ostream.print("    Material {\n"
                              + "      diffuseColor "
                              + formatFloat(((color & 255) / 255.0f)) + " "
                              + formatFloat((((color >> 8) & 255) / 255.0f)) + " "
                              + formatFloat((((color >> 16) & 255) / 255.0f)) + "\n"
                              + "    }\n");
                ostream.print("    Texture2 {\n"
                              + "    }\n");
            }
            else {
                ostream.print("    Material {\n"
                              + "    }\n");
                ostream.print("    Texture2 {\n"
                              + "      filename \"" + mats[i].toString() + "\"\n"
                              + "    }\n");
            }

            ostream.print("    Coordinate3 { point [\n");
            for (j = 0; j < nextFV; j++) {
                FaceVertex fvx = fv[j];
                ostream.print("      " + formatFloat(fvx.node.xyz.x) + " "
                              + formatFloat(fvx.node.xyz.y) + " "
                              + formatFloat(-fvx.node.xyz.z) + ",\n");
            }
            ostream.print("    ] }\n");
            ostream.print("    TextureCoordinate2 { point [\n");
            for (j = 0; j < nextFV; j++) {
                FaceVertex fvx = fv[j];
                ostream.print("      " + formatFloat(fvx.u) + " "
                              +formatFloat(1 - fvx.v) + ",\n");
            }
            ostream.print("    ] }\n");

            ostream.print("    IndexedFaceSet { coordIndex [\n");
            for (j = 0; j < tris.length; j++) {
                Face f = tris[j];
                if (f.material != filter) continue;
                // Corners are written in the order 0, 2, 1, reversing each face's turning order;
                // both index lists use the same tags.
                ostream.print("      " + f.v[0].tag + ", " + f.v[2].tag
                              + ", " + f.v[1].tag + ", -1,\n");
            }
            ostream.print("    ]\n");
            ostream.print("    textureCoordIndex [\n");
            for (j = 0; j < tris.length; j++) {
                Face f = tris[j];
                if (f.material != filter) continue;
                ostream.print("      " + f.v[0].tag + ", " + f.v[2].tag
                              + ", " + f.v[1].tag + ", -1,\n");
            }
            ostream.print("    ] }\n");                           
        }

        ostream.print("  }\n");
    }

    public void encodeXML(PrintWriter ostream) throws IOException {
        int i, j, k;

        //  Replace the current position with the actual position.
        for (i = 0; i < nodes.getSize(); i++) {
            Node node = nodes.nodes[i];
            node.xyz.set(node.actual);
        }
        // Billboard nodes hold world coordinates after updateNodes, so they are rewritten as the
        // local quad in the x-y plane at z 0.
        if (objectType == YSTAMP) {
            Node nodes[] = this.nodes.nodes;
            nodes[0].xyz.x = nodes[2].xyz.x =  left;
            nodes[1].xyz.x = nodes[3].xyz.x =  right;
            nodes[0].xyz.y = nodes[1].xyz.y =  top;
            nodes[2].xyz.y = nodes[3].xyz.y =  bottom;
            nodes[0].xyz.z = nodes[1].xyz.z = nodes[2].xyz.z = nodes[3].xyz.z = 0;
        }

        ostream.println("<mesh>");

        FaceVertex fv[] = new FaceVertex[tris.length * 3];
        int nextFV = 0;

        for (int ii = 0; ii < tris.length; ii++)
            for (int jj = 0; jj < 3; jj++)
                tris[ii].v[jj].tag = -1;

        nextFV = 0;

        // One vertex list is shared by all groups, numbered in face order.
        for (j = 0; j < tris.length; j++) {
            for (k = 0; k < 3; k++) {
                FaceVertex fvx = tris[j].v[k];
                if (fvx.tag == -1) {
                    fvx.tag = nextFV;
                    fv[nextFV] = fvx;
                    nextFV++;
                }
            }
        }

        ostream.println("<verts>");
        for (j = 0; j < nextFV; j++) {
            FaceVertex fvx = fv[j];
            ostream.println("<v x='" + fvx.node.xyz.x + "' y='"
                            + fvx.node.xyz.y + "' z='" + fvx.node.xyz.z + "' />");
        }
        ostream.println("</verts>");

        ostream.println("<maps>");
        for (j = 0; j < nextFV; j++) {
            FaceVertex fvx = fv[j];
            ostream.println("<m u='" + fvx.u + "' v='" + (1 - fvx.v) + "' />");
        }
        ostream.println("</maps>");

        ostream.println("<faces>");
        for (i = 0; i < mats.length; i++) {
            Material filter = mats[i];
            // Groups are labelled with each material's tmpIndex as it currently stands.
            ostream.println("<group material='mat" + filter.tmpIndex + "'>");

            for (j = 0; j < tris.length; j++) {
                Face f = tris[j];
                if (f.material != filter) continue;
                ostream.println("<f v1='" + f.v[0].tag + "' v2='"
                                + f.v[1].tag + "' v3='" + f.v[2].tag + "' />");
            }
            ostream.println("</group>");
        }
        ostream.println("</faces>");

        ostream.println("</mesh>");
    }

    /**
     * Compares face by face in array order, so the same geometry with faces in another order does
     * not count as the same; positions, texture coordinates and loaded bit widths must all match
     * exactly.
     */
    public boolean sameData(Mesh other) {
        int nt = tris.length;
        if (nt != other.tris.length)
            return false;
        for (int i = 0; i < nt; i++) {
            Face face1 = tris[i];
            Face face2 = other.tris[i];
            for (int j = 0; j < 3; j++) {
                FaceVertex fv1 = face1.v[j];
                FaceVertex fv2 = face2.v[j];
                Vector3 node1 = fv1.node.actual, node2 = fv2.node.actual;
                if (node1.x != node2.x || node1.y != node2.y || node1.z != node2.z)
                    return false;
                if (fv1.u != fv2.u || fv1.v != fv2.v)
                    return false;
                if ((fv1.loadedBits == null) != (fv2.loadedBits == null))
                    return false;
                if (fv1.loadedBits != null) {
                    for (int k = 0; k < 5; k++)
                        if (fv1.loadedBits[k] != fv2.loadedBits[k])
                            return false;
                }
            }
        }
        return true;
    }
}
