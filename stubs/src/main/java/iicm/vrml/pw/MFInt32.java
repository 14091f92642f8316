/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

import java.io.IOException;

public class MFInt32 extends Field
{
    private int[] data = new int[0];

    public int[] getValueData()
    {
        return data;
    }

    void read(VrmlParser parser) throws IOException
    {
        int[] d = new int[64];
        int n = 0;
        boolean list = parser.openList();
        while (!list || !parser.closeList())
            {
                if (n == d.length)
                    {
                        int[] g = new int[2 * n];
                        System.arraycopy(d, 0, g, 0, n);
                        d = g;
                    }
                d[n++] = parser.readInt();
                if (!list)
                    break;
            }
        data = new int[n];
        System.arraycopy(d, 0, data, 0, n);
    }
}
