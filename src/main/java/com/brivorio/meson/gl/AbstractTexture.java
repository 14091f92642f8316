package com.brivorio.meson.gl;

/**
 * A hardware texture that the GL applet made for an image, kept so that ReusableTextures can hand
 * it on to another image of the same size.
 */
public abstract class AbstractTexture {
    /** GL internal format, GL_RGBA8 or GL_RGB8. */
    public int format;
    /** Width and height in texels. */
    public int width, height;
    /** GL texture name. */
    public int id;
    /** When the texture was last given back, in milliseconds. */
    public long lastUsed;

    protected AbstractTexture(int format, int width, int height, int id) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.id = id;
    }
}
