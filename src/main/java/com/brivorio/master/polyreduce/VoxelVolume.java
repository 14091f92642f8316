package com.brivorio.master.polyreduce;

import com.brivorio.hyperspace.Vector3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Class contains volumetric data.
 * Origin at x0, y0, z0; size along X axis width: modelWidth, along Y axis: modelHeight... etc
 * Voxel #(0,0,0) located at the model bottom corner (x0, y0, z0).
 * Point located inside the voxel #(0,0,0) has coordinates (0,0,0)
 *
 * Volume data is stored in a surface voxel array surface[]:
 * <p><nl>
 * surface[ 0 ]   voxel #0    x = int
 * <br>surface [1]              y = int
 * <br>surface [2]              z = int
 * <br>
 * <br>
 * <br>
 * <br>surface [nv]                x = int
 * <br>surface [nv + 1]         y = int
 * <br>surface [nv + 2]         z = int
 * <br>
 * <br>surface [surfaceSize -3]         x = int
 * <br>surface [surfaceSize -2]         y = int
 * <br>surface [surfaceSize -1]         z = int
 * <br>
 * surfaceSize = number of voxels * 3
 * <p>
 */

public class  VoxelVolume {

    /**
     * Volume origin coordinate
     */
    public float x0, y0, z0;

    /**
     * Size of available 3 dimensional area
     */
    private float modelWidth, modelHeight, modelDepth;

    /**
     * Number of voxels along each axis
     */
    private int countX, countY, countZ;

    /**
     * Array coordinates offset
     */
    private int offsetX = 0, offsetY = 0, offsetZ = 0;

    /**
     * Voxel size
     */
    public float sizeX, sizeY, sizeZ;

    /**
     * Precalculated for optimization
     */
    private float halfVoxelX, halfVoxelY, halfVoxelZ;

    /**
     * Surface voxels table
     */
    public short[] surface;

    /**
     * Actual number of surface coordinates in the surface[] table
     */
    public int surfaceSize;

    /**
     * Internal voxels table
     */
    public short[] internalVoxel;

    /**
     * Actual number of internal voxels in the internalVoxel[] table
     */
    public int internalVoxelSize;

    /**
     * Each loaded silhouette file name is put into this list
     */
    private Vector silhouetteNames = new Vector();

    /**
     * texture files names list
     */
    private Vector textureNames = new Vector();

    public int selected[];

    /**
     * Array contains voxel color values
     */
    private int[] colors;

    private short[] selectedVoxelData;


    private boolean sortEnabled = true;

    /**
     * Creates a voxel array of requested size
     *
     * @param modelX     x coordinate of array origin
     * @param modelY     y coordinate of array origin
     * @param modelZ     z coordinate of array origin
     * @param modelW     array width
     * @param modelH     array height
     * @param modelD     array depth
     * @param countX     voxel number along X orthogonal.
     * @param countY     voxel number along Y orthogonal.
     * @param countZ     voxel number along Z orthogonal.
     */
    public VoxelVolume(float modelX, float modelY, float modelZ,
                       float modelW, float modelH, float modelD,
                       int countX, int countY, int countZ) {
        this.x0 = modelX;
        this.y0 = modelY;
        this.z0 = modelZ;

        this.modelWidth = modelW;
        this.modelHeight = modelH;
        this.modelDepth = modelD;

        this.countX = countX;
        this.countY = countY;
        this.countZ = countZ;

        sizeX = getVoxelSizeX();  //voxel size
        sizeY = getVoxelSizeY();
        sizeZ = getVoxelSizeZ();

        halfVoxelX = sizeX / 2;   //precalculated for optimization
        halfVoxelY = sizeY / 2;
        halfVoxelZ = sizeZ / 2;
    }

    public VoxelVolume(VoxelVolume source) {

        this.x0 = source.x0;
        this.y0 = source.y0;
        this.z0 = source.z0;

        this.modelWidth = source.modelWidth;
        this.modelHeight = source.modelHeight;
        this.modelDepth = source.modelDepth;

        this.countX = source.countX;
        this.countY = source.countY;
        this.countZ = source.countZ;

        sizeX = getVoxelSizeX();  //voxel size
        sizeY = getVoxelSizeY();
        sizeZ = getVoxelSizeZ();

        halfVoxelX = sizeX / 2;   //precalculated for optimization
        halfVoxelY = sizeY / 2;
        halfVoxelZ = sizeZ / 2;
    }

    public VoxelVolume() {
    }

    /**
     * Calculates voxel size along X axis
     */
    public float getVoxelSizeX() {
        return modelWidth / (float) countX;
    }

    /**
     * Calculates voxel size along Y axis
     */
    public float getVoxelSizeY() {
        return modelHeight / (float) countY;
    }

    /**
     * Calculates voxel size along Z axis
     */
    public float getVoxelSizeZ() {
        return modelDepth / (float) countZ;
    }

    /**
     * Center coordinates of actual voxel data
     */

    public int getDX() {
        return offsetX;
    }

    public int getDY() {
        return offsetY;
    }

    public int getDZ() {
        return offsetZ;
    }

    /**
     * Voxels per inch
     */

    public int getVPI() {
        float sizeInches = modelWidth / 25.4f;
        return Math.round(countX / sizeInches);
    }


    /**
     * Restore grid position values from coordinates of array origin
     *
     * @return position in space units
     */
    public Vector3 getPosition() {
        return new Vector3(x0, y0, z0);
    }

    /**
     * Restore grid size as Vector3 type from width, height and depth
     *
     * @return size in space units
     */
    public Vector3 getSize() {
        return new Vector3(modelWidth, modelHeight, modelDepth);
    }

    /**
     * Euclidean coordinates for voxel with given indexes
     *
     * @param i  X index of the needed voxel
     * @param j  Y index of the needed voxel
     * @param k  Z index of the needed voxel
     * @param vi resulting position vector of the needed voxel
     */
    public void getVoxelPosition(int i, int j, int k, Vector3 vi) {

        vi.x = x0 + halfVoxelX + i * sizeX;
        vi.y = y0 + halfVoxelY + j * sizeY;
        vi.z = z0 + halfVoxelZ + k * sizeZ;
    }

    /**
     * Euclidean coordinates for a voxel from surface voxel array with given index
     *
     * @param nv voxel index
     * @param vi resulting position vector of the needed voxel
     */
    public void getVoxelPosition(int nv, Vector3 vi) {

        int i = this.surface[nv];
        int j = this.surface[nv + 1];
        int k = this.surface[nv + 2];

        getVoxelPosition(i, j, k, vi);
    }

    /**
     * Euclidean coordinates for any point with given array indexes
     *
     * @param i  X local index of the needed position
     * @param j  Y local index of the needed position
     * @param k  Z local olndex of the needed position
     * @param vi resulting position vector of the needed voxel
     */
    public void getPosition(int i, int j, int k, Vector3 vi) {

        vi.x = x0 + i * this.halfVoxelX;
        vi.y = y0 + j * this.halfVoxelY;
        vi.z = z0 + k * this.halfVoxelZ;
    }

    public void getPosition(long xyz, Vector3 vi) {

        int i = (int) ((xyz >> 40) & 0x000fFFFF);
        int j = (int) ((xyz >> 20) & 0x000fFFFF);
        int k = (int) ((xyz) & 0x000fFFFF);

        vi.x = x0 + i * this.halfVoxelX;
        vi.y = y0 + j * this.halfVoxelY;
        vi.z = z0 + k * this.halfVoxelZ;
    }

    /**
     * Convert coordinates to position in space
     */
    public void getPosition(long xyz, Vector3 vi, boolean zUp) {

        int i = (int) ((xyz >> 40) & 0x000fFFFF);
        int j = (int) ((xyz >> 20) & 0x000fFFFF);
        int k = (int) ((xyz) & 0x000fFFFF);

        vi.x = x0 + i * this.halfVoxelX;

        if (zUp) {
            vi.y = y0 + j * this.halfVoxelY;
            vi.z = z0 + k * this.halfVoxelZ;
        } else {
            vi.z = y0 + j * this.halfVoxelY;
            vi.y = z0 + k * this.halfVoxelZ;
        }
    }


    /**
     * Number of voxels along each dimension
     */
    public int getNX() {
        return countX;
    }

    public int getNY() {
        return countY;
    }

    public int getNZ() {
        return countZ;
    }

    /**
     * Volume origin coordinates
     */
    public float getX0() {
        return x0;
    }

    public float getY0() {
        return y0;
    }

    public float getZ0() {
        return z0;
    }

    /**
     * Dimension of the voxels grid
     */
    public float getWidth() {
        return modelWidth;
    }

    public float getHeight() {
        return modelHeight;
    }

    public float getDepth() {
        return modelDepth;
    }

    /**
     * X coordinate of vn-th voxel
     */
    public int getX(int vn) {
        return surface[vn * 3];
    }

    /**
     * Y coordinate of vn-th voxel
     */
    public int getY(int vn) {
        return surface[vn * 3 + 1];
    }

    /**
     * Z coordinate of vn-th voxel
     */
    public int getZ(int vn) {
        return surface[vn * 3 + 2];
    }

    /**
     * Silhouette which are used to build this voxel volume
     */
    public void addSilhouetteName(String sn)
    {
        silhouetteNames.add(sn);
    }

    /**
     * Silhouette names
     */
    public Vector getSilhouetteNames() {
        return silhouetteNames;
    }

    /**
     * Texture names
     */
    public void addTextureName(String tn)
    {
        textureNames.add(tn);
    }

    public Vector getTextureNames() {
        return textureNames;
    }

    /**
     * Add a voxel to the surface voxels array.
     * increase dimension of the surface voxels array if it becomes full
     */
    public void addToSurface(int xx, int yy, int zz) {
        //need to init surface array?
        if (surface == null) {
            surfaceSize = 0;
            surface = new short[10240 * 3];
        }
        long xyz = ((long) xx << 40) | ((long) yy << 20) | zz;

        //extend the surface array if its full
        if (surfaceSize > surface.length - 3) {
            short[] newSurface = new short[(int) (surface.length * 1.5)];
            System.arraycopy(surface, 0, newSurface, 0, this.surfaceSize);
            surface = newSurface;
            newSurface = null;

            if (colors != null) {
                int num = surface.length / 3;
                int[] newColor = new int[num];
                System.arraycopy(colors, 0, newColor, 0, Math.min(colors.length, newColor.length));
                colors = newColor;
                newColor = null;
            }
        }
        surface[surfaceSize++] = (short) xx;
        surface[surfaceSize++] = (short) yy;
        surface[surfaceSize++] = (short) zz;
    }

    /**
     * Add an internal (not on surface) voxel to the internal voxels array.
     * extend the internal array in necessary
     */
    public void addToInternal(int x, int y, int z) {

        if (internalVoxel == null) {
            internalVoxelSize = 0;
            this.internalVoxel = new short[1024 * 100 * 3];
        }
        if (this.internalVoxelSize == this.internalVoxel.length) {
            short[] newinternalVoxel = new short[(int) (this.internalVoxel.length * 1.5)];
            System.arraycopy(this.internalVoxel, 0, newinternalVoxel, 0, this.internalVoxelSize);
            internalVoxel = newinternalVoxel;
            newinternalVoxel = null;
        }
        internalVoxel[internalVoxelSize++] = (short) x;
        internalVoxel[internalVoxelSize++] = (short) y;
        internalVoxel[internalVoxelSize++] = (short) z;
    }

    /**
     * Surface voxels array
     */
    public short[] getSurface() {
        return this.surface;
    }

    /**
     * Internal voxels array
     */
    public short[] getInternalVoxels() {
        return internalVoxel;
    }


    public void setSurface(short[] surface, int surfaceSize) {
        this.surface = surface;
        this.surfaceSize = surfaceSize;
    }

    /**
     * Number of voxels in the cloud
     */
    public int getSurfaceVoxelsNumber() {
        return surfaceSize / 3;
    }

    /**
     * Number of actually existing surface voxels
     * (only voxels with a non-negative x coordinate)
     */
    public int getActualSurfaceVoxelsNumber() {
        int s = 0;
        for (int i = 0; i < surfaceSize; i += 3) {
            if (surface[i] >= 0) s++;
        }
        return s;
    }

    /**
     * Internal voxels number
     */
    public int getInternalVoxelsNumber() {
        return internalVoxelSize / 3;
    }

    /**
     * Number of actually existing internal voxels
     * (only voxels with a non-negative x coordinate)
     */
    public int getActualInternalVoxelsNumber() {
        int s = 0;
        for (int i = 0; i < internalVoxelSize; i += 3) {
            if (internalVoxel[i] >= 0) s++;
        }
        return s;
    }

    /**
     * Set new voxel color value
     *
     * @param vn         voxel number
     * @param voxelColor voxel color
     */
    public void setColor(int vn, int voxelColor) {

        if (colors == null)
            colors = new int[surface.length / 3];
        colors[vn] = voxelColor;
    }

    /**
     * List of selected voxels
     */
    public void setSelectedVoxels(short[] voxels, int numVoxels) {

        if (voxels == null) return;
        selectedVoxelData = new short[numVoxels];
        System.arraycopy(voxels, 0, selectedVoxelData, 0, numVoxels);
    }

    /**
     * Set property state value
     *
     * @param vn    voxel index
     * @param state state value
     */
    public void setSelectedVoxel(int vn, int state) {

        if (selected == null) {
            selected = new int[surfaceSize];
        }
        if (vn < 0 || vn >= surfaceSize) {
            return;
        }
        selected[vn] = state;
    }

    public short[] getSelectedVoxels() {
        return selectedVoxelData;
    }


    /**
     * Reset voxel colors table
     */
    public void resetColors() {
        colors = null;
        this.textureNames = new Vector();
    }

    /**
     * Voxel colors table
     *
     * @return colors array
     */
    public int[] getColors() {
        return this.colors;
    }

    /**
     * Check if volume contains a voxels colored from the given texture file
     *
     * @param fileName name to find
     * @returns true if we have a texture inside
     */
    public boolean isColorizedWith(String fileName) {
        String s;
        for (int i = 0; i < textureNames.size(); i++) {
            s = (String) textureNames.elementAt(i);
            if (s.equalsIgnoreCase(fileName)) return true;
        }
        return false;
    }

    /**
     * Compute offsets along each axis
     */
    public void reCenter() {

        int minx = Integer.MAX_VALUE, maxx = -1;
        int miny = Integer.MAX_VALUE, maxy = -1;
        int minz = Integer.MAX_VALUE, maxz = -1;
        short x, y, z;

        for (int i = 0; i < surfaceSize; ) {
            x = surface[i++];
            if (x < 0) {
                i += 2;
                continue;
            }
            y = surface[i++];
            z = surface[i++];

            if (x < minx) minx = x;
            if (x > maxx) maxx = x;
            if (y < miny) miny = y;
            if (y > maxy) maxy = y;
            if (z < minz) minz = z;
            if (z > maxz) maxz = z;
        }
        offsetX = (maxx + minx) / 2 - (countX / 2);
        offsetY = (maxy + miny) / 2 - (countY / 2);
        offsetZ = (maxz + minz) / 2 - (countZ / 2);
    }

    /**
     * Save volume file
     */
    public void save(String fileName)
            throws IOException {
        save(fileName, false);
    }

    public void save(String fileName, boolean saveInternals)
            throws IOException {
        DataOutputStream out =
                new DataOutputStream(
                        new BufferedOutputStream(
                                new FileOutputStream(
                                        new File(fileName)),
                                1000000)
                );
        try {

        //write ID
        out.write("HSV".getBytes());

        //write voxel array dimension
        out.writeInt(countX);
        out.writeInt(countY);
        out.writeInt(countZ);

        //write model dimensions
        out.writeFloat(x0);
        out.writeFloat(y0);
        out.writeFloat(z0);
        out.writeFloat(modelWidth);
        out.writeFloat(modelHeight);
        out.writeFloat(modelDepth);

        //write surface voxels number
        int actualNumber = countVisibleVoxels(surface, surfaceSize);
        out.writeInt(actualNumber);

        //write internal voxels number
        if (saveInternals)
            out.writeInt(countVisibleVoxels(internalVoxel, internalVoxelSize));
        else
            out.writeInt(0);

        //silhouettes
        writeNameList(out, silhouetteNames);

        //sort voxels by z coordinate
        if (sortEnabled && actualNumber >= 2) sort();

        //textures
        writeNameList(out, textureNames);

        //colors
        if (colors == null) {
            out.writeInt(0);
        } else {
            out.writeInt(actualNumber / 3);

            int k = 0;
            for (int i = 0; i < colors.length; i++) {
                if (i * 3 < surfaceSize && surface[i * 3] >= 0) {
                    out.writeInt(colors[i]);
                    k++;
                }
            }
            //In case if the color array size is less than its expected value
            for (int i = k; i < actualNumber / 3; i++)
                out.writeInt(0);
        }

        //selected voxels
        out.writeInt(0);

        //save voxels array
        for (int i = 0; i < surfaceSize; i++) {
            if (surface[i] >= 0) {
                out.writeShort(surface[i]);
            }
        }
        //save internal voxels array
        if (saveInternals) {
            for (int i = 0; i < internalVoxelSize; i++) {
                if (internalVoxel[i] >= 0) {
                    out.writeShort(internalVoxel[i]);
                }
            }
        }
        } finally {
            out.close();
        }
    }

    /**
     * Store a list of file names:
     * the directory of the first name, then each name without its path
     */
    private void writeNameList(DataOutputStream out, Vector list)
            throws IOException {
        int sn = list.size();
        out.writeShort(sn);
        if (sn > 0) {
            String sname = (String) list.elementAt(0);
            int sep = sname.lastIndexOf(File.separator);
            sname = sep < 0 ? "." : sname.substring(0, sep);
            out.writeUTF(sname);

            for (int i = 0; i < list.size(); i++) {
                sname = (String) list.elementAt(i);
                sname = sname.substring(sname.lastIndexOf(File.separator) + 1);
                out.writeUTF(sname);
            }
        }
    }

    /**
     * Number of coordinates of actually existing voxels from array
     */
    private int countVisibleVoxels(short[] voxels, int size) {
        int c = 0;
        for (int i = 0; i < size; i += 3) {
            if (voxels[i] >= 0) {
                c += 3;
            }
        }
        return c;
    }

    /**
     * Load volume data from a file with default parameters values
     */
    public VoxelVolume load(String fileName)
            throws IOException {
        return load(fileName, false);
    }

    /**
     * Load volume data from a file
     */
    public VoxelVolume load(String fileName, boolean loadInternals)
            throws IOException {
        DataInputStream in =
                new DataInputStream(
                        new BufferedInputStream(
                                new FileInputStream(
                                        new File(fileName)),
                                100000)
                );
        try {

        //Read model ID
        byte[] ID = new byte[3];
        in.read(ID);
        if (!(new String(ID)).equals("HSV")) {
            throw new IOException("Invalid volume file format");
        }
        //Number of voxels for each direction
        countX = in.readInt();
        countY = in.readInt();
        countZ = in.readInt();

        //model dimensions
        x0 = in.readFloat();
        y0 = in.readFloat();
        z0 = in.readFloat();
        modelWidth = in.readFloat();
        modelHeight = in.readFloat();
        modelDepth = in.readFloat();

        //surface/internal voxels number
        surfaceSize = in.readInt();
        internalVoxelSize = in.readInt();

        //Silhouette names
        silhouetteNames = readNameList(in);
        //Texture names
        textureNames = readNameList(in);
        //Color array
        readColors(in);
        //Selected voxels count, ignored
        in.readInt();

        //read surface voxels array
        if (surfaceSize > 0) {
            int i = 0;
            surface = new short[Math.min(surfaceSize, in.available() / 2)];

            try {
                for (; i < surfaceSize; i++) {
                    surface[i] = in.readShort();
                }
            } catch (EOFException e) {
                System.out.println("EOF exception on model loading");
                this.surfaceSize = i;
            }
        }
        //read internal voxels array if necessary
        if (loadInternals) {
            if (this.internalVoxelSize > 0) {
                int i = 0;
                this.internalVoxel = new short[Math.min(internalVoxelSize, in.available() / 2)];

                try {
                    for (; i < internalVoxelSize; i++) {
                        internalVoxel[i] = in.readShort();
                    }
                } catch (EOFException e) {
                    System.out.println("EOF exception on model loading");
                    internalVoxelSize = i;
                }
            }
        } else internalVoxelSize = 0;

        } finally {
            in.close();
        }

        sizeX = getVoxelSizeX();  //voxel size
        sizeY = getVoxelSizeY();
        sizeZ = getVoxelSizeZ();

        halfVoxelX = sizeX / 2;   //precalculated for optimization
        halfVoxelY = sizeY / 2;
        halfVoxelZ = sizeZ / 2;

        if (loadInternals && this.internalVoxelSize == 0) {
            //Model without internal voxels
            createInternalVoxels();
        }
        return this;
    }

    /**
     * Read silhouette/textures names from a stream
     */
    private Vector readNameList(DataInputStream in)
            throws IOException {
        Vector list = new Vector();
        int listLength, l;
        String projectDirName, name;

        listLength = (int) in.readShort();

        if (listLength > 0) {
            projectDirName = in.readUTF();   //project dir
            for (l = 0; l < listLength; l++) {
                name = in.readUTF();
                list.add(projectDirName + File.separator + name);
            }
        }
        return list;
    }

    /**
     * Read color values from stream
     */
    private void readColors(DataInputStream in)
            throws IOException {
        int colorLength;
        colorLength = in.readInt();
        if (colorLength > in.available() / 4) {
            throw new EOFException("Color table exceeds file length");
        }
        if (colorLength > 0) {
            int l;
            colors = new int[colorLength];
            for (l = 0; l < colorLength; l++) {
                colors[l] = in.readInt();
            }
        }
    }

    public void createInternalVoxels() {
        createInternalVoxels("Preparing for voxel editing ...");
    }

    /**
     * Create voxels inside the solid; currently does nothing.
     */
    public void createInternalVoxels(String title) {
    }

    /**
     * Switch on/off a voxel sort before saving a file
     */
    public void setSortEnabled(boolean state) {
        sortEnabled = state;
    }


    /**
     * Find grid size on real units
     */
    public void getModelDimension(float[] minmax) {

        minmax[0] = Float.MAX_VALUE;
        minmax[1] = -Float.MAX_VALUE;
        minmax[2] = Float.MAX_VALUE;
        minmax[3] = -Float.MAX_VALUE;
        minmax[4] = Float.MAX_VALUE;
        minmax[5] = -Float.MAX_VALUE;

        Vector3 vi = new Vector3();

        for (int i = 0; i < surfaceSize; i += 3) {

            if (surface[i] < 0) continue;
            getVoxelPosition(surface[i],
                    surface[i + 1],
                    surface[i + 2],
                    vi);
            if (vi.x < minmax[0]) minmax[0] = vi.x;
            if (vi.x > minmax[1]) minmax[1] = vi.x;
            if (vi.y < minmax[2]) minmax[2] = vi.y;
            if (vi.y > minmax[3]) minmax[3] = vi.y;
            if (vi.z < minmax[4]) minmax[4] = vi.z;
            if (vi.z > minmax[5]) minmax[5] = vi.z;
        }
        minmax[0] -= halfVoxelX;
        minmax[1] += halfVoxelX;
        minmax[2] -= halfVoxelY;
        minmax[3] += halfVoxelY;
        minmax[4] -= halfVoxelZ;
        minmax[5] += halfVoxelZ;
    }

    /**
     * Find grid center on real units
     */
    public Vector3 getModelCenter() {
        float[] minmax = new float[6];

        getModelDimension(minmax);

        float centerX = (minmax[0] + minmax[1]) / 2;
        float centerY = (minmax[2] + minmax[3]) / 2;
        float centerZ = (minmax[4] + minmax[5]) / 2;
        return new Vector3(centerX, centerY, centerZ);
    }


    /**
     * QuickSort Alogorithm for voxel array sorting
     * sorting by z coordinate
     */
    public void sort() {
        quickSortRange(0, surfaceSize - 3);
    }


    private void quickSortRange(int L, int R) {

        final int d = 3; //coordinates number

        // init data
        int m;

        m = (surface[L + 2] + surface[R + 2]) / 2;

        int l = L;
        int r = R;

        super_cycle:
        for (; ; ) {
            // search
            while (surface[l + 2] < m) l += d;

            while (surface[r + 2] > m) r -= d;
            // test values
            if (l <= r) {
                // swap values
                short swapTemp = surface[l];
                surface[l] = surface[r];
                surface[r] = swapTemp;

                //swap colors in case if transfer is used
                if (colors != null) {
                    int c = l / 3, cColorJ = r / 3, iTemp;

                    iTemp = colors[c];
                    colors[c] = colors[cColorJ];
                    colors[cColorJ] = iTemp;
                }

                l++; r++;

                swapTemp = surface[l];
                surface[l] = surface[r];
                surface[r] = swapTemp;

                if (colors != null) {
                    int c = l / 3, cColorJ = r / 3, iTemp;

                    iTemp = colors[c];
                    colors[c] = colors[cColorJ];
                    colors[cColorJ] = iTemp;
                }

                l++; r++;

                swapTemp = surface[l];
                surface[l] = surface[r];
                surface[r] = swapTemp;

                if (colors != null) {
                    int c = l / 3, cColorJ = r / 3, iTemp;

                    iTemp = colors[c];
                    colors[c] = colors[cColorJ];
                    colors[cColorJ] = iTemp;
                }
                l++; r++;

                r -= 6;
            }
            if (r < l) {
                break super_cycle;
            }
        }
        if (L < r) quickSortRange(L, r);
        if (R > l) quickSortRange(l, R);
    }

    /**
     * Select points with at least one index % shift = 0;
     *
     * @param shift grid step
     */

    public void selectGrid(int shift) {
        selected = new int[surfaceSize / 3];
        int x, y, z, n;

        for (int i = 0; i < surfaceSize; i += 3) {
            x = surface[i];
            if (x < 0) continue;
            y = surface[i + 1];
            z = surface[i + 2];

            n = 0;
            if (x % shift == 0) n++;
            if (y % shift == 0) n++;
            if (z % shift == 0) n++;

            selected[i / 3] = n;
        }
    }
}
