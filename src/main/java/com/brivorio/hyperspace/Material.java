package com.brivorio.hyperspace;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;

/**
 * The surface of a face: a texture read from the model archive, or one colour, with an alpha and
 * an optional palette. It draws the faces that use it into its renderer's pixel buffer.
 */
public final class Material {
    /** The viewer whose pixel buffer this material draws into. */
    public AppContext renderer;

    /** Texture size in pixels; a solid colour is one pixel. */
    public int width = 1, height = 1;

    /** Scratch index used while a mesh is encoded. */
    int tmpIndex;

    private String name;
    private int texels[];
    private int color = 0xffffffff;
    private boolean solid = true;
    private boolean texelAlpha;
    private int alpha = 255;
    private int palette[];

    /** Create the material named after its file in the archive.  A blank material, one
     *  without an archive, or one whose file is missing is solid white until an image is set.
     *  While the archive creates a material whose file another material has read already
     *  (its matchedMaterial), the two share their texels.
     */
    public Material(AppContext renderer, ModelArchive archive, String name, boolean blank) {
        this.renderer = renderer;
        this.name = name;
        if (blank || archive == null)
            return;
        Material same = archive.matchedMaterial;
        if (same != null) {
            texels = same.texels;
            width = same.width;
            height = same.height;
            color = same.color;
            solid = same.solid;
            texelAlpha = same.texelAlpha;
            return;
        }
        byte bytes[] = archive.getBytes(name);
        if (bytes != null)
            setImage(Toolkit.getDefaultToolkit().createImage(bytes));
    }

    /** Return the name of this material, its file name in the archive. */
    public String toString() {
        return name;
    }

    /** Whether the other name reads the same file; text after an '@' is not part of it. */
    public boolean sameFile(String other) {
        return fileOf(name).equalsIgnoreCase(fileOf(other));
    }

    private static String fileOf(String s) {
        int at = s.lastIndexOf('@');
        return at == -1 ? s : s.substring(0, at);
    }

    /** Use the pixels of an image as the texture.  An image of one colour makes a solid
     *  colour material; an image that cannot be read leaves the material as it was.
     */
    public void setImage(Image image) {
        PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            if (!pg.grabPixels() || pg.getWidth() < 1)
                return;
        }
        catch (InterruptedException e) {
            return;
        }
        width = pg.getWidth();
        height = pg.getHeight();
        texels = (int[])pg.getPixels();
        color = texels[0];
        solid = true;
        texelAlpha = false;
        for (int i = 0; i < texels.length; i++) {
            if (texels[i] != color)
                solid = false;
            if ((texels[i] >>> 24) != 255)
                texelAlpha = true;
        }
        renderer.setDirty();
    }

    public boolean isSolidColor() {
        return solid;
    }

    /** The colour of a solid colour material, as an ARGB pixel. */
    public int getColor() {
        return color;
    }

    /** Whether faces of this material are blended over what is behind them. */
    public boolean isTranslucent() {
        return alpha < 255 || texelAlpha;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        renderer.setDirty();
    }

    /** The palette: 32 entries for each of the blue, green and red bytes, each entry
     *  holding the byte that the top five bits of that byte map to.
     */
    public int[] getRGBPalette() {
        return palette;
    }

    public void setRGBPalette(int palette[]) {
        this.palette = palette;
        renderer.setDirty();
    }

    /** The colour at texture coordinates u, v (0 to 1 across the image, repeating). */
    int texel(float u, float v) {
        int c = color;
        if (!solid) {
            int x = (int)(u * width) % width, y = (int)(v * height) % height;
            if (x < 0)
                x += width;
            if (y < 0)
                y += height;
            c = texels[x + y * width];
        }
        if (palette != null)
            c = (c & 0xff000000) | (palette[(c >> 3) & 31] & 0xff)
                | (palette[32 + ((c >> 11) & 31)] & 0xff00)
                | (palette[64 + ((c >> 19) & 31)] & 0xff0000);
        return c;
    }

    /** Draw a face into the pixel buffer, with its light mode, its alpha and the texels'
     *  alpha, against the depth buffer.  Opaque faces write their depth; the others are
     *  blended over what is drawn, a shadow darkening it and a blend averaging with it.
     *  @return the number of pixels drawn.
     */
    int render(Face face) {
        AppContext r = renderer;
        FaceVertex f0 = face.v[0], f1 = face.v[1], f2 = face.v[2];
        Vector3 p0 = f0.node.projected, p1 = f1.node.projected, p2 = f2.node.projected;
        float area = (p1.x - p0.x) * (p2.y - p0.y) - (p2.x - p0.x) * (p1.y - p0.y);
        if (area == 0)
            return 0;
        int xmin = Math.max(0, (int)Math.min(Math.min(p0.x, p1.x), p2.x));
        int xmax = Math.min(r.width - 1, (int)Math.max(Math.max(p0.x, p1.x), p2.x));
        int ymin = Math.max(0, (int)Math.min(Math.min(p0.y, p1.y), p2.y));
        int ymax = Math.min(r.height - 1, (int)Math.max(Math.max(p0.y, p1.y), p2.y));

        //  Values divided by the depth are linear on the screen.
        float z0 = 1 / p0.z, z1 = 1 / p1.z, z2 = 1 / p2.z;
        float u0 = f0.u * z0, u1 = f1.u * z1, u2 = f2.u * z2;
        float v0 = f0.v * z0, v1 = f1.v * z1, v2 = f2.v * z2;
        int mode = face.lightMode;
        boolean gouraud = mode == Face.LIGHT_GOURAUD;
        float s0 = f0.node.shade * z0, s1 = f1.node.shade * z1, s2 = f2.node.shade * z2;
        Vector3 c0 = f0.color, c1 = f1.color, c2 = f2.color;
        boolean vertexColor = ComponentUtils.includeColorPerVertex
            && c0 != null && c1 != null && c2 != null;
        int faceAlpha = face.getAlpha(alpha);
        boolean opaque = faceAlpha == 255 && !texelAlpha
            && mode != Face.LIGHT_SHADOW && mode != Face.LIGHT_BLEND;

        int pixels[] = r.pixels;
        float depth[] = r.depth;
        int count = 0;
        for (int y = ymin; y <= ymax; y++) {
            float py = y + 0.5f;
            for (int x = xmin; x <= xmax; x++) {
                float px = x + 0.5f;
                //  Each weight is the area the pixel makes with the opposite edge; a pixel
                //  on an edge that two faces share, within rounding, is drawn by both.
                float w0 = ((p1.x - px) * (p2.y - py) - (p2.x - px) * (p1.y - py)) / area;
                float w1 = ((p2.x - px) * (p0.y - py) - (p0.x - px) * (p2.y - py)) / area;
                float w2 = 1 - w0 - w1;
                if (w0 < -0.0001f || w1 < -0.0001f || w2 < -0.0001f)
                    continue;
                float z = 1 / (w0 * z0 + w1 * z1 + w2 * z2);
                int p = x + y * r.pixelWidth;
                if (z >= depth[p])
                    continue;
                int c = texel((w0 * u0 + w1 * u1 + w2 * u2) * z, (w0 * v0 + w1 * v1 + w2 * v2) * z);
                int a = (c >>> 24) * faceAlpha / 255;
                if (a == 0)
                    continue;
                float s = gouraud ? (w0 * s0 + w1 * s1 + w2 * s2) * z : face.lightFactor;
                float red = ((c >> 16) & 255) * s, green = ((c >> 8) & 255) * s, blue = (c & 255) * s;
                if (vertexColor) {
                    red *= (w0 * c0.x * z0 + w1 * c1.x * z1 + w2 * c2.x * z2) * z / 255;
                    green *= (w0 * c0.y * z0 + w1 * c1.y * z1 + w2 * c2.y * z2) * z / 255;
                    blue *= (w0 * c0.z * z0 + w1 * c1.z * z1 + w2 * c2.z * z2) * z / 255;
                }
                int rr = Math.min(255, (int)red), gg = Math.min(255, (int)green), bb = Math.min(255, (int)blue);
                if (!opaque) {
                    int d = pixels[p], dr = (d >> 16) & 255, dg = (d >> 8) & 255, db = d & 255;
                    if (mode == Face.LIGHT_SHADOW) {
                        rr = dr * rr / 255;
                        gg = dg * gg / 255;
                        bb = db * bb / 255;
                    }
                    else if (mode == Face.LIGHT_BLEND) {
                        rr = (dr + rr) >> 1;
                        gg = (dg + gg) >> 1;
                        bb = (db + bb) >> 1;
                    }
                    rr = dr + (rr - dr) * a / 255;
                    gg = dg + (gg - dg) * a / 255;
                    bb = db + (bb - db) * a / 255;
                }
                else
                    depth[p] = z;
                pixels[p] = 0xff000000 | (rr << 16) | (gg << 8) | bb;
                count++;
            }
        }
        return count;
    }
}
