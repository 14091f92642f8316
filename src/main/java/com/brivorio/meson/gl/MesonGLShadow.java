package com.brivorio.meson.gl;

import java.nio.FloatBuffer;
import java.util.Random;

import javax.media.opengl.GL;

/**
 * Shadow jitter map stored as a 3D texture.
 */
public class MesonGLShadow {

    /**
     * The jitter map's height and width in texels
     */
    private int mapSize = 32;
    /**
     * The number of texels in the jitter map
     */
    private int mapTexels = mapSize * mapSize;
    /**
     * The number of sub-dividing divisions column-wise
     */
    private int sampleColumns = 3;
    /**
     * The number of sub-dividing divisions row-wise
     */
    private int sampleRows = 2;
    /**
     * The number of samples to be placed in each texel
     */
    private int sampleCount = sampleColumns * sampleRows;
    /**
     * The width of sub-division columns
     */
    private float columnStep = 1.0f / sampleColumns;
    /**
     * The height of sub-division rows
     */
    private float rowStep = 1.0f / sampleRows;
    /**
     * Jitter x,y offsets of randomly computed sample positions relative to
     * a unit circle centered on a single texel
     */
    private float[] jitterOffsets = new float[(mapSize * mapSize) * sampleCount * 2];
    private GL gl;
    private int[] shadowMapTexIDs;
    private Random random = new Random();

    public MesonGLShadow(GL gl, int[] shadowMapTexID) {
        this.gl = gl;
        this.shadowMapTexIDs = shadowMapTexID;
    }

    public void init() {
        createJitterMap();
        downloadJitterMap();
    }
    /**
     * Write index into the jitter offsets
     */
    int jitterIndex = 0;

    public void createJitterMap() {
        // Reset so a repeat call overwrites the array from the start instead of writing past its
        // end.
        jitterIndex = 0;
        // Loop through all the sample pairs, rows from last to first, one texture slice each
        for (int samplePair = 0; samplePair < sampleCount / 2; samplePair++) {
            int first = 2 * samplePair;
            int second = first + 1;
            // Loop through all the texels
            for (int mapY = 0; mapY < mapSize; mapY++) {
                // Each pass writes four floats, which is one RGBA texel holding two samples.
                // Samples are therefore paired.
                for (int mapX = 0; mapX < mapSize; mapX++) {
                    // Create the sample
                    computeJitterSample(sampleRows - 1 - first / sampleColumns, first % sampleColumns);
                    computeJitterSample(sampleRows - 1 - second / sampleColumns, second % sampleColumns);
                }
            }
        }
    }

    /**
     * Compute the randomized jitter sample position relative to the center
     * of the texel
     *
     * @param row row of subdivisions
     * @param column column of subdivisions
     */
    private void computeJitterSample(int row, int column) {
        // Stratified sampling: with columnStep 1/3, column 1 gives an angle fraction in [1/3,
        // 2/3).
        float randomU = (column * columnStep) + (columnStep * random.nextFloat());
        float randomR = (row * rowStep) + (rowStep * random.nextFloat());
        // The square root keeps samples evenly spread by area over the disk. For example, row 1
        // with rowStep 0.5 gives radii of about 0.707 to 1.
        float x = (float) (Math.sqrt(randomR) * Math.cos(2.0f * Math.PI * randomU));
        float y = (float) (Math.sqrt(randomR) * Math.sin(2.0f * Math.PI * randomU));
        // Maps [-1, 1] to [0, 1], so x = -1 is stored as 0 and x = 1 as 1.
        jitterOffsets[jitterIndex++] = (1.0f + x) / 2.0f;
        jitterOffsets[jitterIndex++] = (1.0f + y) / 2.0f;
    }

    /**
     * Download the jitter map to a 3D texture in GPU memory.
     */
    public void downloadJitterMap() {

        // Prepare to submit the image data
        gl.glActiveTexture(GL.GL_TEXTURE6);
        gl.glEnable(GL.GL_TEXTURE_3D);
        // The texture ID array needs at least two entries.
        gl.glBindTexture(GL.GL_TEXTURE_3D, shadowMapTexIDs[1]);
        gl.glTexParameterf(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
        gl.glTexParameterf(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
        gl.glTexParameterf(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_R, GL.GL_REPEAT);
        // Nearest filtering stops neighbouring texels' samples from being blended.
        gl.glTexParameteri(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        // Submit the image data
        gl.glTexImage3D(GL.GL_TEXTURE_3D, 0, GL.GL_RGBA, mapSize, mapSize, sampleCount / 2, 0, GL.GL_RGBA, GL.GL_FLOAT, FloatBuffer.wrap(jitterOffsets));
        // Records 32x32x3 texels of 4 components, which matches the uploaded texture.
        MesonGLGraphicMemory.tracker.putTexture3(gl, 0, mapSize, mapSize, sampleCount / 2, 4, getClass());
        // Disable the texture
        gl.glDisable(GL.GL_TEXTURE_3D);

    }
}
