package com.brivorio.hyperspace;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The viewer's shared state and software renderer.  It holds the scene of a model archive (its
 * meshes, hotspot lists and behaviors) and the view onto it, and draws the meshes into a pixel
 * buffer: the nodes are projected, the faces depth sorted, and each face's material draws it
 * against a depth buffer.  A toolbar, if there is one, takes the rows below the view.
 */
public final class AppContext {
    /** The component the viewer is shown in, which images are made with; null when the
     *  viewer is not embedded in one.
     */
    public static Component parent;

    /** The size of the view in pixels. */
    public int width, height;
    public int viewWidth, viewHeight;

    /** The pixel buffer: the rows of the view, then those of the toolbar. */
    public int pixels[];
    public int pixelWidth;
    public int toolbarTop;

    /** The eye depth of the opaque face drawn at each pixel of the view. */
    float depth[];

    /** The toolbar, which also shows and sets the zoom; null without one. */
    public ToolBar toolbar;

    /** The view: angles in degrees, the screen position of its centre, its scale. */
    public float viewTheta, viewPhi, viewRoll;
    public float viewCx, viewCy, viewScale;

    /** The eye, and the turn from world to eye coordinates. */
    public Vector3 viewPosition = new Vector3();
    public Orientation viewOrientation = new Orientation(0, 0, 0);

    /** The viewing point, the eye, which stamps turn towards. */
    public Vector3 at = viewPosition;

    /** The projection: a point at eye x, y, z is drawn at
     *  centerX + width * zoom * x / z, centerY - width * zoom * y / z.
     */
    public float zoom, centerX, centerY;

    /** The view asked for. */
    public Camera desiredView = new Camera();

    public Vector objects = new Vector();       // Mesh
    public Vector behaviors = new Vector();     // Behavior
    public Vector hotLists = new Vector();      // HotSpotSet

    /** 0 while the archive is sealed, 1 for an unsealed local file, 2 for an archive from
     *  elsewhere whose seal is missing or wrong: that one is not shown.
     */
    public int sealStatus;

    public boolean sceneChanged, hotSpotsChanged, needsDepthSort;
    private boolean dirty = true;

    private Properties properties;
    private Material background;
    private Vector3 center = new Vector3();
    private float eyeDistance, ambient;
    private float minTheta, maxTheta, minPhi, maxPhi, minFOV, maxFOV;
    private boolean showBack;
    private float rateX, rateY, rateTheta, ratePhi;
    private long lastFrame;
    private int lastX, lastY;
    private MemoryImageSource source;
    private Image image;

    /** The direction light comes from, in world coordinates. */
    private static final Vector3 light = new Vector3(-0.3f, 0.5f, 0.8f);
    static {
        light.normal();
    }

    /** Faces in drawing order: opaque ones, forced ones, then the others farthest first. */
    private static final Comparator farthestFirst = new Comparator() {
        public int compare(Object a, Object b) {
            float da = ((Face)a).sortDepth, db = ((Face)b).sortDepth;
            return da > db ? -1 : da < db ? 1 : 0;
        }
    };

    /** Create a viewer with a view of the given size in pixels. */
    public AppContext(int width, int height) {
        this.width = viewWidth = pixelWidth = width;
        this.height = viewHeight = toolbarTop = height;
        pixels = new int[width * height];
        depth = new float[width * height];
        readProperties();
        reset(false);
    }

    /** Show the objects, hotspot lists and behaviors that an archive has created, from the
     *  view its properties give, and run its ON-INIT handlers.
     */
    public synchronized void load(ModelArchive archive) {
        properties = archive.properties;
        objects = archive.objects;
        hotLists = archive.hotlists;
        behaviors = new Vector();
        for (Enumeration i = hotLists.elements(); i.hasMoreElements(); ) {
            Enumeration items = ((HotSpotSet)i.nextElement()).hotItems.elements();
            while (items.hasMoreElements()) {
                Object o = items.nextElement();
                if (o instanceof Behavior) {
                    ((Behavior)o).scene = this;
                    behaviors.addElement(o);
                }
            }
        }
        readProperties();

        //  The view turns about the centre of the scene, at the given number of its radii.
        Vector3 size = new Vector3();
        center.set(0, 0, 0);
        for (Enumeration i = objects.elements(); i.hasMoreElements(); )
            ((Mesh)i.nextElement()).getCenterAndExtent(center, size);
        eyeDistance = number("distance") * 0.5f * (float)Math.sqrt(size.dot(size));

        if (parent != null && ComponentUtils.includeToolbar
            && !"true".equals(ModelArchive.fetchProperty(properties, "notoolbar")))
            attachToolbar(archive);
        reset(false);
        for (Enumeration i = hotLists.elements(); i.hasMoreElements(); )
            ((HotSpotSet)i.nextElement()).onInit();
    }

    private float number(String name) {
        return Float.valueOf(ModelArchive.fetchProperty(properties, name)).floatValue();
    }

    private void readProperties() {
        ambient = number("ambient");
        minTheta = number("minTheta");
        maxTheta = number("maxTheta");
        minPhi = number("minPhi");
        maxPhi = number("maxPhi");
        minFOV = number("minFOV");
        maxFOV = number("maxFOV");
        showBack = "true".equals(ModelArchive.fetchProperty(properties, "back"));
    }

    private void attachToolbar(ModelArchive archive) {
        ToolBar tools = new ToolBar(archive.url, ModelArchive.fetchProperty(properties, "tools"),
                                    archive, parent);
        if (tools.pixelsDown == null)
            return;
        pixels = new int[pixelWidth * (height + tools.height)];
        source = null;
        toolbar = tools;
        tools.attach(this);
    }

    /** Read a file from beside the given class, or else from the base URL. */
    public static byte[] getResource(Class c, URL base, String name)
        throws IOException
    {
        InputStream in = (c == null ? AppContext.class : c).getResourceAsStream(name);
        if (in == null)
            in = new URL(base, name).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buf[] = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) != -1; )
                out.write(buf, 0, n);
        }
        finally {
            in.close();
        }
        return out.toByteArray();
    }

    /** The projection scale that shows the given field of view (degrees) across the width. */
    public static float fovToScale(float fov) {
        return (float)(0.5 / Math.tan(Math.toRadians(fov) / 2));
    }

    public static float scaleToFov(float scale) {
        return (float)Math.toDegrees(2 * Math.atan(0.5 / scale));
    }

    /** The toolbar's zoom for a field of view: 0 fully zoomed in, 1 fully out. */
    public float fovToZoom(float fov) {
        if (maxFOV <= minFOV)
            return 1;
        return Math.max(0, Math.min(1, (fov - minFOV) / (maxFOV - minFOV)));
    }

    /** Zoom to the toolbar's value, 1 fully zoomed out and 0 fully in. */
    public void applyZoom(float zoom, boolean sendCollab) {
        desiredView.desired_scale = fovToScale(minFOV + zoom * (maxFOV - minFOV));
        setDirty();
    }

    /** Move the view on while a toolbar button is held: panning x and y, turning theta and
     *  phi, each from -1 to 1.
     */
    public void setRate(float x, float y, float theta, float phi) {
        rateX = x;
        rateY = y;
        rateTheta = theta;
        ratePhi = phi;
        lastFrame = currentTimeMillis();
        setDirty();
    }

    /** Stop the behaviors and run the RESET handlers, before the view is reset. */
    public synchronized void prepareReset() {
        for (Enumeration i = behaviors.elements(); i.hasMoreElements(); )
            ((Behavior)i.nextElement()).stop();
        for (Enumeration i = hotLists.elements(); i.hasMoreElements(); )
            ((HotSpotSet)i.nextElement()).onReset();
        hotSpotsChanged = true;
    }

    /** Return to the initial view, and the toolbar to its initial mode if asked to. */
    public synchronized void reset(boolean resetToolbar) {
        if (resetToolbar && toolbar != null)
            toolbar.reset();
        desiredView.desired_theta = number("itheta");
        desiredView.desired_phi = number("iphi");
        viewRoll = number("ipsi");
        desiredView.desired_cx = viewWidth * (0.5f + number("icx"));
        desiredView.desired_cy = viewHeight * (0.5f + number("icy"));
        desiredView.desired_scale = fovToScale(maxFOV);
        if (toolbar != null)
            toolbar.setZoom(fovToZoom(maxFOV));
        rateX = rateY = rateTheta = ratePhi = 0;
        updateView(0);
        setDirty();
    }

    /** Move the view to the one asked for, within the limits the archive gives. */
    private void updateView(long now) {
        float dt = (now - lastFrame) / 1000.0f;
        lastFrame = now;
        //  A held button pans half the view or turns 90 degrees a second.
        if (rateX != 0 || rateY != 0 || rateTheta != 0 || ratePhi != 0) {
            desiredView.desired_cx += rateX * dt * viewWidth / 2;
            desiredView.desired_cy += rateY * dt * viewHeight / 2;
            desiredView.desired_theta += rateTheta * dt * 90;
            desiredView.desired_phi += ratePhi * dt * 90;
        }
        desiredView.desired_phi = Math.max(minPhi, Math.min(maxPhi, desiredView.desired_phi));
        if (minTheta < maxTheta)
            desiredView.desired_theta = Math.max(minTheta, Math.min(maxTheta, desiredView.desired_theta));
        desiredView.desired_scale = Math.max(fovToScale(maxFOV), Math.min(fovToScale(minFOV), desiredView.desired_scale));

        viewTheta = desiredView.desired_theta;
        viewPhi = desiredView.desired_phi;
        viewCx = desiredView.desired_cx;
        viewCy = desiredView.desired_cy;
        viewScale = desiredView.desired_scale;
        viewOrientation.setAngles((float)Math.toRadians(viewTheta), (float)Math.toRadians(viewPhi),
                                  (float)Math.toRadians(viewRoll));
        viewPosition.set(viewOrientation.z);
        viewPosition.scale(-eyeDistance);
        viewPosition.add(center);
        centerX = viewCx;
        centerY = viewCy;
        zoom = viewScale;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** The light on a surface of the given unit normal: the ambient part, and the rest as the
     *  surface faces the light.
     */
    public float computeShade(Vector3 normal) {
        float d = normal.dot(light);
        return d > 0 ? ambient + (1 - ambient) * d : ambient;
    }

    public Mesh findMesh(String name) {
        for (Enumeration i = objects.elements(); i.hasMoreElements(); ) {
            Mesh mesh = (Mesh)i.nextElement();
            if (name.equalsIgnoreCase(mesh.toString()))
                return mesh;
        }
        return null;
    }

    /** Return where a world point is drawn: screen x, y and eye depth. */
    public Vector3 project(Vector3 p) {
        Vector3 eye = new Vector3();
        viewOrientation.eyeTransform(p, viewPosition, eye);
        float wh = width * zoom;
        return new Vector3(centerX + wh * eye.x / eye.z, centerY - wh * eye.y / eye.z, eye.z);
    }

    /** Return the world point drawn at a pixel of the view, or null where no opaque face is. */
    public Vector3 pick(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return null;
        float z = depth[x + y * pixelWidth];
        if (z == Float.MAX_VALUE)
            return null;
        float wh = width * zoom;
        Vector3 eye = new Vector3((x + 0.5f - centerX) * z / wh, (centerY - y - 0.5f) * z / wh, z);
        Vector3 world = new Vector3();
        viewOrientation.objTransform(eye, viewPosition, world);
        return world;
    }

    /** The picture must be drawn again. */
    public void setDirty() {
        dirty = true;
    }

    /** The picture must be drawn again, and the scene has changed if changed is set. */
    public void setDirty(boolean changed) {
        dirty = true;
        if (changed)
            sceneChanged = true;
    }

    /** The scene has changed where it is not shown. */
    public void markChanged() {
        sceneChanged = true;
    }

    public void setBackgroundImage(Material material) {
        background = material;
        setDirty();
    }

    public void fillPixels(int color, int offset, int count) {
        Arrays.fill(pixels, offset, offset + count, color);
    }

    /** Run the behaviors and move the view up to now, and draw the scene into the pixel
     *  buffer.
     *  @return the number of pixels the faces drew.
     */
    public synchronized int render() {
        long now = currentTimeMillis();
        if (ComponentUtils.includeBehavior)
            for (Enumeration i = behaviors.elements(); i.hasMoreElements(); )
                ((Behavior)i.nextElement()).update(now);
        updateView(now);
        dirty = sceneChanged = false;

        if (background == null || background.isSolidColor())
            fillPixels(background == null ? 0xff000000 : background.getColor(), 0, pixelWidth * height);
        else
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    pixels[x + y * pixelWidth] = background.texel((x + 0.5f) / width, (y + 0.5f) / height);
        Arrays.fill(depth, Float.MAX_VALUE);
        if (sealStatus == 2)
            return 0;

        needsDepthSort = false;
        Vector list = new Vector();
        for (Enumeration i = objects.elements(); i.hasMoreElements(); ) {
            Mesh mesh = (Mesh)i.nextElement();
            if (!mesh.getShowing() || mesh.nodes == null)
                continue;
            mesh.applyTransform();
            mesh.updateNodes();
            for (int j = 0; j < mesh.tris.length; j++) {
                if (!mesh.tris[j].willSkip(showBack))
                    list.addElement(mesh.tris[j]);
            }
        }
        Face faces[] = new Face[list.size()];
        list.copyInto(faces);
        if (needsDepthSort)
            Arrays.sort(faces, farthestFirst);
        int drawn = 0;
        for (int i = 0; i < faces.length; i++)
            drawn += faces[i].renderPolygon();
        return drawn;
    }

    /** Draw the view, drawing the scene again first if it has changed, with the hotspots'
     *  images over it.
     */
    public synchronized void paint(Graphics g) {
        boolean running = dirty || sceneChanged || rateX != 0 || rateY != 0 || rateTheta != 0 || ratePhi != 0;
        for (Enumeration i = behaviors.elements(); i.hasMoreElements(); )
            running |= ((Behavior)i.nextElement()).runState != 0;
        if (running)
            render();
        if (source == null) {
            source = new MemoryImageSource(pixelWidth, pixels.length / pixelWidth, pixels, 0, pixelWidth);
            source.setAnimated(true);
            image = Toolkit.getDefaultToolkit().createImage(source);
        }
        source.newPixels();
        g.drawImage(image, 0, 0, null);
        for (Enumeration i = hotLists.elements(); i.hasMoreElements(); )
            ((HotSpotSet)i.nextElement()).draw(g, this);
        hotSpotsChanged = false;
        if (sealStatus == 2)
            g.drawString("This model is not sealed", 4, 16);
    }

    /** Press the mouse: on the toolbar, or on the hotspots under it.
     *  @return true if the toolbar or a hotspot's handler took the press.
     */
    public synchronized boolean mouseDown(int x, int y) {
        if (toolbar != null && toolbar.mouseDown(x, y))
            return true;
        lastX = x;
        lastY = y;
        boolean hit = false;
        Vector3 p = pick(x, y);
        for (Enumeration i = hotLists.elements(); i.hasMoreElements(); )
            hit |= ((HotSpotSet)i.nextElement()).mouseDown(p, new Point(x, y), this);
        hotSpotsChanged |= hit;
        return hit;
    }

    /** Move the mouse over the view, turning hotspots on and off. */
    public synchronized boolean mouseMove(int x, int y) {
        boolean hit = false;
        Vector3 p = pick(x, y);
        for (Enumeration i = hotLists.elements(); i.hasMoreElements(); )
            hit |= ((HotSpotSet)i.nextElement()).mouseMove(p, new Point(x, y), this);
        hotSpotsChanged |= hit;
        return hit;
    }

    /** Drag the toolbar's zoom, or else turn or pan the view as the toolbar's mode says. */
    public synchronized boolean mouseDrag(int x, int y) {
        if (toolbar != null && toolbar.mouseDrag(x, y))
            return true;
        int mode = toolbar == null ? ToolBar.ROTATE : toolbar.getMode();
        if (mode == ToolBar.PAN) {
            desiredView.desired_cx += x - lastX;
            desiredView.desired_cy += y - lastY;
        }
        else if (mode == ToolBar.ROTATE) {
            //  A drag across the view turns it half round.
            desiredView.desired_theta -= 180.0f * (x - lastX) / viewWidth;
            desiredView.desired_phi -= 180.0f * (y - lastY) / viewWidth;
        }
        lastX = x;
        lastY = y;
        setDirty();
        return true;
    }

    public synchronized boolean mouseUp(int x, int y) {
        return toolbar != null && toolbar.mouseUp(x, y);
    }
}
