/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

import java.io.IOException;

/**
 * MFFloat, and with more floats a value the other float lists (MFVec2f, MFVec3f, MFColor,
 * MFRotation): a list in brackets, or one value without them.
 */
public class MFFloat extends Field
{
    private int size;
    private float[] data = new float[0];

    MFFloat(int size)
    {
        this.size = size;
    }

    /** The number of values. */
    public int getValueCount()
    {
        return data.length / size;
    }

    /** All values, size floats each. */
    public float[] getValueData()
    {
        return data;
    }

    void read(VrmlParser parser) throws IOException
    {
        float[] f = new float[16 * size];
        int n = 0;
        boolean list = parser.openList();
        while (!list || !parser.closeList())
            {
                if (n == f.length)
                    {
                        float[] g = new float[2 * n];
                        System.arraycopy(f, 0, g, 0, n);
                        f = g;
                    }
                for (int j = 0;  j < size;  j++)
                    f[n++] = parser.readFloat();
                if (!list)
                    break;
            }
        data = new float[n];
        System.arraycopy(f, 0, data, 0, n);
    }
}
